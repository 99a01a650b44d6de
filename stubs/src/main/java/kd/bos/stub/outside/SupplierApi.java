// Stub-only: the part the travel suppliers' API stand-ins (TravelNoOneApi, DiDiApi, CtripApi) share.
package kd.bos.stub.outside;

import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.OutsideSystem;
import kd.bos.util.HttpClientUtils;

/**
 * Keeps the supplier's state, serves the state's {@code host} through the host's HTTP client and
 * remembers the tokens (tickets) it gave out.
 */
abstract class SupplierApi implements OutsideSystem {

    protected JSONObject state = new JSONObject(true);
    private final Set<String> tokens = new HashSet<>();

    @Override
    public void load(JSONObject state) {
        this.state = state;
        serve(state.getString("host"));
    }

    @Override
    public Object state() {
        return state;
    }

    /** Answers the requests to {@code host} (none for null). */
    protected void serve(String host) {
        if (host != null) {
            HttpClientUtils.register(host, (method, url, header, body) ->
                    handle(URI.create(url).getPath().toLowerCase(), body == null ? new JSONObject() : JSON.parseObject(body)));
        }
    }

    /** The answer to a request on the path (lower case) with the JSON body. */
    protected abstract String handle(String path, JSONObject req);

    /** A new token, given out from now on. */
    protected String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    protected boolean gaveOut(String token) {
        return tokens.contains(token);
    }

    /** The row whose {@code key} is {@code value}, or null. */
    protected static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (Objects.equals(rows.getJSONObject(i).getString(key), value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }
}
