package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * Submit of an expense bill: its invoices become submitted in the invoice cloud. When the submit
 * rolls back they go back to what they were: saved for a bill that was in the database, unused
 * for a new one.
 */
public class BillSubmitOpPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        // A key in oldBillMap means the bill was stored before this submit, so its invoices go
        // back to saved. A new bill's invoices go back to unused.
        return oldBillMap.containsKey(dataEntity.getPkValue()) ? InvoiceStatusEnum.saved : InvoiceStatusEnum.unused;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("提交", "BillSubmitOpPlugin_0", "fi-er-opplugin");
    }
}
