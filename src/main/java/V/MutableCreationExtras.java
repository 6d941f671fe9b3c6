package V;

import android.view.View;

import java.util.LinkedHashMap;

public final class MutableCreationExtras extends OrientationHelper {
    public MutableCreationExtras(OrientationHelper initialExtras) {
        super();
        // The cast requires initialExtras to come from the no-argument constructor. One built from
        // a LayoutState holds no LinkedHashMap and fails here with ClassCastException.
        ((LinkedHashMap) this.data).putAll((LinkedHashMap) initialExtras.data);
    }

    // This subclass only carries extras; the orientation methods have no implementation here.
    @Override
    public int getEnd(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int getStart(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int getEndAfterPadding() {
        throw new AbstractMethodError();
    }

    @Override
    public int getStartAfterPadding() {
        throw new AbstractMethodError();
    }

    @Override
    public int getTotalSpace() {
        throw new AbstractMethodError();
    }
}
