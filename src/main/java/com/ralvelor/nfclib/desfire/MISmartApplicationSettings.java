package com.ralvelor.nfclib.desfire;

/**
 * This class holds the DAM slot and quota limit settings of an application.
 *
 */
public class MISmartApplicationSettings {

    private byte[] damSlotNo;

    private byte damSlotVersion;

    private byte[] quotaLimit;


    /**
     * Fetch the slot number.
     *
     * @return slot number
     */
    public byte[] getDamSlotNo() {
        return damSlotNo;
    }

    /**
     * Set the slot number.
     *
     * @param damSlotNo slot number
     */
    public void setDamSlotNo(byte[] damSlotNo) {
        this.damSlotNo = damSlotNo;
    }

    /**
     * Fetch the slot version
     *
     * @return slot version
     */
    public byte getDamSlotVersion() {
        return damSlotVersion;
    }

    /**
     * Set the slot version
     *
     * @param damSlotVersion slot version
     */
    public void setDamSlotVersion(byte damSlotVersion) {
        this.damSlotVersion = damSlotVersion;
    }

    /**
     * Fetch the quota limit information
     *
     * @return quota limit
     */
    public byte[] getQuotaLimit() {
        return quotaLimit;
    }

    /**
     * Set the quota limit information
     *
     * @param quotaLimit quota limit
     */
    public void setQuotaLimit(byte[] quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

}
