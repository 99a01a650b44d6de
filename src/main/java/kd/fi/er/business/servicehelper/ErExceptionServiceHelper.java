package kd.fi.er.business.servicehelper;

import kd.fi.er.common.utils.ThrowableHelper;

/**
 * Helpers for exceptions raised while calling other systems.
 */
public class ErExceptionServiceHelper {

    /**
     * The full stack trace of the exception, its causes included ("Caused by: ..."), as text.
     */
    public static String getStackTrace(Throwable e) {
        // Nothing is cut here, so the text can be longer than a log column.
        return ThrowableHelper.toString(e);
    }
}
