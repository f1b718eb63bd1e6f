/*
 * Resolves a string resource by id. When App.isShopAir() is true, a fixed set of ids is swapped
 * for other resources; every other id, and every id outside that mode, returns the requested text
 * unchanged.
 */
package com.solnebex.util;

import com.solnebex.App;
import com.solnebex.R;

public class SchemeHelper {

    public static String getString(int resId) {
        if (App.isShopAir()) {
            if (resId == R.string.waiter_tablet) {
                return App.getContext().getResources().getString(R.string.shopair);
            } else if (resId == R.string.order_to_move_tables) {
                return App.getContext().getResources().getString(R.string.customers);
            } else if (resId == R.string.header_tables) {
                return App.getContext().getResources().getString(R.string.main_screen);
            } else if (resId == R.string.unpaid_bills || resId == R.string.guests) {
                return App.getContext().getResources().getString(R.string.regular_guests);
            } else if (resId == R.string.guests_label) {
                return App.getContext().getResources().getString(R.string.regular_guests);
            } else if (resId == R.string.stand) {
                return App.getContext().getResources().getString(R.string.inventory);
            } else if (resId == R.string.order_save) {
                return App.getContext().getResources().getString(R.string.new_buying);
            } else if (resId == R.string.pt_url) {
                return App.getContext().getResources().getString(R.string.sa_url);
            } else {
                return App.getContext().getResources().getString(resId);
            }
        } else {
            return App.getContext().getResources().getString(resId);
        }
    }
}
