/*
 * Adds to INTag the NTAG203 counter, dynamic block-of-page locking and read-only calls;
 * getCardDetails returns NTag203x.CardDetails, which NTag210.CardDetails extends.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG203 operations.
 */
public interface INTag203x extends INTag {
    NTag203x.CardDetails getCardDetails();

    int counterRead();

    void counterIncrement(int value);

    void lockBlockOfPage(int page);

    void blockDynamicLocking(int page);

    boolean isBlockOfPageLocked(int page);

    void makeCardReadOnly();

    void disableLockingAndConfiguration();

    void lockTheBlockingOfAllDynamicPages();
}
