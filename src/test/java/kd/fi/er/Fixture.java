/*
 * Tests call reset first, which clears the stub host and seeds the base rows, and then seed their
 * own rows on top. messages narrows an operation result's error list down to one bill.
 */
package kd.fi.er;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;

/**
 * The tests' shared base data: two companies, two users and the local currency.
 */
public class Fixture {

    public static void reset() {
        Host.reset();
        // Ids 1 and 2 of bos_org are the company ids that tests' bills reference as costcompany.
        Host.seed("{"
                + "\"bos_org\": [{\"id\": 1, \"number\": \"C1\", \"name\": \"Company 1\", \"enable\": \"1\", \"iscompany\": true},"
                + " {\"id\": 2, \"number\": \"C2\", \"name\": \"Company 2\", \"enable\": \"1\", \"iscompany\": true}],"
                + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"admin\", \"enable\": \"1\"},"
                + " {\"id\": 2, \"number\": \"U2\", \"name\": \"User 2\", \"enable\": \"1\"}],"
                + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"CNY\", \"enable\": \"1\", \"amtprecision\": 2}]"
                + "}");
    }

    /** The error messages an operation gave one bill. */
    public static String messages(OperationResult res, Object pk) {
        List<String> out = new ArrayList<>();
        for (OperateErrorInfo info : res.getAllErrorInfo()) {
            // pk.equals needs the caller's pk to have the same type as the error info's pk: a Long
            // 1L does not equal an Integer 1.
            if (pk.equals(info.getPkValue())) {
                out.add(info.getMessage());
            }
        }
        // List.toString gives the form [a, b], or [] when the bill has no messages.
        return out.toString();
    }
}
