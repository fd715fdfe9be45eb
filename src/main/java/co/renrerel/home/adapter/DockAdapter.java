package co.renrerel.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;
import co.renrerel.home.icon.CellSizes;
import co.renrerel.home.icon.FilteredAppList;

/**
 * Adapter for the dock. It shows the first entries of the list passed in, one cell per position.
 */
public class DockAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final FilteredAppList items;
    private final CellSizes sizes;

    private static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    public DockAdapter(Context context, FilteredAppList list) {
        items = list;
        inflater = LayoutInflater.from(context);
        sizes = new CellSizes(context);
    }

    @Override
    public int getCount() {
        // With the default of 4 columns this gives 8 cells, or fewer when the list has fewer apps.
        return Math.min(items.size(), HomeActivity.prefs.getInt("GridColumn", 4) * 2); // set number of icons in dock based on grid column size
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is re-sorted.
        return position;
    }

    @Override
    public AppEntry getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
        int theme = HomeActivity.prefs.getInt("AppTheme", 0);

        if (convertView == null) {
            // Inflate the grid item layout and cache references to any interesting views
            convertView = inflater.inflate(R.layout.item_icon, null);
            // Inflating with a null parent drops the layout's root params, so the cell width is
            // set here explicitly.
            convertView.setLayoutParams(new AbsListView.LayoutParams(sizes.cellSize, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set dark mode background
            LinearLayout grid = convertView.findViewById(R.id.gridItem);

            // The background is chosen only when a view is first inflated. Recycled views keep it
            // after the preference changes.
            if (theme==1|darkMode) {
                grid.setBackgroundResource(R.drawable.grid_select_dark);
            }

            // resize the icons to the configured icon size
            ImageView icon = convertView.findViewById(R.id.imageView);
            icon.getLayoutParams().height = sizes.iconSize;
            icon.getLayoutParams().width = sizes.iconSize;

            // construct the view holder with reference to icon and label
            ViewHolder holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.textView);
            holder.icon = convertView.findViewById(R.id.imageView);
            // cache the view holder in the view
            convertView.setTag(holder);
        }

        // Initialize the components of the view holder with data
        viewHolder = (ViewHolder) convertView.getTag();
        ImageView icon = viewHolder.icon;
        TextView label = viewHolder.label;

        // set dark mode white text color
        if (darkMode|theme==1) {
            label.setTextColor(Color.parseColor("#FFFFFF"));
        }

        final AppEntry entry = items.get(position);

        if (icon != null) {
            final int notiFlag = HomeActivity.prefs.getInt("Noti" + entry.getPackage(), 0);
            // The badge state is keyed by package name, and only the value 1 selects the
            // notification bitmap.
            if (notiFlag==1) {
                viewHolder.icon.setImageBitmap(entry.getNotiBitmap());
            } else {
                viewHolder.icon.setImageDrawable(entry.getIcon());
            }
        }

        // Show the label on a single line
        label.setMaxLines(1);
        label.setVisibility(View.VISIBLE);

        label.setText(entry.getLabel());


        return convertView;
    }

    public void setSortMode(FilteredAppList.SortMode sortMode) {
        // Re-sorts the list with the given mode and redraws.
        items.setSortMode(sortMode);
        notifyDataSetChanged();
    }

    public void setItems(AppList apps) {
        // Replaces the backing app list, then refreshes every visible cell.
        items.setItems(apps);
        notifyDataSetChanged();
    }
}
