/*
 * Runs the launcher's update, launch, feed and runtime-install jobs against StubServer, which
 * serves the jar at SERVED_JAR. Some tests start the whole launcher with LauncherProcess. Others
 * call Main's private methods through Internals on a launcher whose install folder is this test's
 * temporary one. One runs Main.main inside the test JVM so that it can find the error dialog. Each
 * test gets its own install folder, and the tests share only the certificate and jar built in
 * buildStandIns.
 */
package com.welvivo.launcher;

import static com.welvivo.launcher.Internals.call;
import static com.welvivo.launcher.Internals.launcherIn;
import static com.welvivo.launcher.Internals.manifest;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update, launch and feed jobs against the stand-in update server. */
class UpdateTest {

    /**
     * The launcher must end up with exactly these bytes; the first server start writes them.
     */
    private static final Path SERVED_JAR = Paths.get("stubs/out/Welvivo-client.jar");

    private static final String FEED = "/downloads/client-update.json";

    private static final String JAR = "/downloads/Welvivo-client.jar";

    /**
     * It differs from the served jar, so a replacement shows in the bytes.
     */
    private static final byte[] OLDER_JAR = "an older client".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path install;

    @BeforeAll
    static void buildStandIns() throws Exception {
        // The first start makes the stand-in certificate and client jar. The test JVM reads its
        // trust store at its first HTTPS connection, which may be an offline one, so the store
        // has to exist before any test here runs.
        StubServer.start("1.0.0", null).close();
    }

    @Test
    void updatesTheClientAndStartsItThenDownloadsNothingWhenUpToDate() throws Exception {
        Path jar = install.resolve("Welvivo-client.jar");
        Files.write(jar, OLDER_JAR);
        try (StubServer server = StubServer.start("2.0.0", null)) {
            LauncherProcess updated = launch();
            assertEquals(0, updated.exitCode, updated.output);
            assertArrayEquals(Files.readAllBytes(SERVED_JAR), Files.readAllBytes(jar));
            // The version record ends with the platform line separator.
            assertEquals("2.0.0" + System.lineSeparator(), Files.readString(install.resolve("client.version")));
            // Neither the partial download nor the backup copy may be left behind.
            assertFalse(Files.exists(install.resolve("Welvivo-client.jar.part")));
            assertFalse(Files.exists(install.resolve("Welvivo-client.jar.backup")));
            assertStartedClient(updated);
            // The first launch asks for the feed and then downloads the jar once.
            assertEquals(List.of(FEED, JAR), server.requests());

            // The installed version now equals the feed's 2.0.0, so only the feed is fetched
            // again.
            assertStartedClient(launch());
            assertEquals(List.of(FEED, JAR, FEED), server.requests());
        }
    }

    @Test
    void startsTheInstalledClientWhenTheServerIsDown() throws Exception {
        // No server runs in this test, so the feed request fails and the launcher falls back to
        // the installed jar without writing a version file.
        Files.copy(SERVED_JAR, install.resolve("Welvivo-client.jar"));

        assertStartedClient(launch());
        assertFalse(Files.exists(install.resolve("client.version")));
    }

    @Test
    void showsTheErrorAndStartsNothingWithoutServerOrClient() throws Exception {
        // Run in this JVM so its windows can be inspected; with nothing listening, the message is
        // the connection error itself.
        System.setProperty("welvivo.install.dir", install.toString());
        try {
            Main.main(new String[0]);
            assertEquals("Connection refused", awaitErrorDialog().getMessage());
        } finally {
            System.clearProperty("welvivo.install.dir");
            // Windows are disposed on the event thread so that no dialog stays showing into a
            // later test.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
        // The failed run leaves nothing in the install folder.
        try (var files = Files.list(install)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void verifyFeedPrintsTheServedFeed() throws Exception {
        try (StubServer server = StubServer.start("3.1.4", null)) {
            LauncherProcess run = LauncherProcess.run(Map.of(), List.of(), "--verify-feed");
            // Written as 64 hex digits, padded with zeros as the server does, since BigInteger
            // drops leading zeros.
            String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(SERVED_JAR))));
            assertEquals(0, run.exitCode, run.output);
            // The whole output is compared, down to the final line separator.
            assertEquals(String.join(System.lineSeparator(), "Welvivo update feed verified: 3.1.4",
                "Download: https://updates.example" + JAR, "SHA-256: " + hash, "Size: " + Files.size(SERVED_JAR), ""), run.output);
        }
        // With the server closed, the feed cannot be fetched and the exit code is 1.
        assertEquals(1, LauncherProcess.run(Map.of(), List.of(), "--verify-feed").exitCode);
    }

