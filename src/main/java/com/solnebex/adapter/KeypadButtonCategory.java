/*
 * Key categories that KeypadAdapter switches on to style each key.
 */
package com.solnebex.adapter;

public enum KeypadButtonCategory {
	NUMBER, PAYMENT_METHOD, FUNCTION, DUMMY, CLEAR, INVISIBLE, PAY, PRINT
}
