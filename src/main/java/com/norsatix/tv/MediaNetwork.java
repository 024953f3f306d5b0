/*
 * Makes registered media hosts bypass any proxy for the whole process while leaving other traffic
 * as it was. register keeps the lowercase host of each source link that ends with a fixed domain
 * suffix, then installs a delegating ProxySelector once. The selector answers NO_PROXY for those
 * hosts and forwards everything else to the selector that was previously installed. When the first
 * source qualifies, a background HEAD request checks direct reachability and logs the result.
 */
package com.norsatix.tv;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaNetwork {
    /**
     * A concurrent set, because the selector may read it on networking threads while register adds
     * hosts.
     */
    private static final Set<String> directHosts = Collections.newSetFromMap(
        new ConcurrentHashMap<String, Boolean>());
    private static boolean configured;

    private MediaNetwork() {}

    /**
     * The synchronized flag check ensures the selector is installed once; a second install would
     * wrap this selector around itself.
     */
    private static synchronized void configure() {
        if (configured) return;
        // The previous default is captured before being replaced so that non-matching hosts keep
        // their earlier routing.
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Hosts are stored lowercase, so the lookup lowercases too; URIs without a host
                // fall through to the previous selector.
                if (uri != null && uri.getHost() != null &&
                    directHosts.contains(uri.getHost().toLowerCase(Locale.ROOT))) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                // With no earlier selector, every connection goes direct.
                return previous == null ? Collections.singletonList(Proxy.NO_PROXY)
                    : previous.select(uri);
            }
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
                if (previous != null) previous.connectFailed(uri, address, error);
            }
        });
        configured = true;
    }

    public static void register(JSONArray sources) {
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            try {
                // A missing link becomes an empty string, which URL rejects; the exception is
                // swallowed and the entry skipped.
                final URL url = new URL(source.optString("link"));
                String host = url.getHost().toLowerCase(Locale.ROOT);
                if (!host.endsWith(".dleserveri.shop")) continue;
                directHosts.add(host);
                configure();
                // The probe runs only when the entry at index 0 qualifies, and on its own thread
                // so the blocking request never runs on the caller's thread.
                if (i == 0) new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection)
                                url.openConnection(Proxy.NO_PROXY);
                            connection.setConnectTimeout(8000);
                            connection.setReadTimeout(8000);
                            // HEAD fetches only the status line and headers; getResponseCode below
                            // is what actually sends the request, bounded by the two 8-second
                            // timeouts.
                            connection.setRequestMethod("HEAD");
                            Log.i("NorsatixPlayback", "direct media HTTP " +
                                connection.getResponseCode() + " host=" + url.getHost());
                        } catch (Exception error) {
                            Log.w("NorsatixPlayback", "direct media probe " +
                                error.getClass().getSimpleName());
                        } finally {
                            if (connection != null) connection.disconnect();
                        }
                    }
                }, "NorsatixMediaProbe").start();
            } catch (Exception ignored) {}
        }
    }
}
