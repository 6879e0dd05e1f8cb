/*
 * Logs a line and appends it, with the time, to the app's keep-alive log file.
 */
package keepalive;

import android.util.Log;

import com.keep.alive.provider.KeepAliveContentProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class FileLogger {
    public static final String FILE_NAME = "keepalive.log";

    public static synchronized void log(String tag, String msg) {
        Log.d(tag, msg);
        File file = new File(KeepAliveContentProvider.getAppContext().getFilesDir(), FILE_NAME);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date() + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "cannot write " + file, e);
        }
    }
}
