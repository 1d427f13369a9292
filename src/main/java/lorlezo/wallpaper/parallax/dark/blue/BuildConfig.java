package lorlezo.wallpaper.parallax.dark.blue;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
