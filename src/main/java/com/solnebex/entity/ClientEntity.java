package com.solnebex.entity;

/**
 * The client (restaurant account) this tablet is installed for.
 */
public class ClientEntity {
    private String name;
    private String password;

    /**
     * Name and password are fixed here; there are no setters.
     */
    public ClientEntity(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
