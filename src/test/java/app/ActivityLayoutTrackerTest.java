/*
 * Robolectric tests for ActivityLayoutTracker: adding a listener relays the layout that a real
 * WindowInfoTracker reports for a plain activity, and removing it stops later layouts. Deliveries
 * run inline through Runnable::run and land in one list.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.window.ActivityLayoutTracker;

@RunWith(RobolectricTestRunner.class)
public class ActivityLayoutTrackerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<WindowLayoutInfo> delivered = new ArrayList<>();
    private final Consumer<WindowLayoutInfo> consumer = delivered::add;

    @Test
    public void addListenerDeliversTheActivitysWindowLayout() {
        new ActivityLayoutTracker(WindowInfoTracker.getOrCreate(activity)).addListener(activity, Runnable::run, consumer);
        // Runs what the main looper has queued so the first layout reaches the list; a plain
        // activity has no display features, hence the empty layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(new WindowLayoutInfo(List.of())), delivered);
    }

    @Test
    public void removeListenerStopsTheDeliveries() {
        MutableStateFlow<WindowLayoutInfo> layouts = StateFlowKt.MutableStateFlow(new WindowLayoutInfo(List.of()));
        ActivityLayoutTracker tracker = new ActivityLayoutTracker(a -> layouts);
        tracker.addListener(activity, Runnable::run, consumer);
        tracker.removeListener(consumer);
        layouts.setValue(new WindowLayoutInfo(List.of(() -> activity.getWindowManager().getCurrentWindowMetrics().getBounds())));
        // One delivery, the flow's first value; the later layout, whose one feature has the
        // window's bounds, comes after removeListener and is not delivered.
        assertEquals(1, delivered.size());
    }
}
