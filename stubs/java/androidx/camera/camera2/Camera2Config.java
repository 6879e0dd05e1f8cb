/*
 * Stand-in for CameraX's Camera2 configuration (CameraX is not served here): one default
 * configuration, the Camera2-backed one.
 */
package androidx.camera.camera2;

import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private static final CameraXConfig DEFAULT = new CameraXConfig();

    public static CameraXConfig defaultConfig() {
        return DEFAULT;
    }
}
