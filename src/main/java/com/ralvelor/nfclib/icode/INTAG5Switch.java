package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for NTAG 5 switch tag.
 */
public interface INTAG5Switch extends INTAG5Boost {
    /**
     * The value is set and read back as an NTAG5Constants.HostConf.
     */
    void setHostIfConfiguration(byte flags, NTAG5Constants.HostConf hostConf);

    NTAG5Constants.HostConf getHostIfConfiguration(byte flags);
}
