package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** One entry of a bill with the entries of the other side that it is linked to. */
public class InvoiceRelation {

    private final RelationMainView mainView;
    private final Long mainViewId;
    private final Set<Long> otherViewIds = new LinkedHashSet<>();

    public InvoiceRelation(RelationMainView mainView, Long mainViewId) {
        this.mainView = mainView;
        this.mainViewId = mainViewId;
    }

    public void addOtherViewId(Long otherViewId) {
        otherViewIds.add(otherViewId);
    }

    public RelationMainView getMainView() { return mainView; }
    public Long getMainViewId() { return mainViewId; }
    public Set<Long> getOtherViewIds() { return otherViewIds; }
}
