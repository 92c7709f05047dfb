/*
 * Robolectric tests of KitkatTvActivity that play the WebView engine's part by hand. Each test
 * builds a TvScreen, calls the client's callbacks directly, answers the activity's
 * evaluateJavascript callbacks with "true" or "false", and idles or advances the main looper
 * wherever the activity posts work. Setup writes the TV page and an /api/tv JSON body under a
 * temporary folder, which the HTTPS server serves until the test ends.
 */
package com.soltator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import com.soltator.stubs.HttpsStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class KitkatTvActivityTest {
    private static final byte[] PAGE = "<html>TV</html>".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsStandIn standIn;
    /**
     * Kept so a test can delete the page and make the next fetch of HOME fail.
     */
    private Path page;

    /**
     * The server reads these files on every request, so later changes on disk show in the next
     * answer; paths mirror the request paths of HOME and of the bridge's /api/tv.
     */
    @Before public void serve() throws Exception {
        page = folder.getRoot().toPath().resolve("public/tv/kitkat.html");
        Files.createDirectories(page.getParent());
        Files.write(page, PAGE);
        Files.createDirectories(folder.getRoot().toPath().resolve("api"));
        // The JSON holds non-ASCII text, so the bridge test can check that it survives, escaped,
        // inside the answer script.
        Files.write(folder.getRoot().toPath().resolve("api/tv"), "{\"round\":\"ação\"}".getBytes(StandardCharsets.UTF_8));
        standIn = new HttpsStandIn(folder.getRoot().toPath());
    }

    @After public void stop() {
        standIn.close();
    }

    @Test public void opensFullScreenWithBothBridgesAndRequestsHome() {
        TvScreen screen = new TvScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.activity.getRequestedOrientation());
        int flags = screen.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(shadowOf(screen.web).getJavascriptInterface("BoladaKitkatNetwork"));
        assertNotNull(shadowOf(screen.web).getJavascriptInterface("BoladaTvVoice"));
        assertEquals(View.GONE, screen.status.getVisibility());
        assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());
    }

    @Test public void loadsThePageThroughTheAppsClient() throws Exception {
        TvScreen screen = new TvScreen();
        // Called directly, as the engine would call it; the test expects the served page with an
        // HTML MIME type and UTF-8 encoding.
        WebResourceResponse home = screen.client.shouldInterceptRequest(screen.web, TvScreen.HOME);
        assertEquals("text/html", home.getMimeType());
        assertEquals("UTF-8", home.getEncoding());
        assertArrayEquals(PAGE, read(home.getData()));

        // Another host and a missing file both give an empty response, not null; a null would let
        // the WebView fetch the address itself.
        WebResourceResponse refused = screen.client.shouldInterceptRequest(screen.web, "https://other.example/public/tv/x.js");
        WebResourceResponse missing = screen.client.shouldInterceptRequest(screen.web, "https://tv-api.example/public/tv/missing.js");
        assertEquals(0, read(refused.getData()).length);
        assertEquals(0, read(missing.getData()).length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.status.getVisibility());

        // With the file gone the server answers 404, so HOME itself fails: an empty body, plus a
        // posted change that shows the status line.
        Files.delete(page);
        assertEquals(0, read(screen.client.shouldInterceptRequest(screen.web, TvScreen.HOME).getData()).length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.status.getVisibility());
        // The empty page that stands in for the failed one then finishes: one failure, retry at 5 s.
        screen.client.onPageFinished(screen.web, TvScreen.HOME);
        // The activity checks the page through evaluateJavascript; answering "false" reports that
        // the page's runtime did not start.
        shadowOf(screen.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Loading about:blank first means the later check passes only if the retry itself loaded
        // HOME again.
        screen.web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));
        assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());
    }

    @Test public void retriesWithBackoffAndReloadsAtOnceOnTapOrMenu() {
        TvScreen screen = new TvScreen();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Failures in a row double the wait from 5 s up to a cap of 60 s (5, 10, 20, 40, 60, 60);
        // each round checks there is no reload a millisecond early and that HOME reloads exactly
        // on time.
        for (long delay : new long[] {5_000, 10_000, 20_000, 40_000, 60_000, 60_000}) {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; each call adds one failure to the run.
            screen.client.onReceivedError(screen.web, -2, "offline", TvScreen.HOME);
            assertEquals(View.VISIBLE, screen.status.getVisibility());
            screen.web.loadUrl("about:blank");
            looper.idleFor(Duration.ofMillis(delay - 1));
            assertEquals("about:blank", shadowOf(screen.web).getLastLoadedUrl());
            looper.idleFor(Duration.ofMillis(1));
            assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());
        }

        screen.web.loadUrl("about:blank");
        // A tap on the status line and the menu key both reload HOME at once, without waiting for
        // a scheduled retry.
        screen.status.performClick();
        assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());
        screen.web.loadUrl("about:blank");
        screen.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());

        // The tap restarted the backoff; a started runtime hides the status line and resets it.
        screen.client.onReceivedError(screen.web, -2, "offline", TvScreen.HOME);
        screen.client.onPageFinished(screen.web, TvScreen.HOME);
        shadowOf(screen.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, screen.status.getVisibility());
        screen.web.loadUrl("about:blank");
        // Two minutes pass with no reload, so a started runtime also cancels the retry the error
        // had scheduled.
        looper.idleFor(Duration.ofMinutes(2));
        assertEquals("about:blank", shadowOf(screen.web).getLastLoadedUrl());

        // A later "false" counts as the first failure again, so the retry comes after 5 s.
        screen.client.onPageFinished(screen.web, TvScreen.HOME);
        shadowOf(screen.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.VISIBLE, screen.status.getVisibility());
        looper.idleFor(Duration.ofMillis(5_000));
        assertEquals(TvScreen.HOME, shadowOf(screen.web).getLastLoadedUrl());
    }

    @Test public void networkBridgeAnswersThePage() throws Exception {
        TvScreen screen = new TvScreen();
        // Arguments are the request id and the address; the reply reaches the page as
        // __boladaKitkatResponse with that id and an object holding status, headers with age, and
        // the body as a JSON string.
        screen.call("BoladaKitkatNetwork", "get", "42", "/api/tv");
        String answer = screen.answer("__boladaKitkatResponse(\"42\"");
        assertTrue(answer, answer.contains("(\"42\",{\"status\":200,\"headers\":{\"age\":\""));
        assertTrue(answer, answer.contains("\"body\":\"{\\\"round\\\":\\\"ação\\\"}\"}"));

        // An absolute address on another host gets an error object instead of a status.
        screen.call("BoladaKitkatNetwork", "get", "43", "https://other.example/api/tv");
        assertTrue(screen.answer("(\"43\"").endsWith("(\"43\",{\"error\":\"Não foi possível consultar a transmissão segura.\"});"));

        // The id "4x" is rejected before any fetch: only the "44" call reaches the server, and no
        // script sent before its answer mentions 4x.
        int requests = standIn.requests.size();
        screen.call("BoladaKitkatNetwork", "get", "4x", "/api/tv");
        screen.call("BoladaKitkatNetwork", "get", "44", "/api/tv");
        assertFalse(screen.until("(\"44\"").stream().anyMatch(script -> script.contains("4x")));
        assertEquals(requests + 1, standIn.requests.size());
    }

    @Test public void resumeBackAndDestroy() throws Exception {
        TvScreen screen = new TvScreen();
        // The resume event goes through evaluateJavascript, and only after the looper runs what
        // resume posted.
        screen.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new Event('bolada-tv-resume'));",
            shadowOf(screen.web).getLastEvaluatedJavascript());

        screen.activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair da transmissão?", shadowOf(dialog).getMessage());

        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the activity must both stop speech and shut the text-to-speech engine down.
        screen.controller.destroy();
        assertTrue(shadowOf(voice).isStopped());
        assertTrue(shadowOf(voice).isShutdown());
    }

    static byte[] read(InputStream input) throws Exception {
        try (InputStream stream = input) {
            return stream.readAllBytes();
        }
    }
}
