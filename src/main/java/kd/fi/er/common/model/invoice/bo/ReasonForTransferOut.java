package kd.fi.er.common.model.invoice.bo;

import org.apache.commons.lang3.StringUtils;

/**
 * Reasons for transferring out input VAT (进项税额转出原因), by the code a bill or pool record keeps.
 */
public enum ReasonForTransferOut {
    TAX_FREE("1", "免税项目用"),
    WELFARE("2", "集体福利、个人消费"),
    ABNORMAL_LOSS("3", "非正常损失"),
    SIMPLE_TAX("4", "简易计税方法征税项目用"),
    EXEMPT_REFUND("5", "免抵退税办法不得抵扣的进项税额"),
    TAX_CHECK("6", "纳税检查调减进项税额"),
    RED_INVOICE("7", "红字专用发票信息表注明的进项税额"),
    OTHER("8", "其他应作进项税额转出的情形");

    private final String code;
    private final String reason;

    ReasonForTransferOut(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * The reason text of a code; a blank code gives null, an unknown one is passed on as it is.
     */
    public static String getReason(String code) {
        // Null, empty and whitespace-only codes all give null.
        if (StringUtils.isBlank(code)) {
            return null;
        }
        for (ReasonForTransferOut r : values()) {
            // Matching is exact, and the code is not trimmed, so " 1" finds no reason.
            if (r.code.equals(code)) {
                return r.reason;
            }
        }
        // An unknown code is returned unchanged rather than null, so the caller gets its stored
        // value back.
        return code;
    }
}
