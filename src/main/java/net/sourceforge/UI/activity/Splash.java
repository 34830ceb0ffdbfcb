/*
 * Shows a full-screen splash with a cached background image for two seconds, records the screen
 * size in AppConfig, then opens ActivityWebDetail and finishes itself.
 */
package net.sourceforge.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.ImageCache;
import com.assessment.ginkobaby.R;

public class Splash extends Activity  {

    private LinearLayout screenBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the screen size before layout so other code can read AppConfig.screenWidth and
        // screenHeight.
        setScreenMetrics();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_splash);

        screenBackground = findViewById(R.id.splash_bg);
        loadSplashImage();

        // Waits on a background thread so the UI thread stays free while the splash is shown.
        Thread myThread = new Thread(){//创建子线程
            @Override
            public void run() {
                try{
                    sleep(2000);//休眠两秒
                    // If the user has already left the splash, the main screen is not started.
                    if (isFinishing()) return;	//用户已退出启动页

                    Intent it=new Intent(Splash.this, ActivityWebDetail.class);//启动网页主界面
                    startActivity(it);
                    finish();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThread.start();
    }

    private void loadSplashImage(){
        // If no image is cached under this key, the layout's own background stays.
        Bitmap bitmap = ImageCache.getInstance(this).get("rootImg");
        if(bitmap!=null){
            BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
            screenBackground.setBackground(bd);
        }
    }

    public void setScreenMetrics() {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        AppConfig.screenWidth = metrics.widthPixels;
        AppConfig.screenHeight = metrics.heightPixels;
    }

}
