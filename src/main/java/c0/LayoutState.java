package c0;

import android.view.View;

/**
 * The layout state an orientation helper measures: the container whose children are laid out.
 */
public final class LayoutState {
    public final View container;

    public LayoutState(View container) {
        this.container = container;
    }
}
