package com.dramerix.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dramerix.sdk.bean.PayInfo;
import com.dramerix.sdk.impl.PayImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the SDK as a device's launcher does, with the stand-ins as the host's part,
 * and makes one pay call as a game would. Run with the README's start command.
 */
public class Start extends Host {

    @Test
    public void start() throws Exception {
        // Sends Log output to stdout so the run can be followed.
        ShadowLog.stream = System.out;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).create().start().resume().get();
        System.out.println("splash showed, in order: " + runSplash(splash));

        // Builds WebActivity from the intent the splash started, as a launch from the device
        // would.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println("WebActivity loaded " + shadowOf(webView(web)).getLastLoadedUrl());

        PayImpl.getInstance(web).pay(new PayInfo(PRODUCT, "Gem pack"), callback);
        // Unpaid: the screen comes back cancelled, so the callback gets an error.
        deliver(web, screen(web, false));
        waitFor(() -> !answers.isEmpty());
        System.out.println("pay callback got " + answers);
    }
}
