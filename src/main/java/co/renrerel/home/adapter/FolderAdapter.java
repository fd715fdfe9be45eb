/*
 * Supplies the icon cells shown inside a folder grid. A cell is inflated from the shared icon
 * layout only when no recycled view is passed in; it is then sized from CellSizes and given the
 * dark background when needed, and every bind refills it with an app's icon and label. The cell
 * count comes from a stored per-folder preference rather than from the list size, so setFolder
 * must be called with the folder index before the grid asks for its count. sortByUsage reorders
 * the shared list in place by per-folder stored counts, then redraws.
 */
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

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FolderAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final FilteredAppList items;
    private final CellSizes sizes;
    private int folder;

    private static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    public FolderAdapter(Context context, FilteredAppList list) {
        items = list;
        inflater = LayoutInflater.from(context);
        sizes = new CellSizes(context);
    }

    @Override
    public int getCount() {
        // For folder 2 this reads "Folder2Num". The value is not capped by the list size, so
        // getView needs the list to hold at least that many entries.
        return HomeActivity.prefs.getInt("Folder"+folder+"Num", 0); //get number of items in folder
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AppEntry getItem(int i) {
        return items.get(i);
    }

    /**
     * Only stores the index that getCount and nothing else reads; it does not notify the grid, so
     * a new count shows only after a redraw.
     */
    public void setFolder(int position) {
        // set the folder number
        folder = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
        int theme = HomeActivity.prefs.getInt("AppTheme", 0);

        if (convertView == null) {
            // Inflate the grid item layout and cache references to any interesting views
            convertView = inflater.inflate(R.layout.item_icon, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(sizes.cellSize, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set dark mode background
            LinearLayout grid = convertView.findViewById(R.id.gridItem);

            // Runs only on fresh inflation, so a recycled cell keeps whatever background it was
            // given when it was first created.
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
            // There is no else branch, so this white color is never reset to another color on a
            // reused label.
            label.setTextColor(Color.parseColor("#FFFFFF"));
        }

        final AppEntry entry = items.get(position);

        if (icon != null) {
            // A stored 1 under "Noti" plus the package name selects the notification bitmap in
            // place of the normal icon.
            final int notiFlag = HomeActivity.prefs.getInt("Noti" + entry.getPackage(), 0);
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

    // sort apps by their stored folder count (highest first), then by name
    public void sortByUsage(final int position) {
        // Sorts the shared items list in place, so the new order is also seen by anything else
        // holding that list.
        Collections.sort(items, new Comparator<AppEntry>() {

            @Override
            public int compare(AppEntry app1, AppEntry app2) {

                String appname1 = app1.getLabel().toLowerCase(Locale.ENGLISH);
                String appname2 = app2.getLabel().toLowerCase(Locale.ENGLISH);

                // For folder 0, the key is "Folder0" followed by the raw label and then the
                // package. Apps with no stored value count as 0.
                final int usage1 = HomeActivity.prefs.getInt("Folder" + position + app1.getLabel() + app1.getPackage(),0);
                final int usage2 = HomeActivity.prefs.getInt("Folder" + position + app2.getLabel() + app2.getPackage(),0);
                int sort = 0;
                // Equal counts fall back to the English lower-cased labels. Otherwise a higher
                // count returns -1 and sorts first: usages 5 and 2 give -1, so app1 comes before
                // app2.
                if (usage1 == usage2) sort = appname1.compareTo(appname2);

                if (usage1 < usage2) sort = 1;
                else if (usage1 > usage2) sort = -1;

                return sort;
            }
        });
        // Tells the grid to redraw the cells in the new order.
        notifyDataSetChanged();
    }

    public void setItems(AppList apps) {
        items.setItems(apps);
        notifyDataSetChanged();
    }
}
