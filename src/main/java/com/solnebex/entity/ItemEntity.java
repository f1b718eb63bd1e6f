/*
 * Holds one item's settings as a bean with a getter and setter for each field and no logic of its
 * own. ItemRowEntity reads quantityId to choose how a row is priced and compared, matching it
 * against the SERVICE_CHARGE, SZABADARAS and MERLEGES quantity types, so that field changes the
 * behaviour of every row that carries this item.
 */
package com.solnebex.entity;

public class ItemEntity extends BaseEntity {

    private String name;

    private Integer categoryId;

    private Integer ntakCategory;

    private Integer ntakCatId;

    private Integer ntakUnit;

    private Double ntakQuantity;

    private Double priceIn;

    /**
     * ItemRowEntity prices rows from its own itemPrice and freePrice, not from this value.
     */
    private Double priceOut;

    private String attribute;

    /**
     * Stored as a Double; nothing here fixes whether it is a percent or a fraction.
     */
    private Double vat;

    /**
     * A second rate kept beside vat; this class does not choose between them.
     */
    private Double vatTogo;

    private String recipe;

    private String stand;

    /**
     * Every ItemRowEntity that holds this item calls equals on it, so it must be non-null once the
     * item is attached to a row.
     */
    private Integer quantityId;

    private Integer optimalAmount;

    private String picDirty;

    /**
     * Flags such as visible and picDirty are kept as strings, not booleans.
     */
    private String visible;

    private Integer sort;

    private String updatedAt;

    /**
     * Timestamps are plain strings, as in BillEntity, with no parsing here.
     */
    private String deletedAt;
    private String barcode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getNtakCategory() {
        return ntakCategory;
    }

    public void setNtakCategory(Integer ntakCategory) {
        this.ntakCategory = ntakCategory;
    }

    public Integer getNtakCatId() {
        return ntakCatId;
    }

    public void setNtakCatId(Integer ntakCatId) {
        this.ntakCatId = ntakCatId;
    }

    public Integer getNtakUnit() {
        return ntakUnit;
    }

    public void setNtakUnit(Integer ntakUnit) {
        this.ntakUnit = ntakUnit;
    }

    public Double getNtakQuantity() {
        return ntakQuantity;
    }

    public void setNtakQuantity(Double ntakQuantity) {
        this.ntakQuantity = ntakQuantity;
    }

    public Double getPriceIn() {
        return priceIn;
    }

    public void setPriceIn(Double priceIn) {
        this.priceIn = priceIn;
    }

    public Double getPriceOut() {
        return priceOut;
    }

    public void setPriceOut(Double priceOut) {
        this.priceOut = priceOut;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public Double getVat() {
        return vat;
    }

    public void setVat(Double vat) {
        this.vat = vat;
    }

    public Double getVatTogo() {
        return vatTogo;
    }

    public void setVatTogo(Double vatTogo) {
        this.vatTogo = vatTogo;
    }

    public String getRecipe() {
        return recipe;
    }

    public void setRecipe(String recipe) {
        this.recipe = recipe;
    }

    public String getStand() {
        return stand;
    }

    public void setStand(String stand) {
        this.stand = stand;
    }

    /**
     * ItemRowEntity compares this with QUANTITY_TYPE_ENUM ids in getPrice, getBillingItemPrice and
     * equals.
     */
    public Integer getQuantityId() {
        return quantityId;
    }

    public void setQuantityId(Integer quantityId) {
        this.quantityId = quantityId;
    }

    public Integer getOptimalAmount() {
        return optimalAmount;
    }

    public void setOptimalAmount(Integer optimalAmount) {
        this.optimalAmount = optimalAmount;
    }

    public String getPicDirty() {
        return picDirty;
    }

    public void setPicDirty(String picDirty) {
        this.picDirty = picDirty;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
