package com.belnenex.face.swap;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import contentserver.ContentServer;

/**
 * Starts the stubs/ content server on a free loopback port and routes the address that the
 * category_url and store_url strings name to it (a JVM proxy selector), so no app code or
 * resource changes and the fixed port may be busy.
 */
public class ContentServerRule extends ExternalResource {
    public ContentServer server;
    private ProxySelector previous;

    @Override
    protected void before() throws IOException {
        start();
        final URI app = URI.create(RuntimeEnvironment.getApplication().getString(R.string.store_url));
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean routed = app.getHost().equals(uri.getHost()) && app.getPort() == uri.getPort();
                return Collections.singletonList(routed
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()))
                        : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** A new server on a new free port (after server.stop()). */
    public void start() throws IOException {
        server = new ContentServer(new File("stubs/content"), 0);
    }

    @Override
    protected void after() {
        ProxySelector.setDefault(previous);
        server.stop();
    }

    /** Runs the main looper until done says so (AsyncTasks work on real threads). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
