/*
 * Returns the app's external Downloads directory with a trailing "/", so getApkDir plus APK_NAME
 * is the full APK path.
 */
package com.assessment.ginkobaby;

import android.content.Context;
import android.os.Environment;

/**
 * Where the update's APK is downloaded to and installed from.
 */
public class UpdateManager {

    public static final String APK_NAME = "update.apk";

    public static String getApkDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
    }
}
