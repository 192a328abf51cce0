package it.ixranor.nowbanking;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
