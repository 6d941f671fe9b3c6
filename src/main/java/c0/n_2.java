package c0;

import android.view.View;

import V.b_2;

/**
 * Measures children and their container along one axis: orientation 0 along x, 1 along y.
 */
public final class n_2 extends b_2 {
    public final int orientation;

    public n_2(u_2 state, int orientation) {
        super(state);
        this.orientation = orientation;
    }

    private View container() {
        return ((u_2) a).container;
    }

    /** The child's end: its right or bottom edge. */
    @Override
    public int b(View view) {
        return orientation == 0 ? view.getRight() : view.getBottom();
    }

    /** The child's start: its left or top edge. */
    @Override
    public int c(View view) {
        return orientation == 0 ? view.getLeft() : view.getTop();
    }

    /** Where the container's content ends: its size less the end padding. */
    @Override
    public int d() {
        View container = container();
        return orientation == 0
                ? container.getWidth() - container.getPaddingRight()
                : container.getHeight() - container.getPaddingBottom();
    }

    /** Where the container's content starts: the start padding. */
    @Override
    public int e() {
        return orientation == 0 ? container().getPaddingLeft() : container().getPaddingTop();
    }

    @Override
    public int f() {
        return d() - e();
    }
}
