package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** One entry of a bill with the entries of the other side that it is linked to. */
public class InvoiceRelation {

    /**
     * Each id is kept once, in the order it was first added.
     */
    private final Set<Long> otherViewIds = new LinkedHashSet<>();

    public void addOtherViewId(Long otherViewId) {
        otherViewIds.add(otherViewId);
    }

    public Set<Long> getOtherViewIds() { return otherViewIds; }
}
