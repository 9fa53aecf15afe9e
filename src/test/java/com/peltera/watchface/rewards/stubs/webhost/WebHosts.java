package com.peltera.watchface.rewards.stubs.webhost;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test-side handle on the web hosts' stand-in: starts one WebHostServer on a temp folder, routes
 * the .example hosts to it, and lets a test place the files the app will download under the
 * same URLs the code uses, e.g. WebHosts.serve("https://apps.example/WatchFaces.txt", "...").
 */
public final class WebHosts {

    private static WebHostServer server;

    private WebHosts() {
    }

    /**
     * Starts the server (once per class loader), installs the URL handlers (once per JVM) and
     * points them at this server.
     */
    public static synchronized WebHostServer start() {
        if (server == null) {
            try {
                File root = Files.createTempDirectory("webhosts").toFile();
                root.deleteOnExit();
                server = new WebHostServer(root);
                server.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        WebHostUrlHandlers.install();
        WebHostUrlHandlers.setTarget(server.getAddress());
        return server;
    }

    /**
     * Places text (UTF-8) where url will find it.
     */
    public static void serve(String url, String text) {
        serve(url, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(String url, byte[] bytes) {
        try {
            Path file = fileFor(url);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes every served file and forgets every registration, for a test that starts afresh.
     */
    public static synchronized void clear() {
        start();
        try (Stream<Path> paths = Files.walk(server.getRoot().toPath())) {
            paths.sorted(Comparator.reverseOrder())
                    .filter(path -> !path.equals(server.getRoot().toPath()))
                    .forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.clearRegistrations();
    }

    /**
     * What register.php has taken: one map of form parameters per registration.
     */
    public static List<Map<String, String>> registrations() {
        return start().getRegistrations();
    }

    /**
     * Idles the main looper until condition holds, for at most ten seconds: downloads run on real
     * threads (AsyncTask, Volley, ImageLoader) and answer on the main looper.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the downloads to answer");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    private static Path fileFor(String url) {
        URI uri = URI.create(url);
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Not an absolute URL: " + url);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return start().getRoot().toPath().resolve(uri.getHost().toLowerCase() + path);
    }
}
