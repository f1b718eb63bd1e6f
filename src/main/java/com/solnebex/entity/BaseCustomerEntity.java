/*
 * Plain data holder with a getter and setter per field, except updatedAt and deletedAt, which can
 * be set but not read here.
 */
package com.solnebex.entity;

import java.util.List;

/**
 * What users and guests share: name, email, discount, timestamps and the amounts of their
 * open orders.
 */
public class BaseCustomerEntity extends BaseEntity {
    private String name;
    private String email;
    /**
     * Boxed, so it is null when never set.
     */
    private Integer discount;
    private String updatedAt;
    private String deletedAt;
    /**
     * ButtonAdapter sums these amounts for a button's label and picks the colour by how many there
     * are. It may be null.
     */
    private List<Double> moneyOnList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public List<Double> getMoneyOnList() {
        return moneyOnList;
    }

    public void setMoneyOnList(List<Double> moneyOnList) {
        this.moneyOnList = moneyOnList;
    }
}
