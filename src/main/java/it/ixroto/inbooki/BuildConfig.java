package it.ixroto.inbooki;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
