/*
 * Plain holder of a floor-plan table: its grid position, name, visibility flag and the amount open
 * on it, with id and creation time inherited from BaseEntity. The visible flag can be set but not
 * read back here.
 */
package com.solnebex.entity;

/**
 * A table of the floor plan with its position and the money open on it.
 */
public class DeskEntity extends BaseEntity {
    private Integer posX;
    private Integer posY;
    private String name;
    private String visible;
    /**
     * Boxed Double, so it stays null until setMoneyOn is called.
     */
    private Double moneyOn;

    public Integer getPosX() {
        return posX;
    }

    public void setPosX(Integer posX) {
        this.posX = posX;
    }

    public Integer getPosY() {
        return posY;
    }

    public void setPosY(Integer posY) {
        this.posY = posY;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Double getMoneyOn() {
        return moneyOn;
    }

    public void setMoneyOn(Double moneyOn) {
        this.moneyOn = moneyOn;
    }
}
