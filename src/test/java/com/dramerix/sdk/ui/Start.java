package com.dramerix.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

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
        ShadowLog.stream = System.out;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).create().start().resume().get();
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Object[] shown = {null};
        waitFor(() -> {
            if (image.getDrawable() != shown[0]) {
                shown[0] = image.getDrawable();
                int color = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
                System.out.println("splash shows #" + Integer.toHexString(color) + " at " + SystemClock.uptimeMillis() + " ms");
            }
            return splash.isFinishing();
        });

        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebActivity loaded " + shadowOf(webView).getLastLoadedUrl());

        PayImpl.getInstance(web).pay(new PayInfo(PRODUCT, "Gem pack"), callback);
        deliver(web, screen(web, false));
        waitFor(() -> !answers.isEmpty());
        System.out.println("pay callback got " + answers);
    }
}
