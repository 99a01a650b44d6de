// Stand-in for the host platform's HTTP client: requests go to in-process servers registered by host name.
package kd.bos.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.HttpHandler;

public class HttpClientUtils {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();

    /** Stub-only: serve requests to {@code host} with {@code handler}. */
    public static void register(String host, HttpHandler handler) {
        HOSTS.put(host.toLowerCase(), handler);
    }

    /** Stub-only: forget every registered host. */
    public static void clear() {
        HOSTS.clear();
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        String host;
        try {
            host = URI.create(url.trim()).getHost();
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL: " + url, e);
        }
        HttpHandler handler = host == null ? null : HOSTS.get(host.toLowerCase());
        if (handler == null) {
            // Unregistered hosts fail as refused connections, where the platform client would
            // reach them over the network.
            throw new ConnectException("Connection refused: " + host + " (" + url + ")");
        }
        return handler.handle("POST", url, header, json);
    }
}
