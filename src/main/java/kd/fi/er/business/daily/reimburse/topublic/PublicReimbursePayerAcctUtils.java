/*
 * Masks a payee account number for display, keeping its first four characters and, in one variant,
 * its last four as well.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款账号脱敏显示
 */
public class PublicReimbursePayerAcctUtils {
    /**
     * Number of characters left visible at each kept end.
     */
    private static final int KEEP = 4;

    private PublicReimbursePayerAcctUtils() {
    }

    /**
     * 隐藏中间部分：保留前四位与后四位，其余以*代替
     */
    public static String getHideMidPayerAccount(String payerAccount) {
        // Eight characters or fewer are returned unchanged; ABCDEFGHIJ becomes ABCD**GHIJ.
        if (StringUtils.isEmpty(payerAccount) || payerAccount.length() <= KEEP * 2) {
            return payerAccount;
        }
        int len = payerAccount.length();
        return payerAccount.substring(0, KEEP) + StringUtils.repeat('*', len - KEEP * 2) + payerAccount.substring(len - KEEP);
    }

    /**
     * 隐藏尾部：保留前四位，其余以*代替
     */
    public static String getHideTailPayerAccount(String payerAccount) {
        // Four characters or fewer come back unchanged; ABCDEFG becomes ABCD***.
        if (StringUtils.isEmpty(payerAccount) || payerAccount.length() <= KEEP) {
            return payerAccount;
        }
        return payerAccount.substring(0, KEEP) + StringUtils.repeat('*', payerAccount.length() - KEEP);
    }
}
