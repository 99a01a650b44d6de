// Stand-in for the host platform's voucher engine: the own work of a "generatevoucher" operation.
package kd.bos.stub;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds one gl_voucher per bill and marks the bill with hasvoucher. The template-unique rule
 * refuses a second voucher for a bill that has one, unless the operation's option
 * ignoretemplateunique is "true".
 */
public class VoucherEngine implements OperationWork {

    @Override
    public void execute(MainEntityType type, DynamicObject[] bills, OperateOption option) {
        boolean ignoreUnique = "true".equals(option == null ? null : option.getVariableValue("ignoretemplateunique"));
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            if (bill.getBoolean("hasvoucher") && !ignoreUnique) {
                throw new KDBizException(String.format("单据%s已生成凭证，凭证模板不允许重复生成。", billno));
            }
            QFilter source = new QFilter("sourcebilltype", "=", type.getName()).and("sourcebill", "=", bill.getPkValue());
            int count = BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[]{source}).length;
            DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            voucher.set("billno", billno + "-V" + (count + 1));
            voucher.set("sourcebilltype", type.getName());
            voucher.set("sourcebill", bill.getPkValue());
            voucher.set("sourcebillno", billno);
            voucher.set("vouchertime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{voucher});
            bill.set("hasvoucher", Boolean.TRUE);
        }
    }
}
