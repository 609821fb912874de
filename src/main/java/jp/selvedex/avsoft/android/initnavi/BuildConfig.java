package jp.selvedex.avsoft.android.initnavi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
