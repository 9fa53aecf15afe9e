/*
 * Stand-in for the name lookup and routing that would take the app's http and https URLs to the
 * web hosts apps.example, appmaker.example, rewards-app.example, app-host.example and
 * www.app-host.example (see WebHostServer).
 *
 * A URLStreamHandlerFactory for http and https: a URL whose host ends in ".example" is opened as
 * plain http://<address>/<host><path> on the running WebHostServer, so the code keeps its URLs as
 * they are (Volley's HurlStack, ImageLoader and the download tasks all open new URL(...)
 * connections). Every other host goes to the JDK's own handlers.
 */
package com.peltera.watchface.rewards.stubs.webhost;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.Locale;

public class WebHostUrlHandlers implements URLStreamHandlerFactory {
    private final String TAG = "WebHostUrlHandlers";

    /**
     * host:port of the running WebHostServer. Kept in a System property, not a field, because
     * the factory is set once per JVM while Robolectric may load this class (and start servers)
     * in more than one class loader: whichever copy got installed reads the current target.
     */
    public static final String ADDRESS_PROPERTY = "peltera.webhost.address";
    private static final String INSTALLED_PROPERTY = "peltera.webhost.installed";
    private static final String HOST_SUFFIX = ".example";

    /**
     * Made before the factory is set, so they carry the JDK's handlers: a URL parsed against one
     * of them with the same protocol inherits its handler (the public way to reach the defaults).
     */
    private final URL defaultHttp;
    private final URL defaultHttps;

    private WebHostUrlHandlers() throws MalformedURLException {
        defaultHttp = new URL("http://localhost/");
        defaultHttps = new URL("https://localhost/");
    }

    /**
     * Sets the factory once per JVM. A second call, from this or another class loader, does
     * nothing; an already-set factory (URL.setURLStreamHandlerFactory throws Error) is tolerated.
     */
    public static void install() {
        synchronized (URL.class) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) {
                return;
            }
            try {
                URL.setURLStreamHandlerFactory(new WebHostUrlHandlers());
            } catch (Error e) {
                Log.d("WebHostUrlHandlers", "A URLStreamHandlerFactory was already set: " + e);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    /**
     * Sends the .example hosts to the server at address (host:port), or to nowhere when null.
     */
    public static void setTarget(String address) {
        if (address == null) {
            System.clearProperty(ADDRESS_PROPERTY);
        } else {
            System.setProperty(ADDRESS_PROPERTY, address);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("http".equals(protocol)) {
            return new Handler(defaultHttp, 80);
        }
        if ("https".equals(protocol)) {
            return new Handler(defaultHttps, 443);
        }
        // null leaves every other protocol to the JDK.
        return null;
    }

    private class Handler extends URLStreamHandler {
        private final URL defaultContext;
        private final int defaultPort;

        Handler(URL defaultContext, int defaultPort) {
            this.defaultContext = defaultContext;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            if (!host.endsWith(HOST_SUFFIX)) {
                return new URL(defaultContext, url.toExternalForm()).openConnection();
            }
            String address = System.getProperty(ADDRESS_PROPERTY);
            if (address == null) {
                // As on a device where the host cannot be found.
                throw new UnknownHostException(host);
            }
            String file = url.getFile().isEmpty() ? "/" : url.getFile();
            URL local = new URL(defaultHttp, "http://" + address + "/" + host + file);
            Log.d(TAG, url + " -> " + local);
            return local.openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }
    }
}
