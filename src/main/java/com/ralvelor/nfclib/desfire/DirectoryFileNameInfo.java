package com.ralvelor.nfclib.desfire;

/**
 * Represents the information containing the application ID, File ID and the Name of the file.
 */
public class DirectoryFileNameInfo {
    private final int mAID;
    private final int mFID;
    private final byte[] mName;

    /**
     * Instantiates a new directory file name info.
     *
     * @param aid the AID
     * @param fid the FID
     * @param dfName the df name
     */
    public DirectoryFileNameInfo(int aid, int fid, byte[] dfName) {
        mAID = aid;
        mFID = fid;
        mName = dfName;
    }

    /**
     * Returns the AID
     * @return AID
     */
    public final int getAID() {
        return mAID;
    }

    /**
     * Returns the FID
     * @return FID
     */
    public final int getFID() {
        return mFID;
    }

    /**
     * returns the name as string format
     *
     * @return name in string
     */
    public final String getDFNameAsString() {
        return new String(mName);
    }

    /**
     * returns the name as byte array
     *
     * @return name in byte array
     */
    public final byte[] getDFNameAsByteArray() {
        return mName;
    }
}
