/*
 * Checks app start under Robolectric: the application built is MyApplication, AppApplication holds
 * it as its instance with the service URL set, and showLog turns on logging for each HTTP call.
 */
package net.sourceforge.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.LogUtil;
import com.assessment.ginkobaby.RetrofitClient;

import net.sourceforge.cyvolor.AppApplication;
import net.sourceforge.cyvolor.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostCreatesTinkerApplicationThatRunsTheDelegate() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertSame(app, AppApplication.getInstance());
        assertEquals("https://service.example/", ApiClient.baseUrl);
    }

    @Test
    public void showLogLogsEachHttpCall() throws Exception {
        // Backend points baseUrl at the mock server, so getApi rebuilds the service there, and its
        // default reply answers getUpdateConfig.
        new Backend();
        // toBlocking().first() waits for the reply, so the log check below sees a finished call.
        ApiClient.getApi().getUpdateConfig("1.0").toBlocking().first();
        assertTrue(ShadowLog.getLogsForTag("RetrofitClient").isEmpty());

        // showLog runs on a fresh AppApplication; the flags it sets are static, so they reach the
        // service already built.
        new AppApplication(RuntimeEnvironment.getApplication(), 7, false, 0, 0, null).showLog();
        try {
            ApiClient.getApi().getUpdateConfig("1.0").toBlocking().first();
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RetrofitClient")) {
                logged |= item.msg.contains("api/appConfig/getUpdateConfig?version=1.0");
            }
            assertTrue(logged);
        } finally {
            // Both statics are reset so that later tests in the same run don't log.
            LogUtil.debug = false;
            RetrofitClient.loggingEnabled = false;
        }
    }
}
