/*
 * Calls Main's private checks straight through Internals.call with a null receiver, so each must
 * be static, and compares the exact IOException message each refusal gives.
 */
package com.welvivo.launcher;

import static com.welvivo.launcher.Internals.call;
import static com.welvivo.launcher.Internals.manifest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RulesTest {

    private static final String JAR_URL = "https://updates.example/downloads/Welvivo-client.jar";

    private static final String SHA = "ab".repeat(32);

    @Test
    void validateManifestRefusesEachBadField() throws Exception {
        // This manifest passes: an upper-case hash is accepted, and a size of exactly 500,000,000
        // is allowed, so the size limit includes that number.
        call(null, "validateManifest", manifest("1.0.0", JAR_URL, SHA.toUpperCase(), 500_000_000L));

        assertRefused("The update version is invalid.", manifest("1.0", JAR_URL, SHA, 1));
        // "ab" repeated 32 times is 64 characters; dropping one and adding "g" keeps 64, so this
        // is refused for the non-hex letter, not the length.
        assertRefused("The update security hash is invalid.", manifest("1.0.0", JAR_URL, SHA.substring(1) + "g", 1));
        assertRefused("The update size is invalid.", manifest("1.0.0", JAR_URL, SHA, 0));
        // One byte over the size accepted above.
        assertRefused("The update size is invalid.", manifest("1.0.0", JAR_URL, SHA, 500_000_001L));
        assertRefused("The update download address is not trusted.", manifest("1.0.0", JAR_URL.replace("https", "http"), SHA, 1));
        // The host only begins with the trusted name, so the host must match as a whole.
        assertRefused("The update download address is not trusted.",
            manifest("1.0.0", "https://updates.example.attacker.test/Welvivo-client.jar", SHA, 1));
    }

    @Test
    void jsonFieldsMustBePresentAndFit() throws Exception {
        // 99999999999999999999 is above Long.MAX_VALUE, about 9.22e18, so jsonLong must refuse it
        // rather than read a wrapped number.
        String json = "{\"version\": \"1.0.0\", \"size\": 99999999999999999999}";

        assertEquals("1.0.0", call(null, "jsonString", json, "version"));
        assertEquals("The update manifest is missing sha256.",
            assertThrows(IOException.class, () -> call(null, "jsonString", json, "sha256")).getMessage());
        // An absent key gives the "missing" message, which is distinct from the "invalid" one the
        // oversized size gives.
        assertEquals("The update manifest is missing length.",
            assertThrows(IOException.class, () -> call(null, "jsonLong", json, "length")).getMessage());
        assertEquals("The update manifest contains an invalid size.",
            assertThrows(IOException.class, () -> call(null, "jsonLong", json, "size")).getMessage());
    }

    @Test
    void openConnectionRefusesPlainHttpAndUntrustedHostsBeforeConnecting() {
        // Neither address has a server: a connection would fail with another exception.
        for (String address : new String[] {"http://updates.example/downloads/client-update.json", "https://untrusted.test/"}) {
            IOException refused = assertThrows(IOException.class,
                () -> call(null, "openConnection", URI.create(address), Set.of("updates.example"), "*/*", 1000));
            assertEquals("The download server redirected to an untrusted address.", refused.getMessage());
        }
    }

    private static void assertRefused(String message, Object manifest) {
        assertEquals(message, assertThrows(IOException.class, () -> call(null, "validateManifest", manifest)).getMessage());
    }
}
