package com.melnerel.common.ui.recyclerview.divider;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Adds spacing around RecyclerView items. In grids the horizontal spacing is split between
 * neighbouring columns so that every column ends up the same width.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing = 0;
    private int verticalSpacing = 0;
    private boolean includeEdge = false;

    public SpacingDecoration(int spacing, int verticalSpacing, boolean includeEdge) {
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            // This assumes every item takes exactly one span. If items take other span sizes, the
            // column worked out here won't match where the item is laid out.
            int column = position % spanCount;
            applyOffsets(outRect, position, column, spanCount);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            // A staggered grid does not fill its columns in adapter order, so the column has to
            // come from the item's layout params.
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            applyOffsets(outRect, position, column, spanCount);
        } else if (layoutManager instanceof LinearLayoutManager) {
            // Without edges, the first item of a horizontal list keeps the left offset set by super,
            // so there is no leading gap. In a vertical list every item gets the same left offset.
            boolean vertical = ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
            outRect.left = includeEdge || vertical ? spacing : position > 0 ? spacing : outRect.left;
            outRect.right = spacing;

            if (includeEdge) {
                if (position == 0) {
                    outRect.top = verticalSpacing;
                }
                outRect.bottom = verticalSpacing;
            } else if (position > 0) {
                outRect.top = verticalSpacing;
            }
        }
    }

    /**
     * Splits the horizontal spacing between the columns of a grid and adds vertical spacing between rows.
     * With {@code includeEdge} the outer edges of the grid get spacing as well.
     *
     * @param outRect   Where to set the offset of the child
     * @param position  adapter position of the child
     * @param column    the column index
     * @param spanCount the spanCount
     */
    private void applyOffsets(Rect outRect, int position, int column, int spanCount) {
        if (includeEdge) {
            // Each column gets spacing * (spanCount + 1) / spanCount in total. Example: spacing 30
            // and 3 columns give left/right offsets of 30/10, 20/20 and 10/30, which leaves a 30
            // gap between and around columns.
            outRect.left = spacing * (spanCount - column) / spanCount;
            outRect.right = spacing * (column + 1) / spanCount;

            if (position < spanCount) {
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing;
        } else {
            // Each column gets spacing * (spanCount - 1) / spanCount in total. Example: spacing 30
            // and 3 columns give 0/20, 10/10 and 20/0, so the gaps between columns are 30 and the
            // outer edges get none.
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing * (spanCount - 1 - column) / spanCount;

            if (position >= spanCount) {
                outRect.top = verticalSpacing;
            }
        }
    }
}
