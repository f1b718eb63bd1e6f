/*
 * Adds a password, a right id and a remember token to the fields of BaseCustomerEntity. rightId is
 * a plain int that defaults to 0, and nothing here converts it to or from USER_RIGHTS.
 */
package com.solnebex.entity;

public class UserEntity extends BaseCustomerEntity {
    private String password;
    private int rightId;
    private String rememberToken;

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        this.password = pPassword;
    }

    public int getRightId() {
        return rightId;
    }

    public void setRightId(int pRightId) {
        this.rightId = pRightId;
    }

    public String getRememberToken() {
        return rememberToken;
    }

    public void setRememberToken(String pRememberToken) {
        this.rememberToken = pRememberToken;
    }

    /**
     * Right levels carry no explicit ids, only their names and ordinals.
     */
    public enum USER_RIGHTS {
        NONE,
        SUPER_ADMIN,
        BOSS,
        WAITER
    }
}
