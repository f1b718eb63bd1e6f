/*
 * Pairs a VAT group name with an amount; both are null until set, since vatPrice is a boxed
 * Double.
 */
package com.solnebex.entity;

public class VatGroupRowEntity {
    private String vatName;
    private Double vatPrice;

    public String getVatName() {
        return vatName;
    }

    public void setVatName(String pVatName) {
        this.vatName = pVatName;
    }

    public Double getVatPrice() {
        return vatPrice;
    }

    public void setVatPrice(Double pVatPrice) {
        this.vatPrice = pVatPrice;
    }
}
