/*
 * Lists the payment keypad's keys, each tagged with a KeypadButtonCategory. The digits are NUMBER;
 * CASH, BANK, OTHER and REGULAR_CUSTOMER are PAYMENT_METHOD; SERVICE_CHARGE, BILLINGS,
 * ITEM_DISCOUNT and DISCOUNT are FUNCTION. Declaration order fixes the order returned by values().
 */
package com.solnebex.entity;

import com.solnebex.adapter.KeypadButtonCategory;

public enum KeypadButton {
  BACKSPACE(KeypadButtonCategory.CLEAR),
  SERVICE_CHARGE(KeypadButtonCategory.FUNCTION),
  REGULAR_CUSTOMER(KeypadButtonCategory.PAYMENT_METHOD),
  ZERO(KeypadButtonCategory.NUMBER), ONE(KeypadButtonCategory.NUMBER),
  TWO(KeypadButtonCategory.NUMBER), THREE(KeypadButtonCategory.NUMBER),
  FOUR(KeypadButtonCategory.NUMBER), FIVE(KeypadButtonCategory.NUMBER),
  SIX(KeypadButtonCategory.NUMBER), SEVEN(KeypadButtonCategory.NUMBER),
  EIGHT(KeypadButtonCategory.NUMBER), NINE(KeypadButtonCategory.NUMBER),
  ENTER(KeypadButtonCategory.PAY),
  CASH(KeypadButtonCategory.PAYMENT_METHOD),
  BANK(KeypadButtonCategory.PAYMENT_METHOD),
  OTHER(KeypadButtonCategory.PAYMENT_METHOD),
  DUMMY(KeypadButtonCategory.DUMMY),
  INVISIBLE(KeypadButtonCategory.INVISIBLE),
  PRINT(KeypadButtonCategory.PRINT),
  BILLINGS(KeypadButtonCategory.FUNCTION),
  ITEM_DISCOUNT(KeypadButtonCategory.FUNCTION),
  DISCOUNT(KeypadButtonCategory.FUNCTION);

  /**
   * A public field assigned in the constructor and read directly by callers.
   */
  public KeypadButtonCategory mCategory;

  KeypadButton(KeypadButtonCategory category) {
    mCategory = category;
  }
}
