/*
 * Collects a delivery guest's name, phone and address in a pop-up, stores them, and opens
 * OrderTakerActivity for a new delivery order. Save first requires a name and an address.
 * saveGuest then writes the guest through dao, uses the returned id for a GuestsAddressEntity, and
 * clears the form. The same id and this device's getDeviceId_2 value go to createOrder and to
 * OrderTakerActivity, so the order is keyed to the guest just saved.
 */
package com.solnebex.activities.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.PopUpFrameworkActivity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

public class DeliveryActivity extends PopUpFrameworkActivity {

    private static final String TAG = DeliveryActivity.class.getSimpleName();
    /**
     * Null until the first save. clearInputFields replaces it with a new GuestEntity, so a later
     * save starts from an empty entity rather than the previous guest.
     */
    protected GuestEntity guest;

    @BindView(R.id.button_save) protected Button buttonSave;
    @BindView(R.id.button_guest_cancel)protected Button buttonCancel;

    @BindView(R.id.guest_phone_input) protected EditText guestPhoneInput;
    @BindView(R.id.guest_name_input) protected EditText guestNameInput;
    /**
     * Bound to the guest_country id; saveGuestAddress stores this text with setZip.
     */
    @BindView(R.id.guest_country_input) protected EditText guestZipInput;
    @BindView(R.id.guest_city_input) protected EditText guestCityInput;
    @BindView(R.id.guest_address_input) protected EditText guestAddressInput;
    @BindView(R.id.guest_comment_input) protected EditText guestCommentInput;

    @BindView(R.id.guest_phone) protected TextView phoneView;
    @BindView(R.id.guest_country) protected TextView zipView;
    @BindView(R.id.guest_city) protected TextView cityView;
    @BindView(R.id.guest_address) protected TextView addressView;
    @BindView(R.id.guest_comment) protected TextView commentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delivery_dialog);
        ButterKnife.bind(this);

        initPage();
    }

    protected void initPage() {

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (validateSave()) {
                        handleButtonSave();
                    }
                } catch (Exception ex) {
                    handleException(TAG, "buttonSave", ex);
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void handleButtonSave() throws Exception {

        int guestId = saveGuest();
        openOrderTakerActivity(guestId);
    }

    private int saveGuest() throws Exception {

        if(guest == null) guest = new GuestEntity();
        guest.setName(guestNameInput.getText().toString());
        // Phone is copied only while its input is visible, so a hidden field leaves the entity's
        // phone as it was.
        if (guestPhoneInput.getVisibility() == View.VISIBLE) {
            guest.setPhone(guestPhoneInput.getText().toString());
        }
        guest.setRegular("D");
        guest.setDeviceId(getDeviceId_2());
        // The id returned by dao is written back so that saveGuestAddress can link the address to
        // this guest.
        int guestId = dao.saveGuest(guest);
        guest.setId(guestId);
        saveGuestAddress(guest);
        // Clearing happens after both writes, so an exception in either one leaves the form
        // filled.
        clearInputFields();
        return guestId;
    }

    private void saveGuestAddress(GuestEntity guest) throws Exception {

        GuestsAddressEntity guestAddress = new GuestsAddressEntity();
        guestAddress.setDeviceId(getDeviceId_2());
        guestAddress.setGuestId(guest.getId());
        guestAddress.setGuestDeviceId(guest.getDeviceId());
        guestAddress.setZip(guestZipInput.getText().toString());
        guestAddress.setCity(guestCityInput.getText().toString());
        guestAddress.setAddress(guestAddressInput.getText().toString());
        guestAddress.setComment(guestCommentInput.getText().toString());
        dao.saveGuestAddress(guestAddress);
    }

    protected void clearInputFields() {

        guestNameInput.setText("");
        guestPhoneInput.setText("");
        guestZipInput.setText("");
        guestCityInput.setText("");
        guestAddressInput.setText("");
        guestCommentInput.setText("");
        guestPhoneInput.setText("");
        guest = new GuestEntity();
    }

    private void openOrderTakerActivity(int guestId) throws Exception {

        // The order is created before the activity starts, using the delivery open type's ordinal
        // and the guest id as text; the same ordinal and id go into the extras.
        createOrder(FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal(),String.valueOf(guestId), getDeviceId_2());
        Intent intent = new Intent(getApplication(), OrderTakerActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("openType", FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal());
        extras.putInt("openEntityId", guestId);
        extras.putString("openEntityDeviceId", getDeviceId_2());
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Only name and address are mandatory; phone, zip, city and comment may be left blank.
     */
    public boolean validateSave() {

        if (Util.isSet(guestNameInput.getText().toString()) == false
                || Util.isSet(guestAddressInput.getText().toString()) == false) {
           ToastUtils.showAlert(R.string.delivery_mandatory_fields);
            return false;
        }

        return true;
    }
}
