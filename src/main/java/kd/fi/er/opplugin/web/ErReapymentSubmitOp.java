package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * Submit (and approve-and-submit) of a repayment bill: checks the payer bank and the linked
 * receipts through {@link payerBankCheck}.
 */
public class ErReapymentSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // payerBankCheck reads these fields; a key not added here is not loaded on the bills it
        // checks. recentry is the entry holding the receipt fields after it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payerbank");
        fieldKeys.add("company");
        fieldKeys.add("approveamount");
        fieldKeys.add("recentry");
        fieldKeys.add("recbillid");
        fieldKeys.add("recbillno");
        fieldKeys.add("actrecamt");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new payerBankCheck());
    }
}
