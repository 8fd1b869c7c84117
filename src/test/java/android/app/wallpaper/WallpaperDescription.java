/*
 * Host shim for the tests only: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which
 * android-all 15 lacks. An empty class of that name lets WallpaperManager load under SDK 35.
 */
package android.app.wallpaper;

/**
 * Only the type name is needed; it declares no fields or methods.
 */
public final class WallpaperDescription {
}
