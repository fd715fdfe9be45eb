/*
 * Shows a list of gallery items as RecyclerView cells, each with a title, a user line, and an
 * image that Glide loads from the item's URL. Once the image view is laid out, its minimum height
 * is set from its width so the cell keeps a fixed portrait shape. Tapping the image opens
 * GalleryActivity at the cell's position, unless the error indicator from a failed load is
 * showing. Dark colours are read from the shared HomeActivity preferences once, when each holder
 * is built.
 */
package co.renrerel.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.icon.GalleryItem;
import co.renrerel.home.ui.GalleryActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    private Context context;
    private ArrayList<GalleryItem> items;

    public GalleryAdapter(Context context, ArrayList<GalleryItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, int position) {

        // Captured once at bind time; the click handler below passes this value on and does not
        // re-read the position when tapped.
        final int adapterPosition = holder.getAdapterPosition();

        // The user line is a localised string resource, then a space, then the item's user value.
        String userText = App.getAppContext().getString(R.string.userText) + " " + items.get(position).getUser();

        holder.titleView.setText(items.get(position).getTitle());
        holder.userView.setText(userText);

        // The image width is only known after layout, so the height is set from a one-shot layout
        // callback rather than here.
        holder.imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int w = holder.imageView.getWidth();
                        // keep a 540:960 aspect ratio
                        int newHeight = (int) ((w / 540.0f) * (960.0f));
                        holder.imageView.setMinimumHeight(newHeight);
                        // Removing itself makes each listener added by a bind run on one layout
                        // pass only, instead of resizing on every later layout.
                        holder.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        // Both callbacks return false so Glide still places the loaded image or error into the
        // target. A failed load also shows errorView; a new bind hides it again.
        holder.errorView.setVisibility(View.GONE);
        Glide
                .with(App.getAppContext())
                .load(items.get(position).getImageUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        holder.errorView.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                })
                .into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // isShown is true only when errorView and all its ancestors are visible, so taps
                // on a failed image do nothing.
                if (!holder.errorView.isShown())
                    GalleryActivity.showImageAt(adapterPosition, items);
            }

        });

    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_cell_layout, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView userView;
        private ImageView imageView;
        private ImageView frameView;
        private ImageView errorView;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            userView = itemView.findViewById(R.id.user);
            imageView = itemView.findViewById(R.id.img);
            frameView = itemView.findViewById(R.id.imgFrame);
            errorView = itemView.findViewById(R.id.error);

            // Apply Theme
            boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
            int currentTheme = HomeActivity.prefs.getInt("AppTheme", 0);
            // The non-short-circuit | evaluates both settings, and either one picks the dark
            // styling; because this runs only at holder creation, reused holders keep the colours
            // they were built with.
            if (darkMode | currentTheme==1) {
                titleView.setTextColor(Color.parseColor("#FFFFFF"));
                frameView.setBackgroundResource(R.drawable.gallery_mask_shadow_dark);
                errorView.setImageResource(R.drawable.more_dark);
            }
        }
    }
}
