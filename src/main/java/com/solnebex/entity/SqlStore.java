/*
 * Wraps an SQL statement with its table name, device id, dirty flag (initially "Y") and priority.
 * Every constructor but the no-arg one ends in the three-argument one, which derives the priority:
 * tables in topPriorityTables always get 1, a requested 1 for any other table becomes 2, and other
 * values pass through. The two-argument constructors request 1, so they give 1 for listed tables
 * and 2 for the rest.
 */
package com.solnebex.entity;

import com.solnebex.db.CreateTables;

import java.util.Arrays;
import java.util.List;

public class SqlStore extends BaseEntity {

    private String sql;
    private String resql;
    private String deviceId;
    private String tableName;
    private String dirty = "Y";
    private String updatedAt;
    private Integer priority = Integer.MIN_VALUE;

    //1: immediately, 2: normal
    private List<String> topPriorityTables = Arrays.asList(CreateTables.TABLES.BILLS.name(), CreateTables.TABLES.ORDERS.name(),
            CreateTables.TABLES.ORDER_ITEMS.name(), CreateTables.TABLES.CARDS.name(), CreateTables.TABLES.CARD_GUEST.name(),
            CreateTables.TABLES.GUESTS.name(), CreateTables.TABLES.GUESTS_TRANSACTIONS.name());

    /**
     * Leaves sql and tableName null and priority at Integer.MIN_VALUE.
     */
    public SqlStore() {
    }

    public SqlStore(String pSql, String pTableName, Integer pPriority) {
        this.sql = pSql;
        this.tableName = pTableName;

        // The field initializer for topPriorityTables runs before this body, so the list is ready
        // here; names are compared as exact, case-sensitive enum names.
        if(this.topPriorityTables.contains(pTableName)) {
            this.priority = 1;
        } else if(pPriority == 1) {
            this.priority = 2;
        } else {
            this.priority = pPriority;
        }
    }

    public SqlStore(StringBuilder pSql, String pTableName) {
        this(pSql.toString(), pTableName);
    }

    public SqlStore(String pSql, String pTableName) {
        this(pSql, pTableName, 1);
    }

    public SqlStore(StringBuilder pSql, String pTableName, Integer pPriority) {
        this(pSql.toString(), pTableName, pPriority);
    }

    /**
     * Reads and writes the id field inherited from BaseEntity.
     */
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer pId) {
        this.id = pId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String pSql) {
        this.sql = pSql;
    }

    public String getResql() {
        return resql;
    }

    public void setResql(String pResql) {
        this.resql = pResql;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String pDeviceId) {
        this.deviceId = pDeviceId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String pTableName) {
        this.tableName = pTableName;
    }

    public String getDirty() {
        return dirty;
    }

    public void setDirty(String pDirty) {
        this.dirty = pDirty;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Sets the value directly, bypassing the table-based rule in the constructor.
     */
    public void setPriority(Integer pPriority) {
        this.priority = pPriority;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
