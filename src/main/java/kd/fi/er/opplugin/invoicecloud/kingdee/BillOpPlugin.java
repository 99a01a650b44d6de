/*
 * Operation plug-in base that, while an expense bill operation runs, asks the invoice cloud to
 * move each bill's invoices to a status given by a subclass, and back to a rollback status when
 * the operation rolls back. beforeExecuteOperationTransaction records whether workflow invoked the
 * operation and snapshots stored bills into oldBillMap. beginOperationTransaction decides per
 * bill, in invokeInvoiceCloudCache, whether the cloud must be called, and for several bills calls
 * it before commit and keeps only the bills that succeeded. endOperationTransaction calls it for a
 * single bill, and rollbackOperation calls it again using the snapshot. Each request carries
 * company tax data, invoice entries, pool invoices, attachment serial numbers and, for some
 * operations, a PDF cover.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>费用承担单据操作基类，比如在出差报销单提交、审核操作中，要向发票云发送更新发票状态请求
 *
 */
public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(BillOpPlugin.class);

    /**
     * 缓存是否调用发票云服务。key为单据id，value为标识，true代表调用，false代表不需要调用。
     */
    private Map<Object, Boolean> invokeInvoiceCloudCache = new HashMap<>();

    /**
     * Id of the er_operation record whose plugin column equals the runtime class name. It is set
     * by a non-rollback batchInvoiceOperation, and while it stays null no BillOperationInfo is
     * added to the request.
     */
    protected Object operationId = null;
    /**
     * True when workflow invoked the operation or the matching er_operation record has sync off.
     * Set together with operationId.
     */
    protected boolean isAsyncOperation = false;
    /**
     * Id of an enabled er_invoicecloudprovider record, or null when none is enabled. Refreshed on
     * every non-rollback batch call.
     */
    protected Object icpId;
    /**
     * Entity name of the first bill in the current batch, sent as the bill metadata number.
     */
    protected String billEntityName;

    /**
     * Set once per operation in beforeExecuteOperationTransaction and copied into isAsyncOperation
     * and BillOperationInfo.
     */
    private boolean isWorkflow = false;

    /**
     * 含数据库中的单据快照信息
     */
    protected Map<Object, DynamicObject> oldBillMap = Maps.newHashMapWithExpectedSize(0);

    /**
     * Snapshots the invoice entry serial numbers and invoice org of bills already saved, before
     * the operation changes them, so that a rollback can report the entries as they were stored.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // setting当前是否是工作流调用
        isWorkflow = isWorkflowInvoke();

        // Only entities loaded from the database are kept, because a new bill has nothing stored
        // to restore. Collectors.toMap throws on a duplicate primary key.
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(e.getDataEntities()).filter(o -> o.getDataEntityState().getFromDatabase()).collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        if (!pkSet.isEmpty()) {
            // The org field name comes from getInvocieOrgName, so a subclass that overrides it
            // snapshots its own org field.
            DynamicObject[] oldBills = BusinessDataServiceHelper.load(this.billEntityType.getName(),
                    "id,invoiceentry.serialno," + this.getInvocieOrgName(),
                    new QFilter[]{new QFilter("id", "in", pkSet)});
            // Replaces the empty initial map. When no entity came from the database the map stays
            // empty, and rollback then sends no invoice entries.
            oldBillMap = Arrays.stream(oldBills).collect(Collectors.toMap(DataEntityBase::getPkValue, b -> b));
        }
    }

    /**
     * Makes sure every field read later by analyzeInvokeInvoiceCloud, getTaxRegNum and the request
     * builders is loaded with the entities, including the overridable org field.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("billno");
        list.add("serialno");
        list.add(this.getInvocieOrgName());
        list.add("invoicemerge.serialno_merge");
        list.add("company");
        list.add("invoiceentry.offset_invoice");
        list.add("invoiceentry.offsetamount");
        list.add("invoiceentry.taxamount_invoice");
        list.add("invoiceentry.reasonfortransferout");
        list.add("invoiceentry.inoutamount");
        list.add("invoiceentry.invoicefrom");
        list.add("invoiceentry.invoicetype");
        list.add("invoiceentry.nodeductionreason");
        list.add("billstatus");
        list.add("creator");
        list.add("applier");
        list.add("invokeinvoicecloud");
        list.add("invoiceattachinfo");
        list.add("invoiceattachinfo.attachno");
    }

    /**
     * 是否为工作流前台提交
     */
    private boolean isWorkflowInvoke() {
        // Defaults to "FALSE" when no WF variable is set, and any letter case of "true" counts as
        // a workflow call.
        String wfVariableValue = this.getOption().getVariableValue("WF", "FALSE");
        if (wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE")) {
            return true;
        }
        return false;
    }

    /**
     * Fills invokeInvoiceCloudCache for every bill first, because invoiceOperation skips any bill
     * the cache does not mark true.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        analyzeInvokeInvoiceCloud(dataEntities);
        // With several bills the cloud is called before the transaction commits, and the operation
        // goes on with only the bills that succeeded, none if all of them failed.
        if (dataEntities.length > 1) {
            List<DynamicObject> successList = batchInvoiceOperation(dataEntities, false);
            // Bills that failed are removed from the operation here. Their errors were already
            // added to the operation result by showInView.
            e.setDataEntities(successList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A single bill is sent only after the transaction work. In this single mode
     * batchInvoiceOperation throws KDBizException on failure instead of recording it in the
     * result.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (e.getDataEntities().length == 1) {
            batchInvoiceOperation(e.getDataEntities(), false);
        }
    }

    /**
     * Sends the rollback status for every bill using the snapshot entries. Because isRollback is
     * true, operationId, icpId and the other context fields keep the values from the earlier
     * forward call.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntities = e.getDataEntitys();
        batchInvoiceOperation(dataEntities, true);
    }

    /**
     * Decides per bill whether the invoice cloud must be called and rewrites the bill's
     * invokeinvoicecloud flag.
     */
    private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // 如果费用承担公司为空或没有开启其发票云功能，那就不需要调用发票云服务，发票云相关投影字段也不用清空
            DynamicObject invoiceOrgDO = this.getInvoiceOrgDO(dataEntity);
            // A bill without an invoice org, or whose org has the cloud disabled, is cached as
            // false and its flag is left unchanged.
            if (invoiceOrgDO == null || !KingdeeInvoiceCloudConfig.isEnabled((Long) invoiceOrgDO.getPkValue())) {
                invokeInvoiceCloudCache.put(dataEntity.getPkValue(), false);
                continue;
            }

            // 1、影像编码标识
            boolean mapInvoiceCloudImage;
            // A bill without an applying company reads its parameters for company 0.
            long applyCompanyId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(this.getApplyCompany(dataEntity)), 0L);
            mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
            // Image mapping counts only when the company also has paperless reporting on.
            mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);

            // 2、发票来源标识
            boolean containInvoiceFromCloud = false;
            if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                // True when any invoice entry's invoicefrom equals the invoice cloud source value.
                // Bill types without an invoiceentry property stay false.
                containInvoiceFromCloud = invoiceEntries.stream().anyMatch(v -> InvoiceFrom.InvoiceCloud.getValue().equals(v.getString("invoicefrom")));
            }

            // 3、影像类型
            boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0;

            boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeinvoicecloud");
            boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;

            // The cache ORs in the stored flag, so a bill that was flagged before is still sent
            // once after it stops qualifying. Example: old true, new false gives cache true, and
            // the field is saved as false.
            invokeInvoiceCloudCache.put(dataEntity.getPkValue(), (invokeInvoiceCloudOld || invokeInvoiceCloud));
            dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
        }
    }

    /**
     * Adds one error entry for the bill to the operation result. Batch mode uses this instead of
     * throwing, so the other bills carry on.
     */
    protected void showInView(DynamicObject dataEntity, String errorInfoStr, String title) {
        OperationResult operationResult = this.getOperationResult();
        OperateErrorInfo errorInfo = new OperateErrorInfo(title, ErrorLevel.Error, dataEntity.getPkValue());
        errorInfo.setMessage(errorInfoStr);
        errorInfo.setTitle(title);
        operationResult.addErrorInfo(errorInfo);
    }

    /**
     * Returns quietly when the bill has no invoice org, the org's cloud is disabled, or the cache
     * does not hold true. Otherwise it sends the update and throws RuntimeException on a missing
     * tax number or any failure.
     */
    private void invoiceOperation(DynamicObject dataEntity, boolean isRollback) throws RuntimeException {
        if (getInvoiceOrgDO(dataEntity) == null) {
            return;
        }

        // 如果没有开启费用承担公司的发票云功能，那就不需要调用发票云服务，发票云相关投影字段也不用清空
        if (!KingdeeInvoiceCloudConfig.isEnabled((Long) this.getInvoiceOrgDO(dataEntity).getPkValue())) {
            return;
        }

        logger.info("费用承担公司id: {}", this.getInvoiceOrgDO(dataEntity).getPkValue());
        // 是否调用发票云，true调用，false不用调用。
        Boolean invokeInvoiceCloud = invokeInvoiceCloudCache.get(dataEntity.getPkValue());
        // A bill with no cache entry is skipped just like one cached as false.
        if (invokeInvoiceCloud == null || !invokeInvoiceCloud) {
            return;
        }

        String billno = dataEntity.getString("billno");
        logger.info(String.format("单据 %s 执行 %s", billno, this.getOpDesc()));

        // 企业税号为空时返回异常
        String taxRegNum = this.getTaxRegNum(dataEntity);
        // null comes back from getTaxRegNum both when the org field is empty and when the cloud
        // config has no tax number.
        if (taxRegNum == null) {
            throw new RuntimeException(ResManager.loadKDString("更新发票状态失败, 失败原因:企业税号为空", "BillOpPlugin_9", "fi-er-opplugin"));
        }

        try {
            // Overload choice depends on the second argument. A boolean selects the private
            // rollback-capable method, while a String selects the protected overridable one, which
            // by default builds a forward update.
            UpdateInvoiceStatusRespParam updateInvoiceStatus = isRollback ? this.updateInvoiceStatus(dataEntity, isRollback) : this.updateInvoiceStatus(dataEntity, taxRegNum);
            if (!updateInvoiceStatus.isSuccess()) {
                String tipsInfo = updateInvoiceStatus.getDescription();
                // Reached only when an override returns a failed response without throwing. The
                // private path already throws. A description containing DEAL_FAIL is replaced by
                // the localized "cannot reach invoice cloud" text.
                if (tipsInfo != null && tipsInfo.contains("DEAL_FAIL")) {
                    tipsInfo = ResManager.loadKDString("发票云系统无法访问。", "BillOpPlugin_10", "fi-er-opplugin");
                }
                logger.info(String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s", "BillOpPlugin_13", "fi-er-opplugin"), tipsInfo));
                throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败, 发票云反馈失败原因:%s", "BillOpPlugin_11", "fi-er-opplugin"), tipsInfo));
            }
        } catch (Exception e) {
            logger.info("更新发票状态失败:" + e.getMessage());
            // Every failure, including the one thrown just above, is logged and rethrown with the
            // failure prefix and the original exception as cause.
            throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s", "BillOpPlugin_13", "fi-er-opplugin"), e.getMessage()), e);
        }

    }

    /**
     * Runs invoiceOperation for each bill. In batch mode (more than one bill) failures become
     * result errors and successful bills are returned. With one bill a failure throws, and the
     * returned list is always empty.
     */
    private List<DynamicObject> batchInvoiceOperation(DynamicObject[] dataEntities, boolean isRollback) {
        logger.info(String.format("isRollback: %s", isRollback));
        boolean isBatch = dataEntities.length > 1;

        // Operation context is looked up only on forward calls, and rollback reuses it.
        if (!isRollback) {
            String plugin = this.getClass().getName();
            // Looks the record up by the concrete subclass name, so each subclass plug-in maps to
            // its own er_operation record.
            DynamicObject operation = QueryServiceHelper.queryOne("er_operation", "id,sync", new QFilter[]{new QFilter("plugin", "=", plugin)});
            if (operation != null) {
                // If no record matches, operationId and isAsyncOperation keep their earlier
                // values, which start as null and false.
                isAsyncOperation = isWorkflow || !operation.getBoolean("sync");
                operationId = operation.get("id");
            }

            // Indexes the first bill. Callers in this class reach this branch only with one or
            // more bills.
            billEntityName = dataEntities[0].getDataEntityType().getName();
            DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider", "id", new QFilter("enable", "=", true).toArray());
            // Without an enabled provider the operation info carries no provider id.
            icpId = icp == null ? null : icp.get("id");
        }

        // Example: with three bills where the second throws, the list holds the first and third,
        // and the second gets an error in the result.
        List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败。原因：%3$s。", "BillOpPlugin_4", "fi-er-opplugin");
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // A blank bill number is never sent. With one bill it throws, and in a batch it is
            // recorded and the bill is left out of the success list.
            if (StringUtils.isBlank(billNo)) {
                String errorInfo = String.format(errorInfoFormat, billNo, this.getOpDesc(), ResManager.loadKDString("单据编号不能为空。", "BillOpPlugin_5", "fi-er-opplugin"));
                if (!isBatch) {
                    throw new KDBizException(errorInfo);
                }

                showInView(dataEntity, errorInfo, ResManager.loadKDString("单据编号", "BillOpPlugin_6", "fi-er-opplugin"));
            } else {
                try {
                    invoiceOperation(dataEntity, isRollback);
                    // Only batch mode collects successes, since the single-bill caller ignores the
                    // returned list.
                    if (isBatch) {
                        successList.add(dataEntity);
                    }
                } catch (Exception e) {
                    logger.error(e);
                    String errorInfo = String.format(errorInfoFormat, billNo, this.getOpDesc(), e.getMessage());
                    if (!isBatch) {
                        // With one bill the error stops the operation with the formatted message
                        // and the original cause.
                        throw new KDBizException(e, new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo));
                    }
                    showInView(dataEntity, errorInfo, ResManager.loadKDString("发票云", "BillOpPlugin_7", "fi-er-opplugin"));
                }
            }
        }
        return successList;
    }

    /**
     * Reads the org primary key through the dotted field path and looks up the tax number
     * configured for that org. Returns null when either is missing, which makes invoiceOperation
     * throw.
     */
    protected String getTaxRegNum(DynamicObject dataEntity) {
        Object orgPk = dataEntity.get(this.getInvocieOrgName() + ".id");
        if (orgPk == null) {
            return null;
        }

        // The org primary key is cast to Long, as getTaxRegNum in the config expects.
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long) orgPk);
        if (taxRegNum == null) {
            logger.info(String.format("%s单据%s，企业税号为空", this.getOpDesc(), dataEntity.getString("billno")));
            return null;
        }
        return taxRegNum;
    }

    /**
     * 更新发票状态
     */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        // Default forward update: the tax number argument is not used, and the request always
        // carries the target status.
        return this.updateInvoiceStatus(dataEntity, false);
    }

    /**
     * Builds the status request from current or snapshot invoice entries, adds operation info when
     * known, and calls the invoice service. Only a successful response is returned.
     */
    private UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, boolean isRollback) throws Exception {
        long billId = dataEntity.getLong("id");
        String billNo = dataEntity.getString("billno");
        DynamicObject invoiceOrgDO = this.getInvoiceOrgDO(dataEntity);
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
        DynamicObjectCollection invoiceEntryDOs = new DynamicObjectCollection();
        if (isRollback) {
            // 回退使用快照信息
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            if (oldBill != null && oldBill.getDynamicObjectType().getProperty("invoiceentry") != null) {
                invoiceEntryDOs = oldBill.getDynamicObjectCollection("invoiceentry");
            }

        } else {
            // Bill types without an invoiceentry property send an empty collection.
            if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            }
        }

        String type = (String) this.operateMeta.get("type");
        String operationNo = (String) this.operateMeta.get("key");
        Set<String> operationNos = Sets.newHashSet("saveinvoice", "checking", "converttoc", "audit", "fixcoverdata");
        Set<String> operationTypes = Sets.newHashSet("submit", "audit");
        // Rollback asks the subclass for a status per bill, while forward calls use the one target
        // status.
        InvoiceStatusEnum invoiceStatus = isRollback ? getRollbackStatus(dataEntity) : this.getTargetStatus();

        UpdateInvoiceStatusParam param;
        // Cover data and verify flag "1" are added when the operation key is one of the listed
        // keys or its type is submit or audit. Example: type save with key save gives a plain
        // request with no verify flag.
        if (!operationNos.contains(operationNo) && !operationTypes.contains(type)) {
            param = this.buildUpdateInvoiceStatusParam(dataEntity, invoiceOrgId, invoiceStatus, false, invoiceEntryDOs);
        } else {
            // 指定的操作需要同时构建封面信息
            param = buildUpdateInvoiceStatusParamWithCovertData(dataEntity, invoiceOrgId, invoiceStatus, true, invoiceEntryDOs);
        }

        // 未找到操作配置时不传单据操作信息
        if (operationId != null) {
            // Carries the operation context found by batchInvoiceOperation, plus the invoice org
            // id, to the cloud.
            BillOperationInfo billOperationInfo = new BillOperationInfo();
            billOperationInfo.setBillId(billId);
            billOperationInfo.setBillNumber(billNo);
            billOperationInfo.setBillMetadataNumber(this.billEntityName);
            billOperationInfo.setIcpId(icpId);
            billOperationInfo.setOperationId(operationId);
            billOperationInfo.setAsync(isAsyncOperation);
            billOperationInfo.setWorkflow(isWorkflow);
            billOperationInfo.setOrgId(invoiceOrgId);
            param.setBillOperation(billOperationInfo);
        }

        UpdateInvoiceStatusRespParam response = InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
        if (!response.isSuccess()) {
            // Any unsuccessful response becomes a KDBizException carrying the cloud's description.
            throw new KDBizException(String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s", "BillOpPlugin_13", "fi-er-opplugin"), response.getDescription()));
        } else {
            return response;
        }
    }

    /**
     * 更新发票状态目标状态
     */
    protected abstract InvoiceStatusEnum getTargetStatus();

    /**
     * Status sent to the cloud for this bill when the operation rolls back.
     */
    protected abstract InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity);


    /**
     * Operation name used in log lines and user error messages.
     */
    protected abstract String getOpDesc();

    /**
     * Reads the reference field named by getInvocieOrgName. null means the bill is never sent.
     */
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject(this.getInvocieOrgName());
    }

    /**
     * Name of the field holding the invoice org. It drives property loading, the snapshot, the tax
     * number lookup and the cloud enable check, so an override changes all of them together.
     */
    protected String getInvocieOrgName() {
        return "costcompany";
    }

    /**
     * Returns null for bill types without a company property, and callers then fall back to
     * company id 0.
     */
    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
            return dataEntity.getDynamicObject("company");
        }
        return null;
    }

    /**
     * Assembles the common request: company tax data, bill identity, status, bill user, app id,
     * invoice items and attachment serial numbers.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and firm names are "="-separated lists paired by position up to the shorter
        // length. Example: "T1=T2=T3" with "N1=N2" gives (T1,N1) and (T2,N2).
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);

        String entityId = dataEntity.getDataEntityType().getName();
        param.setBillType(entityId);
        param.setBillNo(dataEntity.getString("billno"));
        param.setBillId(dataEntity.getPkValue().toString());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setOrgId(invoiceOrgId.toString());
        param.setStatus(String.valueOf(status.getValue()));

        Long applierId = null;
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }

        logger.info("applierId: {}", applierId);
        // The applier is used only when it has a positive id. Otherwise the current request user
        // becomes the bill user, for example when applier is 0 or the bill type has no applier.
        if (applierId != null && applierId.compareTo(0L) > 0) {
            param.setBillUser(String.valueOf(applierId));
        } else {
            param.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));
        }

        param.setAppId(this.getAppId(entityId));
        // When isVerify is false the verify flag is left unset rather than set to another value.
        if (isVerify) {
            param.setVerifyFlag("1");
        }

        List<InvoiceData> invoiceDataList = new ArrayList<>();
        // 设置发票数据信息，普通发票和池发票分开组装
        if (invoiceEntrys != null && !invoiceEntrys.isEmpty()) {
            invoiceDataList = new ArrayList<>(invoiceEntrys.size());
            // Entry types without an ispool property treat every entry as a normal invoice.
            DynamicProperty isPool = invoiceEntrys.getDynamicObjectType().getProperty("ispool");
            List<DynamicObject> normalInvoiceDyObjs = null;
            List<DynamicObject> poolInvoiceDyObjs = null;
            if (isPool == null) {
                normalInvoiceDyObjs = invoiceEntrys;
            } else {
                normalInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> !inv.getBoolean("ispool")).collect(Collectors.toList());
                poolInvoiceDyObjs = invoiceEntrys.stream().filter(inv -> inv.getBoolean("ispool")).collect(Collectors.toList());
            }
            // Normal invoices are added before pool invoices.
            List<InvoiceData> normalInvoiceDataList = buildDefaultInvoiceData(invoiceOrgId, normalInvoiceDyObjs);
            invoiceDataList.addAll(normalInvoiceDataList);
            List<InvoiceData> poolInvoiceDataList = buildPoolInvoiceData(invoiceOrgId, poolInvoiceDyObjs);
            invoiceDataList.addAll(poolInvoiceDataList);
        }
        param.setInvoiceData(invoiceDataList);

        // 缓存了待删除的影像的serialno集合
        String delAttachment = this.getOption().getVariableValue("cache_attachno_bydelete_invoice", "");

        Set removeSet = new HashSet(0);
        if (StringUtils.isNotEmpty(delAttachment)) {
            // An empty or missing option leaves an empty set. Otherwise the JSON text is read as a
            // HashSet and passed to the attachment helper with the bill.
            removeSet = SerializationUtils.fromJsonString(delAttachment, HashSet.class);
        }
        Set<String> attachmentSerialNos = AttachmentCountUtils.getInvoiceAttachmentSerialNos(dataEntity, removeSet);
        // Serial numbers are joined with commas, and no attachments gives an empty string.
        param.setAttachmentFids(attachmentSerialNos.stream().collect(Collectors.joining(",")));

        return param;
    }

    /**
     * Adds a PDF cover of the bill to the common request when a print template is configured, the
     * bill has an image number and the rendered PDF is non-empty. Otherwise the request is
     * returned without cover data.
     */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParamWithCovertData(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status, boolean isVerify, DynamicObjectCollection invoiceEntrys) {
        UpdateInvoiceStatusParam param = this.buildUpdateInvoiceStatusParam(dataEntity, invoiceOrgId, status, isVerify, invoiceEntrys);

        // 组装单据封面信息
        UpdateInvoiceStatusParam.CoverData coverData = new UpdateInvoiceStatusParam.CoverData();
        String mainEntityId = dataEntity.getDataEntityType().getName();
        DynamicObject applyCompanyDO = null;
        // Company id 0 is used for the template lookup when the bill has no applying company or
        // its id is null.
        Long orgId = 0L;
        if ((applyCompanyDO = this.getApplyCompany(dataEntity)) != null) {
            orgId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(applyCompanyDO), 0L);
        }

        String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, orgId);
        logger.info("updateInvoiceStatus: mainEntityId=" + mainEntityId + ", orgId=" + orgId + ", configedPrintTemplateFormId=" + configedPrintTemplateFormId + ", pkId=" + dataEntity.getPkValue());

        if (StringUtils.isNotBlank(configedPrintTemplateFormId)) {
            String imageNumber = ImageServiceHelper.getImageNumber(dataEntity.getDataEntityType().getName(), (Long) dataEntity.getPkValue());
            if (StringUtils.isNotBlank(imageNumber)) {
                // Renders the print template into a PDF under a throwaway page id made of "fake-"
                // plus a dashless random UUID.
                String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
                byte[] imagePdf = ImageServiceHelper.createSinglePdf(fakePageId, mainEntityId, configedPrintTemplateFormId, dataEntity.getPkValue());
                if (imagePdf != null && imagePdf.length > 0) {
                    String base64Str = ImageServiceHelper.convertBase64Str(imagePdf);
                    coverData.setBase64(base64Str);
                    coverData.setCoveType("pdf");
                    coverData.setCoveNo(imageNumber);
                    param.setCoverData(coverData);
                    // The request is logged through the CoverData value filter, which is applied
                    // to the serialized request.
                    logger.info("request Param: " + JSON.toJSONString(param, UpdateInvoiceStatusParam.CoverData.valueFilter));
                } else {
                    logger.warn("未获取到pdf文件流");
                }
            } else {
                logger.info("影像编码为空，不传封面。");
            }
        } else {
            logger.info("未找到对应配置的打印模板");
        }
        return param;
    }

    /**
     * Picks the cloud app code from the bill type, defaulting to "kdem". Public, daily and
     * expense-record bills give "exp", and trip reimbursement gives "tra", which wins because it
     * is checked last.
     */
    private String getAppId(String entityId) {
        String appId = "kdem";
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isExpenseRecordBill(entityId)) {
            appId = "exp";
        }

        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            appId = "tra";
        }

        return appId;
    }

    /**
     * Maps each invoice entry to an InvoiceData. Every optional field is copied only when the
     * entry type declares that property, since entry types differ between bill types.
     */
    private List<InvoiceData> buildDefaultInvoiceData(Long invoiceOrgId, Collection<DynamicObject> normalInvoiceDyObjs) {
        if (normalInvoiceDyObjs == null || normalInvoiceDyObjs.isEmpty()) {
            return new ArrayList<>();
        }
        List<InvoiceData> invoiceDataList = new ArrayList<>(normalInvoiceDyObjs.size());
        for (DynamicObject invoiceObj : normalInvoiceDyObjs) {
            InvoiceData invoiceData = new InvoiceData();
            String serialNo = invoiceObj.getString("serialno");
            invoiceData.setSerialNo(serialNo);
            // 单独获取某些有版本区分的属性值
            DataEntityPropertyCollection invoiceEntityProperty = invoiceObj.getDataEntityType().getProperties();
            if (invoiceEntityProperty.get("offset_invoice") != null) {
                invoiceData.setIsOffset(invoiceObj.getBoolean("offset_invoice"));
            }
            // The configured post-back type chooses the offset amount. Type 2 sends offsetamount
            // plus inoutamount (100 + 20 gives 120), type 3 sends taxamount_invoice, and any other
            // value sends offsetamount.
            if (ErStdConfig.getPostBackTeype() == 2) {
                if (invoiceEntityProperty.get("offsetamount") != null && invoiceEntityProperty.get("inoutamount") != null) {
                    invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount").add(invoiceObj.getBigDecimal("inoutamount")));
                }
            } else if (ErStdConfig.getPostBackTeype() == 3) {
                if (invoiceEntityProperty.get("taxamount_invoice") != null) {
                    invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("taxamount_invoice"));
                }
            } else {
                if (invoiceEntityProperty.get("offsetamount") != null) {
                    invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount"));
                }
            }

            if (invoiceEntityProperty.get("reasonfortransferout") != null) {
                invoiceData.setInOutReson(ReasonForTransferOut.getReason(invoiceObj.getString("reasonfortransferout")));
            }

            if (invoiceEntityProperty.get("nodeductionreason") != null) {
                invoiceData.setNoDeductionReason(invoiceObj.getString("nodeductionreason"));
            }
            if (invoiceEntityProperty.get("inoutamount") != null) {
                invoiceData.setOutAount(invoiceObj.getBigDecimal("inoutamount"));
            }
            if (invoiceEntityProperty.get("invoicefrom") != null) {
                invoiceData.setInvoiceFrom(invoiceObj.getString("invoicefrom"));
            }
            if (invoiceEntityProperty.get("invoicetype") != null) {
                invoiceData.setInvoiceType(invoiceObj.getString("invoicetype"));
            }

            // Every normal entry is tagged with the bill's invoice org id.
            invoiceData.setInvoiceOrgId(invoiceOrgId);
            invoiceDataList.add(invoiceData);
        }
        return invoiceDataList;
    }

    /**
     * Turns pool entries into InvoiceData. Entries whose billingpoolid has no pool record fall
     * back to the normal mapping, and the rest are built from the loaded pool records instead of
     * the entries.
     */
    private List<InvoiceData> buildPoolInvoiceData(Long invoiceOrgId, Collection<DynamicObject> poolInvoiceDyObjs) {
        if (poolInvoiceDyObjs == null || poolInvoiceDyObjs.isEmpty()) {
            return new ArrayList<>();
        }
        List<InvoiceData> invoiceDataList = new ArrayList<>(poolInvoiceDyObjs.size());
        List<Long> billingPoolIds = poolInvoiceDyObjs.stream().map(inv -> inv.getLong("billingpoolid")).collect(Collectors.toList());
        DynamicObject[] billingPoolCollection = BillingPoolConfigUtils.queryBillingPoolByIds(billingPoolIds);

        List<Long> existsPoolIds;
        if (billingPoolCollection == null || billingPoolCollection.length == 0) {
            existsPoolIds = new ArrayList<>();
        } else {
            existsPoolIds = Arrays.stream(billingPoolCollection).map(pool -> (Long) pool.getPkValue()).collect(Collectors.toList());
        }


        // Example: entries point to pools 1, 2 and 3 and only 1 and 3 load, so the entry for pool
        // 2 is mapped as a normal entry and then pool records 1 and 3 are appended.
        List<DynamicObject> notPoolInvoices = poolInvoiceDyObjs.stream().filter(invoice -> !existsPoolIds.contains(invoice.getLong("billingpoolid"))).collect(Collectors.toList());
        if (notPoolInvoices != null && !notPoolInvoices.isEmpty()) {
            invoiceDataList.addAll(buildDefaultInvoiceData(invoiceOrgId, notPoolInvoices));
        }
        if (billingPoolCollection == null || billingPoolCollection.length == 0) {
            return invoiceDataList;
        }
        // One item is built per returned pool record, using the same post-back amount rules as
        // normal entries.
        for (DynamicObject billingPool : billingPoolCollection) {
            InvoiceData invoiceData = new InvoiceData();
            String serialNo = billingPool.getString("serialno");
            invoiceData.setSerialNo(serialNo);
            // 单独获取某些有版本区分的属性值
            DataEntityPropertyCollection billingPoolProperties = billingPool.getDataEntityType().getProperties();
            if (billingPoolProperties.get("offset_invoice") != null) {
                invoiceData.setIsOffset(billingPool.getBoolean("offset_invoice"));
            }
            if (ErStdConfig.getPostBackTeype() == 2) {
                if (billingPoolProperties.get("offsetamount") != null && billingPoolProperties.get("inoutamount") != null) {
                    invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount").add(billingPool.getBigDecimal("inoutamount")));
                }
            } else if (ErStdConfig.getPostBackTeype() == 3) {
                if (billingPoolProperties.get("taxamount_invoice") != null) {
                    invoiceData.setOffsetAmount(billingPool.getBigDecimal("taxamount_invoice"));
                }
            } else {
                if (billingPoolProperties.get("offsetamount") != null) {
                    invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount"));
                }
            }

            if (billingPoolProperties.get("reasonfortransferout") != null) {
                invoiceData.setInOutReson(ReasonForTransferOut.getReason(billingPool.getString("reasonfortransferout")));
            }

            if (billingPoolProperties.get("nodeductionreason") != null) {
                invoiceData.setNoDeductionReason(billingPool.getString("nodeductionreason"));
            }
            if (billingPoolProperties.get("inoutamount") != null) {
                invoiceData.setOutAount(billingPool.getBigDecimal("inoutamount"));
            }
            if (billingPoolProperties.get("invoicefrom") != null) {
                invoiceData.setInvoiceFrom(billingPool.getString("invoicefrom"));
            }
            if (billingPoolProperties.get("invoicetype") != null) {
                // Here invoicetype is a reference, and its number is sent, unlike normal entries,
                // which hold the type as a string.
                DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
                if (invoicetype != null) {
                    invoiceData.setInvoiceType(invoicetype.getString("number"));
                }

            }
            if (billingPoolProperties.get("costcompany") != null) {
                // Pool items take the org from the pool's own costcompany, not the bill's invoice
                // org, and stay unset when the pool type lacks that property.
                invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(billingPool.get("costcompany")));
            }
            invoiceDataList.add(invoiceData);
        }
        return invoiceDataList;
    }

}
