package in.quasafen.internal.libraries.listview.manipulations;

import android.widget.AbsListView;

/**
 * To set internal ListView reference
 */
public interface ListViewSetter {

    /**
     * Set AbsListView for internal use
     *
     * @param listView
     */
    void setAbsListView(AbsListView listView);
}
