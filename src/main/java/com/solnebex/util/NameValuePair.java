/*
 * Pairs a name with a value. Both fields are final and set only in the constructor, so a pair
 * never changes once made.
 */
package com.solnebex.util;

/**
 * One named value of a POST request.
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
