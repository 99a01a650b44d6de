package kd.fi.er;

import kd.bos.stub.Host;

/**
 * The tests' shared base data: two companies, two users and the local currency.
 */
public class Fixture {

    public static void reset() {
        Host.reset();
        Host.seed("{"
                + "\"bos_org\": [{\"id\": 1, \"number\": \"C1\", \"name\": \"Company 1\", \"enable\": \"1\", \"iscompany\": true},"
                + " {\"id\": 2, \"number\": \"C2\", \"name\": \"Company 2\", \"enable\": \"1\", \"iscompany\": true}],"
                + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"admin\", \"enable\": \"1\"},"
                + " {\"id\": 2, \"number\": \"U2\", \"name\": \"User 2\", \"enable\": \"1\"}],"
                + "\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\", \"name\": \"CNY\", \"enable\": \"1\", \"amtprecision\": 2}]"
                + "}");
    }
}
