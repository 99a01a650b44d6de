/*
 * Builds billing pool records from pool models and saves them as one batch. For each model, its
 * head parts fill the record's header and each relation model fills a new row of the relation
 * entry, both through setValues. After one "save" operation, the saved records are read back in
 * the same order as the models. This pairs every relation's entry id with its record's primary
 * key. Index alignment between the models list and the built records is what the linking step
 * relies on.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.common.model.invoice.pool.PoolFieldModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

/** Makes billing pool records (er_billingpool) from pool models. */
public class BillingPoolUtils {

    /**
     * Name of the entry collection on an er_billingpool record that receives one row per relation
     * model.
     */
    public static final String RELATION_ENTRY = "relationentry";

    /**
     * Only static helpers; no instances.
     */
    private BillingPoolUtils() {
    }

    /**
     * Builds one er_billingpool record per model and saves them all through the pool's save
     * operation. On success the result links each related invoice entry to its new record; a
     * refused save (a record its checks refuse, or an invoice cloud refusal) fails the whole batch
     * with the reason.
     */
    public static PoolResultModel createPoolDynamicOb(List<PoolGenerateModel> models) {
        // Record i is built from models.get(i). The linking loop below depends on this position
        // match.
        List<DynamicObject> pools = new ArrayList<>(models.size());
        for (PoolGenerateModel model : models) {
            DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(BillingPoolConfigUtils.BILLING_POOL);
            for (PoolFieldModel part : model.getHeadParts()) {
                setValues(pool, part);
            }
            DynamicObjectCollection relations = pool.getDynamicObjectCollection(RELATION_ENTRY);
            for (PoolRelationModel relationModel : model.getPoolRelationModels()) {
                setValues(relations.addNew(), relationModel);
            }
            pools.add(pool);
        }
        // With no models, the save operation is not run and the result is a success with no links.
        if (pools.isEmpty()) {
            return PoolResultModel.success(new ArrayList<>());
        }
        // All records go to a single save call, so one refused record makes the whole result a
        // failure.
        OperationResult result = OperationServiceHelper.executeOperate("save", BillingPoolConfigUtils.BILLING_POOL,
                pools.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            return PoolResultModel.fail(errorText(result));
        }
        List<PoolRelation> links = new ArrayList<>();
        for (int i = 0; i < pools.size(); i++) {
            // The key is read from the same object instances that were passed to the save.
            Long poolId = (Long) pools.get(i).getPkValue();
            // Links follow model order, then relation order within a model. Example: models with 2
            // and 1 relations give 3 links, the first two carrying record 0's key.
            for (PoolRelationModel relationModel : models.get(i).getPoolRelationModels()) {
                links.add(new PoolRelation(relationModel.getRelEntryId(), poolId));
            }
        }
        return PoolResultModel.success(links);
    }

    /**
     * A List value is treated as a multi-value field: each element adds a row to the named
     * collection with fbasedataid set to it, so an empty list adds no rows. A null value is
     * skipped, leaving the new object's default. Any other value is set directly.
     */
    private static void setValues(DynamicObject target, PoolFieldModel part) {
        for (Map.Entry<String, Object> value : part.getValues().entrySet()) {
            if (value.getValue() instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                for (Object id : (List<?>) value.getValue()) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (value.getValue() != null) {
                target.set(value.getKey(), value.getValue());
            }
        }
    }

    /**
     * Joins the messages of all error infos with single spaces and falls back to the result's own
     * message when there are none. Example: errors "A" and "B" give the fixed prefix followed by
     * "A B". With no messages at all, only the prefix is returned.
     */
    private static String errorText(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // The separator is added only once text exists, so there is no leading space.
            text.append(text.length() == 0 ? "" : " ").append(info.getMessage());
        }
        if (text.length() == 0 && result.getMessage() != null) {
            text.append(result.getMessage());
        }
        return "生成发票池数据失败：" + text;
    }
}
