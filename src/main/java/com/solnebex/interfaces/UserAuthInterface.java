/*
 * Empty interface declaring no methods, so implementers have nothing to override.
 */
package com.solnebex.interfaces;

public interface UserAuthInterface {
}
