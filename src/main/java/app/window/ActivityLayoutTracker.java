/*
 * Pairs a WindowInfoTracker with a CallbackToFlowAdapter: windowLayoutInfo forwards to the
 * tracker unchanged, addListener passes the adapter the executor, the consumer and the Flow the
 * tracker returns for that activity, and removeListener passes only the consumer.
 */
package app.window;

import android.app.Activity;

import androidx.core.util.Consumer;
import androidx.window.java.core.CallbackToFlowAdapter;
import androidx.window.layout.WindowInfoTracker;

import java.util.concurrent.Executor;

import kotlinx.coroutines.flow.Flow;

public final class ActivityLayoutTracker implements WindowInfoTracker {
    public final CallbackToFlowAdapter adapter;
    public final WindowInfoTracker tracker;

    public ActivityLayoutTracker(WindowInfoTracker tracker) {
        this(tracker, new CallbackToFlowAdapter());
    }

    public ActivityLayoutTracker(WindowInfoTracker tracker, CallbackToFlowAdapter adapter) {
        this.tracker = tracker;
        this.adapter = adapter;
    }

    @Override
    public Flow windowLayoutInfo(Activity activity) {
        return this.tracker.windowLayoutInfo(activity);
    }

    public final void addListener(Activity activity, Executor executor, Consumer consumer) {
        this.adapter.connect(executor, consumer, this.tracker.windowLayoutInfo(activity));
    }

    public final void removeListener(Consumer consumer) {
        this.adapter.disconnect(consumer);
    }
}
