// Stand-in for the host platform's operation executor: runs an entity operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.OperationWork;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    /** Runs the operation on the stored bills with these pks (bills not found are reported). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        if (pkIds != null && pkIds.length > 0) {
            List<Object> ids = new ArrayList<>();
            for (Object pk : pkIds) {
                ids.add(pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(String.valueOf(pk)));
            }
            DynamicObject[] loaded = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[]{new QFilter("id", "in", ids)});
            for (Object id : ids) {
                DynamicObject found = null;
                for (DynamicObject d : loaded) {
                    if (id.equals(d.getPkValue())) {
                        found = d;
                    }
                }
                if (found == null) {
                    missing.add(String.valueOf(id));
                } else {
                    bills.add(found);
                }
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
        for (String id : missing) {
            result.addErrorInfo(error(id, "Bill " + id + " of " + entityNumber + " does not exist."));
            result.setSuccess(false);
        }
        return result;
    }

    /** Runs the operation on these bills (stored or new). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject op = type.getOperation(operationKey);
        if (op == null) {
            result.setSuccess(false);
            result.setMessage("Operation " + operationKey + " is not defined for " + entityNumber + ".");
            return result;
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", operationKey);
        meta.put("type", op.getString("type") == null ? operationKey : op.getString("type"));

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        JSONArray declared = op.getJSONArray("plugins");
        if (declared != null) {
            classes.addAll(declared.toJavaList(String.class));
        }
        classes.addAll(Host.bindings(entityNumber, operationKey));
        DynamicObject[] bills = dataEntities == null ? new DynamicObject[0] : dataEntities;
        try {
            for (String cls : classes) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.initialize(type, meta, opt, result);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            bills = validate(add.getValidators(), bills, operationKey, result);
            if (bills.length == 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
        } catch (Throwable t) {
            return fail(result, t);
        }

        Object tx = Store.beginTransaction();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            bills = begin.getDataEntities();
            JSONObject set = op.getJSONObject("set");
            if (set != null) {
                for (DynamicObject bill : bills) {
                    for (Map.Entry<String, Object> e : set.entrySet()) {
                        bill.set(e.getKey(), e.getValue());
                    }
                }
            }
            String work = op.getString("work");
            if (work != null && !work.isEmpty()) {
                OperationWork w = (OperationWork) Class.forName(work).getDeclaredConstructor().newInstance();
                w.execute(type, bills, opt);
            }
            if (!"donothing".equals(meta.get("type"))) {
                // an operation of type donothing saves nothing itself (its plug-ins may)
                SaveServiceHelper.save(bills);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            Store.commitTransaction(tx);
        } catch (Throwable t) {
            Store.rollbackTransaction(tx);
            RollbackOperationArgs rollback = new RollbackOperationArgs(bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                try {
                    p.rollbackOperation(rollback);
                } catch (RuntimeException ignored) {
                    // the operation has failed already; the first error is the one reported
                }
            }
            return fail(result, t);
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (Throwable t) {
            return fail(result, t);
        }
        return result;
    }

    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] bills, String opKey,
            OperationResult result) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ext[i] = new ExtendedDataEntity(bills[i]);
        }
        Map<Object, Boolean> failed = new IdentityHashMap<>();
        for (AbstractValidator v : validators) {
            v.initialize(ext, opKey, result, failed);
            v.validate();
        }
        if (failed.isEmpty()) {
            return bills;
        }
        result.setSuccess(false);
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.containsKey(bill)) {
                passed.add(bill);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static OperationResult fail(OperationResult result, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        result.setSuccess(false);
        result.setMessage(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
        return result;
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk);
        info.setMessage(message);
        return info;
    }
}
