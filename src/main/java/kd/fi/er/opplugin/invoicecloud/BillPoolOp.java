/*
 * Handles pool bookkeeping for an expense bill's invoice entries. On submit it validates the
 * entries against pool control, recomputes the bill's small-reimbursement flag and creates a
 * billing-pool record for each eligible entry not yet pooled. It then writes the new pool id back
 * onto that entry. On audit it recomputes the flag and calls updateBilling. After every
 * operation's transaction it sends write-off arguments for pooled entries to BillingPoolAPI. On
 * rollback, and after operations other than submit and audit, entries pointing at pool ids that no
 * longer exist in er_billingpool are reset in a separate transaction. The fields invoiceMap,
 * poolTypeId and billTypeId are filled by addNewBilling and read by buildPoolModels, so that order
 * must hold.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.api.BillingPoolAPI;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator;

public class BillPoolOp extends AbstractOperationServicePlugIn {

    private final static Log log = LogFactory.getLog(BillPoolOp.class);
    /**
     * Invoice type models grouped by type number, rebuilt on each addNewBilling call. It is null
     * until then, and buildPoolModels dereferences it, so buildPoolModels may only run after
     * addNewBilling has filled it.
     */
    private Map<String, List<InvoiceTypeModel>> invoiceMap = null;

    /**
     * Id of the enabled pool type numbered "01", set in addNewBilling. If that lookup finds
     * nothing, the field keeps its earlier value, which starts at 0.
     */
    private Long poolTypeId = 0L;

    /**
     * Id of the enabled bill type er_billingpool_BT_GENERIC, set in addNewBilling. If that lookup
     * finds nothing, the field keeps its earlier value, which starts at 0.
     */
    private Long billTypeId = 0L;


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of the bill so that later events can read invoiceentry,
        // expenseentryentity, costcompany and the other fields used below without reloading.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The pool control validator is registered for submit only, the same operation that
        // creates pool records in beginOperationTransaction.
        if ("submit".equals(this.getOperateType())) {
            // Maps one bill to one validator argument per invoice entry. Every argument carries
            // the bill's cost company id as the accounting org, along with the entry's date,
            // number, current pool id and multi-reimburse flag.
            Function<ExtendedDataEntity, List<BillingPoolControlValidator.BillingPoolControlValidatorArgs>> controlValidatorFunc = (extendedDataEntity) -> {
                // 按发票分录构建入池控制校验参数
                List<BillingPoolControlValidator.BillingPoolControlValidatorArgs> list = Lists.newArrayListWithExpectedSize(8);
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long accountOrg = (Long) dataEntity.getDynamicObject("costcompany").getPkValue();
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceentry : invoiceEntries) {
                    Date invoiceDate = invoiceentry.getDate("invoicedate");
                    String invoiceNo = invoiceentry.getString("invoiceno");
                    Long billingId = invoiceentry.getLong("billingpoolid");
                    boolean ismutilreimburse = invoiceentry.getBoolean("ismutilreimburse");
                    BillingPoolControlValidator.BillingPoolControlValidatorArgs args = new BillingPoolControlValidator.BillingPoolControlValidatorArgs(accountOrg, invoiceDate, invoiceNo, billingId, ismutilreimburse);
                    list.add(args);
                }
                return list;
            };
            e.addValidator(new BillingPoolControlValidator(controlValidatorFunc));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both steps run inside the operation transaction, so the flag and the
        // ispool/billingpoolid values set on the entries are saved with the bill. They are also
        // what endOperationTransaction reads afterwards.
        if ("submit".equals(this.getOperateType())) {
            //提交的时候更新小额标识
            this.updateBillData(dataEntities);
            // Runs after the small-reimbursement flag is updated, so the pool records are built
            // from entries whose bill already carries the new flag.
            this.addNewBilling(dataEntities);
        } else if ("audit".equals(this.getOperateType())) {
            this.updateBillData(dataEntities);
            this.updateBilling(dataEntities);
        }
    }

    /**
     * 操作回滚时，清除引用了不存在摘要数据的发票分录标记。
     *
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Reuses the dangling-reference cleanup for the entities of the failed operation. Entries
        // left pointing at pool ids that are absent from er_billingpool are reset.
        clearBillingInfo(e.getDataEntitys());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Covers every operation type except submit and audit, for example save. Submit and audit
        // keep their pool links as set in beginOperationTransaction.
        if (!("submit".equals(this.getOperateType()) || "audit".equals(this.getOperateType()))) {
            //非提交和审核时清理失效的摘要关联
            clearBillingInfo(e.getDataEntities());
        }
    }

    /**
     * First collects the pool ids of entries flagged ispool, then drops every id still present in
     * er_billingpool, so only dangling ids remain. Example: entries hold ids {10, 11} and the
     * query returns 10, leaving {11}. The bills are then reloaded, and only entries pointing at 11
     * get ispool=false and billingpoolid=0. If no entry is pooled, or every id still exists,
     * nothing is loaded or saved.
     */
    private void clearBillingInfo(DynamicObject[] dataEntities) {
        //1.先找到摘要表中带有id的数据 2.清除掉摘要表中已不存在id的分录标记
        Set<Object> billingPks = Sets.newHashSetWithExpectedSize(0);
        // 收集已入池发票对应的摘要id
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceEntry : invoiceEntries) {
                if (invoiceEntry.getBoolean("ispool")) {
                    billingPks.add(invoiceEntry.get("billingpoolid"));
                }
            }
        }
        if (!billingPks.isEmpty()) {
            //去掉摘要表中仍然存在的id
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("BillPoolOp.clear", "er_billingpool", "id", new QFilter[]{new QFilter("id", "in", billingPks)}, "id")) {
                while (queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    billingPks.remove(row.get("id"));
                }
            }
        }
        if (!billingPks.isEmpty()) {
            //重新加载单据的发票分录
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            // Loads only the two entry fields to be changed, so the later save writes back just
            // ispool and billingpoolid as read from the database.
            DynamicObject[] reloadDataEntites = BusinessDataServiceHelper.load(billEntityType.getName(), "invoiceentry.ispool,invoiceentry.billingpoolid", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject dataEntity : reloadDataEntites) {
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceEntry : invoiceEntries) {
                    if (invoiceEntry.getBoolean("ispool")) {
                        // Entries whose pool id still exists keep their link. Only ids left in
                        // billingPks are cleared.
                        if (billingPks.contains(invoiceEntry.get("billingpoolid"))) {
                            invoiceEntry.set("ispool", false);
                            invoiceEntry.set("billingpoolid", 0L);
                        }
                    }
                }
            }
            // Saves in a new, separate transaction so the reset commits even when the surrounding
            // operation is rolling back. Any save failure marks this inner transaction for
            // rollback and rethrows.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(reloadDataEntites);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }


    private void updateBillData(DynamicObject[] dataEntities) {
        // 发票小额处理
        updateSmallReim(dataEntities);
    }

    /**
     * 更新单据的小额报销标识
     */
    private void updateSmallReim(DynamicObject[] dataEntities) {
        // Bills with no invoice entries, or whose entries are all multi-reimburse, are skipped and
        // keep their existing issmallreim value.
        for (DynamicObject dataEntity : dataEntities) {
            // 发票明细
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            if (CollectionUtils.isEmpty(invoiceEntry)) {
                continue;
            }
            // 非多张报销的发票
            List<DynamicObject> invoiceList = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ismutilreimburse")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(invoiceList)) {
                continue;
            }
            // 费用明细
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            // 关联视图发票和费用
            Map<Long, InvoiceRelation> invoiceViewRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE);

            // 校验发票是否小额
            boolean smallReim = checkInvoiceSmallReim(invoiceList, entryEntity, invoiceViewRelationGroup);

            // This flag is later sent as smallReimburse with each write-off argument in
            // endOperationTransaction.
            dataEntity.set("issmallreim", smallReim);
        }
    }

    /**
     * Called on audit after the small-reimbursement flag is updated.
     */
    private void updateBilling(DynamicObject[] dataEntities) {
    }

    /**
     * 添加摘要当中
     * 添加一行生成一条。
     *
     * @param dataEntities
     */
    private void addNewBilling(DynamicObject[] dataEntities) {
        //加载所有的发票类型
        List<InvoiceTypeModel> allInvoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        // Grouping gives a list per type number. buildPoolModels uses only the first model of each
        // list.
        invoiceMap = allInvoiceTypeModels.stream().collect(Collectors.groupingBy(InvoiceTypeModel::getNumber));
        //这里获取摘要类型
        QFilter poolTypeFilter = new QFilter("number", "=", "01");
        poolTypeFilter.and("enable", "=", "1");
        // 当前版本只能选择第一个摘要类型
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
        if (billPoolType != null) {
            poolTypeId = (Long) billPoolType.getPkValue();
        }
        //查询 生成方式 单据类型
        QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable", "=", "1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{billTypeFilter});
        if (billType != null) {
            billTypeId = (Long) billType.getPkValue();
        }

        //dataEntity 单据对象
        for (DynamicObject dataEntity : dataEntities) {
            //费用承担公司
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            //获取费用承担公司同步哪些发票
            List<BillingPoolConfigModel> poolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
            // No config for the cost company means none of this bill's invoices are pooled. When
            // several configs exist, only the first one is used.
            if (poolConfigModels.isEmpty()) {
                //费用承担公司没有配置默认不同步
                continue;
            }
            BillingPoolConfigModel configModel = poolConfigModels.get(0);
            //获取到费用承担公司的同步范围 (目前只支持两种 1.所有发票 2.多张报销和手补的发票)
            String range = configModel.getRangOfSync();
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            //发票数据
            List<DynamicObject> poolInvoice = new ArrayList<>();
            // ALL takes every entry not yet pooled. MutilAndManual takes entries that were added
            // manually or are multi-reimburse and are not yet pooled. Any other range value leaves
            // the list empty, so the bill is skipped. The !ispool test stops a re-submit from
            // creating a second pool record for the same entry.
            if (PoolSyncRange.ALL.equalRange(range)) {
                poolInvoice = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ispool")).collect(Collectors.toList());
            } else if (PoolSyncRange.MutilAndManual.equalRange(range)) {
                poolInvoice = invoiceEntry.stream().filter(invoice -> (InvoiceFrom.ManualAdd.equalsFrom(invoice.getString("invoicefrom")) || invoice.getBoolean("ismutilreimburse")
                ) && !invoice.getBoolean("ispool")).collect(Collectors.toList());
            }
            if (poolInvoice.isEmpty()) {
                //配置不为空，但是需要入池的发票为空，就跳过了
                continue;
            }
            List<PoolGenerateModel> poolGenerateModels = buildPoolModels(dataEntity, poolInvoice);
            //生成摘要数据
            PoolResultModel resultModel = BillingPoolUtils.createPoolDynamicOb(poolGenerateModels);
            // A failed creation throws, which aborts the operation transaction for the whole batch
            // rather than just this bill.
            if (!resultModel.getSuccess()) {
                String errorMsg = resultModel.getErrorMsg();
                throw new KDBizException(errorMsg);
            }
            List<PoolRelation> poolRelationList = resultModel.getPoolRelation();
            //转成map 后续使用 发票分录Id 关联摘要表数据
            Map<Long, PoolRelation> poolRelationMap = poolRelationList.stream().collect(Collectors.toMap(relation -> relation.getEntryId(), relation -> relation));

            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject dynamicObject : invoiceEntries) {
                //获取票据行对应的摘要关联实体
                Long invoiceHeadId = (Long) dynamicObject.getPkValue();
                PoolRelation poolRelation = poolRelationMap.get(invoiceHeadId);
                // Entries with no relation, meaning already pooled or outside the sync range, keep
                // their existing pool fields.
                if (poolRelation != null) {
                    dynamicObject.set("billingpoolid", poolRelation.getPoolId());
                    dynamicObject.set("ispool", true);
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //需要回写数据
        //摘要冲销处理
        DynamicObject[] dataEntities = e.getDataEntities();
        // The current user id is recorded as the creator on every argument.
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<BillingWrtieBackArgs> args = Lists.newArrayListWithExpectedSize(invoiceEntries.size());
            // This bill-level argument identifies the bill only by number, entity type and id,
            // since there is no entry to reference.
            if ("save".equals(this.getOperateType()) && invoiceEntries.isEmpty()) {
                //保存时没有发票分录，按整单回写
                BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                arg.setBillno(dataEntity.getString("billno"))
                        .setEntityType(dataEntity.getDataEntityType().getName())
                        .setOperateType(this.getOperateType())
                        .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                        .setCreator(currUserId);
                args.add(arg);
            } else {
                //遍历分录 当前入池的需要回写
                for (DynamicObject invoiceEntry : invoiceEntries) {
                    // Unpooled entries have no pool record to write against, so they are skipped.
                    if (!invoiceEntry.getBoolean("ispool")) continue;
                    BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                    // The amounts and flags come from the entry as it is at the end of the
                    // transaction. For submit, that includes the billingpoolid and ispool values
                    // set in addNewBilling.
                    arg.setBillingid(invoiceEntry.getLong("billingpoolid"))
                            .setCurrency(ErCommonUtils.getPk(invoiceEntry.get("invoicecurrency")))
                            .setPoolreimburseamount(invoiceEntry.getBigDecimal("poolreimburseamount"))
                            .setOffsetamount(invoiceEntry.getBigDecimal("offsetamount"))
                            .setInoutamount(invoiceEntry.getBigDecimal("inoutamount"))
                            .setBillno(dataEntity.getString("billno"))
                            .setEntityType(dataEntity.getDataEntityType().getName())
                            .setOperateType(this.getOperateType())
                            .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                            .settEntryid(ErCommonUtils.getPk(invoiceEntry.getPkValue()))
                            .setCreator(currUserId)
                            .setOffset_invoice(invoiceEntry.getBoolean("offset_invoice"))
                            .setMutilreimburse(invoiceEntry.getBoolean("ismutilreimburse"))
                            .setSmallReimburse(dataEntity.getBoolean("issmallreim"))
                            .setExcessreim(invoiceEntry.getBoolean("isexcessreim"))
                            .setAccountOrg((Long) dataEntity.getDynamicObject("costcompany").getPkValue())
                            .setReasonfortransferout(invoiceEntry.getString("reasonfortransferout"))
                            .setNodeductionreason(invoiceEntry.getString("nodeductionreason"));
                    args.add(arg);
                }
            }
            BillingPoolAPI.execWriteOff(args);
        }
    }

    /**
     * 获取操作类型
     *
     * @return
     */
    private String getOperateType() {
        // Reads the "type" entry of the operation metadata, for example "submit", "audit" or
        // "save". Every branch in this class compares against it.
        return (String) this.operateMeta.get("type");
    }

    /**
     * 将发票的信息生成model
     *
     * @param dataEntity
     * @param poolInvoice
     * @return
     */
    private List<PoolGenerateModel> buildPoolModels(DynamicObject dataEntity, List<DynamicObject> poolInvoice) {
        // Bill-level values are read once and copied into every model. The result holds one
        // PoolGenerateModel per invoice entry, each with one relation model linking back to the
        // bill id, bill number, entity name and entry id.
        String billNo = dataEntity.getString("billno");
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        Long applierId = ErCommonUtils.getPk(applier);
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = ErCommonUtils.getPk(costDept);
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        DynamicObject org = dataEntity.getDynamicObject("org");
        Long orgId = ErCommonUtils.getPk(org);
        DynamicObject projectType = dataEntity.getDynamicObject("projecttype");
        Long projectTypeId = ErCommonUtils.getPk(projectType);
        //结算币
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        String billTypeName = dataEntity.getDataEntityType().getName();
        //项目成员
        List<Long> projectOwners = new ArrayList<>(1);
        projectOwners.add((Long) applier.getPkValue());

        List<PoolGenerateModel> poolModels = new ArrayList<>(poolInvoice.size());
        for (DynamicObject invoiceDynamicObj : poolInvoice) {
            PoolGenerateModel poolGenerateModel = new PoolGenerateModel();
            PoolHeadModel headModel = new PoolHeadModel();
            headModel.setApplierId(applierId);
            // The applier is also used as the gatherer.
            headModel.setGatherId(applierId);
            //这个是公司
            headModel.setCompanyId(companyId);
            headModel.setCostDeptId(costDeptId);
            headModel.setCostCompanyId(costCompanyId);
            // The cost company doubles as the validation org.
            headModel.setValidateOrgId(costCompanyId);
            //组织就是组织，还有公司是抬头
            headModel.setOrgId(orgId);
            poolGenerateModel.setPoolHeadModel(headModel);
            //发票类型id进行处理
            String invoiceTypeNumber = invoiceDynamicObj.getString("invoicetype");
            // An invoice type number with no loaded model leaves invoiceTypeId unset on the head.
            if (invoiceMap.containsKey(invoiceTypeNumber)) {
                //根据发票类型编码查询到发票类型
                headModel.setInvoiceTypeId(invoiceMap.get(invoiceTypeNumber).get(0).getId());
            }
            // Both ids come from the lookups in addNewBilling and are the same for every entry.
            headModel.setBillPoolTypeId(poolTypeId);
            headModel.setBillTypeId(billTypeId);
            headModel.setProjectower(projectOwners);
            DynamicObject country = invoiceDynamicObj.getDynamicObject("country");
            headModel.setCountryId(ErCommonUtils.getPk(country));
            headModel.setCountryStr(invoiceDynamicObj.getString("countrystr"));
            headModel.setInvoiceDate(invoiceDynamicObj.getDate("invoicedate"));
            headModel.setExpiryPayDate(invoiceDynamicObj.getDate("expirypaydate"));
            headModel.setInvoiceNo(invoiceDynamicObj.getString("invoiceno"));
            headModel.setInvoiceCode(invoiceDynamicObj.getString("invoicecode"));
            headModel.setProjectTypeId(projectTypeId);
            DynamicObject invoiceCurrency = invoiceDynamicObj.getDynamicObject("invoicecurrency");
            headModel.setInvoiceCurrencyId(ErCommonUtils.getPk(invoiceCurrency));
            headModel.setCurrencyId(currencyId);
            String isRed = invoiceDynamicObj.getString("isred");
            headModel.setIsRed(isRed);
            headModel.setOffset_invoice(invoiceDynamicObj.getBoolean("offset_invoice"));
            // Both the offset_invoice and offsetExpense settings take the entry's offset_invoice
            // flag.
            headModel.setOffsetExpense(invoiceDynamicObj.getBoolean("offset_invoice"));
            headModel.setMutilReimburse(invoiceDynamicObj.getBoolean("ismutilreimburse"));
            // The used amount is the amount reimbursed from the pool. The balance starts at the
            // invoice's total amount.
            headModel.setOriUsedAmount(invoiceDynamicObj.getBigDecimal("poolreimburseamount"));
            headModel.setOriBalanceAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            headModel.setRelBillType(billTypeName);
            headModel.setRelBill(billNo);
            headModel.setSerialNo(invoiceDynamicObj.getString("serialno"));
            headModel.setInvoiceFrom(invoiceDynamicObj.getString("invoicefrom"));
            // A missing bill creation time falls back to the current server time.
            headModel.setBillCreateTime(invoiceDynamicObj.getDate("billcreatetime") == null ? new Date() : invoiceDynamicObj.getDate("billcreatetime"));
            poolGenerateModel.setPoolHeadModel(headModel);

            // A red invoice, isred "1", is marked redInvoice whatever its ticketchanges value.
            // Otherwise ticketchanges "2", "3" and "4" map to rescheduled, ticketSale and
            // ticketRefund. Any other value, including null, gives normal.
            if ("1".equals(isRed)) {
                //红冲发票
                headModel.setInvoiceStatus("redInvoice");
            } else {
                String ticketChanges = invoiceDynamicObj.getString("ticketchanges");
                if ("2".equals(ticketChanges)) {
                    //改签发票
                    headModel.setInvoiceStatus("rescheduled");
                } else if ("3".equals(ticketChanges)) {
                    //车票
                    headModel.setInvoiceStatus("ticketSale");
                } else if ("4".equals(ticketChanges)) {
                    //车票退票
                    headModel.setInvoiceStatus("ticketRefund");
                } else {
                    //正常
                    headModel.setInvoiceStatus("normal");
                }
            }

            PoolSellerPurchaserModel sellerPurchaserModel = new PoolSellerPurchaserModel();
            DynamicObject buyerOrg = invoiceDynamicObj.getDynamicObject("buyerorg");
            sellerPurchaserModel.setBuyerOrgId(ErCommonUtils.getPk(buyerOrg));
            sellerPurchaserModel.setBuyerOrgName(invoiceDynamicObj.getString("buyerorgname"));
            sellerPurchaserModel.setBuyerTaxNo(invoiceDynamicObj.getString("buyertaxno"));
            DynamicObject sellerOrg = invoiceDynamicObj.getDynamicObject("sellerorg");
            sellerPurchaserModel.setSellerOrgId(ErCommonUtils.getPk(sellerOrg));
            sellerPurchaserModel.setMakeOutCompName(invoiceDynamicObj.getString("makeoutcompname"));
            sellerPurchaserModel.setSalerTaxNo_h(invoiceDynamicObj.getString("salertaxno_h"));
            poolGenerateModel.setPoolSellerPurchaserModel(sellerPurchaserModel);

            PoolTravelModel travelModel = new PoolTravelModel();
            travelModel.setFlightTrainNums(invoiceDynamicObj.getString("flighttrainnums"));
            travelModel.setSeatGrade(invoiceDynamicObj.getString("seatgrade"));
            travelModel.setTimeGetOn(invoiceDynamicObj.getDate("timegeton"));
            travelModel.setTimeGetOff(invoiceDynamicObj.getDate("timegetoff"));
            travelModel.setInvoiceFromCity(invoiceDynamicObj.getString("invoicefromcity"));
            travelModel.setInvoiceToCity(invoiceDynamicObj.getString("invoicetocity"));
            travelModel.setiStartProvince(invoiceDynamicObj.getString("istartprovince"));
            travelModel.setiDestProvince(invoiceDynamicObj.getString("idestprovince"));
            travelModel.setiStartCity(invoiceDynamicObj.getString("istartcity"));
            travelModel.setiDestCity(invoiceDynamicObj.getString("idestcity"));
            travelModel.setPassengerName(invoiceDynamicObj.getString("passengername"));
            travelModel.setCustomerIdNumber(invoiceDynamicObj.getString("customeridnumber"));
            poolGenerateModel.setPoolTravelModel(travelModel);

            PoolAmountModel amountModel = new PoolAmountModel();
            amountModel.setTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setAllTaxRate(invoiceDynamicObj.getString("alltaxrate"));
            amountModel.setTaxDetails(invoiceDynamicObj.getString("taxdetails"));
            amountModel.setTaxAmount_invoice(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInvoiceNoTaxAmount(invoiceDynamicObj.getBigDecimal("invoicenotaxamount"));
            // Offset and in-out amounts start at zero for a new pool record. The gathered totals
            // copy the invoice's total and tax amounts.
            amountModel.setOffsetAmount(BigDecimal.ZERO);
            amountModel.setInOutAmount(BigDecimal.ZERO);
            amountModel.setGatherTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setGatherTaxAmount(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInsurancePremium(invoiceDynamicObj.getBigDecimal("insurancepremium"));
            amountModel.setAirConstFee(invoiceDynamicObj.getBigDecimal("airconstfee"));
            amountModel.setOtherTotalTaxAmount(invoiceDynamicObj.getBigDecimal("othertotaltaxamount"));
            poolGenerateModel.setPoolAmountModel(amountModel);

            PoolOtherModel otherModel = new PoolOtherModel();
            otherModel.setIe_validaTest(invoiceDynamicObj.getString("ie_validatest"));
            String isChangeStr = invoiceDynamicObj.getString("invoiceischange");
            // invoiceischange "1" sets invoiceIsChange to false. Any other value, null included,
            // sets it to true.
            if ("1".equals(isChangeStr)) {
                otherModel.setInvoiceIsChange(false);
            } else {
                otherModel.setInvoiceIsChange(true);
            }
            otherModel.setSequenceNum(invoiceDynamicObj.getString("sequencenum"));
            otherModel.setSequenceNumInfo(invoiceDynamicObj.getString("sequencenuminfo"));
            otherModel.setValidateMessage(invoiceDynamicObj.getString("validatemessage"));
            otherModel.setReasonForTransferOut(invoiceDynamicObj.getString("reasonfortransferout"));
            otherModel.setNodeductionreason(invoiceDynamicObj.getString("nodeductionreason"));
            otherModel.setRemark_invoice(invoiceDynamicObj.getString("remark_invoice"));
            poolGenerateModel.setPoolOtherModel(otherModel);

            List<PoolRelationModel> relationModels = new ArrayList<>(1);
            PoolRelationModel relationModel = new PoolRelationModel();
            // The bill primary key is passed as a string, while the entry id stays a Long and is
            // later used as the key for matching the result back to entries.
            relationModel.setRelBillId(dataEntity.getPkValue().toString());
            relationModel.setRelbills(dataEntity.getString("billno"));
            relationModel.setEntityId(dataEntity.getDataEntityType().getName());
            relationModel.setRelEntryId((Long) invoiceDynamicObj.getPkValue());
            relationModels.add(relationModel);
            poolGenerateModel.setPoolRelationModels(relationModels);

            poolModels.add(poolGenerateModel);
        }
        return poolModels;
    }


    /**
     * 发票小额校验
     *
     * @param invoiceObjs
     * @param entryEntity
     * @param invoiceViewRelationGroup
     * @return
     */
    private boolean checkInvoiceSmallReim(List<DynamicObject> invoiceObjs, List<DynamicObject> entryEntity, Map<Long, InvoiceRelation> invoiceViewRelationGroup) {
        // 需要校验费用明细行中币种与关联发票明细行中的币种是不是相同币种
        // 并且如果是相同币种就求和，如果费用核定总金额小于发票金额，则标记为小额
        // 1.发现关联的发票
        Set<Long> invoiceHeadIdSet = invoiceViewRelationGroup.keySet();
        List<DynamicObject> needCheckInvoiceList = invoiceObjs.stream().filter(invoiceObj -> invoiceHeadIdSet.contains(invoiceObj.getPkValue())).collect(Collectors.toList());
        // 2. 发现关联费用明细行
        Set<Long> expenseIdSet = needCheckInvoiceList.stream().map(invoiceObj -> invoiceViewRelationGroup.get(invoiceObj.getPkValue()))
                .flatMap(relation -> relation.getOtherViewIds().stream()).collect(Collectors.toSet());
        // Expense ids that do not match any row in expenseentryentity are ignored. If none match,
        // the bill is not small.
        List<DynamicObject> needCheckExpenseList = entryEntity.stream().filter(entity -> expenseIdSet.contains(entity.getPkValue())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(needCheckExpenseList)) {
            return false;
        }
        // 3. 校验币种
        Set<Long> entryCurrencySet = needCheckExpenseList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency"))).collect(Collectors.toSet());
        Set<Long> invoiceCurrencySet = needCheckInvoiceList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("invoicecurrency"))).collect(Collectors.toSet());
        // Each side must use exactly one currency. Mixed currencies on either side give false
        // without any amounts being compared.
        if (entryCurrencySet.size() != 1 || invoiceCurrencySet.size() != 1) {
            return false;
        }
        // Both sets hold exactly one element here, so this tests whether the expense and invoice
        // currencies are the same.
        if (!entryCurrencySet.containsAll(invoiceCurrencySet)) {
            return false;
        }
        // 4. 校验金额
        BigDecimal totalApproveAmount = needCheckExpenseList.stream().map(entity -> entity.getBigDecimal("expeapproveamount")).reduce(BigDecimal::add).get();
        BigDecimal invoiceTotalAmount = needCheckInvoiceList.stream().map(entity -> entity.getBigDecimal("totalamount")).reduce(BigDecimal::add).get();
        // The comparison is strict: an approved total equal to the invoice total does not count as
        // small.
        if (totalApproveAmount.compareTo(invoiceTotalAmount) < 0) {
            return true;
        }
        return false;
    }

}
