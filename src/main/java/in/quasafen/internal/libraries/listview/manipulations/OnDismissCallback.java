package in.quasafen.internal.libraries.listview.manipulations;

import android.widget.AbsListView;

/**
 * Positions come highest first, so removing them in that order keeps the remaining positions
 * valid.
 */
public interface OnDismissCallback {

    /**
     * Called when items should be dismissed.
     *
     * @param listView                   the ListView from which the items should be dismissed.
     * @param reverseSortedPositions     a reverse-sorted list of the positions that should be dismissed.
     */
    void onDismiss(AbsListView listView, final int[] reverseSortedPositions);

}
