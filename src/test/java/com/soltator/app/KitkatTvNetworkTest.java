/*
 * Tests KitkatTvNetwork's static address check and its blocking get, against the HTTPS server
 * serving one 20,000-byte page. They cover which hosts, ports and paths pass, that redirects are
 * followed one hop at a time with each hop checked and their number capped, and that a body over
 * the caller's limit is refused.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.stubs.HttpsStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KitkatTvNetworkTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpsStandIn standIn;
    private KitkatTvNetwork network;

    @Before public void serve() throws Exception {
        Path page = folder.getRoot().toPath().resolve("public/tv/kitkat.html");
        Files.createDirectories(page.getParent());
        // Exactly 20,000 bytes, so a limit of 20,000 passes and 19,999 fails.
        Files.write(page, new byte[20_000]);
        standIn = new HttpsStandIn(folder.getRoot().toPath());
        network = new KitkatTvNetwork(RuntimeEnvironment.getApplication());
    }

    @After public void stop() {
        standIn.close();
    }

    @Test public void allowsOnlyTheBroadcastPlaces() {
        for (String allowed : new String[] {"/api/tv", "/public/tv/kitkat.html?app=tv",
                "https://tv-api.example:443/public/audio/balls/ball-07-number.mp3",
                "https://site.example/public/audio/francisca-v1/intro.mp3",
                "https://www.site.example/public/reference/sky.jpg", "/files/logo.png"}) {
            assertTrue(allowed, KitkatTvNetwork.allowed(allowed));
        }
        // Refused: null, an over-long path, plain HTTP, another host, user info, a port other than
        // 443, dot segments, a backslash, and places beside allowed ones.
        for (String refused : new String[] {null, "/public/tv/" + "x".repeat(2048),
                "http://tv-api.example/api/tv", "https://other.example/api/tv",
                "https://user@tv-api.example/api/tv", "https://tv-api.example:8443/api/tv",
                "/public/tv/../api/secret", "/public/tv/./x", "/public/tv/..", "/public/tv/a\\b",
                "/api/tv/more", "/public/reference/other.jpg", "/public/audio/other/x.mp3"}) {
            assertFalse(String.valueOf(refused), KitkatTvNetwork.allowed(refused));
        }
    }

    @Test public void followsRedirectsByHandAndChecksEachHop() throws Exception {
        standIn.redirect("/public/tv/old.html", "/public/tv/kitkat.html");
        // The relative Location resolves on the same host and passes the same check as the first
        // address.
        assertEquals(200, network.get("/public/tv/old.html", 1 << 20).status);

        standIn.redirect("/public/tv/away.html", "https://other.example/public/tv/kitkat.html");
        // A hop to another host is refused even though the first address was allowed.
        refused("/public/tv/away.html", 1 << 20, "Only the official TV broadcast is available");

        standIn.redirect("/public/tv/loop.html", "/public/tv/loop.html");
        int before = standIn.requests.size();
        refused("/public/tv/loop.html", 1 << 20, "Too many redirects");
        // Four requests reach the server before the fetch stops with "Too many redirects".
        assertEquals(4, standIn.requests.size() - before);
    }

    @Test public void capsTheBody() throws Exception {
        assertEquals(20_000, network.get("/public/tv/kitkat.html", 20_000).bytes.length);
        refused("/public/tv/kitkat.html", 19_999, "TV response is too large");
    }

    /**
     * Passes only if get throws an IOException with exactly that message.
     */
    private void refused(String address, int limit, String reason) throws Exception {
        try {
            network.get(address, limit);
            fail(address);
        } catch (IOException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }
}
