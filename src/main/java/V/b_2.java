package V;

import android.graphics.Rect;
import android.view.View;

import c0.n_2;
import c0.u_2;

import java.util.LinkedHashMap;

public abstract class b_2 {
    public final Object a;

    public b_2() {
        this.a = new LinkedHashMap();
    }

    public b_2(u_2 state) {
        new Rect();
        this.a = state;
    }

    /**
     * Only orientation 0 or 1 is accepted, and each builds an n_2 with that same value; any other
     * value throws IllegalArgumentException.
     */
    public static b_2 a(u_2 state, int orientation) {
        if (orientation == 0) {
            return new n_2(state, 0);
        }
        if (orientation == 1) {
            return new n_2(state, 1);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    public abstract int b(View view);

    public abstract int c(View view);

    public abstract int d();

    public abstract int e();

    public abstract int f();
}
