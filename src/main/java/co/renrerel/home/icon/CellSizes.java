/*
 * Reads the small cell and icon dimensions from resources once, as whole pixel sizes, into two
 * final fields.
 */
package co.renrerel.home.icon;

import android.content.Context;

import co.renrerel.home.R;

public class CellSizes {
    public final int iconSize;
    public final int cellSize;
    public CellSizes(Context context) {
        cellSize = context.getResources().getDimensionPixelSize(R.dimen.cell_size_small);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_small);
    }
}
