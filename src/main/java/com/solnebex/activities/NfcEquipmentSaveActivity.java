/*
 * Pop-up that records an NFC armband in the DAO, with an expiry taken from the launching intent.
 * Each discovered tag is turned into a serial with Util.bytesToGarconSerial and checked against
 * existing cards. That check sets the message, the save button's text and whether saving
 * reactivates or creates the record. Save stays disabled until a tag has been read, and a
 * successful save returns RESULT_OK and closes the pop-up.
 */
package com.solnebex.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnebex.R;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.concurrent.TimeUnit;

public class NfcEquipmentSaveActivity extends PopUpFrameworkActivity {
    private static final String TAG = "NfcEquipmentSaveActivity";

    private TextView msgLine;

    private Button buttonSave;
    private Button buttonCancel;

    private String itemAttribute;
    private String uuId;
    private boolean reactivateCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_equipment_save_dialog);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Holds the expiry in minutes as a string. saveCard converts it, so a missing or bad
            // extra only surfaces when saving.
            itemAttribute = extras.getString("itemAttributeIntentValue");
        }

        msgLine = findViewById(R.id.msg_line);

        buttonSave = findViewById(R.id.button_save);
        // Enabled only in onNewIntent after uuId is assigned, so saveCard never runs without a
        // uuId.
        buttonSave.setEnabled(false);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonSave();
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

        // On phones the pop-up layout is stretched to the parent's width; tablets keep the width
        // from the layout file.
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
        buttonSave.setWidth(buttonCancel.getWidth());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final String action = intent.getAction();
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            try {
                uuId = Util.bytesToGarconSerial(tag.getId());

                buttonSave.setEnabled(true);
                // Reset on every read so an earlier tag's reactivation choice cannot carry over to
                // this one.
                reactivateCard = false;
                if (Util.isSet(dao.checkCardExist(uuId))) {
                    msgLine.setText(getResources().getString(R.string.armband_reactivate));
                    buttonSave.setText(getResources().getString(R.string.yes));
                    reactivateCard = true;
                } else {
                    msgLine.setText(getResources().getString(R.string.successful_authentication));
                    buttonSave.setText(getResources().getString(R.string.save));
                }
            } catch (Exception e) {
                // A tag without an id or a failing DAO check is only logged to Crashlytics; no
                // message is shown.
                crashlyticsLog(TAG, "onNewIntent", e);
            }
        } else {
            ToastUtils.showAlert("ERROR");
        }
    }

    private void handleButtonSave() {
        try {
            saveCard();
        } catch (Exception e) {
            handleException(TAG, "handleButtonOk", e);
        }
    }

    private void saveCard() throws Exception {
        // For example, an attribute of "30" gives 30 minutes = 1,800,000 ms, passed to the DAO as
        // a string. A null or non-numeric attribute throws NumberFormatException, which
        // handleButtonSave catches.
        long expiryMillis = TimeUnit.MINUTES.toMillis(Long.valueOf(itemAttribute));
        if (reactivateCard) {
            dao.reactivateCard(uuId, Util.toString(expiryMillis));
        } else {
            dao.saveCard(uuId, Util.toString(expiryMillis));
        }

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private void clearInputFields() {
        msgLine.setText(getResources().getString(R.string.connect_armband_to_device));
    }

}
