package cn.com.ralnoren.framework.jmy.seller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
