package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for NTAG 5 link tag.
 */
public interface INTAG5Link extends INTAG5Boost {
}
