/*
 * Checks the two screens: the splash shows its images in order and then starts WebActivity, and
 * WebActivity loads the game_url setting into its WebView.
 */
package com.dramerix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dramerix.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ScreensTest extends Host {

    @Test
    public void splashShowsEachImageInNameOrderThenOpensWebActivity() throws Exception {
        // Built through resume only; runSplash then pumps the looper until the splash is
        // finishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
        // Two distinct top-left colours are expected, in this order.
        assertEquals(Arrays.asList("#ff1e88e5", "#ffe53935"), runSplash(splash));
        assertEquals(WebActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webActivityLoadsTheGamePageSetting() {
        WebActivity web = web();
        assertEquals(web.getString(R.string.game_url), shadowOf(webView(web)).getLastLoadedUrl());
    }
}
