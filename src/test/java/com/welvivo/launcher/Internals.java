package com.welvivo.launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;

/** Reaches Main's private members, for the rules that no run of the launcher shows. */
final class Internals {

    private Internals() {
    }

    /** A launcher whose install folder is the given one. */
    static Main launcherIn(Path installDirectory) {
        System.setProperty("welvivo.install.dir", installDirectory.toString());
        try {
            return new Main();
        } finally {
            System.clearProperty("welvivo.install.dir");
        }
    }

    static Object manifest(String version, String jarUrl, String sha256, long size) throws Exception {
        Constructor<?> constructor = Class.forName(Main.class.getName() + "$ClientManifest")
            .getDeclaredConstructor(String.class, URI.class, String.class, long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(version, URI.create(jarUrl), sha256, size);
    }

    /** Calls Main's method of that name on the launcher (null for a static one), throwing what it throws. */
    static Object call(Main launcher, String name, Object... arguments) throws Exception {
        for (Method method : Main.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(launcher, arguments);
                } catch (InvocationTargetException exception) {
                    throw (Exception) exception.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
