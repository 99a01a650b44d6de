// Stub-only: an outside system's stand-in, loaded with its state by tests and the runner.
package kd.bos.stub;

import com.alibaba.fastjson.JSONObject;

public interface OutsideSystem {
    /** Registers the stand-in with HttpClientUtils / DispatchServiceHelper and takes its state. */
    void load(JSONObject state);

    /** What the runner shows. */
    Object state();
}
