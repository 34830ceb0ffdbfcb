/*
 * Holds the app's real startup work, run through the Tinker delegate. When the base context
 * attaches, it installs MultiDex and Bugly's Tinker support. In onCreate it stores the Application
 * in a static, sets the ApiClient base URL and starts Bugly. showLog turns on LogUtil debugging
 * and RetrofitClient logging.
 */
package net.sourceforge.cyvolor;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.LogUtil;
import com.assessment.ginkobaby.RetrofitClient;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

public class AppApplication extends DefaultApplicationLike {

    private PendingIntent restartIntent;
    public static Application instance;

    public AppApplication(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initConfig, so getInstance returns null until onCreate has run.
        instance = getApplication();
        //配置信息
        initConfig();

    }

    private void initConfig() {
        //API
        ApiClient.baseUrl = "https://service.example/";
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex goes in first, before code from secondary dex files can be loaded.
        MultiDex.install(base);
        Beta.installTinker(this);
    }
    public static Application getInstance() {

        return instance;
    }
    public void showLog() {
        LogUtil.debug = true;
        RetrofitClient.loggingEnabled = true;
    }

}
