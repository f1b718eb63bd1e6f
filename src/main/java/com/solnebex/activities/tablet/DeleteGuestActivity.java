/*
 * Shows a pop-up that confirms deletion of one guest, identified by an id and a device id from the
 * intent extras. onCreate loads the guest through the inherited dao to display its name. It then
 * wires Delete, which removes the guest, shows a toast and closes, and Cancel, which only closes.
 */
package com.solnebex.activities.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.R;
import com.solnebex.activities.PopUpFrameworkActivity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.util.ToastUtils;

public class DeleteGuestActivity extends PopUpFrameworkActivity {

    private static final String TAG = DeleteGuestActivity.class.getSimpleName();
    @BindView(R.id.button_guest_delete) Button buttonDelete;
    @BindView(R.id.button_guest_cancel) Button buttonCancel;
    /**
     * Holds Integer.MIN_VALUE when no extras arrive; the delete uses whatever value onCreate left
     * here.
     */
    private  int guestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blurs the screen behind the dialog and keeps the soft keyboard hidden, since the dialog
        // has no text input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.delete_guest_dialog);

        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();

        try{

            guestId = Integer.MIN_VALUE;

            if (extras != null) {
                guestId = extras.getInt("openEntityId");
                // openEntityDeviceId is an inherited field, so it keeps its earlier value when
                // there are no extras.
                openEntityDeviceId = extras.getString("openEntityDeviceId");
            }

            GuestEntity guest = dao.getGuest(guestId,openEntityDeviceId);
            TextView guestNameView = (TextView) findViewById(R.id.guest_name);
            guestNameView.setText(guest.getName());

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        deleteGuest();
                        ToastUtils.show(R.string.deleted);
                        finish();
                    } catch (Exception ex) {
                        handleException(TAG, "deleteGuest", ex);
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
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void deleteGuest() throws Exception{

            dao.deleteGuest(guestId,openEntityDeviceId);
    }

}
