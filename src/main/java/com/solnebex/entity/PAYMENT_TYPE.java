/*
 * Fixed set of payment types, each with an integer id; the ids don't follow declaration order, so
 * use getId rather than ordinal().
 */
package com.solnebex.entity;

public enum PAYMENT_TYPE {
    KP(14),
    BANKKARTYA(15),
    EGYEB(16),
    TORZSVENDEG(2),
    ATUTALAS(3),
    EURO_IN_FT(4),
    SZEPKARTYA(5);

    private int id;

    private PAYMENT_TYPE(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
