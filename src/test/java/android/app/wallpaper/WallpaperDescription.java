/*
 * Stand-in, for the Robolectric host only, for Android 16's android.app.wallpaper.WallpaperDescription:
 * Robolectric 4.18.1's ShadowWallpaperManager names it in a method signature, and the SDK 35
 * android-all jar lacks it, so WallpaperManager could not load in the tests. Only its name is needed.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
