/*
 * Checks the startup screen under Robolectric: it records the screen size, shows a non-bitmap
 * background until a picture is cached under "rootImg", and with that picture cached shows it,
 * then finishes itself after a delay and opens ActivityWebDetail.
 */
package net.sourceforge.UI.activity;

import static net.sourceforge.UI.activity.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.assessment.ginkobaby.AppConfig;
import com.assessment.ginkobaby.ImageCache;
import com.assessment.ginkobaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void showsCachedStartupImageThenOpensWebScreen() {
        Splash first = Robolectric.buildActivity(Splash.class).setup().get();
        // At mdpi one dp is one pixel, so the w400dp-h700dp qualifier gives 400 by 700 in either
        // unit.
        assertEquals(400, AppConfig.screenWidth);
        assertEquals(700, AppConfig.screenHeight);
        assertFalse(first.findViewById(R.id.splash_bg).getBackground() instanceof BitmapDrawable);

        ImageCache.getInstance(RuntimeEnvironment.getApplication()).put("rootImg", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(splash.findViewById(R.id.splash_bg).getBackground() instanceof BitmapDrawable);
        // The switch is deferred: right after setup the activity is still live, and it only
        // finishes later, which waitFor polls for.
        assertFalse(splash.isFinishing());
        waitFor(splash::isFinishing);
        assertEquals(ActivityWebDetail.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
