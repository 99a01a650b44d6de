package kd.fi.er.business.invoicecloud.model;

/** An enabled invoice type (a row of er_invoicetype). */
public class InvoiceTypeModel {

    private final Long id;
    private final String number;
    private final String name;

    public InvoiceTypeModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
}
