/*
 * Pop-up that identifies a regular guest by NFC card and approves them to pay a bill. onNewIntent
 * turns each discovered tag into a serial. getUserByCardUUID looks the guest up through the DAO
 * and shows their name and balance. isBalanceEnough then compares the balance with the bill after
 * the guest's discount. OK is enabled only when the balance covers that amount; pressing it
 * returns the guest's id and device id with RESULT_OK.
 */
package com.solnebex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnebex.R;
import com.solnebex.entity.GuestEntity;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

public class RegularGuestAuthActivity extends PopUpFrameworkActivity {
    private static final String TAG = "RegularGuestAuthActivity";

    private TextView msgLine;
    private TextView guestName;
    private TextView balance;

    private Button buttonOk;
    private Button buttonCancel;

    /**
     * Replaced with a fresh GuestEntity by clearInputFields, then with the DAO result, which is
     * null when no guest matches the card.
     */
    private GuestEntity guest;

    private Double billAmount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regular_guest_auth_dialog);

        msgLine = findViewById(R.id.msg_line);
        guestName = findViewById(R.id.guest_name);
        balance = findViewById(R.id.balance);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getDouble yields 0.0 when the key is absent, so a guest with any non-negative
            // balance passes the check.
            billAmount = extras.getDouble("billAmountIntentValue");
        }

        buttonOk = findViewById(R.id.button_ok);
        // Stays disabled until a card read finds a guest whose balance is enough.
        buttonOk.setEnabled(false);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonOk();
            }
        });

        buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearInputFields();

        if (!isTabletScreen()) {
            LinearLayout layout = findViewById(R.id.regular_guest_auth_layout);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(params);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        buttonOk.setWidth(buttonCancel.getWidth());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final String action = intent.getAction();
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            try {
                // The serial is logged at debug level; a failing read or lookup only prints a
                // stack trace.
                String uuId = Util.bytesToGarconSerial(tag.getId());
                showUserDetails(uuId);
                Log.d("[ReadCardTools]", "Serial Number: " + uuId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showAlert("ERROR");
        }
    }

    private void showUserDetails(String uuId) throws Exception {
        getUserByCardUUID(uuId);
    }

    private void getUserByCardUUID(String card_uuid) throws Exception {
        // Clearing first resets the message and text fields, so a previous guest's details are not
        // left on screen after a new read.
        clearInputFields();
        guest = dao.getGuestByCardUID(card_uuid);
        if (guest != null) {
            msgLine.setText(getResources().getString(R.string.successful_authentication));
            guestName.setText(guest.getName());
            // intValue drops the fraction before formatting, so a balance of 950.75 is shown as
            // 950.
            balance.setText(PriceFormatter.getIntegerPrice(guest.getBalance().intValue()) + " " + getResources().getString(R.string.currency));

            if (isBalanceEnough()) {
                buttonOk.setEnabled(true);
                balance.setBackgroundColor(Color.TRANSPARENT);
            } else {
                buttonOk.setEnabled(false);
                // The red background marks a balance that does not cover the discounted bill.
                balance.setBackgroundColor(getResources().getColor(R.color.red));
            }

        } else {
            msgLine.setText(getResources().getString(R.string.unsuccessful_authentication));
        }
    }

    private boolean isBalanceEnough() {
        // the guest's discount is applied to a copy so repeated card reads don't compound it
        Double amount = billAmount;
        // Only a positive discount counts, read as a whole percentage. A bill of 1000 with
        // discount 10 becomes 1000 - 1000 × 0.10 = 900, so a balance of 950 passes and 850 fails.
        if (Util.isSet(guest.getDiscount()) && guest.getDiscount().intValue() > 0) {
            amount = amount - (amount * (Double.valueOf(guest.getDiscount().intValue()) / 100));
        }
        return guest.getBalance() >= amount;
    }

    private void handleButtonOk() {
        try {
            // The two extras are what the caller receives with RESULT_OK; any exception goes to
            // handleException and leaves the pop-up open.
            if (Util.isSet(guest.getId())) {
                ToastUtils.show(R.string.successful_authentication);
                Intent intent = new Intent();
                intent.putExtra("regularGuestSelectedId", guest.getId());
                intent.putExtra("regularGuestSelectedDeviceId", guest.getDeviceId());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.showAlert(getResources().getString(R.string.unsuccessful_authentication));
            }
        } catch (Exception e) {
            handleException(TAG, "handleButtonOk", e);
        }
    }


    private void clearInputFields() {
        msgLine.setText(getResources().getString(R.string.connect_card_to_device));
        guestName.setText(null);
        balance.setText(null);
        guest = new GuestEntity();
    }

}
