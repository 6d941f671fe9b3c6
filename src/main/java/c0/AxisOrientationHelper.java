package c0;

import android.view.View;

import V.OrientationHelper;

/**
 * Measures children and their container along one axis: orientation 0 along x, 1 along y.
 */
public final class AxisOrientationHelper extends OrientationHelper {
    public final int orientation;

    public AxisOrientationHelper(LayoutState state, int orientation) {
        super(state);
        this.orientation = orientation;
    }

    private View container() {
        return ((LayoutState) data).container;
    }

    /** The child's end: its right or bottom edge. */
    @Override
    public int getEnd(View view) {
        return orientation == 0 ? view.getRight() : view.getBottom();
    }

    /** The child's start: its left or top edge. */
    @Override
    public int getStart(View view) {
        return orientation == 0 ? view.getLeft() : view.getTop();
    }

    /** Where the container's content ends: its size less the end padding. */
    @Override
    public int getEndAfterPadding() {
        View container = container();
        return orientation == 0
                ? container.getWidth() - container.getPaddingRight()
                : container.getHeight() - container.getPaddingBottom();
    }

    /** Where the container's content starts: the start padding. */
    @Override
    public int getStartAfterPadding() {
        return orientation == 0 ? container().getPaddingLeft() : container().getPaddingTop();
    }

    @Override
    public int getTotalSpace() {
        return getEndAfterPadding() - getStartAfterPadding();
    }
}
