/*
 * Tests the BoladaTvVoice bridge of KitkatTvActivity: speech with the Brazilian Portuguese voices,
 * ball clips and narration clips. Each test starts the activity through TvScreen, calls bridge
 * methods by reflection, and runs the main looper until the page gets a tracking event. That
 * event's detail carries the call's id and a state of start, done or error. The shadow media
 * player gives every clip 300 ms and no preparation delay, and the server holds only the intro
 * narration, so its request list shows which clips had to be downloaded.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.soltator.stubs.HttpsStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class KitkatTvSoundTest {
    private static final Locale BRAZIL = new Locale("pt", "BR");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsStandIn standIn;
    private TvScreen screen;

    @Before public void start() throws Exception {
        Path intro = folder.getRoot().toPath().resolve("public/audio/francisca-v1/intro.mp3");
        Files.createDirectories(intro.getParent());
        Files.write(intro, new byte[4096]);
        standIn = new HttpsStandIn(folder.getRoot().toPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300, 0));
        screen = new TvScreen();
    }

    @After public void stop() {
        standIn.close();
    }

    /**
     * Adds the language and voices first, then reports SUCCESS through the activity's init
     * listener as the engine would, and idles so the activity's voice choice is done before the
     * test checks it.
     */
    private void initVoices(Voice... voices) {
        ShadowTextToSpeech.addLanguageAvailability(BRAZIL);
        for (Voice voice : voices) ShadowTextToSpeech.addVoice(voice);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Voice voice(String name, int quality) {
        return new Voice(name, BRAZIL, quality, Voice.LATENCY_NORMAL, false, null);
    }

    /**
     * The detail object as it appears in the script the page receives; tests search for it as a
     * substring.
     */
    private static String event(String id, String state) {
        return "{detail:{id:\"" + id + "\",state:\"" + state + "\"}}";
    }

    @Test public void speaksWithThePortugueseFemaleVoice() throws Exception {
        Voice francisca = voice("pt-br-francisca", Voice.QUALITY_HIGH);
        // The QUALITY_HIGH voice must win over the QUALITY_LOW one and over the QUALITY_VERY_HIGH
        // one that the next test counts as male, so quality alone does not decide.
        initVoices(voice("pt-br-female-basic", Voice.QUALITY_LOW), francisca,
            voice("pt-br-antonio", Voice.QUALITY_VERY_HIGH));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(francisca, shadowOf(engine).getCurrentVoice());
        assertEquals(true, screen.call("BoladaTvVoice", "isReady"));
        assertEquals(true, screen.call("BoladaTvVoice", "isFemaleVoiceReady"));

        screen.call("BoladaTvVoice", "speakTracked", "Bola sete", "s1");
        // Among the scripts seen before done, the start event comes first and done comes last.
        List<String> events = screen.until(event("s1", "done"));
        assertEquals("Bola sete", shadowOf(engine).getLastSpokenText());
        assertTrue(events.get(0).contains(event("s1", "start")));
        assertTrue(events.get(events.size() - 1).contains(event("s1", "done")));

        // 12,001 characters are more than the bridge accepts, so it reports an error event.
        screen.call("BoladaTvVoice", "speakAnnouncementTracked", "x".repeat(12_001), "s2");
        assertTrue(screen.until(event("s2", "error")).get(0).contains(event("s2", "error")));

        screen.call("BoladaTvVoice", "stop");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test public void staysNotReadyWithOnlyMaleVoices() throws Exception {
        initVoices(voice("pt-br-antonio", Voice.QUALITY_HIGH), voice("pt-br-male", Voice.QUALITY_HIGH));
        // With no female voice the bridge is not ready, and tracked speech ends in an error event.
        assertEquals(false, screen.call("BoladaTvVoice", "isReady"));
        screen.call("BoladaTvVoice", "speakTracked", "Bola sete", "s3");
        assertTrue(screen.until(event("s3", "error")).get(0).contains(event("s3", "error")));
    }

    @Test public void playsBundledBallClips() throws Exception {
        screen.call("BoladaTvVoice", "playBallTracked", 7, "b7");
        List<String> events = screen.until(event("b7", "done"));
        assertTrue(events.get(0).contains(event("b7", "start")));
        assertTrue(events.get(events.size() - 1).contains(event("b7", "done")));

        // 0 and 91 lie just outside the accepted ball numbers, and each gives an error event.
        screen.call("BoladaTvVoice", "playBallTracked", 0, "b0");
        assertTrue(screen.until("b0").get(0).contains(event("b0", "error")));
        screen.call("BoladaTvVoice", "playBallTracked", 91, "b91");
        assertTrue(screen.until("b91").get(0).contains(event("b91", "error")));

        screen.call("BoladaTvVoice", "playBallTracked", 8, "b8");
        screen.until(event("b8", "start"));
        // stopBall during play: a second later no done event has reached the page, so the last
        // script is still b8's start.
        screen.call("BoladaTvVoice", "stopBall");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(screen.web).getLastEvaluatedJavascript().contains(event("b8", "start")));
        // No request reached the server, so every ball clip came with the app.
        assertTrue(standIn.requests.isEmpty());
    }

    @Test public void playsNarrationFromTheBundleOrDownloadsItOnce() throws Exception {
        screen.call("BoladaTvVoice", "playNarrationTracked", "/public/audio/francisca-v1/ball-07.mp3", "n1");
        assertTrue(screen.answer(event("n1", "done")).contains(event("n1", "done")));
        // No request was made, so this narration came with the app.
        assertTrue(standIn.requests.isEmpty());

        // intro.mp3 is not in the app: the first play downloads it and the second uses the saved
        // copy, so the server sees one request.
        for (String id : new String[] {"n2", "n3"}) {
            screen.call("BoladaTvVoice", "playNarrationTracked", "/public/audio/francisca-v1/intro.mp3", id);
            assertTrue(screen.answer(event(id, "done")).contains(event(id, "done")));
        }
        assertEquals(List.of("/public/audio/francisca-v1/intro.mp3"), standIn.requests);

        screen.call("BoladaTvVoice", "playNarrationTracked", "/public/audio/balls/ball-07-number.mp3", "n4");
        // A file from the ball folder is not accepted as narration.
        assertTrue(screen.until("n4").get(0).contains(event("n4", "error")));
    }
}
