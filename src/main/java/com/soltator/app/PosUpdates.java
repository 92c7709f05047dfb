/*
 * Keeps a signed, hash-checked copy of web files on disk and offers a newer app package, both
 * described by one manifest. The constructor re-verifies the saved envelope and every file hash
 * and fixes it as the active release for the object's life. check verifies a new manifest on a
 * background thread, stages its files in a per-release directory, then saves the envelope and a
 * sequence floor, so the new release takes effect only in a later instance. requestInstall
 * downloads the listed package, matches its signers to the installed ones, then launches the
 * installer through the caller's gate.
 */
package com.soltator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PosUpdates {
    private static final String ORIGIN = "https://soltator-api.example";
    private static final String PACKAGE = "com.soltator.cambista";
    /**
     * A manifest counts as compatible only when its runtime field equals this value.
     */
    private static final int RUNTIME = 1;
    /**
     * Byte cap for signed envelopes and the bundled metadata, enforced by both verify and read.
     */
    private static final int MANIFEST_LIMIT = 64 * 1024;

    private final Context context;
    private final File storage;
    private final int nativeVersion;
    private final String nativeName;
    private final String bundledRelease;
    private final long bundledSequence;
    /**
     * Envelope accepted at construction, or null to use the bundled release; it never changes
     * afterwards, so a downloaded release waits for a new instance.
     */
    private final JSONObject active;
    /**
     * Most recent verified manifest, starting as the active one; its package entry is offered even
     * when its web part is incompatible.
     */
    private volatile JSONObject latest;
    /**
     * Manifest whose files were fully staged and persisted during this process, or null.
     */
    private volatile JSONObject ready;
    /**
     * Epoch millis of the last finished check; zero means none yet, so the first unforced check
     * always runs.
     */
    private volatile long checkedAt;
    private volatile String message = "Atualizações de tela automáticas pela internet.";
    /**
     * Last callback supplied; it stays set and is posted after every later check as well.
     */
    private volatile Runnable checkCompletion;
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean downloadingApk = new AtomicBoolean();

    public PosUpdates(Context source) {
        context = source.getApplicationContext();
        storage = new File(context.getFilesDir(), "pos-updates");
        int code = 0;
        String name = "";
        String release = "";
        long sequence = 0;
        // A failure here keeps the defaults; since verify demands a min_native_version of at least
        // 58, a zero version code makes every web release incompatible.
        try {
            PackageInfo info = source.getPackageManager().getPackageInfo(PACKAGE, 0);
            code = info.versionCode;
            name = info.versionName;
            JSONObject metadata = new JSONObject(new String(read(source.getAssets()
                .open("bundled-release.json"), MANIFEST_LIMIT), StandardCharsets.UTF_8));
            release = metadata.getString("release");
            sequence = metadata.getLong("sequence");
        } catch (Exception ignored) {
        }
        nativeVersion = code;
        nativeName = name;
        bundledRelease = release;
        bundledSequence = sequence;
        JSONObject saved = null;
        // The saved envelope is re-verified with the bundled key, then dropped if incompatible,
        // below the higher of the bundled and persisted sequences, or if any file hash changed; a
        // missing file or bad signature also leaves active null.
        try {
            saved = verify(new AtomicFile(new File(storage, "active-envelope.json"))
                .readFully());
            long floor = Math.max(bundledSequence, context
                .getSharedPreferences("pos-updates", Context.MODE_PRIVATE)
                .getLong("sequence", 0));
            if (!compatible(saved) || saved.getJSONObject("web").getLong("sequence") < floor) {
                saved = null;
            }
            if (saved != null) validateFiles(saved.getJSONObject("web"));
        } catch (Exception ignored) {
            saved = null;
        }
        active = saved;
        // Starting latest from the active envelope lets status and requestInstall see its package
        // entry before any check.
        latest = active;
    }

    /**
     * Returns null when no downloaded release is active or the file cannot be opened; the caller
     * must close the stream. Files are hashed only at construction, not here.
     */
    public InputStream openAsset(String path) {
        if (active == null) return null;
        try {
            return new FileInputStream(new File(releaseDirectory(active.getJSONObject("web")), path));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * web_ready matches hasReadyWebRelease and apk_available uses the same version test as
     * requestInstall.
     */
    public String status() {
        JSONObject item = new JSONObject();
        try {
            item.put("native_version", nativeName);
            item.put("checking", checking.get());
            item.put("downloading", downloadingApk.get());
            item.put("checked_at", checkedAt);
            item.put("message", message);
            item.put("web_ready", ready != null && !webRelease(ready).equals(currentRelease()));
            JSONObject apk = latest == null ? null : latest.optJSONObject("apk");
            item.put("apk_available", apk != null && apk.optInt("version_code") > nativeVersion);
            item.put("apk_version", apk == null ? "" : apk.optString("version_name"));
        } catch (Exception ignored) {
        }
        return item.toString();
    }

    /**
     * True once a check staged a release different from the running one; it stays true until a new
     * instance makes it active.
     */
    public boolean hasReadyWebRelease() {
        return ready != null && !webRelease(ready).equals(currentRelease());
    }

    public void check(boolean force) {
        check(force, null);
    }

    /**
     * The completion is stored even on an early return, so it fires after a check already in
     * flight. Unforced calls within 15 minutes of the last finish are skipped, and the
     * compare-and-set lets only one check run at a time.
     */
    public void check(boolean force, Runnable completion) {
        if (completion != null) checkCompletion = completion;
        if ((!force && System.currentTimeMillis() - checkedAt < 15 * 60_000L)
            || !checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // The timestamp makes each request URL distinct.
                byte[] envelope = download("/public/pos/updates.json?t="
                    + System.currentTimeMillis(), MANIFEST_LIMIT);
                JSONObject manifest = verify(envelope);
                // Published even when the web part is incompatible, so a newer package can still
                // be offered.
                latest = manifest;
                JSONObject web = manifest.getJSONObject("web");
                long sequence = web.getLong("sequence");
                long stored = context.getSharedPreferences("pos-updates", Context.MODE_PRIVATE)
                    .getLong("sequence", 0);
                // Only a compatible release that reaches the floor and differs from the running
                // one is staged; with floor 7, sequence 7 or 8 passes and 6 does not, so an equal
                // sequence with a new release id is accepted.
                if (compatible(manifest) && sequence >= Math.max(bundledSequence, stored)
                    && !webRelease(manifest).equals(currentRelease())) {
                    // Each release has a directory named by its id, so staging never touches files
                    // the active release serves.
                    File target = releaseDirectory(web);
                    if (!target.exists() && !target.mkdirs()) throw new IOException("Storage unavailable");
                    JSONArray files = web.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject item = files.getJSONObject(i);
                        // The declared size caps the download, and verifyBytes then requires an
                        // exact size and SHA-256 match before the file is written.
                        byte[] bytes = download(item.getString("url"), item.getInt("size"));
                        verifyBytes(bytes, item);
                        writeAtomic(new File(target, item.getString("name")), bytes);
                    }
                    // Re-reads every written file from disk before anything is committed.
                    validateFiles(web);
                    // The envelope is written only after all files verify, then the floor is
                    // raised with a synchronous commit; a failed commit throws, so ready stays
                    // unset.
                    writeAtomic(new File(storage, "active-envelope.json"), envelope);
                    if (!context.getSharedPreferences("pos-updates", Context.MODE_PRIVATE)
                        .edit().putLong("sequence", sequence).commit()) {
                        throw new IOException("Storage unavailable");
                    }
                    ready = manifest;
                }
                // An incompatible manifest wins, then a pending staged release (possibly from an
                // earlier check), else the up-to-date message.
                message = !compatible(manifest)
                    ? "Há uma atualização do aplicativo para habilitar as próximas telas."
                    : ready != null && !webRelease(ready).equals(currentRelease())
                        ? "Nova tela pronta. Será aplicada ao reabrir o aplicativo."
                        : "As telas estão atualizadas. Verificação automática ativada.";
            } catch (Exception ignored) {
                // Any failure, including a bad signature or hash, leaves active, ready and the
                // floor as they were.
                message = "Não foi possível atualizar agora. A versão atual foi mantida.";
            } finally {
                // Runs on every outcome, so the 15-minute window counts from this attempt and
                // another check can start.
                checkedAt = System.currentTimeMillis();
                checking.set(false);
                Runnable done = checkCompletion;
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        }, "pos-web-update").start();
    }

    /**
     * Offers the package only when the latest manifest's version code exceeds the installed one,
     * and refuses while a download is running.
     */
    public void requestInstall(Activity activity, InstallGate gate) {
        JSONObject apk = latest == null ? null : latest.optJSONObject("apk");
        if (apk == null || apk.optInt("version_code") <= nativeVersion) {
            notice(activity,
                "Nenhuma atualização do aplicativo disponível. Use Verificar atualizações para consultar novamente.");
            return;
        }
        if (downloadingApk.get()) {
            notice(activity, "A atualização já está sendo baixada.");
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle("Atualizar aplicativo")
            .setMessage("Baixar a versão " + apk.optString("version_name")
                + " pela internet? O Android pedirá a confirmação da instalação. Não desinstale o aplicativo.")
            .setNegativeButton("Agora não", null)
            .setPositiveButton("Baixar", (dialog, which) -> {
                // Checked again here because the dialog can be confirmed after another download
                // has begun.
                if (!downloadingApk.compareAndSet(false, true)) return;
                message = "Baixando atualização do aplicativo…";
                new Thread(() -> {
                    try {
                        // URL, size and hash come from the signature-verified manifest, so the
                        // bytes are checked before being kept.
                        byte[] bytes = download(apk.getString("url"), apk.getInt("size"));
                        verifyBytes(bytes, apk);
                        // Every download reuses this staging path, replacing the previous file.
                        File target = new File(storage, "install/SoltaTor-Cambista.apk");
                        writeAtomic(target, bytes);
                        // Package, version and signer set must match before the installer is
                        // launched.
                        verifyApk(target, apk.getInt("version_code"));
                        // The installer opens only when the gate runs the runnable; this message
                        // is set right after posting, without waiting for it.
                        activity.runOnUiThread(() -> gate.whenIdle(() ->
                            openInstaller(activity, target)));
                        message = "Atualização baixada. Confirme a instalação no Android.";
                    } catch (Exception ignored) {
                        message = "O download não foi concluído. O aplicativo atual foi mantido.";
                        notice(activity, message);
                    } finally {
                        downloadingApk.set(false);
                    }
                }, "pos-apk-update").start();
            }).show();
    }

    /**
     * The runnable given to whenIdle opens the installer, so nothing is installed until the
     * implementation runs it.
     */
    public interface InstallGate {
        void whenIdle(Runnable safe);
    }

    /**
     * From API 26 the app needs the install-unknown-apps permission; without it the user is sent
     * to that settings page and must tap update again, as nothing resumes afterwards.
     */
    private void openInstaller(Activity activity, File apk) {
        try {
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Permitir atualização")
                    .setMessage("Autorize este aplicativo a instalar atualizações. Depois volte e toque em Atualizar aplicativo novamente.")
                    .setNegativeButton("Agora não", null)
                    .setPositiveButton("Abrir permissão", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + PACKAGE)));
                        } catch (Exception ignored) {
                            notice(activity,
                                "O terminal não permite abrir a autorização. Use o instalador autorizado da POS.");
                        }
                    }).show();
                return;
            }
            // FileProvider is reached by reflection, so a missing class or an unregistered
            // authority lands in the catch and shows the blocked-install notice.
            Class<?> provider = Class.forName("androidx.core.content.FileProvider");
            Uri uri = (Uri) provider.getMethod("getUriForFile", Context.class,
                String.class, File.class).invoke(null, activity,
                PACKAGE + ".updates.provider", apk);
            // The read grant lets the installer open the file from private storage.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            notice(activity,
                "A POS bloqueou a instalação. Use o instalador autorizado do terminal.");
        }
    }

    /**
     * Requires the fixed package name, the manifest's version code, a version newer than
     * installed, and a signer set equal to the installed one; lengths are compared first, then
     * sets, so order is ignored.
     */
    private void verifyApk(File file, int expectedVersion) throws Exception {
        PackageManager pm = context.getPackageManager();
        android.content.pm.Signature[] installed = pm.getPackageInfo(PACKAGE, PackageManager.GET_SIGNATURES)
            .signatures;
        PackageInfo incoming = pm.getPackageArchiveInfo(file.getAbsolutePath(),
            PackageManager.GET_SIGNATURES);
        android.content.pm.Signature[] candidate = incoming == null ? null : incoming.signatures;
        if (incoming == null || !PACKAGE.equals(incoming.packageName)
            || incoming.versionCode != expectedVersion || expectedVersion <= nativeVersion
            || installed == null || candidate == null
            || installed.length != candidate.length) {
            throw new IOException("Invalid APK");
        }
        if (!new HashSet<>(Arrays.asList(installed))
                .equals(new HashSet<>(Arrays.asList(candidate)))) {
            throw new IOException("Invalid APK signer");
        }
    }

    /**
     * Checks the RSA SHA-256 signature over the decoded payload with the bundled key, read with a
     * 4096-byte cap, before parsing the payload. It then enforces what the rest of the class
     * relies on: format 1, the fixed package, a 64-hex release id, positive sequence,
     * min_native_version of at least 58, and URLs bound to their release.
     */
    private JSONObject verify(byte[] source) throws Exception {
        if (source.length > MANIFEST_LIMIT) throw new IOException("Oversized manifest");
        JSONObject envelope = new JSONObject(new String(source, StandardCharsets.UTF_8));
        if (!"SHA256withRSA".equals(envelope.getString("algorithm"))) throw new IOException("Invalid signature algorithm");
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        InputStream keyInput = context.getAssets().open("pos-update-public-key.der");
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(read(keyInput, 4096)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
            throw new IOException("Invalid manifest signature");
        }
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (manifest.getInt("format") != 1 || !PACKAGE.equals(manifest.getString("package"))) {
            throw new IOException("Invalid update format");
        }
        JSONObject web = manifest.getJSONObject("web");
        String releaseId = web.getString("release");
        if (!releaseId.matches("[a-f0-9]{64}") || web.getLong("sequence") <= 0
            || web.getInt("min_native_version") < 58) throw new IOException("Invalid release");
        JSONArray files = web.getJSONArray("files");
        Set<String> expected = new HashSet<>(Arrays.asList(
            "shell.html", "app.js", "mobile-compat.js", "cambista-fast.css"));
        // The length check plus remove() rejects duplicates and unknown names: with four entries,
        // a repeated name fails on its second remove.
        if (files.length() != expected.size()) throw new IOException("Incomplete release");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String name = file.getString("name");
            if (!expected.remove(name) || !("/public/pos/releases/" + releaseId + "/" + name).equals(file.getString("url"))) {
                throw new IOException("Invalid asset path");
            }
            validateDescriptor(file, 1024 * 1024);
        }
        JSONObject apk = manifest.optJSONObject("apk");
        if (apk != null) {
            validateDescriptor(apk, 16 * 1024 * 1024);
            // The version name must be three dot-separated numbers such as 1.2.3, and the URL must
            // be exactly the download path with that name as query.
            if (apk.getInt("version_code") <= 0
                || !apk.getString("version_name").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !("/public/downloads/SoltaTor-Cambista.apk?v=" + apk.getString("version_name"))
                    .equals(apk.getString("url"))) throw new IOException("Invalid APK path");
        }
        return manifest;
    }

    /**
     * Size must be 1..limit bytes, 1 MiB for web files and 16 MiB for the package, and sha256 must
     * be 64 lowercase hex digits, the form hex() produces.
     */
    private void validateDescriptor(JSONObject item, int limit) throws Exception {
        if (item.getInt("size") < 1 || item.getInt("size") > limit
            || !item.getString("sha256").matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid asset descriptor");
        }
    }

    /**
     * A missing min_native_version defaults to Integer.MAX_VALUE, which no installed version can
     * reach.
     */
    private boolean compatible(JSONObject manifest) {
        return manifest.optInt("runtime") == RUNTIME && manifest.optJSONObject("web") != null
            && manifest.optJSONObject("web").optInt("min_native_version", Integer.MAX_VALUE)
                <= nativeVersion;
    }

    /**
     * Callers pass only manifests that passed verify, so the web object is present.
     */
    private String webRelease(JSONObject manifest) {
        return manifest.optJSONObject("web").optString("release");
    }

    /**
     * The running release is the active envelope's id, or the bundled id when none was loaded.
     */
    private String currentRelease() {
        return active == null ? bundledRelease : webRelease(active);
    }

    /**
     * verify limits the id to 64 hex characters, so it is a single path segment.
     */
    private File releaseDirectory(JSONObject web) throws Exception {
        return new File(storage, "releases/" + web.getString("release"));
    }

    /**
     * The declared size doubles as the read cap, so a larger file on disk fails in read.
     */
    private void validateFiles(JSONObject web) throws Exception {
        JSONArray files = web.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            verifyBytes(read(new FileInputStream(new File(releaseDirectory(web),
                item.getString("name"))), item.getInt("size")), item);
        }
    }

    private static void verifyBytes(byte[] bytes, JSONObject item) throws Exception {
        if (bytes.length != item.getInt("size") || !hex(MessageDigest.getInstance("SHA-256")
            .digest(bytes)).equals(item.getString("sha256"))) throw new IOException("Asset checksum mismatch");
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, giving exactly two lowercase
     * digits per byte.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Only two path prefixes are allowed and the host is fixed, so a manifest URL can only name a
     * path on that origin.
     */
    private byte[] download(String path, int limit) throws Exception {
        if (!path.startsWith("/public/pos/") && !path.startsWith("/public/downloads/SoltaTor-Cambista.apk?v=")) throw new IOException("Invalid origin");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are not followed, so a redirect reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            // A declared length over the limit fails early; an unknown length of -1 passes, and
            // read enforces the cap while streaming.
            if (connection.getResponseCode() != 200
                || connection.getContentLengthLong() > limit) throw new IOException("Update unavailable");
            return read(connection.getInputStream(), limit);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the source in every case and fails as soon as the running total passes limit; with
     * limit 100, a first read of 101 bytes already throws.
     */
    private static byte[] read(InputStream source, int limit) throws IOException {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > limit) throw new IOException("Oversized update");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * AtomicFile writes to a new file and renames on finishWrite, so readers see old or new
     * contents; on IOException the partial write is discarded and the error rethrown.
     */
    private static void writeAtomic(File target, byte[] bytes) throws IOException {
        File parent = target.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("Storage unavailable");
        AtomicFile file = new AtomicFile(target);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
        } catch (IOException error) {
            if (out != null) file.failWrite(out);
            throw error;
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it, and shows nothing once the activity
     * is finishing.
     */
    private static void notice(Activity activity, String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) new AlertDialog.Builder(activity)
                .setMessage(text).setPositiveButton("OK", null).show();
        });
    }
}
