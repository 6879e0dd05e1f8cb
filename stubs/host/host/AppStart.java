/*
 * The start: runs AppSession, the app under Robolectric, on the script named by the first argument
 * (or standard input), then exits (Robolectric leaves a thread running).
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class AppStart {
    public static void main(String[] args) {
        System.setProperty("host.script", args.length > 0 ? args[0] : "/dev/stdin");
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
