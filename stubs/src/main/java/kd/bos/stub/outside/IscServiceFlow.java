// Stand-in for the integration platform's service flows (isc/iscb ISCServiceFlowService): flows that call the EAS facade.
package kd.bos.stub.outside;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.OutsideSystem;

/**
 * State: {@code {"flows": {"<flow number>": {"enable": true}}}}. A flow runs the EAS facade method
 * named in its input ({@code method}) with the bill ({@code data}) and answers what EAS answers. An
 * unknown or disabled flow is refused (KDBizException); an EAS failure fails the flow, with the EAS
 * exception as its cause.
 */
public class IscServiceFlow implements OutsideSystem {

    private JSONObject flows = new JSONObject(true);
    private final JSONArray runs = new JSONArray();

    @Override
    public void load(JSONObject state) {
        if (state.getJSONObject("flows") != null) {
            flows = state.getJSONObject("flows");
        }
        DispatchServiceHelper.register("iscb", "ISCServiceFlowService", this);
    }

    @Override
    public Object state() {
        JSONObject state = new JSONObject(true);
        state.put("flows", flows);
        state.put("runs", runs);
        return state;
    }

    public Object execute(String flowNumber, Map<String, Object> params) {
        JSONObject flow = flows.getJSONObject(flowNumber);
        if (flow == null || Boolean.FALSE.equals(flow.getBoolean("enable"))) {
            throw new KDBizException("ISC: service flow " + flowNumber + (flow == null ? " does not exist" : " is disabled"));
        }
        String method = String.valueOf(params.get("method"));
        JSONObject run = new JSONObject(true);
        run.put("flow", flowNumber);
        run.put("method", method);
        runs.add(run);
        try {
            Object answer = DispatchServiceHelper.invokeBizService("isc", "iscb", "EASFacadeService", method, params.get("data"));
            run.put("state", "S");
            return answer;
        } catch (RuntimeException e) {
            run.put("state", "F");
            throw new IllegalStateException("ISC: service flow " + flowNumber + " failed: " + e.getMessage(), e);
        }
    }
}
