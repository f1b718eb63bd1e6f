/*
 * Lists operation kinds, each with a fixed integer id, one of them negative.
 */
package com.solnebex.entity;

public enum OPERATION_TYPE {

    ELADAS_VISSZA(-2),
    BEVETELEZES(1),
    ELADAS(2),
    STAND(3),
    KIVETELEZES(4);

    private int id;

    OPERATION_TYPE(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
