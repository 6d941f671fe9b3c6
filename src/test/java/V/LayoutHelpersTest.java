/*
 * Checks both uses of OrientationHelper under Robolectric. One test lays out a padded container
 * with a child and reads every measurement along x and along y. The other test copies extras and
 * checks that the copy and the source have separate maps.
 */
package V;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.FrameLayout;

import c0.LayoutState;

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
        // The container is 200 by 100, with padding of 10 on the left, 20 on top, 30 on the right
        // and 40 at the bottom.
        container.layout(0, 0, 200, 100);
        child.layout(15, 25, 65, 75);
        LayoutState state = new LayoutState(container);

        OrientationHelper x = OrientationHelper.createOrientationHelper(state, 0);
        OrientationHelper y = OrientationHelper.createOrientationHelper(state, 1);

        // Along x, the end is the right edge 65 and the start is the left edge 15. The content
        // ends at 200 - 30 = 170 and starts at the padding 10, so the total space is 170 - 10 =
        // 160.
        assertEquals(List.of(65, 15, 170, 10, 160), List.of(x.getEnd(child), x.getStart(child),
                x.getEndAfterPadding(), x.getStartAfterPadding(), x.getTotalSpace()));
        // Along y, the child runs from 25 to 75. The content ends at 100 - 40 = 60 and starts at
        // 20, so the total space is 40.
        assertEquals(List.of(75, 25, 60, 20, 40), List.of(y.getEnd(child), y.getStart(child),
                y.getEndAfterPadding(), y.getStartAfterPadding(), y.getTotalSpace()));
        assertThrows(IllegalArgumentException.class, () -> OrientationHelper.createOrientationHelper(state, 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void extrasCopyTakesTheEntriesOfExtrasBuiltWithoutState() {
        // Built with the no-argument constructor so that data is a LinkedHashMap that
        // MutableCreationExtras can copy; the measuring methods are only stubs.
        OrientationHelper extras = new OrientationHelper() {
            @Override
            public int getEnd(View view) {
                return 0;
            }

            @Override
            public int getStart(View view) {
                return 0;
            }

            @Override
            public int getEndAfterPadding() {
                return 0;
            }

            @Override
            public int getStartAfterPadding() {
                return 0;
            }

            @Override
            public int getTotalSpace() {
                return 0;
            }
        };
        ((Map<String, Object>) extras.data).put("tab", 2);

        MutableCreationExtras copy = new MutableCreationExtras(extras);
        ((Map<String, Object>) copy.data).put("scroll", 5);

        assertEquals(Map.of("tab", 2, "scroll", 5), copy.data);
        // The entry added to the copy does not reach the source, because the copy fills its own
        // map.
        assertEquals(Map.of("tab", 2), extras.data);
        // A helper from createOrientationHelper holds a LayoutState in data, so the map cast in
        // the copying constructor fails.
        assertThrows(ClassCastException.class,
                () -> new MutableCreationExtras(OrientationHelper.createOrientationHelper(new LayoutState(container), 0)));
    }
}
