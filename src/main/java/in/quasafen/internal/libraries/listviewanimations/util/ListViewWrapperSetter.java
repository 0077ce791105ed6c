package in.quasafen.internal.libraries.listviewanimations.util;

import android.support.annotation.NonNull;

import com.nhaarman.listviewanimations.util.ListViewWrapper;

/**
 * To set internal {@link ListViewWrapper} reference
 */
public interface ListViewWrapperSetter {

    /**
     * Set ListViewWrapper for internal use
     *
     * @param listViewWrapper
     */
    void setListViewWrapper(@NonNull ListViewWrapper listViewWrapper);

}
