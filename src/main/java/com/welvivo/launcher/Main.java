/*
 * Keeps a desktop client jar current and then starts it. A Swing window shows progress while a
 * background daemon thread fetches a JSON manifest over HTTPS, checks its fields, and compares the
 * manifest's SHA-256 with the installed jar. When they differ, it downloads a new jar, verifies it
 * and swaps it in. Before launching, it picks a Java 11+ executable from a private runtime folder,
 * the running JVM, environment variables and common Windows folders; on 64-bit Windows it
 * downloads and unzips a private runtime when nothing fits. Every request goes through one
 * redirect loop that checks each hop's scheme and host against an allow-list, and two command-line
 * switches run only the feed check or the runtime search.
 */
package com.welvivo.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Holds the install paths as instance fields and the Swing widgets that createWindow builds. The
 * widgets stay null in the command-line modes, and setProgress relies on that to do nothing there.
 */
public final class Main {

    /**
     * Sent in the User-Agent header of every request and shown in the detail label at start-up.
     */
    private static final String LAUNCHER_VERSION = "1.2.0";

    /**
     * Fetched through openConnection with the download allow-list, so its host and every redirect
     * from it must appear in TRUSTED_DOWNLOAD_HOSTS.
     */
    private static final URI MANIFEST_URI = URI.create("https://updates.example/downloads/client-update.json");

