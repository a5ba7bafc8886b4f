package com.welvivo.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs the launcher the way a user does: its own java process on target/classes. */
final class LauncherProcess {

    final int exitCode;

    final String output;

    private LauncherProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * Runs Main with the given JVM options and arguments, and with the test JVM's host file and
     * trust store, so that the update server's names lead to the stand-in. The output holds what
     * the launcher and the client it starts print, up to the end of both.
     */
    static LauncherProcess run(Map<String, String> environment, List<String> options, String... arguments)
        throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String property : new String[] {"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.addAll(options);
        command.add("-cp");
        command.add("target/classes");
        command.add(Main.class.getName());
        command.addAll(List.of(arguments));

        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        try {
            CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            });
            assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the launcher did not end by itself");
            return new LauncherProcess(process.exitValue(), output.get(60, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
    }
}
