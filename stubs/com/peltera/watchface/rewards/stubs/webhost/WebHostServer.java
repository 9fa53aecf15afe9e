/*
 * Stand-in for the web hosts the app reads from: apps.example, appmaker.example,
 * rewards-app.example, app-host.example and www.app-host.example (the news files, the watch-face
 * lists, the rating switch file, the pictures, and register.php).
 *
 * An HTTP server on loopback (the JDK's com.sun.net.httpserver, any free port) that serves the
 * files of the folder it is given. The host name is the first folder level: a request for
 * /apps.example/WatchFaces.txt (which WebHostUrlHandlers makes of https://apps.example/WatchFaces.txt)
 * serves <root>/apps.example/WatchFaces.txt, and a missing file answers 404. A POST to any
 * register.php keeps the registration it carries (the form parameters email, name and password)
 * and answers {"success":true}, or {"success":false} when one of the three is missing or empty.
 */
package com.peltera.watchface.rewards.stubs.webhost;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebHostServer {
    private final String TAG = "WebHostServer";

    private static final String[] REGISTER_PARAMS = {"email", "name", "password"};

    private final File root;
    private final HttpServer server;
    private final List<Map<String, String>> registrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Binds 127.0.0.1 on a free port; nothing is served until start().
     */
    public WebHostServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads: the server lives as long as the run that started it.
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WebHostServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        Log.d(TAG, "Serving " + root + " on " + getAddress());
    }

    /**
     * host:port of the server, the form WebHostUrlHandlers.setTarget takes.
     */
    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public File getRoot() {
        return root;
    }

    /**
     * The registrations register.php has taken, oldest first, each as its form parameters.
     */
    public List<Map<String, String>> getRegistrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public void clearRegistrations() {
        registrations.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Log.d(TAG, method + " " + path);
            if ("POST".equals(method) && path.endsWith("/register.php")) {
                register(exchange);
            } else if ("GET".equals(method)) {
                serveFile(exchange, path);
            } else {
                send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        // A path that climbs out of the folder (../) is as missing as any other.
        boolean inside = file.toPath().startsWith(root.toPath());
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = file.getName().endsWith(".txt") ? "text/plain" : "application/octet-stream";
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * Takes a form-encoded body (Volley's StringRequest sends getParams() this way) and keeps it
     * when it holds all three fields.
     */
    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        boolean complete = true;
        for (String param : REGISTER_PARAMS) {
            String value = form.get(param);
            if (value == null || value.isEmpty()) {
                complete = false;
            }
        }
        if (complete) {
            registrations.add(form);
        }
        Log.d(TAG, "register.php: " + form.get("email") + " complete=" + complete);
        byte[] body = ("{\"success\":" + complete + "}").getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
