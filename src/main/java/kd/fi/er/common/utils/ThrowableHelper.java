/*
 * Returns the full stack trace of a throwable as printStackTrace writes it, collected into a
 * String; a null throwable gives an empty string.
 */
package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
