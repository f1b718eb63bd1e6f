/*
 * Empty interface; implementing it adds no methods to a class.
 */
package com.solnebex.interfaces;

public interface Printable {

}
