package kd.fi.er.common;

/**
 * Bill status codes: A saved, B submitted, C in approval, D audit rejected, E audited,
 * F waiting for payment, G paid.
 */
public enum ErBillStatusEnum {
    /**
     * Keep this order, since ordinal() and compareTo run from A to G.
     */
    A, B, C, D, E, F, G
}
