/*
 * Runs two startup requests for a screen that is both a ResultListener and an Activity, and every
 * callback casts it to Activity. loadStartupImage fetches a splash picture sized to the screen and
 * caches it only when its version tag has changed. checkUpdate sends the installed version name
 * and may open an UpdateDialog. Each request runs on the io scheduler, reports on the main thread,
 * toggles the view's loading indicator and is added to one shared SubscriptionManager. The public
 * flags updating and dialogDismissed carry dialog state across repeated checks.
 */
package net.sourceforge.UI.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.ImageCache;
import com.assessment.ginkobaby.PreferenceHelper;
import com.assessment.ginkobaby.RequestSubscriber;
import com.assessment.ginkobaby.SubscriptionManager;
import com.assessment.ginkobaby.UpdateDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.bugly.beta.Beta;

import net.sourceforge.UI.listener.ResultListener;
import net.sourceforge.UI.bean.BaseResponse;
import net.sourceforge.UI.bean.RootImgBean;
import net.sourceforge.UI.bean.UpdateBean;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateChecker {

    /**
     * Must also be an Activity, or each cast below throws ClassCastException.
     */
    private ResultListener view;

    protected SubscriptionManager subscriptions;
    /**
     * Created on the first update response and then reused, so later checks can see whether it is
     * still showing.
     */
    public UpdateDialog updateDialog;

    /**
     * This class only resets it to false. When it is true during a download and a later check
     * brings the same forceUpdate value, updating is cleared.
     */
    public boolean dialogDismissed;
    /**
     * Set once a download starts from the dialog. It blocks reopening for the same forceUpdate
     * value and moves a forced dialog's button toward install.
     */
    public boolean updating;

    public UpdateChecker(ResultListener view) {
        this.view = view;
        subscriptions = new SubscriptionManager();
    }

    //加载启动屏
    public void loadStartupImage() {
        // Screen size is read from AppConfig at call time. The request runs on io and the
        // callbacks on the main thread, where Toast, Glide and the view are used.
        Subscription subscription = ApiClient.getApi().getStartupScreen(AppConfig.screenWidth, AppConfig.screenHeight)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new RequestSubscriber<BaseResponse<RootImgBean>>() {
                    @Override
                    public void onSuccess(final BaseResponse<RootImgBean> response) {
                        // Only "B200" counts as success; any other code toasts the server's msg.
                        if (response.code.equals("B200")) {
                            String version = PreferenceHelper.getInstance((Activity) view).getString("img_version");
                            // Example: stored version "3" and response "4" loads and caches the
                            // picture, while "4" and "4" skips the download.
                            if (response.data != null && !version.equals(response.data.version)) {
                                Glide.with((Activity) view).load(response.data.picUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        cacheBitmap(resource, glideAnimation);
                                    }

                                    // The picture goes into the cache before its version is saved,
                                    // so if loading fails no version is stored and the next call
                                    // tries again.
                                    public void cacheBitmap(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        if (bitmap != null) {
                                            ImageCache.getInstance((Activity) view).put("rootImg", bitmap);
                                            PreferenceHelper.getInstance((Activity) view).putString("img_version", response.data.version);
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText((Activity) view, response.msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onStart() {
                        view.showLoading();
                    }

                    @Override
                    public void onFinished() {
                        view.hideLoading();
                    }

                    @Override
                    public void onNetworkError() {
                        Toast.makeText((Activity) view, "网络连接失败", Toast.LENGTH_LONG).show();
                    }

                    // Both failure callbacks show the same fixed text; errorMsg is not shown.
                    @Override
                    public void onErrorMessage(String errorMsg) {
                        Toast.makeText((Activity) view, "网络连接失败", Toast.LENGTH_LONG).show();
                    }
                });
        subscriptions.addSubscription(subscription);

    }

    //获取版本信息
    public String getVersionName(Context context) {
        // Reads the installed package's versionName. If the lookup fails, it prints the stack
        // trace and returns an empty name.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void checkUpdate() {
        Subscription subscription = ApiClient.getApi().getUpdateConfig(getVersionName((Activity) view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new RequestSubscriber<BaseResponse<UpdateBean>>() {
                    @Override
                    public void onSuccess(final BaseResponse<UpdateBean> response) {
                        if (response.code.equals("B200")) {
                            if (response.data != null) {
                                // Bugly's own upgrade check also runs after the dialog logic, for
                                // each successful response with data.
                                showUpdateDialog(response);
                                Beta.checkUpgrade(false, true);
                            }
                        } else {
                            Toast.makeText((Activity) view, response.msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onStart() {
                        view.showLoading();
                    }

                    @Override
                    public void onFinished() {
                        view.hideLoading();
                    }

                    @Override
                    public void onNetworkError() {
                        Toast.makeText((Activity) view, "网络连接失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onErrorMessage(String errorMsg) {
                        Toast.makeText((Activity) view, "网络连接失败", Toast.LENGTH_LONG).show();
                    }
                });
        subscriptions.addSubscription(subscription);
    }

    /**
     * Does nothing while the dialog is showing. During a download with an unchanged forceUpdate
     * value, it stays closed. Otherwise the response is copied into AppConfig, and the dialog
     * opens when the installed version name differs.
     */
    private void showUpdateDialog(final BaseResponse<UpdateBean> response) {
        if (updateDialog == null) {
            updateDialog = new UpdateDialog((Activity) view);
        }

        if (!updateDialog.isShowing()) {
            // Example: with updating true, stored "0" and response "0", the dialog stays closed. A
            // response of "1" falls through, resets state and may open a forced dialog.
            if (updating && AppConfig.forceUpdate.equals(response.data.forceUpdate)) {
                if (dialogDismissed) {
                    updating = false;
                }
            } else {
                dialogDismissed = false;

                // Stored before the version test, so AppConfig holds the latest response even when
                // no dialog opens; onConfirm reads forceUpdate from here at tap time.
                AppConfig.forceUpdate = response.data.forceUpdate;
                AppConfig.versionCode = response.data.versionCode;
                AppConfig.versionContent = response.data.versionContent;
                AppConfig.downloadApp = response.data.downloadApp;
                // Plain string comparison: installed "1.2.0" against "1.2.1" opens the dialog, and
                // so would an older server version; versionCode is not used here.
                if (!getVersionName((Activity) view).equals(response.data.versionName)) {

                    updateDialog.setContent(AppConfig.versionContent);
                    // Any other value keeps whatever visibility and closability the dialog already
                    // had.
                    if (AppConfig.forceUpdate.equals("1")) {
                        updateDialog.setVisibility(View.GONE);
                        updateDialog.setClosable(false);
                    } else if (AppConfig.forceUpdate.equals("0")) {
                        updateDialog.setVisibility(View.VISIBLE);
                        updateDialog.setClosable(true);
                    }
                    updateDialog.show();
                    updateDialog.setListener(new UpdateDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            // For an optional update, accepting closes the dialog, marks updating
                            // and hands control to view.downloadUpdate().
                            if (AppConfig.forceUpdate.equals("0")) {
                                updateDialog.cancel();
                                // Blocks reopening on later checks that bring the same forceUpdate
                                // value.
                                updating = true;
                                view.downloadUpdate();
                            } else {
                                // For a forced update, the first tap starts the download and
                                // changes the label. Later taps call installUpdate only once the
                                // button reads "点击安装"; any other label ignores them.
                                if (!updating) {
                                    updateDialog.setButtonText("正在下载中");
                                    updating = true;
                                    view.downloadUpdate();
                                } else if (updateDialog.getButtonText().equals("点击安装")) {
                                    // This class only ever sets the label to "正在下载中", so the
                                    // install label must be set elsewhere.
                                    view.installUpdate();
                                }
                            }

                        }

                        // Closing changes no flag, so if no download has started, the next check
                        // can open the dialog again.
                        @Override
                        public void onCancel() {
                            //关闭
                            updateDialog.cancel();
                        }
                    });
                }
            }
        }

    }
}
