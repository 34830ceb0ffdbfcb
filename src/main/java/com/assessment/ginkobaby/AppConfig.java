/*
 * Plain mutable statics that any class reads and writes without locking; their values last only
 * while the process lives.
 */
package com.assessment.ginkobaby;

/**
 * Values shared across the app: screen size, WeChat app id, the latest release from the update
 * check and the keys of the stored cookies.
 */
public class AppConfig {

    public static int screenWidth;
    public static int screenHeight;

    /** Placeholder id, like AppApplication's Bugly id: the real one comes with a WeChat registration. */
    public static String wxAppId = "YOUR_WECHAT_APP_ID";

    /** Loaded when the channel URL can't be built. */
    public static String defaultUrl = "http://app.portal.example/?deviceType=0";

    /** Latest release, written by UpdateChecker. */
    public static String forceUpdate = "0";
    /**
     * These three stay null until the update check fills them, while forceUpdate starts at "0".
     */
    public static String versionCode;
    public static String versionContent;
    public static String downloadApp;
    /** "1": back from the installer, a forced update's button offers to install again. */
    public static String autoInstall = "1";

    /** Set by the page's wxLogin (true) or wxAuth (false); read by WXEntryActivity. */
    public static boolean isLoginFlow;

    /**
     * Keys for CookieStore: WXEntryActivity stores the login reply's data as JSON under cookieKey.
     */
    public static String cookieKey = "cookie";
    public static String sessionKey = "session";
}
