/*
 * Totals a bill's line prices per VAT rate. getVatWrapper walks the bill rows once and skips
 * automatic service charge items. It picks the takeaway or normal rate for each row and adds
 * positive prices into a map sorted by rate. When the bill holds a service charge item, rows
 * flagged for service charge also go into a second map. getServiceChargeBaseValue rebuilds that
 * wrapper and sums a charge derived from each rate's total, and getVatTypePrompt formats a label
 * for one rate.
 */
package com.solnebex.util;

import android.util.Log;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.dto.VatWrapper;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;

import java.util.Map;
import java.util.TreeMap;

public class VatHelper {

    public static VatWrapper getVatWrapper(BillEntity mBillEntity, String TAG) {

        VatWrapper vatWrapper = new VatWrapper();

        Map<Double, Double> vatMap = new TreeMap<>();
        Map<Double, Double> mServiceChargeVatMap = new TreeMap<>();

        // Computed once per bill. Without a service charge item the second map stays empty.
        boolean serviceChargeExclusion = App.billContainsServiceChargeItem(mBillEntity);

        for (ItemRowEntity itemRowEntity : mBillEntity.getBillItems()) {

            // Automatic service charge rows never enter either map; they are only logged.
            if (App.isAutoServiceChargeItem(itemRowEntity.getItemId())) {

                if (serviceChargeExclusion) {
                    double vatValue = itemRowEntity.getItem().getVat();
                    Log.d(TAG, App.getContext().getResources().getString(R.string.service_charge) + ": " + vatValue + " - " + mBillEntity.getAutoServiceChargePrice());
                }

            } else {

                // Bills whose togo flag is Y use the takeaway rate. A null rate later drops the
                // row from both maps.
                Double vat = ("Y".equals(mBillEntity.getTogo()) ? itemRowEntity.getItem().getVatTogo() : itemRowEntity.getItem().getVat());

                // Service-charge-typed items take the bill's auto service charge price; every
                // other line takes its row price, which getPrice works out from freePrice for
                // free-price items.
                Double finalPrice = (itemRowEntity.getItem().getQuantityId()==QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()
                        ? mBillEntity.getAutoServiceChargePrice()
                        : itemRowEntity.getPrice());

                // Zero and negative prices are left out. Rows of 500 and 300 at rate 27.0 and 200
                // at 5.0 give {5.0=200, 27.0=800}, with keys ascending because the map is a
                // TreeMap.
                if (finalPrice > 0) {

                    Double old = 0.0;

                    if (vat != null) {

                        if (vatMap.containsKey(vat)) old = vatMap.get(vat);

                        Log.d(TAG, vat + " - " + finalPrice);
                        Log.d(TAG, vat + " - " + old + " - " + finalPrice);
                        vatMap.put(vat, old + finalPrice);

                        /* Service Charge VAT */
                        if (serviceChargeExclusion && itemRowEntity.isServiceChargeYn()) {

                            Double old1 = 0.0;

                            if (mServiceChargeVatMap.containsKey(vat)) old1 = mServiceChargeVatMap.get(vat);

                            mServiceChargeVatMap.put(vat, old1 + finalPrice);
                        }

                    }
                }
            }
        }

        vatWrapper.setVatMap(vatMap);
        vatWrapper.setServiceChargeVatMap(mServiceChargeVatMap);

        return vatWrapper;
    }

    public static String getVatTypePrompt(String prefix, Double vatValue){

        StringBuilder vatStringBuilder = new StringBuilder();

        if(Util.isSet(prefix)){
            vatStringBuilder.append(prefix);
            vatStringBuilder.append(" ");
        }

        // A formatted rate of one character gets two spaces instead of one, so one- and
        // two-character rates take the same width.
        String vatSpace = (PriceFormatter.getIntegerPrice(vatValue).length() < 2 ? "  " : " ");

        vatStringBuilder.append(App.getContext().getResources().getString(R.string.vat))
                .append(vatSpace)
                .append(PriceFormatter.getIntegerPrice(vatValue))
                .append("%");

        return  vatStringBuilder.toString();
    }

    public static Double getServiceChargeBaseValue(BillEntity mBillEntity, String TAG) {

        VatWrapper vatWrapper = getVatWrapper(mBillEntity, TAG);

        Double serviceChargeBaseValue = 0.0;

        // Iterates the per-rate totals, not the rate keys. Each total goes through
        // App.getServiceChargeAmount and is turned into an integer by PriceFormatter before it is
        // added. An empty map gives 0.0.
        for (Map.Entry<Double, Double> entry : vatWrapper.getServiceChargeVatMap().entrySet()) {

            Double vatValue = entry.getValue();
            Double vatBaseValue = Double.valueOf(PriceFormatter.getIntegerPriceInInt(App.getServiceChargeAmount(vatValue)));
            serviceChargeBaseValue += vatBaseValue;
        }

        Log.d("VatHelper", "serviceChargeBaseValue: " + serviceChargeBaseValue);

        return serviceChargeBaseValue;
    }

}
