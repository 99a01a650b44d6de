// Stub-only: an in-process server that stands in for an outside system's HTTP API.
package kd.bos.stub;

import java.io.IOException;
import java.util.Map;

public interface HttpHandler {
    String handle(String method, String url, Map<String, String> header, String body) throws IOException;
}
