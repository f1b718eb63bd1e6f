/*
 * Quantity types, each with an integer id from 1 to 6 in declaration order; getId returns the
 * stored id, not ordinal().
 */
package com.solnebex.entity;

public enum QUANTITY_TYPE_ENUM {
    KG(1),
    DARAB(2),
    L(3),
    MERLEGES(4),
    SZABADARAS(5),
    SERVICE_CHARGE(6);

    private int id;
    private QUANTITY_TYPE_ENUM(int pId) {
        this.id = pId;
    }

    public int getId() {
        return id;
    }
}
