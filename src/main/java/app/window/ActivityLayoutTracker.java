/*
 * Pairs an f_2 with a w4.a_2 adapter: b forwards to the tracker unchanged, addListener passes the
 * adapter the executor, the consumer and the d_2 the tracker returns for that activity, and
 * removeListener passes only the consumer.
 */
package app.window;

import android.app.Activity;

import java.util.concurrent.Executor;

import y4.f_2;

import yj.d_2;

public final class ActivityLayoutTracker implements f_2 {
    public final w4.a_2 adapter;
    public final f_2 tracker;

    public ActivityLayoutTracker(f_2 tracker) {
        this(tracker, new w4.a_2());
    }

    public ActivityLayoutTracker(f_2 tracker, w4.a_2 adapter) {
        this.tracker = tracker;
        this.adapter = adapter;
    }

    @Override
    public d_2 b(Activity activity) {
        return this.tracker.b(activity);
    }

    public final void addListener(Activity activity, Executor executor, y0.a_2 consumer) {
        this.adapter.a(executor, consumer, this.tracker.b(activity));
    }

    public final void removeListener(y0.a_2 consumer) {
        this.adapter.b(consumer);
    }
}
