/*
 * Tests PosUpdates. A forced check reads the signed manifest at /public/pos/updates.json, then
 * downloads and verifies the web release it names and marks it ready for the next start, while a
 * newer APK is offered through a confirmation dialog and an install gate. Each test writes the
 * four release files, has the HTTPS server publish them, and checks on a plain Robolectric
 * activity, waiting with real sleeps and looper idles for the callback. Creating a new PosUpdates
 * plays the part of the next start, since state carries over through the app's files and the
 * "pos-updates" preferences.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.soltator.stubs.HttpsStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PosUpdatesTest {
    /**
     * The package the manifest must name; the archive and the installed package carry it, and the
     * content authority is built from it.
     */
    private static final String PACKAGE = "com.soltator.cambista";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsStandIn standIn;
    private Path release;
    private Activity activity;

    @Before public void start() throws Exception {
        release = folder.newFolder("release").toPath();
        for (String name : new String[] {"shell.html", "app.js", "mobile-compat.js", "cambista-fast.css"}) {
            Files.write(release.resolve(name), ("/* " + name + " */").getBytes(StandardCharsets.UTF_8));
        }
        standIn = new HttpsStandIn(folder.newFolder("site").toPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void stop() {
        standIn.close();
    }

    /**
     * Polls for up to ten seconds: the sleep gives work on other threads time, and the idle runs
     * what it posted to the main thread; fails if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs one forced check and waits for its callback before returning the instance that made it.
     */
    private PosUpdates checked() throws Exception {
        PosUpdates updates = new PosUpdates(activity);
        AtomicBoolean done = new AtomicBoolean();
        updates.check(true, () -> done.set(true));
        await(done::get);
        return updates;
    }

    @Test public void downloadsAndAppliesASignedRelease() throws Exception {
        standIn.publish(release, 2, 58, null, 0, null);
        PosUpdates updates = checked();
        JSONObject status = new JSONObject(updates.status());
        assertTrue(status.getBoolean("web_ready"));
        assertTrue(updates.hasReadyWebRelease());
        assertEquals("Nova tela pronta. Será aplicada ao reabrir o aplicativo.", status.getString("message"));
        assertEquals("1.9.28", status.getString("native_version"));
        // The fetched release is only marked ready; this instance still serves nothing from it.
        assertNull(updates.openAsset("app.js"));

        // A new instance, as on the next start, applies the ready release: it opens the saved
        // app.js and has nothing pending.
        PosUpdates reopened = new PosUpdates(activity);
        assertEquals("/* app.js */", new String(KitkatTvActivityTest.read(reopened.openAsset("app.js")), StandardCharsets.UTF_8));
        assertFalse(reopened.hasReadyWebRelease());
    }

    @Test public void installsANewerApkThroughTheGate() throws Exception {
        // The installed package and the archive share a signer, and the archive's versionCode is
        // 59, the case the test expects to go through.
        Signature[] signers = {new Signature("0a0b0c")};
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.getInternalMutablePackageInfo(PACKAGE).signatures = signers;
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionCode = 59;
        archive.signatures = signers;
        // Archive info is set for the exact path the download lands on, since the shadow package
        // manager answers per path.
        File apk = new File(activity.getFilesDir(), "pos-updates/install/SoltaTor-Cambista.apk");
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        packages.setCanRequestPackageInstalls(true);
        Path offered = folder.newFile("offered.apk").toPath();
        Files.write(offered, new byte[] {'P', 'K', 3, 4, 0, 1, 2});
        standIn.publish(release, 2, 58, offered, 59, "1.9.29");

        PosUpdates updates = checked();
        assertTrue(new JSONObject(updates.status()).getBoolean("apk_available"));
        AtomicReference<Runnable> gate = new AtomicReference<>();
        // The gate receives the install step; the test holds it and chooses when to run it.
        updates.requestInstall(activity, gate::set);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the APK is fetched and checked off the main thread; nothing is started
        // until the gate runs.
        await(() -> gate.get() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(apk.isFile());

        gate.get().run();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals(PACKAGE + ".updates.provider", installer.getData().getAuthority());

        // Without install permission the same step asks the user to allow updates instead of
        // opening the installer.
        packages.setCanRequestPackageInstalls(false);
        gate.get().run();
        assertEquals("Permitir atualização", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void tellsWhenNoApkIsOffered() throws Exception {
        standIn.publish(release, 2, 58, null, 0, null);
        // This gate runs the step at once; with no APK in the manifest, a dialog says none is
        // available.
        checked().requestInstall(activity, safe -> safe.run());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith("Nenhuma atualização do aplicativo disponível."));
    }

    @Test public void rejectsManifestsThatDoNotCheckOut() throws Exception {
        JSONObject payload = standIn.publish(release, 2, 58, null, 0, null);
        Path envelope = folder.getRoot().toPath().resolve("site/public/pos/updates.json");
        JSONObject signed = new JSONObject(Files.readString(envelope));
        // Putting the first 344 characters of the payload in as the signature keeps the envelope
        // readable but makes verification fail.
        signed.put("signature", signed.getString("payload").substring(0, 344));
        Files.writeString(envelope, signed.toString());
        assertRejected("Não foi possível atualizar agora. A versão atual foi mantida.");

        standIn.sign(new JSONObject(payload.toString()).put("package", "com.other"));
        assertRejected("Não foi possível atualizar agora. A versão atual foi mantida.");

        JSONObject newer = new JSONObject(payload.toString());
        // A floor of 59 holds the web release back and asks for an app update, while 58 passes in
        // the other tests.
        newer.getJSONObject("web").put("min_native_version", 59);
        standIn.sign(newer);
        assertRejected("Há uma atualização do aplicativo para habilitar as próximas telas.");

        standIn.sign(payload);
        // Index 1 is app.js, the second name in the publisher's order; changing it on the server
        // breaks its hash even though the signature is valid.
        String appJs = payload.getJSONObject("web").getJSONArray("files").getJSONObject(1).getString("url");
        Files.writeString(folder.getRoot().toPath().resolve("site" + appJs), "/* changed */");
        assertRejected("Não foi possível atualizar agora. A versão atual foi mantida.");
    }

    /**
     * Each rejection leaves nothing ready, sets the message, and leaves nothing a later start
     * could open.
     */
    private void assertRejected(String message) throws Exception {
        PosUpdates updates = checked();
        assertFalse(updates.hasReadyWebRelease());
        assertEquals(message, new JSONObject(updates.status()).getString("message"));
        assertNull(new PosUpdates(activity).openAsset("app.js"));
    }

    @Test public void dropsASavedReleaseBelowTheFloorAndThrottlesUnforcedChecks() throws Exception {
        standIn.publish(release, 2, 58, null, 0, null);
        PosUpdates updates = checked();
        int requests = standIn.requests.size();
        // An unforced check soon after a forced one is skipped: the checking flag stays false and
        // no request is sent.
        updates.check(false, null);
        assertFalse(new JSONObject(updates.status()).getBoolean("checking"));
        assertEquals(requests, standIn.requests.size());

        // Raising the saved sequence to 3, above the release's 2, makes the next start drop that
        // release.
        activity.getSharedPreferences("pos-updates", Context.MODE_PRIVATE).edit().putLong("sequence", 3).commit();
        assertNull(new PosUpdates(activity).openAsset("app.js"));
    }
}
