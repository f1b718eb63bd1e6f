/*
 * Holds a single shared authentication state for the card session: the auth mode, the session data
 * (key number and authentication material) and the strategy object that protects messages. AES
 * sessions need two calls in order: initiateAESSecureMessaging stores session data, then
 * setAESSessionKeysAndCryptoGram switches the mode and installs the AES strategy. A first LRP
 * session is set up in one call. A later LRP session reuses the existing session data and only
 * sets its master key. Changing the key behind the current session, or calling reset, returns to
 * no authentication with a no-protection strategy.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

final class MFPSecureMessagingManager {

    private static final String TAG = "MFPSecureMessagingManager";

    /**
     * Created eagerly, and getIns always returns this one instance, so every caller shares the
     * same state.
     */
    private static final MFPSecureMessagingManager INS = new MFPSecureMessagingManager();

    private ILogger mLogger;

    private MFPSecureSessionData mSecureSessionData;

    private IMFPSecureMessagingType secureMessagingType;

    private MFPCard.AuthState authState;

    MFPSecureMessagingManager() {
        this.authState = MFPCard.AuthState.NoAuth;
        this.secureMessagingType = new NoSecureMessaging();
    }

    public final MFPCard.AuthState getAuthState() {
        return this.authState;
    }

    static MFPSecureMessagingManager getIns() {
        return INS;
    }

    /**
     * Only stores the session data. The auth state and strategy stay as they were until the
     * session keys are set.
     */
    final void initiateAESSecureMessaging(int keyNumber, byte[] authData) {
        this.mSecureSessionData = new MFPSecureSessionData(keyNumber, authData);
    }

    final void setAESSessionKeysAndCryptoGram(byte[] sessionEncKey, byte[] sessionMacKey, ICryptoGram cryptoGram, ICryptoGram sessionCryptoGram) {
        // Without a prior initiateAESSecureMessaging call this returns silently and changes
        // nothing.
        if (this.mSecureSessionData == null)
            return;
        this.authState = MFPCard.AuthState.AESAuthMode;
        this.mSecureSessionData.setSecureSessionKeys(sessionCryptoGram, sessionEncKey, sessionMacKey);
        this.secureMessagingType = new MFPAESSecureMessaging(this.mSecureSessionData, cryptoGram, sessionCryptoGram);
    }

    final void initiateLRPSecureMessaging(int keyNumber, byte[] firstAuthData, byte[] secondAuthData, ICryptoGram cryptoGram) {
        this.mSecureSessionData = new MFPSecureSessionData(keyNumber, firstAuthData, secondAuthData);
        this.authState = MFPCard.AuthState.LRPAuthMode;
        // Only the first LRP session sets the encryption and decryption counter to 1. The
        // non-first path builds its strategy without that call.
        this.secureMessagingType = new MFPLRPSecureMessaging(this.mSecureSessionData, cryptoGram).initializeEncryptionDecryptionCounterBy(1);
    }

    final void initializeNonFirstLRPSecureMessaging(byte[] masterKey, ICryptoGram cryptoGram) {
        // This needs session data left by an earlier initiate call. Otherwise it does nothing and
        // the auth state is unchanged.
        if (this.mSecureSessionData == null)
            return;
        this.authState = MFPCard.AuthState.LRPAuthMode;
        this.mSecureSessionData.setSecureSessionMasterKeyLRP(masterKey);
        this.secureMessagingType = new MFPLRPSecureMessaging(this.mSecureSessionData, cryptoGram);
    }

    final IMFPSecureMessagingType getSecureMessagingType() {
        return this.secureMessagingType;
    }

    final boolean isAuthenticated() {
        // Both NoAuth and Unknown count as not authenticated, and any other state counts as
        // authenticated.
        return (this.authState != MFPCard.AuthState.NoAuth && this.authState != MFPCard.AuthState.Unknown);
    }

    final int getCurrentAuthenticationKeyIndex() {
        // Returns -1 when no session data exists, for example after a reset.
        return (this.mSecureSessionData != null) ? this.mSecureSessionData.getKeyNumber() : -1;
    }

    final void onChangeKeySuccessful(int keyNumber) {
        // Only changing the key that authenticated the current session ends it. For example, with
        // a session on key 0, changing key 2 leaves the session as it is.
        if (this.mSecureSessionData != null && this.mSecureSessionData.getKeyNumber() == keyNumber)
            resetAuthStateAndClearSecureSessionData();
    }

    final void resetAuthStateAndClearSecureSessionData() {
        this.authState = MFPCard.AuthState.NoAuth;
        this.secureMessagingType = new NoSecureMessaging();
        // Drops the session data, so getCurrentAuthenticationKeyIndex returns -1 and both later
        // set-up methods that need existing data do nothing until an initiate call runs again.
        this.mSecureSessionData = null;
    }
}
