/*
 * Adds the Ultralight C operations to IUltralight: key authentication, block lock state,
 * programming the 3DES key, configuration access and the counter.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE Ultralight C card operations.
 */
public interface IUltralightC extends IUltralight {
    void authenticate(IKeyData key);

    boolean isBlockOfPageLocked(int pageNum);

    void lockBlockOfPage(int pageNum);

    void program3DESkey(byte[] key);

    void configurationMemoryAccess(int lockCtrlbyte, byte cfg);

    int counterRead();

    void counterIncrement(int incVal);

    void lockBlockingOfAllDynamicPages();
}
