// Stand-in for the host platform's print service API: renders a bill with a print template through the print service.
package kd.bos.print;

import kd.bos.servicehelper.DispatchServiceHelper;

public class PrintServiceHelper {

    /** The bill printed with the template as a PDF (empty when the print service renders nothing). */
    public static byte[] createPdf(String pageId, String formId, String templateId, Object pkId) {
        Object pdf = DispatchServiceHelper.invokeBizService("bos", "bos", "PrintService", "createPdf", pageId, formId, templateId, pkId);
        return pdf == null ? new byte[0] : (byte[]) pdf;
    }
}
