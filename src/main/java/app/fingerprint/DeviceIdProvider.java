/*
 * Resolves one persistent device identifier kept in two stores: the "deviceId" entry of the
 * "sysCacheMap" preferences, and a serialized String in .device/device.dat under external storage,
 * or under the app cache directory when external storage is not mounted. getDeviceId tries
 * preferences, then the file, and only then builds a new ID, writing it back so both stores hold
 * the same value. readFromFile accepts only a serialized String and yields null on any failure,
 * which getDeviceId treats as empty.
 */
package app.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.UUID;

import identifier.IdentifierHelper;

public abstract class DeviceIdProvider {
    public static String getDeviceId(Context context) {
        String cachedDeviceId = getCachedDeviceId(context);
        // Preferences win over the file; a value found only in the file is copied into preferences
        // below.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = (String) readFromFile(getDeviceFilePath(context));
            if (TextUtils.isEmpty(cachedDeviceId)) {
                StringBuilder sb = new StringBuilder();
                sb.append("app");
                try {
                    String oaId = IdentifierHelper.getOaid();
                    // Every new ID starts with "app"; a non-empty OAID "x1" gives "appoaIdx1".
                    if (!TextUtils.isEmpty(oaId)) {
                        sb.append("oaId");
                        sb.append(oaId);
                        cachedDeviceId = sb.toString();
                    }
                    String androidId = IdentifierHelper.getAndroidId(context);
                    // The Android ID is used only if no OAID was appended, so sb still holds just
                    // "app", giving for example "appandroidIdz9".
                    if (TextUtils.isEmpty(cachedDeviceId)) {
                        sb.append("androidId");
                        sb.append(androidId);
                        cachedDeviceId = sb.toString();
                    }
                } catch (Exception e) {
                    // A failing helper call is logged and swallowed, keeping any ID already set
                    // and otherwise leaving the UUID fallback below.
                    e.printStackTrace();
                }
                // Reached when the helper calls threw before an ID was set; the result is then
                // "appid" followed by a random UUID.
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    String uuid = generateUuid();
                    sb.append("id");
                    sb.append(uuid);
                    cachedDeviceId = sb.toString();
                }
                writeToFile(cachedDeviceId, getDeviceFilePath(context));
            }
            saveDeviceId(context, cachedDeviceId);
        } else if (!new File(getDeviceFilePath(context)).exists()) {
            writeToFile(cachedDeviceId, getDeviceFilePath(context));
        }
        Log.e("getDeviceId : ", cachedDeviceId);
        return cachedDeviceId;
    }

    public static String getCachedDeviceId(Context context) {
        return getPrefs(context, "sysCacheMap").getString("deviceId", "");
    }

    /**
     * Creates the parent directory as a side effect, so even looking up the path may touch
     * storage.
     */
    public static String getDeviceFilePath(Context context) {
        String path = getStorageRoot(context) + "/.device/device.dat";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return path;
    }

    public static String getStorageRoot(Context context) {
        // The root depends on storage state at call time, so an ID written while external storage
        // was mounted is not found in the cache directory later.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().getAbsolutePath() : context.getApplicationContext().getCacheDir().getAbsolutePath();
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        Log.e("getDeviceId", "getUUID : " + uuid);
        return uuid;
    }

    public static Object readFromFile(String path) {
        Object result = null;
        try (FileInputStream input = new FileInputStream(path)) {
            ObjectInputStream stream = new ObjectInputStream(input) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class except String is rejected, so a file holding any other
                    // serialized object fails with InvalidClassException, which is caught below as
                    // an IOException, and the method returns null.
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in device file");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Proxy classes are always rejected, which also ends in a null result.
                    throw new InvalidClassException("Unexpected proxy class in device file");
                }
            };
            try {
                result = stream.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            stream.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void saveDeviceId(Context context, String deviceId) {
        getPrefs(context, "sysCacheMap").edit().putString("deviceId", deviceId).commit();
    }

    /**
     * Returns true once the object is serialized to path, replacing any earlier content, and false
     * on any IOException.
     */
    public static boolean writeToFile(Object value, String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream output = new FileOutputStream(path)) {
                ObjectOutputStream stream = new ObjectOutputStream(output);
                stream.writeObject(value);
                stream.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
