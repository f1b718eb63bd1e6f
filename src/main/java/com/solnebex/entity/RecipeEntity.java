/*
 * Links an ingredient id to an item id with a quantity; the fields are private, with no accessors
 * here.
 */
package com.solnebex.entity;

public class RecipeEntity extends BaseEntity {

    private int ingredientsId;
    private int itemId;
    private double quantity;
}
