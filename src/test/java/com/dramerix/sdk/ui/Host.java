/*
 * Shared base for the Robolectric tests. Before each test it resets static SDK state, builds a
 * BillingService with an in-app and a subscription product and registers it as the binder for the
 * Play billing intent, and starts a BackEnd on the port of the sdk_base_url setting. Tests then
 * build activities with web(), pump the main looper through waitFor(), answer the purchase screen
 * with screen() and deliver(), and read outcomes from answers and the log. The BackEnd's server is
 * stopped after each test because the next test binds the same port again.
 */
package com.dramerix.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.dramerix.backend.BackEnd;
import com.dramerix.sdk.R;
import com.dramerix.sdk.callback.PayCallback;
import com.dramerix.sdk.googlepay.GoogleLoginHelper;
import com.dramerix.sdk.googlepay.GooglePayHelper;
import com.dramerix.sdk.impl.PayImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for the start and the tests: the billing service, the back end and the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String PRODUCT = "gem_pack";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by callback in call order, either "success" or "error: " followed by the message.
     */
    final List<String> answers = new ArrayList<>();
    final PayCallback callback = new PayCallback() {
        @Override
        public void onSuccess() {
            answers.add("success");
        }

        @Override
        public void onError(String msg) {
            answers.add("error: " + msg);
        }
    };
    BillingService billing;
    BackEnd backEnd;

    @Before
    public void startHost() throws Exception {
        // These statics would otherwise carry a PayImpl instance and Google sign-in state from one
        // test into the next.
        clear(PayImpl.class, "instance");
        clear(GoogleLoginHelper.class, "GOOGLE_SERVER_CLIENT_ID");
        clear(GoogleLoginHelper.class, "googleSignInClient");
        billing = new BillingService(app);
        billing.addProduct(PRODUCT, "inapp", "$0.99", "USD");
        billing.addProduct("vip_month", "subs", "$4.99", "USD");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        backEnd = new BackEnd(URI.create(app.getString(R.string.sdk_base_url)).getPort(), billing.publicKey(), "one-store-key");
        // Only gem_pack is sold by the back end; vip_month exists in billing alone.
        backEnd.addProduct(PRODUCT, "0.99", "USD");
    }

    @After
    public void stopHost() {
        backEnd.stop();
    }

    static WebActivity web() {
        return Robolectric.buildActivity(WebActivity.class).setup().get();
    }

    /** Runs the main looper one task at a time until done holds; fails after 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 10 s limit is wall-clock time. Each pass runs at most one queued main-looper task
        // and sleeps 5 ms, giving other threads such as the HTTP server time to progress. If done
        // already holds, no task runs at all.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /** Runs the splash to its end; gives the colour of each image it showed, in order. */
    static List<String> runSplash(SplashActivity splash) throws InterruptedException {
        // The image is the first child of the first child of the content view.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        List<String> colors = new ArrayList<>();
        waitFor(() -> {
            if (image.getDrawable() != null) {
                // Takes the top-left pixel as 8 hex digits. A colour equal to the previous entry
                // is skipped, so an image shown for several passes is listed once, but the same
                // image shown again after another one is listed twice.
                String color = "#" + Integer.toHexString(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
                if (colors.isEmpty() || !colors.get(colors.size() - 1).equals(color)) {
                    colors.add(color);
                }
            }
            return splash.isFinishing();
        });
        return colors;
    }

    static WebView webView(WebActivity web) {
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the purchase screen, then hands its answer to the activity. */
    ActivityResult screen(WebActivity web, boolean pay) throws Exception {
        waitFor(() -> shadowOf(web).getNextStartedActivity() != null);
        if (pay) {
            billing.pay();
        }
        return billing.screenResult();
    }

    static void deliver(WebActivity web, ActivityResult result) {
        // Hands the result back as if the purchase activity had returned it under
        // GooglePayHelper's buy request code.
        web.onActivityResult(GooglePayHelper.REQUEST_CODE_BUY, result.getResultCode(), result.getResultData());
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works only for static fields.
        field.set(null, null);
    }
}
