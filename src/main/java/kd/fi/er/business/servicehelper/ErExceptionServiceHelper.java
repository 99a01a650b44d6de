package kd.fi.er.business.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions raised while calling other systems.
 */
public class ErExceptionServiceHelper {

    /**
     * The full stack trace of the exception, its causes included ("Caused by: ..."), as text.
     */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out, true));
        return out.toString();
    }
}