    /**
     * Used for the manifest, its redirects and the client jar. Hosts are lowercased with
     * Locale.ROOT before an exact lookup, so entries must be lowercase and unlisted subdomains are
     * refused.
     */
    private static final Set<String> TRUSTED_DOWNLOAD_HOSTS = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList("updates.example", "www.updates.example", "mirror.example", "www.mirror.example")));

    /**
     * A separate allow-list for the runtime download: the first request goes to the API host, and
     * each redirect it issues must land on one of these hosts.
     */
    private static final Set<String> TRUSTED_RUNTIME_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "api.adoptium.net",
        "github.com",
        "release-assets.githubusercontent.com",
        "objects.githubusercontent.com")));

    /**
     * Requested only from installPortableJava11, which is reached only on Windows with a 64-bit
     * os.arch; the response is expected to be a zip archive.
     */
    private static final URI WINDOWS_RUNTIME_URI = URI.create(
        "https://api.adoptium.net/v3/binary/latest/11/ga/windows/x64/jre/hotspot/normal/eclipse?project=jdk");

    /**
     * Accepts exactly three dot-separated digit groups: "2.4.10" passes, while "2.4" and "v2.4.10"
     * are rejected.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+$");

    /**
     * Requires 64 hex digits in either case, the length of a 32-byte SHA-256 digest. Comparisons
     * use equalsIgnoreCase because sha256() always yields lowercase.
     */
    private static final Pattern SHA_PATTERN = Pattern.compile("^[a-fA-F0-9]{64}$");

    /**
     * Resolved once per instance. Field initializers run in declaration order, so this must stay
     * above clientJar and versionFile, which resolve against it.
     */
    private final Path installDirectory = resolveInstallDirectory();

    private final Path clientJar = installDirectory.resolve("Welvivo-client.jar");

    /**
     * Rewritten after each update check that ends with the installed jar matching the manifest.
     */
    private final Path versionFile = installDirectory.resolve("client.version");

    /**
     * Created on the event thread by createWindow and disposed from the worker thread through
     * invokeLater.
     */
    private JFrame frame;

    private JLabel statusLabel;

    private JLabel detailLabel;

    private JProgressBar progressBar;

    /**
     * Exactly one recognised argument selects a console mode; any other argument list opens the
     * window and runs the update.
     */
    public static void main(String[] args) {
        // Fetches and validates the manifest without a window and prints its fields. Any failure
        // prints the stack trace and exits with status 1.
        if (args.length == 1 && "--verify-feed".equals(args[0])) {
            try {
                ClientManifest manifest = downloadManifest();
                validateManifest(manifest);
                System.out.println("Welvivo update feed verified: " + manifest.version());
                System.out.println("Download: " + manifest.jarUrl());
                System.out.println("SHA-256: " + manifest.sha256());
                System.out.println("Size: " + manifest.size());
            } catch (Exception exception) {
                exception.printStackTrace(System.err);
                System.exit(1);
            }
            return;
        }

        // Runs the same Java search the launch uses, including the runtime download on Windows
        // x64. Progress calls do nothing here because no widgets exist.
        if (args.length == 1 && "--verify-runtime".equals(args[0])) {
            try {
                Main launcher = new Main();
                Path javaExecutable = launcher.resolveCompatibleJavaExecutable();
                System.out.println("Welvivo compatible runtime verified: " + javaExecutable);
                System.out.println("Java feature: " + javaFeature(javaExecutable));
            } catch (Exception exception) {
                exception.printStackTrace(System.err);
                System.exit(1);
            }
            return;
        }

        // The window is built on the event thread, while network and hashing work runs on its own
        // thread so the UI keeps painting. The worker is a daemon, so it alone does not keep the
        // JVM running.
        SwingUtilities.invokeLater(() -> {
            setNativeLookAndFeel();
            Main launcher = new Main();
            launcher.createWindow();
            Thread worker = new Thread(launcher::updateAndLaunch, "Welvivo update worker");
            worker.setDaemon(true);
            worker.start();
        });
    }

    private static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
    }

    private void createWindow() {
        frame = new JFrame("Welvivo Launcher");
        // Closing the window ends the JVM, which also stops an in-progress download on the daemon
        // worker.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);

        JPanel root = new JPanel(new BorderLayout(0, 18));
        root.setBackground(new Color(5, 13, 30));
        root.setBorder(BorderFactory.createEmptyBorder(24, 40, 28, 40));
        // The fixed 560x330 preferred size, together with pack(), sets the window size.
        root.setPreferredSize(new Dimension(560, 330));

        JLabel logoLabel = new JLabel(loadLogo(), JLabel.CENTER);
        root.add(logoLabel, BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);

        statusLabel = new JLabel("Preparing Welvivo", JLabel.CENTER);
        statusLabel.setForeground(new Color(239, 244, 255));
        statusLabel.setFont(new Font("Segoe UI", Font.BOLD, 21));
        content.add(statusLabel, BorderLayout.NORTH);

        detailLabel = new JLabel("Launcher " + LAUNCHER_VERSION, JLabel.CENTER);
        detailLabel.setForeground(new Color(145, 175, 215));
        detailLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        content.add(detailLabel, BorderLayout.CENTER);

        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setString("Starting...");
        progressBar.setForeground(new Color(56, 160, 235));
        progressBar.setBackground(new Color(17, 37, 66));
        progressBar.setBorder(BorderFactory.createLineBorder(new Color(42, 82, 125)));
        progressBar.setPreferredSize(new Dimension(450, 26));
        content.add(progressBar, BorderLayout.SOUTH);

        root.add(content, BorderLayout.CENTER);

        JLabel footerLabel = new JLabel("WELVIVO  \u2022  SECURE AUTOMATIC UPDATES", JLabel.CENTER);
        footerLabel.setForeground(new Color(86, 185, 246));
        footerLabel.setFont(new Font("Segoe UI", Font.BOLD, 10));
        root.add(footerLabel, BorderLayout.SOUTH);

        frame.setContentPane(root);
        frame.pack();
        // A null argument centres the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Scales the bundled PNG to 300 px wide, keeping its aspect ratio but with a height of at
     * least 70. For example, a 600x100 image gives 300*100/600 = 50, which is raised to 70. A
     * missing or unreadable resource yields an empty icon instead of an error.
     */
    private ImageIcon loadLogo() {
        try (InputStream input = Main.class.getResourceAsStream("/welvivo-logo.png")) {
            if (input != null) {
                Image image = ImageIO.read(input);
                if (image != null) {
                    int width = 300;
                    // Multiplies before dividing so integer division does not round the ratio to
                    // zero first.
                    int height = Math.max(70, image.getHeight(null) * width / image.getWidth(null));
                    return new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
                }
            }
        } catch (IOException ignored) {
        }
        return new ImageIcon();
    }

    /**
     * Runs on the worker thread. It creates the folder, fetches and validates the manifest,
     * replaces the jar only when the hashes differ, records the version, starts the client, and
     * disposes the window after 900 ms so the final status stays visible briefly.
     */
    private void updateAndLaunch() {
        try {
            Files.createDirectories(installDirectory);
            setProgress("Checking for updates", "Contacting updates.example", 8, "Checking...");

            ClientManifest manifest = downloadManifest();
            validateManifest(manifest);

            // A missing jar yields an empty string, which can never equal a validated 64-digit
            // hash, so the download is forced.
            String localHash = Files.isRegularFile(clientJar) ? sha256(clientJar) : "";
            if (!localHash.equalsIgnoreCase(manifest.sha256())) {
                downloadClient(manifest);
            } else {
                setProgress("Welvivo is up to date", "Client " + manifest.version(), 100, "Ready");
            }

            // Reached only once the jar on disk matches the manifest hash, either already or after
            // a verified download.
            writeVersion(manifest.version());
            setProgress("Launching Welvivo", "Client " + manifest.version(), 100, "Starting...");
            launchClient();
            sleepQuietly(900);
            SwingUtilities.invokeLater(frame::dispose);
        } catch (Exception exception) {
            // Any failure, whether network, validation, download or version write, falls back to
            // launching whatever jar file exists. If that launch also fails, its exception is
            // attached as suppressed and the original error is shown.
            if (Files.isRegularFile(clientJar)) {
                try {
                    setProgress("Update service unavailable", "Starting the installed client", 100, "Offline mode");
                    launchClient();
                    sleepQuietly(900);
                    SwingUtilities.invokeLater(frame::dispose);
                    return;
                } catch (Exception launchException) {
                    exception.addSuppressed(launchException);
                }
            }
            showFailure(exception);
        }
    }

    /**
     * Static so the console feed check can use it without building a window.
     */
    private static ClientManifest downloadManifest() throws IOException {
        HttpURLConnection connection = openConnection(MANIFEST_URI, TRUSTED_DOWNLOAD_HOSTS, "application/json", 20_000);
        try {
            // openConnection has already followed redirects, so this is the status of the final
            // hop.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("The update server returned HTTP " + status + ".");
            }

            String json;
            try (InputStream input = connection.getInputStream()) {
                json = readText(input);
            }

            // Fields are picked out by regular expressions rather than a JSON parser. A malformed
            // jarUrl makes URI.create throw an unchecked IllegalArgumentException, which the
            // callers' catch blocks also handle.
            return new ClientManifest(
                jsonString(json, "version"),
                URI.create(jsonString(json, "jarUrl")),
                jsonString(json, "sha256"),
                jsonLong(json, "size"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the first "field": "value" pair found anywhere in the text, including inside nested
     * objects. The value must be non-empty and end at the first double quote, and escape sequences
     * are not decoded. For example, {"version": "1.4.2"} gives "1.4.2". Pattern.quote makes the
     * field name match literally.
     */
    private static String jsonString(String json, String field) throws IOException {
        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
        Matcher matcher = pattern.matcher(json);
        if (!matcher.find()) {
            throw new IOException("The update manifest is missing " + field + ".");
        }
        return matcher.group(1);
    }

    private static long jsonLong(String json, String field) throws IOException {
        // Matches only an unsigned run of digits. A value such as -5 is reported as missing,
        // "12.5" yields 12, and a run too long for a long becomes an IOException.
        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(field) + "\\\"\\s*:\\s*([0-9]+)");
        Matcher matcher = pattern.matcher(json);
        if (!matcher.find()) {
            throw new IOException("The update manifest is missing " + field + ".");
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException exception) {
            throw new IOException("The update manifest contains an invalid " + field + ".", exception);
        }
    }

    /**
     * Must run before the manifest is used. Any failed check throws IOException, which the GUI
     * path turns into the installed-jar fallback or an error dialog.
     */
    private static void validateManifest(ClientManifest manifest) throws IOException {
        if (!VERSION_PATTERN.matcher(manifest.version()).matches()) {
            throw new IOException("The update version is invalid.");
        }
        if (!SHA_PATTERN.matcher(manifest.sha256()).matches()) {
            throw new IOException("The update security hash is invalid.");
        }
        // The size must be positive because the download divides by it to compute progress; the
        // upper bound is 500,000,000 bytes.
        if (manifest.size() <= 0 || manifest.size() > 500_000_000L) {
            throw new IOException("The update size is invalid.");
        }

        // getHost returns null for addresses without an authority part, so the null check comes
        // before lowercasing.
        String host = manifest.jarUrl().getHost();
        if (!"https".equalsIgnoreCase(manifest.jarUrl().getScheme())
            || host == null
            || !TRUSTED_DOWNLOAD_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            throw new IOException("The update download address is not trusted.");
        }
    }

    /**
     * Streams the jar into a .part file, checks its byte count and hash, and only then swaps it
     * for the installed jar. The current jar is untouched until the new file has passed both
     * checks.
     */
    private void downloadClient(ClientManifest manifest) throws IOException {
        setProgress("Downloading Welvivo " + manifest.version(), "Preparing download", 10, "0%");
        Path temporary = installDirectory.resolve("Welvivo-client.jar.part");
        Path backup = installDirectory.resolve("Welvivo-client.jar.backup");
        // Removes a partial file left by an earlier interrupted run.
        Files.deleteIfExists(temporary);

        HttpURLConnection connection = openConnection(
            manifest.jarUrl(),
            TRUSTED_DOWNLOAD_HOSTS,
            "application/java-archive",
            600_000);

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("The client download returned HTTP " + connection.getResponseCode() + ".");
        }

        long downloaded = 0;
        byte[] buffer = new byte[65_536];
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                downloaded += read;
                // The bar moves from 10 to 95, leaving 96 for verification, and the label shows a
                // true percentage. With size 1,000,000 and 500,000 bytes read, the bar shows
                // 500000*90/1000000 = 45 and the label shows 50%. Both are capped in case more
                // bytes arrive than announced.
                int progress = (int) Math.min(95, Math.max(10, downloaded * 90 / manifest.size()));
                int percent = (int) Math.min(100, downloaded * 100 / manifest.size());
                setProgress("Downloading Welvivo " + manifest.version(),
                    humanSize(downloaded) + " of " + humanSize(manifest.size()),
                    progress,
                    percent + "%");
            }
        } catch (Exception exception) {
            // Any read or write failure removes the partial file before the exception is rethrown.
            Files.deleteIfExists(temporary);
            throw exception;
        } finally {
            connection.disconnect();
        }

        // Both short and oversized downloads are rejected before hashing, so a wrong length never
        // replaces the installed jar.
        if (downloaded != manifest.size()) {
            Files.deleteIfExists(temporary);
            throw new IOException("The downloaded client was incomplete.");
        }

        setProgress("Verifying download", "Checking client integrity", 96, "Security check");
        String downloadedHash = sha256(temporary);
        // equalsIgnoreCase is needed because the manifest may give the hash in uppercase.
        if (!downloadedHash.equalsIgnoreCase(manifest.sha256())) {
            Files.deleteIfExists(temporary);
            throw new IOException("The downloaded client failed its SHA-256 security check.");
        }

        // The current jar is moved to a backup, the new file moved into place, and the backup
        // deleted. If the second move fails and no jar is left, the backup is moved back so the
        // previous client survives.
        Files.deleteIfExists(backup);
        if (Files.exists(clientJar)) {
            moveReplacing(clientJar, backup);
        }

        try {
            moveReplacing(temporary, clientJar);
            Files.deleteIfExists(backup);
        } catch (Exception exception) {
            Files.deleteIfExists(temporary);
            if (Files.exists(backup) && !Files.exists(clientJar)) {
                moveReplacing(backup, clientJar);
            }
            throw exception;
        }
    }

    /**
     * Tries an atomic replace first. When the file system refuses atomic moves, it falls back to a
     * plain replacing move.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Follows redirects by hand so every Location is checked against the given allow-list before
     * any connection is made to it. It returns a connection whose request has already been sent;
     * the caller reads the status and body and must disconnect it.
     */
    private static HttpURLConnection openConnection(URI uri, Set<String> trustedHosts, String accept, int readTimeout)
        throws IOException {
        URI current = uri;

        // Each pass validates and requests one address, so up to seven redirects are followed and
        // an eighth consecutive redirect response ends in an IOException.
        for (int hop = 0; hop < 8; hop++) {
            validateAddress(current, trustedHosts);

            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "Welvivo-Java-Launcher/" + LAUNCHER_VERSION);

            int status = connection.getResponseCode();
            // Only 301, 302, 303, 307 and 308 count as redirects; every other status, including
            // errors, is handed back to the caller.
            if (status != HttpURLConnection.HTTP_MOVED_PERM
                && status != HttpURLConnection.HTTP_MOVED_TEMP
                && status != HttpURLConnection.HTTP_SEE_OTHER
                && status != 307
                && status != 308) {
                return connection;
            }

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (isBlank(location)) {
                throw new IOException("The download server returned an empty redirect.");
            }
            // Relative locations resolve against the current address; for example, "/files/a.jar"
            // keeps the current host. The next pass validates the result.
            current = current.resolve(location);
        }

        throw new IOException("The download server redirected too many times.");
    }

    /**
     * Requires https and an exact, lowercase-compared host match; it is applied to the first
     * address as well as to every redirect target.
     */
    private static void validateAddress(URI uri, Set<String> trustedHosts) throws IOException {
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || host == null
            || !trustedHosts.contains(host.toLowerCase(Locale.ROOT))) {
            throw new IOException("The download server redirected to an untrusted address.");
        }
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8. It is used for the manifest body
     * and for java -version output.
     */
    private static String readText(InputStream input) throws IOException {
        byte[] buffer = new byte[8192];
        StringBuilder output = new StringBuilder();
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        return output.toString();
    }

    /**
     * Writes to a .part file and then moves it over the real file, so the version file is replaced
     * in one step where the file system supports atomic moves. The content is the version followed
     * by the platform line separator.
     */
    private void writeVersion(String version) throws IOException {
        Path temporary = installDirectory.resolve("client.version.part");
        Files.write(temporary, (version + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        moveReplacing(temporary, versionFile);
    }

    /**
     * Starts the client as a separate JVM with fixed memory and stack options, using the install
     * folder as its working directory and inheriting this process's console streams. It does not
     * wait for the client, and a failure to start propagates to updateAndLaunch.
     */
    private void launchClient() throws IOException {
        Path javaExecutable = resolveCompatibleJavaExecutable();

        List<String> command = new ArrayList<>();
        command.add(javaExecutable.toString());
        command.add("-Xmx1g");
        command.add("-Xss2m");
        command.add("-XX:CompileThreshold=1500");
        // --add-opens is only recognised by Java 9 and later, which the Java 11 requirement
        // guarantees.
        command.add("--add-opens=java.desktop/sun.awt=ALL-UNNAMED");
        command.add("-Dawt.useSystemAAFontSettings=on");
        command.add("-Dswing.aatext=true");
        command.add("-jar");
        command.add(clientJar.toString());

        new ProcessBuilder(command)
            .directory(installDirectory.toFile())
            .inheritIO()
            .start();
    }

    /**
     * Gathers executables in priority order and returns the first one that reports Java 11 or
     * later. Only if none qualifies does it download the private runtime and search that folder
     * again.
     */
    private Path resolveCompatibleJavaExecutable() throws IOException {
        List<Path> candidates = new ArrayList<>();
        // Setting -Dwelvivo.force.portable.runtime=true limits the search to the private runtime-11
        // directory, which is downloaded if needed.
        boolean portableRuntimeRequired = Boolean.getBoolean("welvivo.force.portable.runtime");

        // Candidate order is the priority order: the private runtime, then this launcher's own
        // java.home, WELVIVO_JAVA_HOME, JAVA_HOME, and then common Windows install folders.
        addJavaCandidatesUnder(installDirectory.resolve("runtime-11"), candidates);

        if (!portableRuntimeRequired) {
            addJavaHome(candidates, System.getProperty("java.home"));
            addJavaHome(candidates, System.getenv("WELVIVO_JAVA_HOME"));
            addJavaHome(candidates, System.getenv("JAVA_HOME"));
        }

        if (!portableRuntimeRequired && isWindows()) {
            addWindowsJavaRoots(candidates, System.getenv("ProgramW6432"));
            addWindowsJavaRoots(candidates, System.getenv("ProgramFiles"));
            addWindowsJavaRoots(candidates, System.getenv("ProgramFiles(x86)"));
            String localAppData = System.getenv("LOCALAPPDATA");
            if (!isBlank(localAppData)) {
                addJavaCandidatesUnder(Paths.get(localAppData, "Programs", "Eclipse Adoptium"), candidates);
                addJavaCandidatesUnder(Paths.get(localAppData, "Programs", "Java"), candidates);
            }
        }

        Path compatible = firstCompatibleJava(candidates);
        if (compatible != null) {
            return compatible;
        }

        // The download is attempted only here; other platforms go straight to the error. os.arch
        // reports the JVM's architecture, for example amd64.
        if (isWindows() && is64Bit()) {
            setProgress("Installing the Welvivo runtime", "Downloading private Java 11 runtime", 10, "Preparing...");
            installPortableJava11();
            candidates.clear();
            addJavaCandidatesUnder(installDirectory.resolve("runtime-11"), candidates);
            compatible = firstCompatibleJava(candidates);
            if (compatible != null) {
                return compatible;
            }
        }

        throw new IOException("Welvivo needs Java 11 or newer, and a compatible Java runtime could not be installed automatically.");
    }

    /**
     * On Windows it looks for javaw.exe, otherwise for java under bin. A path is added only if
     * that file exists.
     */
    private static void addJavaHome(List<Path> candidates, String javaHome) {
        if (isBlank(javaHome)) return;
        Path executable = Paths.get(javaHome).resolve("bin").resolve(isWindows() ? "javaw.exe" : "java");
        if (Files.isRegularFile(executable)) {
            candidates.add(executable);
        }
    }

    /**
     * Each vendor folder is walked independently, so a missing vendor folder simply adds nothing.
     */
    private static void addWindowsJavaRoots(List<Path> candidates, String programRoot) {
        if (isBlank(programRoot)) return;
        String[] vendors = {"Eclipse Adoptium", "Java", "Microsoft", "Amazon Corretto", "BellSoft", "Zulu", "Azul Systems"};
        for (String vendor : vendors) {
            addJavaCandidatesUnder(Paths.get(programRoot, vendor), candidates);
        }
    }

    /**
     * Walks at most six levels down. For example, root/jdk-11/bin/javaw.exe is three levels deep
     * and is found. An IOException from opening the walk leaves the list unchanged.
     */
    private static void addJavaCandidatesUnder(Path root, List<Path> candidates) {
        if (!Files.isDirectory(root)) return;
        String executableName = isWindows() ? "javaw.exe" : "java";

        try (Stream<Path> paths = Files.walk(root, 6)) {
            paths.filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().equalsIgnoreCase(executableName))
                .forEach(candidates::add);
        } catch (IOException ignored) {
        }
    }

    /**
     * Skips paths already probed, comparing them absolute, normalised and lowercased, so the same
     * executable found through both java.home and JAVA_HOME is run only once. Returns the
     * normalised path, or null when no candidate reports 11 or higher.
     */
    private static Path firstCompatibleJava(List<Path> candidates) {
        Set<String> tested = new HashSet<>();
        for (Path candidate : candidates) {
            String key = candidate.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT);
            if (!tested.add(key)) continue;
            if (javaFeature(candidate) >= 11) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    /**
     * Runs the executable with -version and returns its feature number. A timeout, an unmatched
     * output or any exception returns 0, which is below 11, so that candidate is skipped.
     */
    private static int javaFeature(Path executable) {
        Path probe = executable;
        // When a java.exe sits beside javaw.exe, the probe runs java.exe instead; otherwise
        // javaw.exe itself is run.
        if (isWindows() && executable.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path siblingJava = executable.resolveSibling("java.exe");
            if (Files.isRegularFile(siblingJava)) {
                probe = siblingJava;
            }
        }

        try {
            Process process = new ProcessBuilder(probe.toString(), "-version")
                .redirectErrorStream(true)
                .start();
            String output;
            // The whole output is read before waitFor, so the child never blocks on a full pipe.
            // readText returns once the child closes its output.
            try (InputStream input = process.getInputStream()) {
                output = readText(input);
            }
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroy();
                return 0;
            }

            // The optional "1." prefix handles both numbering schemes: "1.8.0_292" gives 8, and
            // openjdk version "17.0.9" gives 17.
            Matcher matcher = Pattern.compile("version\\s+\\\"(?:1\\.)?([0-9]+)").matcher(output);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Downloads the runtime zip to a .part file and checks its size. It then extracts the archive
     * into runtime-11, rejecting paths that leave that folder, deletes the archive, and requires
     * that a javaw.exe was written.
     */
    private void installPortableJava11() throws IOException {
        Files.createDirectories(installDirectory);
        Path archiveTemporary = installDirectory.resolve("runtime-11.zip.part");
        Path targetDirectory = installDirectory.resolve("runtime-11");
        Files.deleteIfExists(archiveTemporary);

        HttpURLConnection connection = openConnection(
            WINDOWS_RUNTIME_URI,
            TRUSTED_RUNTIME_HOSTS,
            "application/octet-stream",
            900_000);
        // Returns -1 when the server sends no length; later checks treat any value of 0 or less as
        // unknown.
        long contentLength = connection.getContentLengthLong();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("The Java runtime download returned HTTP " + connection.getResponseCode() + ".");
        }
        // The 300,000,000-byte ceiling is checked only when the server announces a length.
        if (contentLength > 300_000_000L) {
            connection.disconnect();
            throw new IOException("The Java runtime download was unexpectedly large.");
        }

        long downloaded = 0;
        byte[] buffer = new byte[65_536];
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(Files.newOutputStream(archiveTemporary))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                downloaded += read;
                // With 50 MB announced and 25 MB read, the label shows 50% and the bar shows 10 +
                // 32 = 42. With no length announced, the bar stays at 35 and the label reads
                // Downloading.
                int percent = contentLength > 0 ? (int) Math.min(100, downloaded * 100 / contentLength) : 0;
                int progress = contentLength > 0 ? 10 + (int) Math.min(65, downloaded * 65 / contentLength) : 35;
                setProgress("Installing the Welvivo runtime",
                    humanSize(downloaded) + (contentLength > 0 ? " of " + humanSize(contentLength) : ""),
                    progress,
                    contentLength > 0 ? percent + "%" : "Downloading...");
            }
        } catch (Exception exception) {
            Files.deleteIfExists(archiveTemporary);
            throw exception;
        } finally {
            connection.disconnect();
        }

        // The download must be at least 10,000,000 bytes, and when a length was announced it must
        // match exactly.
        if (downloaded < 10_000_000L || (contentLength > 0 && downloaded != contentLength)) {
            Files.deleteIfExists(archiveTemporary);
            throw new IOException("The Java runtime download was incomplete.");
        }

        setProgress("Installing the Welvivo runtime", "Extracting private Java 11 runtime", 80, "Installing...");
        // Extraction writes into the existing folder, overwriting files of the same name and
        // leaving other files in place.
        Files.createDirectories(targetDirectory);
        long extracted = 0;
        boolean foundJava = false;

        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archiveTemporary)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Backslashes are turned into slashes and the path is normalised, so an entry such
                // as "../x" lands outside the target and aborts the install. Files already
                // extracted remain.
                Path target = targetDirectory.resolve(entry.getName().replace('\\', '/')).normalize();
                if (!target.startsWith(targetDirectory)) {
                    throw new IOException("The Java runtime archive contained an unsafe path.");
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(target))) {
                        int read;
                        while ((read = zip.read(buffer)) >= 0) {
                            output.write(buffer, 0, read);
                            extracted += read;
                            // Counts uncompressed bytes across all entries, so the total extracted
                            // stays under 1,000,000,000 bytes.
                            if (extracted > 1_000_000_000L) {
                                throw new IOException("The Java runtime archive was unexpectedly large.");
                            }
                        }
                    }
                    // Matches javaw.exe at any depth, since the archive's top-level folder name is
                    // not known in advance.
                    if (target.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
                        foundJava = true;
                    }
                }
                zip.closeEntry();
            }
        } finally {
            // The archive is deleted whether extraction succeeds or fails.
            Files.deleteIfExists(archiveTemporary);
        }

        if (!foundJava) {
            throw new IOException("The Java runtime archive did not contain Java.");
        }
        setProgress("Welvivo runtime installed", "Private Java 11 runtime is ready", 96, "Ready");
    }

    /**
     * Without an override, Windows uses LOCALAPPDATA (or the home folder when it is unset), macOS
     * uses Library/Application Support, and other systems use XDG_DATA_HOME or ~/.local/share,
     * each followed by the product folder and client.
     */
    private static Path resolveInstallDirectory() {
        String override = System.getProperty("welvivo.install.dir");
        if (!isBlank(override)) {
            // -Dwelvivo.install.dir overrides the platform default and is made absolute.
            return Paths.get(override).toAbsolutePath().normalize();
        }

        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            return Paths.get(isBlank(localAppData) ? home : localAppData, "Welvivo", "client");
        }
        if (os.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", "Welvivo", "client");
        }

        String dataHome = System.getenv("XDG_DATA_HOME");
        return Paths.get(isBlank(dataHome) ? Paths.get(home, ".local", "share").toString() : dataHome, "Welvivo", "client");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Treats null, empty and whitespace-only values alike.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Streams the file in 64 KiB blocks and returns 64 lowercase hex digits. Masking with 0xff
     * makes negative bytes format as two digits, so -1 becomes "ff".
     */
    private static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available.", exception);
        }

        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }

        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Values under 1 MiB are shown in KB and larger ones in MB: 512,000 gives "500.0 KB" and
     * 5,242,880 gives "5.0 MB". Locale.ROOT keeps a dot as the decimal mark.
     */
    private static String humanSize(long bytes) {
        if (bytes < 1_048_576L) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * Does nothing in the console modes, where the widgets were never created. Otherwise the
     * update is posted to the event thread, because callers run on the worker, and posted updates
     * apply in call order.
     */
    private void setProgress(String status, String detail, int value, String progressText) {
        if (statusLabel == null || detailLabel == null || progressBar == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(status);
            detailLabel.setText(detail);
            progressBar.setValue(value);
            progressBar.setString(progressText);
        });
    }

    /**
     * Falls back to the exception's simple class name when its message is blank. It assumes the
     * window exists, which holds because only updateAndLaunch calls it.
     */
    private void showFailure(Exception exception) {
        String message = exception.getMessage();
        if (isBlank(message)) {
            message = exception.getClass().getSimpleName();
        }
        final String finalMessage = message;

        SwingUtilities.invokeLater(() -> {
            statusLabel.setText("Welvivo could not start");
            detailLabel.setText("Check your internet connection and try again");
            progressBar.setValue(0);
            progressBar.setString("Update failed");
            JOptionPane.showMessageDialog(frame, finalMessage, "Welvivo Launcher", JOptionPane.ERROR_MESSAGE);
        });
    }

    /**
     * Restores the interrupt flag so code further up can still see the interruption.
     */
    private static void sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An immutable holder filled by downloadManifest; its values are unchecked until
     * validateManifest runs.
     */
    private static final class ClientManifest {
        private final String version;
        private final URI jarUrl;
        private final String sha256;
        private final long size;

        private ClientManifest(String version, URI jarUrl, String sha256, long size) {
            this.version = version;
            this.jarUrl = jarUrl;
            this.sha256 = sha256;
            this.size = size;
        }

        private String version() {
            return version;
        }

        private URI jarUrl() {
            return jarUrl;
        }

        private String sha256() {
            return sha256;
        }

        private long size() {
            return size;
        }
    }
}
