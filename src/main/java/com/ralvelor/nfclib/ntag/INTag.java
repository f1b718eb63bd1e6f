/*
 * Declares the page-numbered operations shared by the NTAG tags: reading and writing pages and
 * NDEF messages, locking pages and blocking their static locks, clearing, Type 2 Tag formatting
 * and the first and last user page, on top of ICard plus a reader accessor.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * Operations common to all NTAG (NFC Forum Type 2) tags.
 */
public interface INTag extends ICard {
    IReader getReader();

    int getFirstUserpage();

    int getLastUserPage();

    void lockPage(int pageNo);

    void blockStaticLocking(int pageNo);

    boolean isPageLocked(int pageNo);

    byte[] read(int pageNo);

    INdefMessage readNDEF();

    void write(int pageNo, byte[] data);

    void writeNDEF(INdefMessage ndefMessage);

    void clear();

    void formatT2T();

    void formatT2T(int bytePerPage, byte lTMode, byte accessMode);

    boolean isT2T();

    void writeOTPBytes(byte[] buffer);

    void lockTheBlockingOfAllStaticPagesAndCCPage();
}
