/*
 * Runs the save operation for billing-pool invoice records and then syncs the saved records with
 * the invoice cloud service. Before the transaction commits, each record gets a name and a serial
 * number from genName and genSerialNo. After the transaction, each record whose cost company has
 * an invoice cloud configuration gets a status update to "submitted". The first failed update
 * throws and ends the operation. When every update succeeds, one batched edit request goes out for
 * the records whose invoice type maps to InvoiceTypeEnum.key_30.
 */
package kd.fi.er.opplugin.billingpool;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolBaseValidator;

public class BillingPoolSaveOp extends AbstractOperationServicePlugIn implements BillingPoolOp {

    private static final Log logger = LogFactory.getLog(BillingPoolSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Besides every field of the entity, the invoice type's uniquecondition and js subfields
        // are added to the load list so they are available to the validator and later steps.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("invoicetype.uniquecondition");
        fieldKeys.add("invoicetype.js");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillingPoolBaseValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // These run inside the transaction, before the save, so whatever they set on each bill is
        // persisted with it.
        for (DynamicObject bill : e.getDataEntities()) {
            genName(bill);
            genSerialNo(bill);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An exception from any record, including the KDBizException thrown for an unsuccessful
        // response, is wrapped again with the "update status fail:" prefix. That ends the loop, so
        // later records are not updated and editInvoices is not reached.
        for (DynamicObject dataEntity : dataEntities) {
            try {
                // 修改发票状态
                updateInvoiceStatus(dataEntity);
            } catch (Exception exception) {
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
        }
        // 编辑发票
        editInvoices(dataEntities);

    }

    private void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        // The cost company's primary key serves as the invoice org id, both for the config lookup
        // and as the param's orgId.
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        UpdateInvoiceStatusParam updateInvoiceStatusParam = buildUpdateInvoiceStatusParam(dataEntity, ErCommonUtils.getPk(costCompany), InvoiceStatusEnum.submitted);
        // A null param means the org has no invoice cloud config, and the record is skipped
        // without an error.
        if (updateInvoiceStatusParam != null) {
            UpdateInvoiceStatusRespParam response = InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, updateInvoiceStatusParam);
            if (!response.isSuccess()) {
                throw new KDBizException("update status fail:" + response.getDescription());
            }
        }
    }

    /**
     * 编辑发票
     */
    private void editInvoices(DynamicObject[] dataEntities) {
        List<EditInvoiceReqParam> editInvoiceReqParams = buildEditInvoiceParams(dataEntities);
        InvoiceService.getInstanceService().editInvoice(editInvoiceReqParams);

    }


