package kd.fi.er.ext.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * Adds {@link BillCheckBudgetEASValidator} to the operation it is bound to (a deployment binds it to a bill's
 * submit).
 */
public class BillCheckBudgetEASOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A fresh validator each time this operation gathers its validators.
        e.addValidator(new BillCheckBudgetEASValidator());
    }
}
