/*
 * Declares one setup method an implementing activity provides for its header buttons.
 */
package com.solnebex.interfaces;

public interface ActivityInterface {

    void initHeaderButtons();
}
