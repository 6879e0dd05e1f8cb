/*
 * Stand-in for CameraX's configuration (CameraX is not served here): an opaque value handed to
 * CameraX.
 */
package androidx.camera.core;

public final class CameraXConfig {
}
