package com.ralvelor.nfclib.icode;

/**
 * Constants of the NTAG 5 tags.
 */
public class NTAG5Constants {

    /**
     * Content of a cleared 4-byte block.
     */
    public static final byte[] CLEAR_BLOCK_DATA = new byte[4];

    /**
     * Host interface configuration of NTAG 5 switch.
     */
    public enum HostConf {
        /**
         * Only two values: the host interface is either disabled or GPIO_PWM.
         */
        DISABLED, GPIO_PWM
    }
}
