package kd.fi.er.common.invoice.model;

/** The side an invoice-expense relation is grouped by. */
public enum RelationMainView {
    /** Grouped by invoice entry: each invoice with the expense entries it pays. */
    VIEW_INVOICE,
    /** Grouped by expense entry: each expense with the invoices behind it. */
    VIEW_EXPENSE
}
