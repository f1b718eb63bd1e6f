/*
 * Keeps a printer row's IP address and name, each with a getter and setter; id and creation time
 * come from BaseEntity.
 */
package com.solnebex.entity;

/**
 * A printer of the printers table.
 */
public class PrinterEntity extends BaseEntity {
    private String ip;
    private String name;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
