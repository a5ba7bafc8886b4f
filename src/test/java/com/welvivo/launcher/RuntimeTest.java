/*
 * Starts the launcher as its own process with --verify-runtime and checks its exit code and the
 * java it reports. One test expects the test JVM's own java. The other forces the portable runtime
 * and lays shell-script javas under runtime-11 one at a time, so each run sees the folder the step
 * before left.
 */
package com.welvivo.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeTest {

    private static final String REFUSAL = "Welvivo needs Java 11 or newer";

    @TempDir
    Path temp;

    @Test
    void verifyRuntimeNamesTheJavaThatRunsIt() throws Exception {
        // The install folder is the test's temporary one, so the launcher reads no real install.
        LauncherProcess run = LauncherProcess.run(Map.of(), List.of("-Dwelvivo.install.dir=" + temp), "--verify-runtime");

        // The path is made absolute and normalized because assertFound compares it with the
        // printed text character for character.
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java").toAbsolutePath().normalize();
        assertFound(java, Runtime.version().feature(), run);
    }

    @Test
    void portableRuntimeMustBeJava11UnderRuntime11() throws Exception {
        Path install = temp.resolve("install");
        List<String> portable = List.of("-Dwelvivo.install.dir=" + install, "-Dwelvivo.force.portable.runtime=true");

        // No runtime-11 folder exists yet, so the launcher must refuse with exit code 1.
        LauncherProcess empty = LauncherProcess.run(Map.of(), portable, "--verify-runtime");
        assertEquals(1, empty.exitCode, empty.output);
        assertTrue(empty.output.contains(REFUSAL), empty.output);

        // A java found under runtime-11 that answers 1.8.0_202 is still refused.
        fakeJava(install.resolve("runtime-11/jdk8u202/bin/java"), "1.8.0_202");
        LauncherProcess java8 = LauncherProcess.run(Map.of(), portable, "--verify-runtime");
        assertEquals(1, java8.exitCode, java8.output);
        assertTrue(java8.output.contains(REFUSAL), java8.output);

        // This one sits a folder below runtime-11, yet it is found and accepted as feature 11.
        Path java11 = fakeJava(install.resolve("runtime-11/jdk-11.0.2/bin/java"), "11.0.2");
        assertFound(java11, 11, LauncherProcess.run(Map.of(), portable, "--verify-runtime"));

        // Without -Dwelvivo.install.dir the Linux default folder is under XDG_DATA_HOME.
        Path dataHome = temp.resolve("data");
        // Here bin/java sits directly in runtime-11, under XDG_DATA_HOME/Welvivo/client.
        Path xdgJava = fakeJava(dataHome.resolve("Welvivo/client/runtime-11/bin/java"), "11.0.2");
        assertFound(xdgJava, 11, LauncherProcess.run(Map.of("XDG_DATA_HOME", dataHome.toString()),
            List.of("-Dwelvivo.force.portable.runtime=true"), "--verify-runtime"));
    }

    private static void assertFound(Path java, int feature, LauncherProcess run) {
        assertEquals(0, run.exitCode, run.output);
        // The line separator after the path means a longer path that merely starts with it does
        // not pass.
        assertTrue(run.output.contains("Welvivo compatible runtime verified: " + java + System.lineSeparator()), run.output);
        assertTrue(run.output.contains("Java feature: " + feature + System.lineSeparator()), run.output);
    }

    /** A java that only answers -version, as the given release does. */
    private static Path fakeJava(Path executable, String version) throws IOException {
        Files.createDirectories(executable.getParent());
        // A /bin/sh script, so this test needs a POSIX shell.
        Files.write(executable, ("#!/bin/sh\necho 'openjdk version \"" + version + "\"'\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(executable.toFile().setExecutable(true));
        return executable;
    }
}
