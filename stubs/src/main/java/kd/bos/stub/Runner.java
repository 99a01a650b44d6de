// Stub-only: the host runner, reads a scenario JSON and prints each step's result (stands in for the platform's UI).
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    private static final Map<String, OutsideSystem> SYSTEMS = new java.util.LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Host.reset();
        SYSTEMS.clear();
        JSONObject user = scenario.getJSONObject("user");
        if (user != null) {
            Host.setUser(user.getLongValue("id"), user.getString("name"));
        }
        if (scenario.getJSONObject("data") != null) {
            Host.seed(scenario.getJSONObject("data"));
        }
        JSONObject systems = scenario.getJSONObject("systems");
        if (systems != null) {
            for (String cls : systems.keySet()) {
                OutsideSystem sys = (OutsideSystem) Class.forName(cls).getDeclaredConstructor().newInstance();
                sys.load(systems.getJSONObject(cls));
                SYSTEMS.put(cls, sys);
            }
        }
        JSONArray bindings = scenario.getJSONArray("bindings");
        for (int i = 0; bindings != null && i < bindings.size(); i++) {
            JSONObject b = bindings.getJSONObject(i);
            Host.bind(b.getString("entity"), b.getString("operation"), b.getString("plugin"));
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            step(i + 1, steps.getJSONObject(i));
        }
    }

    private static void step(int n, JSONObject step) {
        if (step.containsKey("operate")) {
            String entity = step.getString("entity");
            OperateOption option = OperateOption.create();
            JSONObject opt = step.getJSONObject("option");
            if (opt != null) {
                for (String k : opt.keySet()) {
                    option.setVariableValue(k, opt.getString(k));
                }
            }
            Object[] ids = step.getJSONArray("ids") == null ? new Object[0] : step.getJSONArray("ids").toArray();
            OperationResult r = OperationServiceHelper.executeOperate(step.getString("operate"), entity, ids, option);
            System.out.println("== " + n + ". operate " + step.getString("operate") + " on " + entity + " " + JSON.toJSONString(ids)
                    + ": " + (r.isSuccess() ? "success" : "fail") + ", done: " + r.getSuccessPkIds());
            if (r.getMessage() != null) {
                System.out.println("   message: " + r.getMessage());
            }
            for (OperateErrorInfo e : r.getAllErrorInfo()) {
                System.out.println("   bill " + billLabel(entity, e.getPkValue()) + ": " + e.getMessage());
            }
        } else if (step.containsKey("import")) {
            String entity = step.getString("import");
            List<Map<String, Object>> rows = new ArrayList<>();
            JSONArray arr = step.getJSONArray("rows");
            for (int i = 0; arr != null && i < arr.size(); i++) {
                rows.add(arr.getJSONObject(i));
            }
            Host.ImportResult r = Host.importRows(entity, step.getString("plugin"), rows);
            System.out.println("== " + n + ". import " + rows.size() + " row(s) into " + entity + ": new pks " + r.getPks());
            for (ImportLogger.ImportLog log : r.getLogs()) {
                System.out.println("   log: " + log.getMessage());
            }
        } else if (step.containsKey("show")) {
            String entity = step.getString("show");
            DynamicObject[] all = BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
            System.out.println("== " + n + ". show " + entity + " (" + all.length + " record(s))");
            for (DynamicObject d : all) {
                System.out.println(JSON.toJSONString(Host.toJson(d, true), SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteDateUseDateFormat));
            }
        } else if (step.containsKey("system")) {
            String cls = step.getString("system");
            OutsideSystem sys = SYSTEMS.get(cls);
            System.out.println("== " + n + ". system " + cls);
            System.out.println(sys == null ? "   (not loaded)" : JSON.toJSONString(sys.state(), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteDateUseDateFormat));
        } else {
            System.out.println("== " + n + ". unknown step " + step.toJSONString());
        }
    }

    private static String billLabel(String entity, Object pk) {
        if (pk == null) {
            return "(new)";
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "=", pk)});
        if (found.length > 0 && found[0].getDataEntityType().getProperty("billno") != null) {
            return found[0].getString("billno") + " (id " + pk + ")";
        }
        return "id " + pk;
    }
}
