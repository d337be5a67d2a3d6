/*
 * Owns the WebView that runs the bundled page, plus the state other classes check before using it.
 * createWebView builds the view, using reflection in system-uid processes. loadPage fills the
 * placeholders in the HTML asset and loads it, and the readiness checks in PageClient and
 * ReadyCheckRunnable then set ready. runWhenReady posts tasks to the main looper, and they run
 * only while ready is true and webView is non-null.
 */
package com.soltetia.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds the WebView used to run the embedded p2p service
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
final class WebViewHolder {
    /* The Web Engine Instance */
    WebView webView;
    ResponseBridge bridge;
    /**
     * Set only by ReadyCallback and cleared by PageClient; while it is false, runWhenReady
     * discards tasks instead of queueing them.
     */
    boolean ready = false;
    /**
     * Bound to the main looper, so every task posted by runWhenReady runs on the main thread.
     */
    Handler handler;
    /**
     * Budget of readiness checks shared by PageClient and ReadyCheckRunnable; each check takes
     * one, and at 0 no more are made.
     */
    int retriesLeft = 1000;
    String userAgent; // substituted for the <peer5sdkUserAgent> placeholder of the page

    WebViewHolder(ResponseBridge bridge) {
        this.bridge = bridge;
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Requires webView and a non-null userAgent and api key beforehand; only IOException from
     * reading the asset is caught, so other failures propagate.
     */
    final void loadPage(Context context) {
        try {

            String peer5ApiKey = PeerConfig.getApiKey();

            InputStream peer5AssetStream = context.getAssets().open("peer5.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(peer5AssetStream));
            StringBuilder peerPage = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks and none are added back, so the loaded page is the
                // asset with all its lines joined.
                peerPage.append(line);
            }
            reader.close();
            // Transform keys:
            String js = peerPage.toString();
            js = js.replace("<apikey>", peer5ApiKey);
            js = js.replace("<peer5sdkVersion>", "android-2.8.1");
            js = js.replace("<peer5sdkUserAgent>", this.userAgent);
            // And Load the Page:
            webView.loadDataWithBaseURL("file:///android_asset/", js, "text/html", "UTF-8", null);
        } catch (IOException e) {
            SentryLogger.reportException(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    static WebView createWebView(Context c) {

        try {
            // Uids at or below FIRST_APPLICATION_UID belong to system processes, and these take
            // the reflective path instead of the plain constructor.
            boolean systemUid = android.os.Process.myUid() <= android.os.Process.FIRST_APPLICATION_UID;
            if (systemUid){
                return createWebViewViaReflection(c);
            } else  {
                return new WebView(c);
            }

        } catch (Exception e) {
        }

        // Any exception from the first attempt leads to one reflective attempt; reflective
        // failures are logged and rethrown as a RuntimeException, and other throwables propagate
        // unchanged.
        try {
            return createWebViewViaReflection(c);

        } catch (ReflectiveOperationException e) {
            SentryLogger.logDebug("Peer5 Web View Creation Failed with error " + e.getMessage());
            throw new RuntimeException("Unable to initialize WebView", e);

        }
    }

    /**
     * Fills WebViewFactory's static sProviderInstance with a provider built around a delegate made
     * through its no-argument constructor, then calls the plain WebView constructor.
     */
    private static WebView createWebViewViaReflection(Context c) throws ReflectiveOperationException {
        try {
            Class factoryClass = Class.forName("android.webkit.WebViewFactory");
            Class webViewDelegateClass = Class.forName("android.webkit.WebViewDelegate");

            // 1. Get WebViewFactory.getProviderClass()
            Method m = factoryClass.getDeclaredMethod("getProviderClass");
            m.setAccessible(true);
            Class providerClass = (Class) m.invoke(factoryClass);

            // 2. Create Fake "WebViewDelegate" with an Empty Constructor, allowing disk reads meanwhile
            StrictMode.ThreadPolicy strictPolicy = StrictMode.allowThreadDiskReads();

            // The previous thread policy is restored in finally, even if construction throws.
            try {
                Constructor delegateConstructor = webViewDelegateClass.getDeclaredConstructor();

                delegateConstructor.setAccessible(true);

                Object webViewDelegate = delegateConstructor.newInstance();

                // 3. Create a real provider, using the real constructor
                Constructor providerConstructor = providerClass.getConstructor(webViewDelegateClass);

                Object webViewProvider = providerConstructor.newInstance(webViewDelegate);

                // 4. Override the "Factory Instance Field" with our Created Provider
                Field sProviderInstance = factoryClass.getDeclaredField("sProviderInstance");
                sProviderInstance.setAccessible(true);
                sProviderInstance.set(null, webViewProvider);
                sProviderInstance.setAccessible(false);

            } finally {
                StrictMode.setThreadPolicy(strictPolicy);
            }
            // 5. Create The WebView
            return new WebView(c);

        } catch (Throwable bad) {
            throw rethrowUnchecked(bad);
        }
    }

    /**
     * Tasks given while ready is false are dropped. The posted wrapper checks webView and ready
     * again on the main thread, because either may be cleared between posting and running.
     * Exceptions from the task are reported, not thrown.
     */
    final void runWhenReady(final Runnable task) {
        try {
            if (!ready) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (webView == null || !ready) {
                            return;
                        }
                        task.run();
                    } catch (Exception e) {
                        SentryLogger.reportException(e);
                    }
                }
            });
        } catch (Exception e) {
            SentryLogger.reportException(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves unchanged; the return type only lets callers
        // write "throw rethrowUnchecked(...)".
        throw (T) thrown;
    }
    
}
