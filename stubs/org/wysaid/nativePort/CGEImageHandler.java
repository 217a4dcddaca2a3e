/*
 * Stand-in for the wysaid CGE library's image handler (a native GL renderer, not served by Maven
 * Central), written from the app's callers: it holds a copy of the image, the filter config and
 * intensity, and gives the filtered result (CGENativeLibrary does the filtering).
 */
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGEImageHandler {

    private Bitmap source, result;
    private String config = "";
    private float intensity = 1f;

    /** Keeps a copy, so the caller may recycle its bitmap. */
    public synchronized void setImageBitmap(Bitmap bitmap) {
        source = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        result = null;
    }

    public synchronized void setFilterWithConfig(String config) {
        this.config = config;
        result = null;
    }

    public synchronized void setFilterIntensity(float intensity) {
        this.intensity = intensity;
        result = null;
    }

    /** The image through the filter, or null while there is no image. */
    public synchronized Bitmap getResultBitmap() {
        if (source == null) {
            return null;
        }
        if (result == null || result.isRecycled()) {
            result = CGENativeLibrary.filterImage_MultipleEffects(source, config, intensity);
        }
        return result;
    }
}
