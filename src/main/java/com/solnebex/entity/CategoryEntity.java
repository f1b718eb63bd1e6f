/*
 * Plain holder of one menu category row. Besides the inherited id and creation time, only name and
 * status have getters; parent, visibility, printer and stand are set here but never read back in
 * this class.
 */
package com.solnebex.entity;

/**
 * A menu category; status holds a SolneBexSqlDAO.CATEGORIES_STATUS ordinal.
 */
public class CategoryEntity extends BaseEntity {
    private String name;
    /**
     * Boxed Integer, so a category may carry null here when no parent was set.
     */
    private Integer parentId;
    private String visible;
    private Integer status;
    private Integer printerId;
    private String stand;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPrinterId(Integer printerId) {
        this.printerId = printerId;
    }

    public void setStand(String stand) {
        this.stand = stand;
    }
}
