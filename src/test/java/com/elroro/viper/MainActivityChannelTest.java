/*
 * Tests MainActivity's method-channel handlers for settings, language, window security, downloads,
 * image conversion and the settings round trip. Each call goes through AppHost, and the answer
 * helper waits up to 3 s for the reply. It returns the error when one is set and the value
 * otherwise, so tests compare error strings just like results. The default Locale is changed by
 * some tests and restored after each one.
 */
package com.elroro.viper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.camera.camera2.Camera2Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelTest {
    private final AppHost host = new AppHost();
    private final MainActivity activity = host.start();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private Object answer(String method, Object arguments) {
        AppHost.Reply reply = host.call(method, arguments);
        assertTrue(method + " answered", AppHost.waitUntil(() -> reply.done, 3000));
        // Error replies come back as plain strings, which lets assertEquals check error texts and
        // values the same way.
        return reply.error != null ? reply.error : reply.value;
    }

    @Test
    public void plainQueriesAnswer() {
        assertEquals(true, answer("isProductForMainland", null));
        assertEquals("light", answer("getPlatformBrightness", null));
        // The "+night" qualifier switches the configuration to dark mode, which the brightness
        // answer follows.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals("dark", answer("getPlatformBrightness", null));
        assertSame(Camera2Config.defaultConfig(), activity.getCameraXConfig());
    }

    @Test
    public void getLocalLanguageFollowsTheLocale() {
        // The answer is 0 for Simplified Chinese, 2 for Traditional Chinese such as zh-Hant-TW,
        // and 1 for other locales, English and French included.
        assertEquals(1, answer("getLocalLanguage", null));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals(0, answer("getLocalLanguage", null));
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        assertEquals(2, answer("getLocalLanguage", null));
        Locale.setDefault(Locale.FRANCE);
        assertEquals(1, answer("getLocalLanguage", null));
    }

    @Test
    public void showSecureClearsTheFlagOnlyForOne() {
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // The string "0" sets FLAG_SECURE and answers true, and the string "1" clears it. The
        // integer 1 is not that string, so the flag is set again.
        assertEquals(true, answer("showSecure", "0"));
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        answer("showSecure", "1");
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);
        answer("showSecure", 1);
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
    }

    @Test
    public void savedFilesAreNumberedAndFound() throws Exception {
        File source = File.createTempFile("report", ".pdf");
        Files.write(source.toPath(), "pdf".getBytes());
        String name = source.getName().replace(".pdf", "");
        // Saved files go to an iCom folder under the public Downloads directory.
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iCom/";
        assertEquals("", answer("getExistsFilePath", source.getPath()));
        assertEquals(folder + name + ".pdf", answer("saveFile2Downloads", source.getPath()));
        assertEquals(folder + "other.pdf", answer("getExistsFilePath", "/sdcard/other.pdf"));
        // With name.pdf saved, the next free name offered is name(1).pdf, and a second save writes
        // there and sends a media scanner broadcast.
        assertEquals(folder + name + "(1).pdf", answer("getExistsFilePath", source.getPath()));
        assertEquals(folder + name + "(1).pdf", answer("saveFile2Downloads", source.getPath()));
        assertEquals("pdf", new String(Files.readAllBytes(new File(folder + name + "(1).pdf").toPath())));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        new File(folder + name + ".pdf").delete();
        Files.write(new File(folder + name + "(1).pdf").toPath(), "kept".getBytes());
        // With name.pdf deleted and name(1).pdf holding other bytes, the lookup offers name.pdf
        // again. A save goes to name(2).pdf and leaves name(1).pdf untouched.
        assertEquals(folder + name + ".pdf", answer("getExistsFilePath", source.getPath()));
        assertEquals(folder + name + "(2).pdf", answer("saveFile2Downloads", source.getPath()));
        assertEquals("kept", new String(Files.readAllBytes(new File(folder + name + "(1).pdf").toPath())));
        // A missing source file answers an empty string.
        assertEquals("", answer("saveFile2Downloads", "/missing/file.pdf"));
    }

    @Test
    public void openFolderByFilePathOpensThePickerThere() {
        assertEquals("error: file path is null or Empty", answer("openFolderByFilePath", ""));
        // A bare file name with no folder gets its own error text, unlike an empty path.
        assertEquals("error: downloadName is null", answer("openFolderByFilePath", "a.pdf"));
        assertEquals("", answer("openFolderByFilePath", "/sdcard/Download/iCom/a.pdf"));
        Intent picker = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker opens at the file's folder on primary storage, with the path slashes
        // percent-encoded in the document URI.
        assertEquals("content://com.android.externalstorage.documents/document/primary:%2fDownload%2fiCom%2f",
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
    }

    @Test
    public void convertToJpgAppliesTheExifRotation() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 20 JPEG tagged with a 90 degree EXIF rotation comes out as 20 by 40, so the
            // rotation is applied to the pixels.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String target = photo.getPath() + ".out.jpg";
        assertEquals(target, answer("convertToJpg", Map.of("filePath", photo.getPath(), "targetPath", target)));
        Bitmap converted = BitmapFactory.decodeFile(target);
        assertEquals(20, converted.getWidth());
        assertEquals(40, converted.getHeight());
        // Leaving out filePath gives an illegalArgument error text instead of a path.
        assertEquals("illegalArgument: filePath is null or Empty", answer("convertToJpg", Map.of("targetPath", target)));
    }

    @Test
    public void jumpSettingIsAnsweredWhenTheUserComesBack() {
        AppHost.Reply reply = host.call("jumpSetting", null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        host.controller.pause().stop();
        // The reply is held while the user is away in settings and answered with an empty string,
        // and no error, once the activity restarts and resumes.
        assertFalse(reply.done);
        host.controller.restart().resume();
        assertEquals("", reply.value);
        assertNull(reply.error);
    }
}
