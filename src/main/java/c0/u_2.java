package c0;

import android.view.View;

/**
 * The layout state an orientation helper measures: the container whose children are laid out.
 */
public final class u_2 {
    public final View container;

    public u_2(View container) {
        this.container = container;
    }
}
