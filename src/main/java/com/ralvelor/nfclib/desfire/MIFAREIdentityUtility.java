package com.ralvelor.nfclib.desfire;

public class MIFAREIdentityUtility {

    private static MIFAREIdentityUtility mSingleton;

    private MIFAREIdentityUtility() {
    }

    /**
     * Returns the singleton instance of {@link MIFAREIdentityUtility} Object.
     * @return the singleton instance
     */
    public static MIFAREIdentityUtility getInstance() {
        if (mSingleton == null) {
            mSingleton = new MIFAREIdentityUtility();
        }
        return mSingleton;
    }

    public IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(final byte[] fciEntries) {
        return new IdentityFCIInfoForC1Type(fciEntries);
    }

}
