/*
 * Lists the available themes as titled preview images in a RecyclerView. Tapping a preview saves
 * the cell's position as the "AppTheme" preference and recreates the hosting activity. Holders
 * read the theme preferences when built, so recreating the activity rebuilds them with the new
 * colours.
 */
package co.renrerel.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

    private Context context;
    private final String[] titles;
    private final Drawable[] drawables;


    private int selectedPosition;

    public ThemeAdapter(Context context, String[] titles, Drawable[] drawables) {
        this.context = context;
        this.titles = titles;
        this.drawables = drawables;
        this.selectedPosition = 0;

    }

    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, int position) {

        // Overwritten on every bind, so it holds the position most recently bound, not a user
        // choice.
        selectedPosition = holder.getAdapterPosition();

        holder.titleView.setText(titles[position]);
        holder.imageView.setImageDrawable(drawables[position]);

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Stores the tapped theme (0 light, 1 dark), which every screen reads, and rebuilds
                // this screen in it.
                HomeActivity.prefsEditor.putInt("AppTheme", holder.getAdapterPosition()).apply();
                ((Activity) context).recreate();
            }

        });

    }

    @Override
    @NonNull
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_cell_layout, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count follows the titles array; drawables is indexed with the same positions, so it
        // must be at least as long.
        return titles.length;
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView userView;
        private ImageView imageView;


        public ThemeViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            userView = itemView.findViewById(R.id.user);
            imageView = itemView.findViewById(R.id.img);

            boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
            int currentTheme = HomeActivity.prefs.getInt("AppTheme", 0);

            // Only the title colour changes for dark mode; either the dark flag or theme 1
            // triggers it.
            if (darkMode | currentTheme==1) {
                titleView.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
    }
}
