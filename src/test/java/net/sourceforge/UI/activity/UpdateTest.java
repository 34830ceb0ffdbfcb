/*
 * Drives ActivityWebDetail against the Backend to check the startup-picture and update flows.
 * Answers are queued per path, the activity is opened on PAGE, and results are polled with waitFor
 * because the app's calls finish asynchronously. The picture lands in ImageCache and its version
 * in PreferenceHelper. The update answer fills AppConfig, which decides whether an UpdateDialog
 * appears; its button enqueues a DownloadManager request whose saved "downloadId" ties the
 * completion broadcast to the install intent.
 */
package net.sourceforge.UI.activity;

import static net.sourceforge.UI.activity.Backend.waitFor;
import static net.sourceforge.UI.activity.WebDetailTest.PAGE;
import static net.sourceforge.UI.activity.WebDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.ImageCache;
import com.assessment.ginkobaby.PreferenceHelper;
import com.assessment.ginkobaby.R;
import com.assessment.ginkobaby.UpdateDialog;
import com.assessment.ginkobaby.UpdateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    static final String STARTUP = "/api/appConfig/getStartupScreen";
    static final String UPDATE = "/api/appConfig/getUpdateConfig";
    Application app;
    Backend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend();
    }

    /**
     * Queues an update answer whose versionCode is always "120" and whose download link is the
     * Backend's own /app.apk; the arguments go into the JSON unescaped, so they must hold no
     * quotes or backslashes.
     */
    void release(String versionName, String forceUpdate, String content) {
        backend.reply(UPDATE, "{\"code\":\"B200\",\"data\":{\"versionName\":\"" + versionName + "\",\"versionCode\":\"120\",\"versionContent\":\""
                + content + "\",\"forceUpdate\":\"" + forceUpdate + "\",\"downloadApp\":\"" + backend.server.url("/app.apk") + "\"}}");
    }

    /**
     * The dialog appears only after the update call returns, so this waits for the newest dialog
     * to be an UpdateDialog instead of reading it at once.
     */
    static UpdateDialog updateDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startupImageOfNewVersionIsCachedWithLoadingShownMeanwhile() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.reply("/pic.png", "").setBody(new Buffer().write(png.toByteArray())).setHeader("Content-Type", "image/png");
        backend.reply(STARTUP, "{\"code\":\"B200\",\"data\":{\"version\":\"2\",\"picUrl\":\"" + backend.server.url("/pic.png") + "\"}}");
        // Set before the activity opens so the startup request carries it; it comes back below as
        // the screenW query parameter, 480.
        AppConfig.screenWidth = 480;

        open(PAGE).create().start(); // Glide loads for a started activity
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // img_version becomes "2" only once the picture is stored, so the cache check and the
        // hidden loading dialog follow from it.
        waitFor(() -> "2".equals(PreferenceHelper.getInstance(app).getString("img_version")));
        assertNotNull(ImageCache.getInstance(app).get("rootImg"));
        assertFalse(loading.isShowing());
        assertEquals("480", backend.last(STARTUP).getRequestUrl().queryParameter("screenW"));

        // Same version "2" with a new picture link: an unchanged version must not fetch the
        // picture again.
        backend.reply(STARTUP, "{\"code\":\"B200\",\"data\":{\"version\":\"2\",\"picUrl\":\"" + backend.server.url("/pic2.png") + "\"}}");
        open(PAGE).create().start();
        // The half-second floor gives a wrongly started /pic2.png fetch time to be recorded before
        // the null check below.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled && backend.requests.size() > 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(backend.last("/pic2.png"));
    }

    @Test
    public void startupImageErrorsAreToasted() throws Exception {
        backend.reply(STARTUP, "{\"code\":\"E500\",\"msg\":\"维护中\"}");
        open(PAGE).create();
        waitFor(() -> "维护中".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down the call fails outright, giving the fixed connection-failure toast
        // instead of a server msg.
        backend.server.shutdown();
        open(PAGE).create();
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherVersionShowsClosableDialog() {
        release("1.2.0", "0", "修复问题");
        open(PAGE).setup();
        UpdateDialog dialog = updateDialog();
        assertTrue(dialog.isShowing());
        // The app sends its own version, 1.1.3, so "1.2.0" differs and a dialog is due;
        // forceUpdate "0" keeps the close button and lets the dialog be cancelled.
        assertEquals("1.1.3", backend.last(UPDATE).getRequestUrl().queryParameter("version"));
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_close).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void forcedUpdateIsNotClosableAndSameVersionShowsNoDialog() {
        release("1.2.0", "1", "必须更新");
        open(PAGE).setup();
        UpdateDialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.update_close).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        // A versionName equal to the app's 1.1.3 shows nothing; waiting on versionContent makes
        // sure the answer was handled before the absence is asserted.
        release("1.1.3", "0", "已是最新");
        open(PAGE).setup();
        waitFor(() -> "已是最新".equals(AppConfig.versionContent));
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }

    /**
     * Finds the request the app enqueued by the id it saved, checks that it fetches
     * AppConfig.downloadApp into the app's APK file, and returns the id for the completion
     * broadcast.
     */
    static long enqueuedDownload(Activity activity) {
        long id = PreferenceHelper.getInstance(activity).getLong("downloadId");
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals(AppConfig.downloadApp, shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(new File(UpdateManager.getApkDir(activity) + UpdateManager.APK_NAME)), shadowOf(request).getDestination());
        return id;
    }

    @Test
    public void optionalUpdateClosesDialogAndDownloads() {
        release("1.2.0", "0", "可选更新");
        Activity activity = open(PAGE).setup().get();
        UpdateDialog dialog = updateDialog();
        dialog.findViewById(R.id.update_button).performClick();
        assertFalse(dialog.isShowing());
        enqueuedDownload(activity);
    }

    @Test
    public void forcedUpdateDownloadsInstallsAndOffersInstallAgain() {
        release("1.2.0", "1", "必须更新");
        Activity activity = open(PAGE).setup().get();
        UpdateDialog dialog = updateDialog();
        dialog.findViewById(R.id.update_button).performClick();
        // A forced update keeps its dialog open and relabels the button while the download runs.
        assertEquals("正在下载中", dialog.getButtonText());
        long id = enqueuedDownload(activity);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is marked successful before the broadcast, as a real download is by the time
        // its completion is announced.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals(1001, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("file://" + UpdateManager.getApkDir(activity) + UpdateManager.APK_NAME, install.intent.getDataString());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());

        // Cancelling the installer hands the result back to the activity, which relabels the
        // button so a click starts the same install again under 1001.
        shadow.receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertEquals("点击安装", dialog.getButtonText());
        dialog.findViewById(R.id.update_button).performClick();
        assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);
    }
}
