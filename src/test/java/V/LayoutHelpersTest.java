package V;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.FrameLayout;

import c0.u_2;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutHelpersTest {
    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());

    @Test
    public void orientationHelpersMeasureAlongXOrY() {
        View child = new View(RuntimeEnvironment.getApplication());
        container.addView(child);
        container.setPadding(10, 20, 30, 40);
        container.layout(0, 0, 200, 100);
        child.layout(15, 25, 65, 75);
        u_2 state = new u_2(container);

        b_2 x = b_2.a(state, 0);
        b_2 y = b_2.a(state, 1);

        assertEquals(List.of(65, 15, 170, 10, 160), List.of(x.b(child), x.c(child), x.d(), x.e(), x.f()));
        assertEquals(List.of(75, 25, 60, 20, 40), List.of(y.b(child), y.c(child), y.d(), y.e(), y.f()));
        assertThrows(IllegalArgumentException.class, () -> b_2.a(state, 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void extrasCopyTakesTheEntriesOfExtrasBuiltWithoutState() {
        b_2 extras = new b_2() {
            @Override
            public int b(View view) {
                return 0;
            }

            @Override
            public int c(View view) {
                return 0;
            }

            @Override
            public int d() {
                return 0;
            }

            @Override
            public int e() {
                return 0;
            }

            @Override
            public int f() {
                return 0;
            }
        };
        ((Map<String, Object>) extras.a).put("tab", 2);

        c_2 copy = new c_2(extras);
        ((Map<String, Object>) copy.a).put("scroll", 5);

        assertEquals(Map.of("tab", 2, "scroll", 5), copy.a);
        assertEquals(Map.of("tab", 2), extras.a);
        assertThrows(ClassCastException.class, () -> new c_2(b_2.a(new u_2(container), 0)));
    }
}
