/*
 * Stores session and settings values in one private SharedPreferences store through a single
 * editor field that all write methods share. Public writers stage changes on that editor and then
 * commit it. addSharedPref(Map) and addSimpleValue first replace the editor with a fresh one,
 * while the user setters and removals reuse whatever editor is current. Typed writes pick the put
 * method by the value's runtime type. Reads bypass this class: callers take the store from getPref
 * and supply their own defaults, and the public constants are the shared key names.
 */
package com.solnebex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnebex.App;

import java.util.Map;
import java.util.Set;

/**
 * Wraps the private "SolneBexPref" store. Writes use commit(), so they are synchronous and
 * block the calling thread.
 */
public class SessionManager {
    private SharedPreferences pref;
    /**
     * Shared by every write method; anything staged on it but not yet committed is written out by
     * the next commit from any method.
     */
    private SharedPreferences.Editor editor;

    private static final String PREF_NAME = "SolneBexPref";

    public static final String USER_NAME = "userName";

    public static final String USER_ID = "userId";

    public static final String CLIENT_PASSWORD = "password";

    public static final String LANDSCAPE_ORIENTATION = "landscapeOrientation";

    public static final String DIRTY_RECORD_WARNING_4000 = "dirtyRecordWarning4000";
    public static final String DIRTY_RECORD_WARNING_4500 = "dirtyRecordWarning4500";

    public static final String BIG_SIZE_PAY_AMOUNT_PRINT = "bigSizePayAmountPrint";

    public static final String SINGLE_MULTI_USER = "singleMultiUser";
    public static final String CUMULATE_BILL_PRINT = "cumulateBillPrint";

    public static final String CUMULATE_ORDER_PRINT = "cumulateOrderPrint";

    public static final String MULTI_CLIENT_MODE = "multiClientMode";

    public static final String PRINTER_TYPE = "printerType";

    public static final String PRINTER_ERROR = "printerError";
    public static final String BILL_PRINTER_ENABLED = "billPrinterEnabled";
    public static final String ORDER_PRINTER_ENABLED = "orderPrinterEnabled";

    public static final String SYNC_MAX_DELAY = "sync.max.delay";

    public static final String DEVICE_NAME = "deviceName";

    public static final String PRINT_QR_CODE_ENABLED = "printQrCodeEnabled";
    public static final String DISPLAY_QR_CODE_IMAGE = "displayQrCodeImageEnabled";
    public static final String GENERATE_PAYMENT_QR_CODE = "generatePaymentQrCodeEnabled";

    public static final String WORKING_ONLINE = "workingOnline";

    public static final String LAST_DAY_CLOSING_DATE = "lastDayClosingDate";

    /**
     * Opens the store through the application context and prepares the first editor.
     */
    public SessionManager(Context context) {
        pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public static final String DAY_CLOSING_ICON_VISIBLE = "dayClosingIconVisible";

    public static final String SHOW_VAT_GROUPS = "showVatGroups";

    /**
     * Clears both user keys, so setting either the name or the id leaves the other one unset:
     * calling setUserId(5) and then setUserName("a") keeps only the name.
     */
    private void clearUser() {
        editor.remove(USER_ID);
        editor.remove(USER_NAME);
    }

    public void setUserName(final String userName) {
        clearUser();
        editor.putString(USER_NAME, userName);
        editor.commit();
    }

    public void setUserId(final Integer id) {
        clearUser();
        editor.putInt(USER_ID, id);
        editor.commit();
    }

    /**
     * An empty map does nothing. Otherwise every entry is staged and a single commit at the end
     * writes them all. A value that is not Boolean, Float, Integer or Long is cast to String, so
     * any other type, such as Double, throws a ClassCastException.
     */
    public void addSharedPref(Map<String, ?> prefsMap) {
        if (prefsMap.size() > 0) {
            editor = pref.edit();
            final Set<? extends Map.Entry<String, ?>> prefSet = prefsMap.entrySet();
            // The loop variable named pref shadows the store field; inside the loop it refers to
            // the map entry.
            for (Map.Entry<String, ?> pref : prefSet) {
                if (pref.getValue() instanceof Boolean) {
                    addSharedPref(pref.getKey(), (Boolean) pref.getValue());
                } else if (pref.getValue() instanceof Float) {
                    addSharedPref(pref.getKey(), (Float) pref.getValue());
                } else if (pref.getValue() instanceof Integer) {
                    addSharedPref(pref.getKey(), (Integer) pref.getValue());
                } else if (pref.getValue() instanceof Long) {
                    addSharedPref(pref.getKey(), (Long) pref.getValue());
                } else {
                    addSharedPref(pref.getKey(), (String) pref.getValue());
                }
            }
            editor.commit();
        }
    }

    /**
     * Unlike the map variant, a value of any other type, or null, is silently skipped, but commit
     * still runs.
     */
    public <T> void addSimpleValue(String name, T value) {
        editor = pref.edit();
        if (value instanceof Boolean) {
            addSharedPref(name, (Boolean) value);
        } else if (value instanceof Float) {
            addSharedPref(name, (Float) value);
        } else if (value instanceof Integer) {
            addSharedPref(name, (Integer) value);
        } else if (value instanceof Long) {
            addSharedPref(name, (Long) value);
        } else if (value instanceof String) {
            addSharedPref(name, (String) value);
        }
        editor.commit();
    }

    /**
     * These overloads only stage a change; the caller has to commit. A null boxed Boolean, Float,
     * Integer or Long fails when unboxed.
     */
    private void addSharedPref(String key, Boolean value) {
        editor.putBoolean(key, value);
    }

    private void addSharedPref(String key, Float value) {
        editor.putFloat(key, value);
    }

    private void addSharedPref(String key, Integer value) {
        editor.putInt(key, value);
    }

    private void addSharedPref(String key, Long value) {
        editor.putLong(key, value);
    }

    private void addSharedPref(String key, String value) {
        editor.putString(key, value);
    }

    public void removeSharedPref(String name) {
        editor.remove(name);
        editor.commit();
    }

    /**
     * Removes every key in this store, user and settings alike, with a single commit.
     */
    public void removeAllSharedPref() {
        editor.clear();
        editor.commit();
    }

    public SharedPreferences getPref() {
        return pref;
    }

}
