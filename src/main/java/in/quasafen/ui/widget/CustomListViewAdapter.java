/*
 * Binds a list of title-and-icon entries to rows inflated from the layout passed to the
 * constructor, which must contain the two ids that getView looks up. Each inflated row carries a
 * ViewHolder in its tag, so a recycled row skips the view lookups and only has its icon and text
 * reset.
 */
package in.quasafen.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.quasafen.R;

import java.util.List;

/**
 * Adapter for the navigation drawer: one row per {@link RowItem}, icon beside title.
 */
public class CustomListViewAdapter extends ArrayAdapter<CustomListViewAdapter.RowItem> {

    private final int mResource;

    /**
     * One drawer entry: its title and its icon's drawable resource id.
     */
    public static class RowItem {
        private final String title;
        private final int icon;

        public RowItem(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }

    public CustomListViewAdapter(Context context, int resource, List<RowItem> items) {
        super(context, resource, items);
        // Kept so that getView can inflate the same layout the adapter was built with.
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.drawer_list_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.drawer_list_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RowItem rowItem = getItem(position);
        // Both fields are set on every bind, since a recycled row still shows the previous item's
        // icon and title.
        holder.icon.setImageResource(rowItem.icon);
        holder.title.setText(rowItem.title);
        return convertView;
    }
}
