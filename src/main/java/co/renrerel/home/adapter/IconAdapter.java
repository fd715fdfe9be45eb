/*
 * Fills a grid with icon cells built from parallel title and drawable arrays, with cell width and
 * icon size taken from CellSizes. The number of cells comes from the "IconPacksNum" preference,
 * not from the arrays. Views are recycled through an IconViewHolder stored in each row's tag, and
 * dark styling follows the shared theme preferences.
 */
package co.renrerel.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import co.renrerel.home.icon.CellSizes;

public class IconAdapter extends BaseAdapter {

    private Context context;

    private final LayoutInflater inflater;
    private final String[] titles;
    private final Drawable[] drawables;

    private final CellSizes metrics;

    public IconAdapter(Context context, String[] titles, Drawable[] drawables) {

        this.context = context;
        this.titles = titles;
        this.drawables = drawables;

        this.inflater = LayoutInflater.from(context);

        metrics = new CellSizes(context);

    }

    @Override
    public int getCount() {

        // Defaults to 0, giving an empty grid; getView indexes both arrays with the position, so
        // each must hold at least this many entries.
        return HomeActivity.prefs.getInt("IconPacksNum", 0);

    }

        @Override
        public Object getItem(int i) {
            // The item is just the position boxed as an Integer.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
            int currentTheme = HomeActivity.prefs.getInt("AppTheme", 0);

            View rowView = convertView;
            IconViewHolder viewHolder;

            // reuse views
            if (rowView == null) {
                // Inflated with no parent, so the grid-specific AbsListView layout params are set
                // explicitly on the next line.
                rowView = inflater.inflate(R.layout.item_icon, null);

                // configure view holder
                rowView.setLayoutParams(new AbsListView.LayoutParams(metrics.cellSize, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout gridItem = rowView.findViewById(R.id.gridItem);
                // The dark selector background is set only on freshly inflated rows; recycled rows
                // keep whatever they were created with.
                if (currentTheme==1 | darkMode)
                    gridItem.setBackgroundResource(R.drawable.grid_select_dark);

                ImageView iconView = rowView.findViewById(R.id.imageView);
                iconView.getLayoutParams().height = metrics.iconSize;
                iconView.getLayoutParams().width = metrics.iconSize;
                viewHolder = new IconViewHolder();

                viewHolder.label = rowView.findViewById(R.id.textView);
                viewHolder.icon = rowView.findViewById(R.id.imageView);

                rowView.setTag(viewHolder);
            }

            // Both the new and recycled paths read the holder back from the tag, so the binding
            // below is shared.
            viewHolder = (IconViewHolder) rowView.getTag();
            ImageView icon = viewHolder.icon;
            TextView label = viewHolder.label;

            // Text colour is reapplied on every call, unlike the row background.
            if (darkMode | currentTheme==1)
                label.setTextColor(Color.parseColor("#FFFFFF"));

            if (icon != null) {
                viewHolder.icon.setImageDrawable(drawables[i]);

            }
            label.setMaxLines(1);
            label.setVisibility(View.VISIBLE);
            label.setText(titles[i]);
            return rowView;

        }

    private static class IconViewHolder {

            public TextView label;
            public ImageView icon;
        }
}
