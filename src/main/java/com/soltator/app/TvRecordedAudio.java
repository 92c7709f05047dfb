/*
 * Maps a ball narration URL path to a cached copy of the matching bundled MP3, copying it out of
 * the assets on first use.
 */
package com.soltator.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TvRecordedAudio {
    /**
     * Either path form captures a two-digit number, in group 1 or group 2.
     */
    private static final Pattern BALL = Pattern.compile(
        "/public/audio/(?:francisca-v1/ball-(\\d{2})|balls/ball-(\\d{2})-number)\\.mp3");

    /**
     * Returns null for unmatched paths or numbers outside 1..90; synchronized so concurrent
     * callers do not copy the same clip at once.
     */
    static synchronized File localClip(Context context, String path) throws IOException {
        Matcher matcher = BALL.matcher(path == null ? "" : path);
        if (!matcher.matches()) return null;
        int number = Integer.parseInt(matcher.group(1) == null ? matcher.group(2) : matcher.group(1));
        if (number < 1 || number > 90) return null;
        String fileName = String.format(Locale.US, "ball-%02d.mp3", number);
        File target = new File(context.getCacheDir(), "francisca-v1-" + fileName);
        // A cached file over 128 bytes is reused; a smaller one is copied again.
        if (target.isFile() && target.length() > 128) return target;
        File staging = new File(context.getCacheDir(), "francisca-v1-" + fileName + ".tmp");
        try (InputStream input = context.getAssets().open("audio/francisca-v1/" + fileName);
            FileOutputStream output = new FileOutputStream(staging)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        // The copy goes to a .tmp file and is renamed only when over 128 bytes, so a short copy is
        // never returned.
        if (staging.length() <= 128 || !staging.renameTo(target)) {
            staging.delete();
            throw new IOException("Bundled narration unavailable");
        }
        return target;
    }
}
