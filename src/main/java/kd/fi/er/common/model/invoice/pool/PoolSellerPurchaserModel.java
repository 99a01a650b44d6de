/*
 * Setters that store the buyer's and seller's values in the inherited PoolFieldModel store under
 * fixed keys. Organization ids go through putId and every other value through put.
 */
package kd.fi.er.common.model.invoice.pool;

/** Buyer and seller of a pooled invoice. */
public class PoolSellerPurchaserModel extends PoolFieldModel {

    public void setBuyerOrgId(Long id) { putId("buyerorg", id); }
    public void setBuyerOrgName(String v) { put("buyerorgname", v); }
    public void setBuyerTaxNo(String v) { put("buyertaxno", v); }
    public void setSellerOrgId(Long id) { putId("sellerorg", id); }
    public void setMakeOutCompName(String v) { put("makeoutcompname", v); }
    public void setSalerTaxNo_h(String v) { put("salertaxno_h", v); }
}
