// Stand-in for the network path to the HSEQ backend: routes every https URL to the local BackendServer.
package com.melnebex.hseq.server;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** JVM-global: every https URL opened after install() goes to http://127.0.0.1:${hseq.https.port} (path+query kept, host ignored). */
public final class LocalHttps {
    public static final String PORT = "hseq.https.port";
    private static final String INSTALLED = "hseq.https.installed";

    private LocalHttps() { }

    /** Points the redirect at a port (the BackendServer's). */
    public static void setPort(int port) {
        System.setProperty(PORT, String.valueOf(port));
    }

    /**
     * URL.setURLStreamHandlerFactory may be called once per JVM, and Robolectric loads this class once per
     * sandbox (class loader), so the guard is a system property rather than a static flag.
     */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) return;
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT);
                if (port == null) throw new IOException("no local https redirect port set for " + u);
                String file = u.getFile(); // path?query
                return new URL("http://127.0.0.1:" + port + (file.isEmpty() ? "/" : file)).openConnection();
            }
        } : null);
        System.setProperty(INSTALLED, "true");
    }
}
