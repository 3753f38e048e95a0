/*
 * Gives each grid item a left, a right and a top inset, so that the gaps between neighbours come
 * out equal in a RecyclerView with a fixed number of columns.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same spacing between the columns and rows of a grid of spanCount columns, with no
 * spacing at the outer edges and above the first row.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // Each item gives up the same share of the spacing between the columns.
        outRect.left = column * spacing / spanCount;
        // Example with spacing 30 and 3 columns: the left/right insets are 0/20, 10/10 and 20/0,
        // so every gap is 30 and every item loses 20 pixels of width. Integer division can make
        // one item's share a pixel smaller.
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Only items after the first row get a top gap.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
