package V;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import java.util.LinkedHashMap;

public final class c_2 extends b_2 {
    public c_2(b_2 initialExtras) {
        super();
        // The cast requires initialExtras to come from the no-argument constructor. One built from
        // a u_2 state holds no LinkedHashMap and fails here with ClassCastException.
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        ((LinkedHashMap) this.a).putAll((LinkedHashMap) initialExtras.a);
    }

    // This subclass only carries extras; the orientation methods have no implementation here.
    @Override
    public int b(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int c(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int d() {
        throw new AbstractMethodError();
    }

    @Override
    public int e() {
        throw new AbstractMethodError();
    }

    @Override
    public int f() {
        throw new AbstractMethodError();
    }
}
