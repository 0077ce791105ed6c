package in.quasafen.internal.libraries.stickyheaderlistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * StickyListHeaders adapter
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Header you want to choose for the current position.
     * @param position Position of the item to get header for.
     * @return the header id
     */
    long getHeaderId(int position);

    /**
     * Configure header for current position
     *
     * @param context Context
     * @param position position of item to configure the header view for.
     */
    View getHeaderView(Context context, int position, View convertView, ViewGroup parent);
}
