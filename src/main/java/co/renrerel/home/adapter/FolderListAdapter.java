/*
 * Drives the home screen's group list: one RecyclerView row per group, each holding a grid fed by
 * its own FolderAdapter over the shared app index. Binding reads each group's name, open flag and
 * column count from prefs. Touch and click listeners store the selected group and item in fields,
 * then call the static FolderListener, and HomeActivity reads them back through getSelectedGroup
 * and getSelectedItem. compactFolders moves prefs keys so filled groups shift back over empty
 * ones, and reloadFolders re-sorts every group afterwards.
 */
package co.renrerel.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renrerel.home.App;
import co.renrerel.home.HomeActivity;
import co.renrerel.home.R;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;
import co.renrerel.home.icon.FilteredAppList;
import co.renrerel.home.util.AppIndex;
import co.renrerel.home.util.ExpandableHeightGridView;

/**
 * One row per group, each hosting a grid backed by its own FolderAdapter. All per-group arrays are
 * sized once, from the group count passed to the constructor.
 */
public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {

    /**
     * Indexed by group; a slot stays null until that row is bound.
     */
    FolderViewHolder[] holders;
    /**
     * One per group, made in the constructor and kept for the adapter's life.
     */
    private FolderAdapter[] folderAdapters;
    /**
     * Row titles by group, refilled from prefs on each bind.
     */
    private String[] folderNames;
    private Context context;

    /**
     * Static, so every holder's clicks go to whichever listener the most recently constructed
     * adapter was given.
     */
    private static FolderListener listener;
    /**
     * Set by a touch-down on a row's buttons or background, or by a long click; HomeActivity reads
     * it in its button handlers.
     */
    private int selectedGroup;
    /**
     * The grid item from the last click or long click.
     */
    private AppEntry selectedItem;
    /**
     * Kept so refreshFolderData can reload the same index.
     */
    private AppIndex appIndex;
    private int columnCount;
    /**
     * Rows reported to the RecyclerView and groups walked by the loops; starts as the
     * constructor's count.
     */
    private int groupCount;

    public interface FolderListener {
        void onFolderLongClick(View view, int position);
        void onFolderClick(View view, int position);
    }
    /**
     * The AppList is loaded once here. Each group gets its own FilteredAppList wrapping that same
     * list.
     */
    public FolderListAdapter(Context context, int groups, FolderListener folderListener) {
        this.context = context;
        this.groupCount = groups;
        listener = folderListener;
        folderNames = new String[groupCount];
        holders = new FolderViewHolder[groupCount];
        appIndex = new AppIndex(context);
        // Read once; the group lists share it until refreshFolderData replaces their items.
        AppList appList = appIndex.loadIndex();

        FilteredAppList[] filteredLists = new FilteredAppList[groupCount];
        folderAdapters = new FolderAdapter[groupCount];

        for (int i = 0; i < groupCount; i++) {

            filteredLists[i] = new FilteredAppList(appList);
            folderAdapters[i] = new FolderAdapter(context, filteredLists[i]);
            // Ties adapter i to group i; bind sets the same value again.
            folderAdapters[i].setFolder(i);
        }
    }

    /**
     * Returns a dimension resource id, not pixels. Any name other than the four listed falls back
     * to R.dimen.cell_size.
     */
    private int cellSizeFor(String size) {
        switch (size) {
            case "tiny":
                return R.dimen.cell_size_tiny;
            case "small":
                return R.dimen.cell_size_small;
            case "large":
                return R.dimen.cell_size_large;
            case "custom":
                // custom is the only name bind passes.
                return R.dimen.cell_size_custom;
            default:
                return R.dimen.cell_size;
        }
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public AppEntry getSelectedItem() {
        return selectedItem;
    }

    public FolderAdapter getFolderAdapter(int groupid) {
        // groupid must be below the constructor's count.
        return folderAdapters[groupid];
    }

    /**
     * Null until the group's row has been bound, because holders are filled only in
     * onBindViewHolder.
     */
    public LinearLayout getFolderView(int groupid) {
        LinearLayout folderView = null;
        if (holders[groupid] != null) {
            folderView = holders[groupid].folderLayout;
        }
        return folderView;
    }

    /**
     * Null until the row is bound or a name is set through setFolderName.
     */
    public String getFolderName(int groupid) {

        return folderNames[groupid];
    }

    @Override
    public void onBindViewHolder(@NonNull final FolderViewHolder holder, int position) {

        // Name and column count are reread from prefs on every bind, so a name set only through
        // setFolderName is replaced by the stored one next time the row binds. Default names are
        // 1-based: position 0 gives "Group 1".
        folderNames[position] = HomeActivity.prefs.getString("FolderName" + position, "Group " + (position+1));
        columnCount = HomeActivity.prefs.getInt("GridColumn",4);

        // Re-set on each bind so the adapter keeps the row's position as its group.
        folderAdapters[position].setFolder(position);

        // Stored so getFolderView, and through it toggleGroup, can reach this row's layout.
        holders[position] = holder;

        // empty groups collapse to zero size
        if (folderAdapters[position].getCount() == 0) {
            // GONE alone would still leave the row's old layout params. Zero-sized params stop the
            // collapsed row from taking space.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
        }
        else if (!holder.itemView.isShown()) {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        }
        holder.titleView.setText(folderNames[position]);

        holder.gridView.setExpanded(true);
        // Groups use the same column count as the home grid.
        holder.gridView.setNumColumns(columnCount);
        // Always uses the custom cell size. getDimension returns pixels as a float, truncated
        // here.
        holder.gridView.setColumnWidth((int) App.getAppContext().getResources().getDimension(cellSizeFor("custom")));

        // Set again on every bind, which makes the grid reload from the adapter.
        holder.gridView.setAdapter(folderAdapters[position]);

        // A group with no stored state defaults to 1 and opens expanded; any other value hides it.
        int open = HomeActivity.prefs.getInt("open" + position, 1);

        // A 0 ms duration applies the state at once on bind, without a visible fade.
        if (open == 1)
            HomeActivity.showView(holder.folderLayout, 0);
        else HomeActivity.hideView(holder.folderLayout, 0);

    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent without attaching, so the layout's own params are kept until
        // bind replaces them for empty groups.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_cell_layout, parent, false);
        return new FolderViewHolder(view);
    }

    public void setFolderName(String fname, int pos) {
        folderNames[pos] = fname;
        // The rebind reads the name back from prefs, so callers store it there first, as
        // renameGroup does.
        notifyItemChanged(pos);
    }

    public void setColumnCount(int col) {
        columnCount = col;
        notifyDataSetChanged();
    }
    /**
     * The arrays keep the constructor's size, so this count must not exceed it, or binding and the
     * loops index past them.
     */
    public void setGroupCount(int count) {
        // No notify is sent, so the list shows the new count only after a later data change
        // notice.
        groupCount = count;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

        private TextView titleView;
        private ImageView separatorView;
        private ImageView separatorView2;
        private Button editButton;
        private ImageButton deleteButton;
        private LinearLayout backgroundView;
        private LinearLayout folderLayout;
        private ExpandableHeightGridView gridView;

        FolderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.groupTitle);
            separatorView = itemView.findViewById(R.id.foldersSep);
            separatorView2 = itemView.findViewById(R.id.foldersSep2);
            editButton = itemView.findViewById(R.id.edit);
            deleteButton = itemView.findViewById(R.id.deleteFolder);
            backgroundView = itemView.findViewById(R.id.folderBG);
            folderLayout = itemView.findViewById(R.id.folderView);
            gridView = itemView.findViewById(R.id.Folder);
            // The holder itself handles its grid's clicks and long clicks.
            gridView.setOnItemClickListener(this);
            gridView.setLongClickable(true);
            gridView.setOnItemLongClickListener(this);

            boolean darkMode = HomeActivity.prefs.getBoolean("DarkMode", false);
            int currentTheme = HomeActivity.prefs.getInt("AppTheme", 0);
            // Non-short-circuit |, which gives the same result as || for two booleans. Colours are
            // applied once per holder, so a later theme change doesn't reach existing holders.
            if (darkMode | currentTheme==1) {
                titleView.setTextColor(Color.parseColor("#DDDDDD"));
                separatorView.setBackgroundColor(Color.parseColor("#555555"));
                separatorView2.setBackgroundColor(Color.parseColor("#555555"));
                editButton.setTextColor(Color.parseColor("#DDDDDD"));
                backgroundView.setBackgroundResource(R.drawable.spinner_bg_dark);

            }

            // A touch-down arrives before the click, so the group is recorded before a click
            // handler on these views reads getSelectedGroup.
            attachTouchListener(editButton);
            attachTouchListener(deleteButton);
            attachTouchListener(backgroundView);
        }

        // remembers which group was touched
        private void attachTouchListener(View view) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked()== MotionEvent.ACTION_DOWN){
                        // The adapter position is the group index, since rows map one to one onto
                        // groups.
                        selectedGroup = FolderViewHolder.this.getAdapterPosition();
                    }
                    // Returning false lets the touch carry on to the view's own click handling.
                    // Only ACTION_DOWN records the group.
                    return false;
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Only the item is updated here. selectedGroup keeps the value from the last
            // touch-down or long click.
            selectedItem = folderAdapters[getAdapterPosition()].getItem(i);
            // The listener gets the grid position; the app itself is read through getSelectedItem.
            listener.onFolderClick(adapterView, i);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

            // Grid items carry no touch listener, so the long click records the group itself.
            selectedGroup = getAdapterPosition();
            selectedItem = folderAdapters[getAdapterPosition()].getItem(i);
            listener.onFolderLongClick(adapterView, i);
            // Returning true consumes the long press so no click follows it.
            return true;
        }

    }

    /**
     * Each group's adapter is re-sorted with its own group index.
     */
    public void reloadFolders() {
        for (int i = 0;i < groupCount;i++) {
            // Uses the loop index as the group, matching setFolder.
            folderAdapters[i].sortByUsage(i);
        }
    }

    /**
     * When group i-1 is empty and group i is not, moves i's membership keys, count and name down
     * to i-1. Group i gets the empty group's name and a count of 0.
     */
    public void compactFolders() {
        // Only neighbouring pairs are compared, from the front: with group 0 empty and groups 1
        // and 2 filled, pass 1 moves group 1 into 0.
        for (int i = 0; i < groupCount; i++) {
            if (i>0) {
                if (folderAdapters[i - 1].getCount() == 0 && folderAdapters[i].getCount()!=0) {
                    int j = i -1;
                    //Copy the contents of folder[i] to folder[i-1]
                    for (int k = 0; k < folderAdapters[i].getCount();k++) {

                        // Keys concatenate group, label and package. Moving group 2 into 1 sets
                        // "Folder1"+label+pkg to 1 and removes "Folder2"+label+pkg.
                        HomeActivity.prefsEditor.putInt("Folder" + j + folderAdapters[i].getItem(k).getLabel() + folderAdapters[i].getItem(k).getPackage(), 1);
                        // The old key goes so the app is no longer a member of group i.
                        HomeActivity.prefsEditor.remove("Folder" + i +  folderAdapters[i].getItem(k).getLabel() + folderAdapters[i].getItem(k).getPackage());
                        HomeActivity.prefsEditor.apply();
                    }
                    // Names swap: if group 1 is "Work" and group 0 has none stored, group 0
                    // becomes "Work" and group 1 gets "Group 1".
                    String fNameI = HomeActivity.prefs.getString("FolderName" + i,"Group " + (i+1));
                    // The default "Group " + i equals bind's default for j = i-1; for example, i =
                    // 3 gives "Group 3" for group 2.
                    String fNameJ = HomeActivity.prefs.getString("FolderName" + j,"Group " + i);

                    // j takes i's member count and i drops to 0, matching the keys just moved.
                    HomeActivity.prefsEditor.putInt("Folder" + j + "Num", folderAdapters[i].getCount());
                    HomeActivity.prefsEditor.putString("FolderName" + j, fNameI);
                    HomeActivity.prefsEditor.putInt("Folder" + i + "Num", 0);
                    HomeActivity.prefsEditor.putString("FolderName" + i, fNameJ);
                    HomeActivity.prefsEditor.apply();

                }
            }
            // Runs on every pass, whether or not a move happened.
            notifyItemChanged(i);
            // Inside the loop, so all groups are re-sorted groupCount times in one call.
            reloadFolders();
        }
    }

    public void refreshFolderData() {
        for (int i = 0; i < groupCount;i++) {
            // loadIndex is called once per group, so the index is reloaded groupCount times.
            folderAdapters[i].setItems(appIndex.loadIndex());
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows groupCount, including any value set through setGroupCount.
        return groupCount;
    }
}
