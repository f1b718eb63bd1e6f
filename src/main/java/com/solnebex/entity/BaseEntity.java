package com.solnebex.entity;

import java.io.Serializable;

/**
 * Common base of the stored entities: the row id and its creation time. Serializable, as
 * Util.deepClone copies entities through object streams.
 */
public class BaseEntity implements Serializable {
    /**
     * A new entity's id is Integer.MIN_VALUE, not null, until setId runs; a test for an unset id
     * must compare against this value.
     */
    protected Integer id = Integer.MIN_VALUE;
    private String createdAt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
