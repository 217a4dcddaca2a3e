package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a method signature; the
 * SDK 35 android-all jar lacks it, so WallpaperManager could not load in the tests. Only its name is needed.
 */
public final class WallpaperDescription {
}
