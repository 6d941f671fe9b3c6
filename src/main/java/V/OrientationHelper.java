/*
 * Base for helpers that measure views along one axis, also reused as a plain extras holder. The
 * no-argument constructor stores a fresh LinkedHashMap in data, while the LayoutState constructor
 * stores the state itself; createOrientationHelper picks the axis subclass.
 */
package V;

import android.graphics.Rect;
import android.view.View;

import c0.AxisOrientationHelper;
import c0.LayoutState;

import java.util.LinkedHashMap;

public abstract class OrientationHelper {
    /**
     * Holds a LinkedHashMap or a LayoutState, depending on the constructor, and subclasses cast it
     * to the kind they expect.
     */
    public final Object data;

    public OrientationHelper() {
        this.data = new LinkedHashMap();
    }

    public OrientationHelper(LayoutState state) {
        new Rect();
        this.data = state;
    }

    /**
     * Only orientation 0 or 1 is accepted, and each builds an AxisOrientationHelper with that same
     * value; any other value throws IllegalArgumentException.
     */
    public static OrientationHelper createOrientationHelper(LayoutState state, int orientation) {
        if (orientation == 0) {
            return new AxisOrientationHelper(state, 0);
        }
        if (orientation == 1) {
            return new AxisOrientationHelper(state, 1);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    public abstract int getEnd(View view);

    public abstract int getStart(View view);

    public abstract int getEndAfterPadding();

    public abstract int getStartAfterPadding();

    public abstract int getTotalSpace();
}
