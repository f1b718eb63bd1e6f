package com.solnebex.util;

/**
 * Constants shared by the app: the client_log entry types and the client schemes.
 */
public class Const {

    /**
     * Names of client_log entries.
     */
    public enum LOG_TYPES {
        /**
         * Constants are used by name, so renaming one changes the logged type.
         */
        INFO, EXCEPTION, PING
    }

    /**
     * Client schemes sent by the server: wt for the waiter tablet, sa for ShopAir.
     */
    public enum CLIENT_SCHEME {
        /**
         * Lowercase to match the scheme strings; Enum.valueOf is case-sensitive.
         */
        wt, sa
    }
}
