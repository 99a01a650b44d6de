package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The bill's invoice attachments taken from the invoice cloud: the rows of its invoiceattachinfo
 * entry, identified by their attachment serial number (attachno).
 */
public class AttachmentCountUtils {

    public static int getInvoiceAttachmentCount(DynamicObject bill) {
        // Only distinct, non-blank serial numbers are counted, so repeated rows count once.
        return getInvoiceAttachmentSerialNos(bill, null).size();
    }

    /**
     * Serial numbers of the bill's invoice attachments, in row order, without the excluded ones.
     */
    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject bill, Set excluded) {
        Set<String> serialNos = new LinkedHashSet<>();
        // A bill type without the entry gives an empty set instead of failing on the collection
        // read.
        if (bill.getDynamicObjectType().getProperty("invoiceattachinfo") == null) {
            return serialNos;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceattachinfo")) {
            String attachNo = row.getString("attachno");
            // The excluded set is compared with contains, so only String elements in it match. A
            // repeated number keeps its first position.
            if (StringUtils.isNotBlank(attachNo) && (excluded == null || !excluded.contains(attachNo))) {
                serialNos.add(attachNo);
            }
        }
        return serialNos;
    }
}
