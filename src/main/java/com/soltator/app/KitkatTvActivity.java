/*
 * Shows a full-screen landscape WebView whose page and every request it makes are fetched through
 * KitkatTvNetwork, and reloads the page with growing delays when loading fails. The page gets two
 * script bridges: one fetches an address on a worker thread and hands the result back through a
 * page callback, the other speaks text or plays MP3 clips and reports start, done and error
 * through window events. Work from bridge and pool threads is posted to the main-thread handler
 * before it touches the WebView, the speech engine or the media player. The destroyed flag and the
 * ballGeneration counter let late callbacks see that their work is stale.
 */
package com.soltator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class KitkatTvActivity extends Activity {
  private static final String HOME =
      "https://tv-api.example/public/tv/kitkat.html?app=tv&v=1.9.28";

  /**
   * Created while the activity is constructed on the main thread, so it binds to that thread's
   * looper; every UI change is posted through it.
   */
  private final Handler handler = new Handler();
  /**
   * Shared by NetworkBridge fetches and audio downloads, so at most three of them run at once.
   */
  private final ExecutorService requests = Executors.newFixedThreadPool(3);
  private WebView web;
  private TextView status;
  private TextToSpeech voice;
  private KitkatTvNetwork network;
  private MediaPlayer player;
  /**
   * Incremented by every releasePlayer call; a pending playback that sees a different value drops
   * itself.
   */
  private int ballGeneration;
  /**
   * Stays between 0 and 5; it sets the wait before the next automatic reload.
   */
  private int retryAttempt;
  // Set by the first failure of a load, so that its later callbacks don't count it again.
  private boolean loadFailed;
  private boolean voiceReady;
  private boolean destroyed;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    fullscreen();

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(7, 20, 38));
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(18);
    status.setPadding(20, 20, 20, 20);
    status.setVisibility(View.GONE);
    // Tapping the error message restarts the backoff, so a later failure waits 5 seconds again.
    status.setOnClickListener(view -> { retryAttempt = 0; loadHome(); });
    root.addView(status, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(7, 20, 38));
    root.addView(web, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    try {
      network = new KitkatTvNetwork(this);
    } catch (Exception configuration) {
      status.setText("Não foi possível preparar a conexão segura da TV.");
      status.setVisibility(View.VISIBLE);
      return;
    }

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setSupportMultipleWindows(false);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(false);
    settings.setLoadWithOverviewMode(false);
    settings.setTextZoom(100);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMediaPlaybackRequiresUserGesture(false);
    web.setHorizontalScrollBarEnabled(false);
    web.setVerticalScrollBarEnabled(false);
    web.addJavascriptInterface(new NetworkBridge(), "BoladaKitkatNetwork");
    web.addJavascriptInterface(new VoiceBridge(), "BoladaTvVoice");
    web.setWebViewClient(new WebViewClient() {
      // Every request goes through the app's own secure network client.
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, String address) {
        try {
          KitkatTvNetwork.Result result = network.get(address, 6_291_456);
          if (result.status < 200 || result.status >= 300) {
            throw new IOException("TV unavailable");
          }
          // Keeps only the media type, e.g. "text/html; charset=utf-8" becomes "text/html", which
          // is then marked UTF-8; images and other binaries get no encoding.
          String contentType = result.contentType == null ?
              "application/octet-stream" : result.contentType.split(";")[0];
          boolean text = contentType.startsWith("text/")
              || contentType.contains("javascript") || contentType.contains("json");
          return new WebResourceResponse(
              contentType, text ? "UTF-8" : null, new ByteArrayInputStream(result.bytes));
        } catch (Exception denied) {
          if (address.startsWith("https://tv-api.example/public/tv/kitkat.html")) {
            handler.post(KitkatTvActivity.this::connectionFailed);
          }
          // An empty body is returned rather than null, because null would let the WebView fetch
          // the address itself.
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
      }

      // Every navigation is blocked; a link back to the main page reloads it through loadHome, and
      // any other address is ignored.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String address) {
        if (address.startsWith("https://tv-api.example/public/tv/kitkat.html")) loadHome();
        return true;
      }

      @Override public void onReceivedSslError(
          WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        connectionFailed();
      }

      @Override public void onReceivedError(
          WebView view, int code, String description, String failingUrl) {
        connectionFailed();
      }

      @Override public void onPageFinished(WebView view, String address) {
        // A page that finished loading but never set its runtime flag is treated as a failed load;
        // the result arrives as the text "true" or "false".
        view.evaluateJavascript(
            "Boolean(window.__BOLADA_TV_RUNTIME_STARTED__)",
            value -> {
              if (destroyed || !"true".equals(value)) {
                if (!destroyed) connectionFailed();
              } else {
                retryAttempt = 0;
                loadFailed = false;
                handler.removeCallbacks(retry);
                status.setVisibility(View.GONE);
              }
            });
        // No page can be reached through the back history; back presses go to the exit dialog.
        view.clearHistory();
      }
    });

    voice = new TextToSpeech(this, state -> {
      // The callback can come after onDestroy has nulled voice, hence the checks before any setup.
      if (destroyed || voice == null || state != TextToSpeech.SUCCESS) return;
      int result = voice.setLanguage(new Locale("pt", "BR"));
      // Speech is marked ready only when the engine is API 21 or later, has Brazilian Portuguese
      // data, and a voice matching FemaleVoiceSelection was set.
      voiceReady = Build.VERSION.SDK_INT >= 21
          && result != TextToSpeech.LANG_MISSING_DATA
          && result != TextToSpeech.LANG_NOT_SUPPORTED
          && FemaleVoiceSelection.select(voice);
      voice.setSpeechRate(0.95f);
      voice.setPitch(1.0f);
      voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) { speechEvent(id, "start"); }
        @Override public void onDone(String id) { speechEvent(id, "done"); }
        @Override public void onError(String id) { speechEvent(id, "error"); }
      });
      // Tells the page it can now call the voice bridge; this is sent even when voiceReady came
      // out false.
      javascript("window.dispatchEvent(new Event('bolada-tv-voice-ready'));");
    });
    loadHome();
  }

  private void loadHome() {
    if (destroyed || network == null) return;
    handler.removeCallbacks(retry);
    // Clearing loadFailed here lets the first failure of the new load schedule a retry.
    web.clearCache(true);
    loadFailed = false;
    web.loadUrl(HOME);
  }

  private final Runnable retry = new Runnable() {
    @Override public void run() { if (!destroyed) loadHome(); }
  };

  private void connectionFailed() {
    // Error callbacks, intercepted failures and the runtime check can all fire for one load; only
    // the first counts.
    if (destroyed || loadFailed) return;
    loadFailed = true;
    status.setText("Não foi possível carregar a TV. Verifique o Wi-Fi e a data/hora do aparelho. Tentando novamente…");
    status.setVisibility(View.VISIBLE);
    handler.removeCallbacks(retry);
    // Exponential backoff: 5s, 10s, 20s, ... capped at 60s.
    retryAttempt = Math.min(5, retryAttempt + 1);
    // The shift binds after the minus, so this is 1 << (retryAttempt - 1): attempts 1 to 5 wait 5,
    // 10, 20, 40 and 60 seconds (80 capped), and every later failure waits 60.
    handler.postDelayed(retry, Math.min(60_000, 5_000 * (1 << retryAttempt - 1)));
  }

  private void javascript(String script) {
    // Posted so evaluateJavascript always runs on the main thread, whatever thread called this.
    handler.post(new Runnable() { @Override public void run() {
      if (destroyed || web == null) return;
      web.evaluateJavascript(script, null);
    } });
  }

  private void speechEvent(String id, String state) {
    // Calls made with a null id give no event at all, even for errors.
    if (id == null) return;
    javascript("window.dispatchEvent(new CustomEvent('bolada-tv-speech-result',"
        + "{detail:{id:" + JSONObject.quote(id) + ",state:" + JSONObject.quote(state) + "}}));");
  }

  private final class NetworkBridge {
    @JavascriptInterface public void get(String id, String address) {
      // Bridge calls arrive on a WebView background thread; an id that is not 1 to 12 digits is
      // dropped without a reply.
      if (destroyed || id == null || !id.matches("[0-9]{1,12}")) return;
      requests.execute(new Runnable() { @Override public void run() {
        JSONObject envelope = new JSONObject();
        try {
          KitkatTvNetwork.Result result = network.get(address, 6_291_456);
          JSONObject headers = new JSONObject();
          if (result.age != null) headers.put("age", result.age);
          envelope.put("status", result.status);
          envelope.put("headers", headers);
          // Only the Age header is passed on, and the body is always decoded as UTF-8.
          envelope.put("body", new String(result.bytes, "UTF-8"));
        } catch (Exception failure) {
          // If a later step fails, the fields already put stay next to the error.
          try { envelope.put("error", "Não foi possível consultar a transmissão segura."); }
          catch (Exception ignored) { }
        }
        // Line/paragraph separators are valid JSON but break JavaScript string literals.
        javascript("window.__boladaKitkatResponse && window.__boladaKitkatResponse("
            + JSONObject.quote(id) + "," + envelope.toString()
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ");");
      } });
    }
  }

  private final class VoiceBridge {
    /**
     * Both readiness checks give the same answer.
     */
    @JavascriptInterface public boolean isReady() { return voiceReady && !destroyed; }
    @JavascriptInterface public boolean isFemaleVoiceReady() {
      return voiceReady && !destroyed;
    }

    @JavascriptInterface public void speak(String text) {
      // Untracked speech shares one fixed id, so the page cannot tell these utterances apart.
      speakAnnouncementTracked(text, "bolada-tv-narration");
    }

    @JavascriptInterface public void speakAnnouncement(String text) {
      speak(text);
    }

    @JavascriptInterface public void speakTracked(String text, String id) {
      speakAnnouncementTracked(text, id);
    }

    @JavascriptInterface public void speakAnnouncementTracked(final String text, final String id) {
      handler.post(new Runnable() { @Override public void run() {
        // The checks run on the main thread, so voiceReady and voice are read there; text over
        // 12,000 characters is reported as an error.
        if (destroyed || voice == null || !voiceReady || text == null || text.length() > 12_000) {
          speechEvent(id, "error");
          return;
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        // QUEUE_FLUSH cuts off any utterance still playing or queued.
        if (voice.speak(text, TextToSpeech.QUEUE_FLUSH, parameters) == TextToSpeech.ERROR) {
          speechEvent(id, "error");
        }
      } });
    }

    @JavascriptInterface public void playBallTracked(final int number, final String id) {
      if (number < 1 || number > 90 || id == null || id.length() > 120 || destroyed) {
        speechEvent(id, "error");
        return;
      }
      playRecording("/public/audio/balls/"
          + String.format(Locale.US, "ball-%02d-number.mp3", number), id);
    }

    @JavascriptInterface public void playNarrationTracked(final String path, final String id) {
      // Only a single file name of letters, digits and hyphens inside that folder is accepted.
      if (path == null || !path.matches("/public/audio/francisca-v1/[a-zA-Z0-9-]+\\.mp3")) {
        speechEvent(id, "error");
        return;
      }
      playRecording(path, id);
    }

    private void playRecording(final String path, final String id) {
      if (id == null || id.length() > 120 || destroyed) {
        speechEvent(id, "error");
        return;
      }
      handler.post(new Runnable() { @Override public void run() {
        // Releasing first bumps ballGeneration, so a clip still loading from an earlier call
        // cannot start after this one.
        releasePlayer();
        // A newer playback or stop bumps ballGeneration and cancels this one.
        final int generation = ballGeneration;
        requests.execute(new Runnable() { @Override public void run() {
          try {
            // Used when TvRecordedAudio.localClip returns null, e.g.
            // "/public/audio/balls/ball-07-number.mp3" is cached as
            // "_public_audio_balls_ball-07-number.mp3".
            String identifier = path.replace("/", "_");
            File cached = TvRecordedAudio.localClip(KitkatTvActivity.this, path);
            if (cached == null) cached = new File(getCacheDir(), identifier);
            if (!cached.exists()) {
              KitkatTvNetwork.Result audio = network.get(path, 2_097_152);
              // Responses other than 200, or bodies under 128 bytes, are not cached.
              if (audio.status != 200 || audio.bytes.length < 128) {
                throw new IOException("Audio unavailable");
              }
              // Writing to a temporary file and renaming it means the cached name only ever points
              // to a fully written clip.
              File temporary = new File(getCacheDir(), identifier + ".tmp");
              FileOutputStream stream = new FileOutputStream(temporary);
              try { stream.write(audio.bytes); } finally { stream.close(); }
              if (!temporary.renameTo(cached)) throw new IOException("Audio cache unavailable");
            }
            final File clip = cached;
            handler.post(new Runnable() { @Override public void run() {
              // Skips playback if the activity closed, or if stopBall or a newer clip bumped the
              // generation during the download.
              if (destroyed || generation != ballGeneration) return;
              try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                player = mediaPlayer;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setVolume(1f, 1f);
                mediaPlayer.setDataSource(clip.getAbsolutePath());
                mediaPlayer.setOnPreparedListener(prepared -> {
                  // The listeners compare against player so callbacks from a player that was
                  // already replaced do nothing.
                  if (player != mediaPlayer) return;
                  try {
                    prepared.start();
                    speechEvent(id, "start");
                  } catch (RuntimeException ignored) {
                    releasePlayer();
                    speechEvent(id, "error");
                  }
                });
                mediaPlayer.setOnCompletionListener(completed -> {
                  if (player != mediaPlayer) return;
                  releasePlayer();
                  speechEvent(id, "done");
                });
                mediaPlayer.setOnErrorListener((failed, what, extra) -> {
                  if (player == mediaPlayer) releasePlayer();
                  speechEvent(id, "error");
                  // Returning true marks the error handled, so the completion listener does not
                  // also fire.
                  return true;
                });
                mediaPlayer.prepareAsync();
              } catch (Exception failure) {
                releasePlayer();
                speechEvent(id, "error");
              }
            } });
          } catch (Exception failure) { speechEvent(id, "error"); }
        } });
      } });
    }

    @JavascriptInterface public void stopBall() {
      // Releasing also invalidates any clip still downloading; no event is sent for a clip stopped
      // this way.
      handler.post(new Runnable() { @Override public void run() { releasePlayer(); } });
    }

    @JavascriptInterface public void stop() {
      handler.post(new Runnable() { @Override public void run() {
        // Stops only synthesized speech; a playing clip goes on.
        if (voice != null) voice.stop();
      } });
    }
  }

  private static final class FemaleVoiceSelection {
    static boolean select(TextToSpeech engine) {
      Voice selected = null;
      Set<Voice> voices = engine.getVoices();
      if (voices == null) return false;
      // Only pt-BR voices whose lowercase name has one of the first list's words and none of the
      // excluded words are kept.
      for (Voice candidate : voices) {
        Locale locale = candidate.getLocale();
        if (locale == null || !"pt".equalsIgnoreCase(locale.getLanguage())
            || !"BR".equalsIgnoreCase(locale.getCountry())) continue;
        String name = candidate.getName().toLowerCase(Locale.ROOT);
        if (!name.matches(".*(female|feminina|francisca|thalita|leticia|letícia|luciana|maria|bruna|camila|vitoria|vitória).*")
            || name.matches(".*(masculin|antonio|antônio|daniel|felipe|duarte).*")
            || name.matches(".*\\bmale\\b.*")) continue;
        // The highest getQuality wins; on a tie the voice seen first stays.
        if (selected == null || candidate.getQuality() > selected.getQuality()) selected = candidate;
      }
      return selected != null && engine.setVoice(selected) == TextToSpeech.SUCCESS;
    }
  }

  private void releasePlayer() {
    // Incremented even with no player, so a playback still being prepared is cancelled too.
    ballGeneration++;
    if (player != null) {
      try { player.release(); } catch (Exception ignored) { }
      player = null;
    }
  }

  private void fullscreen() {
    // System bars can come back after a dialog or a swipe; onWindowFocusChanged applies these
    // flags again.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) fullscreen();
  }

  @Override public void onBackPressed() {
    // Back asks for confirmation instead of closing the activity at once.
    new AlertDialog.Builder(this).setMessage("Sair da transmissão?")
        .setPositiveButton("Sair", (dialog, which) -> finish())
        .setNegativeButton("Continuar", null).show();
  }

  @Override public boolean onKeyDown(int code, KeyEvent event) {
    // The menu key forces a reload without resetting retryAttempt.
    if (code == KeyEvent.KEYCODE_MENU) {
      loadHome();
      return true;
    }
    return super.onKeyDown(code, event);
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) {
      web.onResume();
      // Lets the page refresh itself after the app returns to the foreground.
      javascript("window.dispatchEvent(new Event('bolada-tv-resume'));");
    }
  }

  @Override protected void onPause() {
    if (web != null) web.onPause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Set first so queued handler work, bridge calls and late callbacks all return early.
    destroyed = true;
    handler.removeCallbacksAndMessages(null);
    // Interrupts running fetches and downloads; their later posts are cleared or skip because
    // destroyed is set.
    requests.shutdownNow();
    releasePlayer();
    if (voice != null) { voice.stop(); voice.shutdown(); voice = null; }
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }
}
