package in.quasafen.internal.libraries.listview.manipulations;

import android.support.annotation.NonNull;

import com.nhaarman.listviewanimations.util.ListViewWrapper;

/**
 * Receives the ListViewWrapper that implementing adapters use internally; never null.
 */
public interface ListViewWrapperSetter {

    /**
     * Set ListViewWrapper for internal use
     *
     * @param listViewWrapper
     */
    void setListViewWrapper(@NonNull ListViewWrapper listViewWrapper);

}
