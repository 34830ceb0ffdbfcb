/*
 * A runnable walk-through rather than an assertion test: it drives the real activities against the
 * backend that the property names and prints what each step shows. It fails only through waitFor's
 * 10 s limit or an exception.
 */
package net.sourceforge.UI.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.assessment.ginkobaby.ApiClient;
import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.ImageCache;
import com.assessment.ginkobaby.R;
import com.assessment.ginkobaby.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the phone, the stand-in backend of stubs/ the server (see README),
 * run with {@code mvn -o -q test -Dtest=Launch [-Dbackend=http://127.0.0.1:8080/]}. It opens
 * Splash, lets its 2 s pass, opens what Splash started and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Without -Dbackend the app talks to port 8080 on this machine.
        ApiClient.baseUrl = System.getProperty("backend", "http://127.0.0.1:8080/");
        // setup runs create, start and resume, so Splash's startup work begins here.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("Splash: screen " + AppConfig.screenWidth + "x" + AppConfig.screenHeight);
        // Splash finishes itself once it has started the next screen; until then waitFor keeps
        // idling the main looper.
        Backend.waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opened " + next.getComponent().getShortClassName() + " and finished");

        // Built with Splash's own intent so it gets the same extras; only create runs first, so
        // the printed URL is the one loaded during onCreate.
        ActivityController<ActivityWebDetail> web = Robolectric.buildActivity(ActivityWebDetail.class, next).create();
        System.out.println("WebView loads " + shadowOf(WebDetailTest.webView(web.get())).getLastLoadedUrl());
        web.start().resume();
        long settled = System.currentTimeMillis() + 4000;
        // The condition depends only on time, so waitFor keeps idling the looper for 4 s while
        // startup requests finish.
        Backend.waitFor(() -> System.currentTimeMillis() > settled);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateDialog && dialog.isShowing()) {
                // isCancelable mirrors setClosable, so this tells whether the back key and taps
                // outside close the dialog.
                System.out.println("Update dialog: " + ((TextView) dialog.findViewById(R.id.update_content)).getText()
                        + " [" + ((UpdateDialog) dialog).getButtonText() + "]"
                        + (shadowOf(dialog).isCancelable() ? " closable" : " not closable"));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reads through a new ImageCache, so true means the image is in a file on disk.
        System.out.println("Startup image cached: " + (ImageCache.getInstance(RuntimeEnvironment.getApplication()).get("rootImg") != null));
    }
}