    private UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity, Long invoiceOrgId, InvoiceStatusEnum status) {

        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();

        // With no config for the org, null is returned and the caller skips the service call.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // The tax number and the firm name each hold several values separated by "=", and the
        // values are paired by position.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        // Only as many pairs as the shorter list are built. For example, "A=B=C" and "X=Y" give
        // (A,X) and (B,Y), and C is dropped.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            companyInfos.add(new UpdateInvoiceStatusParam.CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
        }
        param.setCompanyInfo(companyInfos);

        // The entity type's name fills the bill type, entity id and view page alike.
        String entityId = dataEntity.getDataEntityType().getName();
        param.setBillType(entityId);
        param.setBillNo(dataEntity.getString("billno"));
        param.setBillId(dataEntity.getPkValue().toString());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setOrgId(invoiceOrgId.toString());
        param.setStatus(String.valueOf(status.getValue()));
        // The applier is read only when the entity defines that property. A missing, null or
        // non-positive id falls back to the current user's id.
        Long applierId = null;
        if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
            applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
        }
        logger.info("applierId: {}", applierId);
        if (applierId != null && applierId.compareTo(0L) > 0) {
            param.setBillUser(String.valueOf(applierId));
        } else {
            param.setBillUser(String.valueOf(RequestContext.get().getCurrUserId()));
        }
        param.setVerifyFlag("1");

        List<InvoiceData> invoiceDataList = new ArrayList<>(1);
        InvoiceData invoiceData = new InvoiceData();

        String serialNo = dataEntity.getString("serialno");
        invoiceData.setSerialNo(serialNo);
        invoiceData.setIsOffset(dataEntity.getBoolean("offsetexpense"));
        // The offset amount depends on the configured post-back type. Type 2 adds inoutamount to
        // offsetamount, so 100 and 20 give 120. Type 3 uses taxamount_invoice, and any other value
        // uses offsetamount alone.
        if(ErStdConfig.getPostBackTeype()==2)
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount").add(dataEntity.getBigDecimal("inoutamount")));
        else if(ErStdConfig.getPostBackTeype()==3)
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("taxamount_invoice"));
        else
            invoiceData.setOffsetAmount(dataEntity.getBigDecimal("offsetamount"));
        invoiceData.setInOutReson(ReasonForTransferOut.getReason(dataEntity.getString("reasonfortransferout")));
        invoiceData.setNoDeductionReason(dataEntity.getString("nodeductionreason"));
        invoiceData.setOutAount(dataEntity.getBigDecimal("inoutamount"));
        invoiceData.setInvoiceFrom(dataEntity.getString("invoicefrom"));
        invoiceData.setInvoiceType(dataEntity.getString("invoicetype.number"));
        // This is the same cost company primary key that was passed in as invoiceOrgId.
        invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(dataEntity.get("costcompany")));
        invoiceDataList.add(invoiceData);
        param.setInvoiceData(invoiceDataList);
        return param;
    }


    /**
     * 根据单据数据构建发票修改参数
     *
     * @param dataEntities 单据数据
     * @return 发票修改参数列表
     */
    private List<EditInvoiceReqParam> buildEditInvoiceParams(DynamicObject[] dataEntities) {

        // A record is skipped when its cost company has no config, when it has no invoice type, or
        // when its type number does not map to key_30. The returned list can therefore be empty,
        // and it is still passed to editInvoice.
        List<EditInvoiceReqParam> reqParams = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
            if (config == null) {
                continue;
            }
            DynamicObject invoiceTypeBd = dataEntity.getDynamicObject("invoicetype");
            if (invoiceTypeBd == null) {
                continue;
            }
            String invoicetypeNum = invoiceTypeBd.getString("number");
            if (InvoiceTypeEnum.key_30 != InvoiceTypeEnum.getByValue(invoicetypeNum)) {
                continue;
            }

            EditInvoiceReqParam param = new EditInvoiceReqParam();
            String serialNo = dataEntity.getString("serialno");


            // Here the currency is dereferenced without a null check, and its primary key is cast
            // to Long.
            DynamicObject currency = dataEntity.getDynamicObject("invoicecurrency");
            Long currencyId = (Long) currency.getPkValue();
            String currencyNumber = currency.getString("number");

            BigDecimal totalAmount = dataEntity.getBigDecimal("totalamount");
            BigDecimal invoiceAmount = dataEntity.getBigDecimal("invoicenotaxamount");
            BigDecimal taxAmount = dataEntity.getBigDecimal("taxamount_invoice");

            String buyerName = dataEntity.getString("buyerorgname");
            String makeoutCompName = dataEntity.getString("makeoutcompname");
            String countryStr = dataEntity.getString("countrystr");
            Date dueDate = dataEntity.getDate("expirypaydate");
            // A missing expiry pay date is sent as an empty string. Otherwise it is formatted as
            // year-month-day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dueDateStr = (dueDate == null) ? "" : sdf.format(dueDate);

            param.setSerialNo(serialNo);
            param.setInvoiceType(invoicetypeNum);
            param.setCurrencyId(currencyId);
            param.setCurrencyName(currencyNumber);
            param.setTotalAmount(totalAmount);
            param.setInvoiceAmount(invoiceAmount);
            param.setTotalTaxAmount(taxAmount);

            param.setBuyerName(buyerName);
            // The seller name comes from the record's makeoutcompname field.
            param.setSalerName(makeoutCompName);
            param.setCountry(countryStr);
            param.setDueDate(dueDateStr);

            reqParams.add(param);
        }
        return reqParams;
    }
}