    @Test
    void downloadClientKeepsTheInstalledJarWhenTheDownloadDoesNotMatch() throws Exception {
        Path jar = install.resolve("Welvivo-client.jar");
        Files.write(jar, OLDER_JAR);
        Main launcher = launcherIn(install);
        long size = Files.size(SERVED_JAR);
        try (StubServer server = StubServer.start("1.0.0", null)) {
            IOException wrongHash = assertThrows(IOException.class,
                () -> call(launcher, "downloadClient", manifest("1.0.0", "https://updates.example" + JAR, "0".repeat(64), size)));
            assertEquals("The downloaded client failed its SHA-256 security check.", wrongHash.getMessage());
            // Both calls carry the same wrong hash, yet with size + 1 the message is about the
            // size, so a length mismatch is reported before the hash is checked.
            IOException wrongSize = assertThrows(IOException.class,
                () -> call(launcher, "downloadClient", manifest("1.0.0", "https://updates.example" + JAR, "0".repeat(64), size + 1)));
            assertEquals("The downloaded client was incomplete.", wrongSize.getMessage());
        }
        // Neither failed download touched the installed jar or left a partial file.
        assertArrayEquals(OLDER_JAR, Files.readAllBytes(jar));
        assertFalse(Files.exists(install.resolve("Welvivo-client.jar.part")));
    }

    @Test
    void installsThePrivateRuntimeAndRefusesAnArchiveThatLeavesIt(@TempDir Path served) throws Exception {
        Path archive = served.resolve("runtime.zip");
        writeRuntime(archive, "jdk-11/bin/javaw.exe");
        try (StubServer server = StubServer.start("1.0.0", archive)) {
            call(launcherIn(install), "installPortableJava11");
            assertTrue(Files.isRegularFile(install.resolve("runtime-11/jdk-11/bin/javaw.exe")));
            assertFalse(Files.exists(install.resolve("runtime-11.zip.part")));

            // The server reads the archive at each request.
            writeRuntime(archive, "../escaped/bin/javaw.exe");
            // A fresh install folder, so the runtime installed above cannot satisfy this call.
            Path other = install.resolve("other");
            IOException refused = assertThrows(IOException.class, () -> call(launcherIn(other), "installPortableJava11"));
            assertEquals("The Java runtime archive contained an unsafe path.", refused.getMessage());
            // Nothing escaped the runtime folder, and the partial archive was removed.
            assertFalse(Files.exists(other.resolve("escaped")));
            assertFalse(Files.exists(other.resolve("runtime-11.zip.part")));
        }
    }

    private LauncherProcess launch() throws Exception {
        return LauncherProcess.run(Map.of(), List.of("-Dwelvivo.install.dir=" + install));
    }

    private void assertStartedClient(LauncherProcess run) {
        assertTrue(run.output.contains("Welvivo client stand-in on Java " + System.getProperty("java.version") + " in " + install), run.output);
    }

    private static JOptionPane awaitErrorDialog() throws InterruptedException {
        // 600 tries 100 ms apart wait up to 60 seconds.
        for (int attempt = 0; attempt < 600; attempt++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Takes the option pane to be the first component of the dialog's content
                    // pane.
                    return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(100);
        }
        return fail("The launcher showed no error dialog.");
    }

    /** A runtime archive of over 10,000,000 bytes: random filler first, then the named file. */
    private static void writeRuntime(Path archive, String javaEntry) throws IOException {
        byte[] filler = new byte[10_000_000];
        // A fixed seed gives the same archive on every run, and random bytes hardly compress, so
        // the archive stays above 10,000,000 bytes.
        new Random(11).nextBytes(filler);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("jdk-11/lib/modules"));
            zip.write(filler);
            zip.putNextEntry(new ZipEntry(javaEntry));
            zip.write("MZ".getBytes(StandardCharsets.US_ASCII));
        }
    }
}
