package kd.fi.er.business.image;

import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The bill's image (影像): its image number (er_imageinfo), the print template configured for its
 * entity and org (er_printtplconfig) and the PDF the print service renders with it.
 */
public class ImageServiceHelper {

    /**
     * The print template configured for the entity and org; a row without org applies to every
     * org. Null when none is configured.
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("er_printtplconfig", "printtpl,org,enable",
                new QFilter[]{new QFilter("entity", "=", mainEntityId)});
        String anyOrgTpl = null;
        for (DynamicObject row : rows) {
            // Disabled rows are skipped entirely.
            if (!row.getBoolean("enable")) {
                continue;
            }
            Long rowOrg = ErCommonUtils.getPk(row.get("org"));
            // An org of null or 0 marks a row that applies to every org.
            if (rowOrg == null || rowOrg == 0L) {
                // Only the first org-less row is kept as the fallback.
                anyOrgTpl = anyOrgTpl == null ? row.getString("printtpl") : anyOrgTpl;
            } else if (rowOrg.equals(orgId)) {
                // A row for the exact org wins as soon as it is found, whether it comes before or
                // after the fallback. Among several rows for the same org, the first in load order
                // wins.
                return row.getString("printtpl");
            }
        }
        return anyOrgTpl;
    }

    /**
     * The image number given to the bill, or null when it has no image.
     */
    public static String getImageNumber(String entityId, Long billPk) {
        DynamicObject row = QueryServiceHelper.queryOne("er_imageinfo", "imagenumber",
                new QFilter[]{new QFilter("billtype", "=", entityId), new QFilter("billid", "=", billPk)});
        return row == null ? null : row.getString("imagenumber");
    }

    /**
     * The bill printed with the template as one PDF, through the host's print service.
     */
    public static byte[] createSinglePdf(String pageId, String mainEntityId, String printTplFormId, Object billPk) {
        return PrintServiceHelper.createPdf(pageId, mainEntityId, printTplFormId, billPk);
    }

    public static String convertBase64Str(byte[] pdf) {
        // Standard Base64 alphabet, with padding and no line breaks.
        return Base64.getEncoder().encodeToString(pdf);
    }
}
