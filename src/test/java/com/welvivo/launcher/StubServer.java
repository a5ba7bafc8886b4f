package com.welvivo.launcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Runs stubs/start-update-server.sh as its own process and keeps the lines it prints. */
final class StubServer implements AutoCloseable {

    private final Process process;

    /**
     * The reader thread adds lines while the test thread streams over them, hence a copy-on-write
     * list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private StubServer(Process process) {
        this.process = process;
    }

    static StubServer start(String version, Path runtimeZip) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/start-update-server.sh", version));
        if (runtimeZip != null) {
            command.add(runtimeZip.toString());
        }
        StubServer server = new StubServer(new ProcessBuilder(command).redirectErrorStream(true).start());
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(
                new InputStreamReader(server.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = output.readLine()) != null) {
                    server.lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader still blocked on the output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (server.lines.stream().noneMatch(line -> line.contains("listening on"))) {
            // If the process has died or 120 seconds have passed, it is stopped and the test
            // fails, showing the lines printed so far.
            if (!server.process.isAlive() || System.nanoTime() > deadline) {
                server.close();
                fail("The stand-in update server did not start: " + server.lines);
            }
            Thread.sleep(100);
        }
        return server;
    }

    /** The paths requested so far, in order. */
    List<String> requests() {
        // The ready line starts with text, not "/", so it is left out.
        return lines.stream().filter(line -> line.startsWith("/")).collect(Collectors.toList());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits at most 30 seconds and does not kill the process by force.
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
