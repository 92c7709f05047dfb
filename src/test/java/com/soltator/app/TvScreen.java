/*
 * Starts KitkatTvActivity through Robolectric's controller and keeps the status line, WebView and
 * WebViewClient found in its layout, for the TV tests to drive. call reaches the bridge objects
 * the activity registered on the WebView. until and answer step the main looper while recording
 * each new script the activity evaluates in the WebView.
 */
package com.soltator.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The TV screen as the launcher starts it, driven the way the WebView engine and the page do. */
final class TvScreen {
    /**
     * The first address the activity loads; its v value matches the native version PosUpdatesTest
     * expects.
     */
    static final String HOME = "https://tv-api.example/public/tv/kitkat.html?app=tv&v=1.9.28";

    final ActivityController<KitkatTvActivity> controller =
        Robolectric.buildActivity(KitkatTvActivity.class).setup();
    final KitkatTvActivity activity = controller.get();
    final TextView status;
    final WebView web;
    final WebViewClient client;

    TvScreen() {
        // Expects the content view's one child to hold the status TextView first and the WebView
        // second; another order breaks the casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        status = (TextView) root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
        client = shadowOf(web).getWebViewClient();
    }

    /** Calls a method of a JavaScript bridge, as the page does. */
    Object call(String bridge, String name, Object... arguments) throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getDeclaredMethods()) {
            // Matched by name and argument count only; Method.invoke unboxes boxed numbers for int
            // parameters.
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                // Needed when the bridge class or method is not public.
                method.setAccessible(true);
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the main looper task by task, for at most ten seconds, until a script sent to the page
     * holds fragment; returns every script sent to the page meanwhile.
     */
    List<String> until(String fragment) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(web).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            // A zero next-task time means the queue is empty; the sleep then gives background
            // threads time to post more work.
            if (looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // A script counts as new when it is not the same object as the last one seen.
            if (script != last) {
                scripts.add(last = script);
                if (script.contains(fragment)) return scripts;
            }
        }
        return scripts;
    }

    /** The last script sent to the page by the time one holds fragment. */
    String answer(String fragment) throws InterruptedException {
        List<String> scripts = until(fragment);
        // Empty when nothing was sent within the ten seconds.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }
}
