package com.dramerix.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dramerix.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreensTest extends Host {

    @Test
    public void splashShowsEachImageInNameOrderThenOpensWebActivity() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        List<Integer> colors = new ArrayList<>();
        waitFor(() -> {
            if (image.getDrawable() != null) {
                int color = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
                if (colors.isEmpty() || colors.get(colors.size() - 1) != color) {
                    colors.add(color);
                }
            }
            return splash.isFinishing();
        });
        assertEquals(Arrays.asList(0xFF1E88E5, 0xFFE53935), colors);
        assertEquals(WebActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webActivityLoadsTheGamePageSetting() {
        WebActivity web = web();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(web.getString(R.string.game_url), shadowOf(webView).getLastLoadedUrl());
    }
}
