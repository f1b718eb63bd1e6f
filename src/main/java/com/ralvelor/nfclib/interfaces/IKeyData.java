package com.ralvelor.nfclib.interfaces;

/**
 * Key material handed to the crypto classes.
 */
public interface IKeyData {
}
