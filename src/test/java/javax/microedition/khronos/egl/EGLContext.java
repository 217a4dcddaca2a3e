/*
 * Stand-in, for the Robolectric host only, for the device's EGL entry point: the host has no GPU,
 * and Robolectric loads javax.* classes as they are, so the framework's EGLContext would fail to
 * load its native part. Here EGL reports itself missing (getEGL() is null), and code that asks for
 * it takes its own fallback, as on a device without EGL (e.g. the cropper's maximum texture size).
 * Test classes come before android-all on the class path, so this class is the one loaded.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    public static EGL getEGL() {
        return null;
    }

    public abstract GL getGL();
}
