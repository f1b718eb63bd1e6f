/*
 * Robolectric tests of the NFC screen that saves armbands. A first scan stores the card with a
 * validity in milliseconds taken from the minutes passed in. A later scan of the same card offers
 * to reactivate it and replaces its row. Foreground dispatch is switched on and off with the
 * screen's resume and pause. armbandScreen builds the screen, and cards arrive as new intents
 * built by Tablet.card.
 */
package com.solnebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.solnebex.activities.NfcEquipmentSaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NfcTest {

    /** An armband for 30 minutes: registered on the first scan, reactivated on a later one. */
    @Test
    public void armbandIsRegisteredAndThenReactivated() throws Exception {
        Tablet.install("nfc-armband");
        ActivityController<NfcEquipmentSaveActivity> first = armbandScreen("30");
        // Save stays disabled until a card has been read.
        assertFalse(first.get().findViewById(R.id.button_save).isEnabled());
        first.newIntent(Tablet.card(new byte[]{0x04, 0x11, 0x22, 0x33}));
        assertEquals(first.get().getString(R.string.successful_authentication), Tablet.text(first.get(), R.id.msg_line));
        Tablet.click(first.get(), R.id.button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(first.get()).getResultCode());
        assertTrue(first.get().isFinishing());
        // After saving, the card is in the local table under its serial and its insert is queued;
        // the validity is 30 minutes in milliseconds, 30 × 60 × 1000 = 1800000.
        assertEquals("4173451", App.getDao().checkCardExist("4173451"));
        Tablet.assertQueued("INSERT INTO cards (uid, type ,validity) VALUES ('4173451', 'MIFARE_C1' ,'1800000')", true);

        // A second screen, now for 60 minutes, scans the same card.
        ActivityController<NfcEquipmentSaveActivity> again = armbandScreen("60");
        again.newIntent(Tablet.card(new byte[]{0x04, 0x11, 0x22, 0x33}));
        // A card that is already stored turns the message into the reactivation question and the
        // save button into yes.
        assertEquals(again.get().getString(R.string.armband_reactivate), Tablet.text(again.get(), R.id.msg_line));
        assertEquals(again.get().getString(R.string.yes), Tablet.text(again.get(), R.id.button_save));
        Tablet.click(again.get(), R.id.button_save);
        assertEquals(Activity.RESULT_OK, shadowOf(again.get()).getResultCode());
        // Reactivation queues a delete of the old row before a new insert with 60 × 60 × 1000 =
        // 3600000.
        Tablet.assertQueued(" DELETE FROM cards WHERE uid = '4173451'", true);
        Tablet.assertQueued("INSERT INTO cards (uid, type ,validity) VALUES ('4173451', 'MIFARE_C1' ,'3600000')", true);
    }

    /**
     * With an enabled adapter the resumed screen gets the tags, as ACTION_TAG_DISCOVERED to its
     * onNewIntent, until it pauses; a disabled adapter is left alone.
     */
    @Test
    public void foregroundDispatchFollowsTheResumedScreen() throws Exception {
        // FEATURE_NFC gives the tablet an adapter; the adapter is still off, so the resume in
        // setup enables no dispatch.
        Tablet.install("nfc-dispatch", PackageManager.FEATURE_NFC);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        ActivityController<NfcEquipmentSaveActivity> screen = armbandScreen("30");
        assertNull(adapter.getEnabledActivity());
        // Pausing first lets the resume below run again once the adapter is on.
        screen.pause();

        adapter.setEnabled(true);
        screen.resume();
        assertSame(screen.get(), adapter.getEnabledActivity());
        // The dispatch intent targets this same screen with SINGLE_TOP, so a tag reaches the
        // running instance through onNewIntent instead of starting a second one.
        PendingIntent dispatch = adapter.getIntent();
        Intent delivered = shadowOf(dispatch).getSavedIntent();
        assertEquals(NfcEquipmentSaveActivity.class.getName(), delivered.getComponent().getClassName());
        assertTrue((delivered.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(dispatch.isActivity());

        screen.pause();
        // Pausing disables dispatch for the same screen that had it.
        assertSame(screen.get(), adapter.getDisabledActivity());
    }

    /**
     * The minutes travel as a string extra; setup drives the screen through create, start and
     * resume, so it is ready for a card.
     */
    private static ActivityController<NfcEquipmentSaveActivity> armbandScreen(String minutes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcEquipmentSaveActivity.class);
        intent.putExtra("itemAttributeIntentValue", minutes);
        return Robolectric.buildActivity(NfcEquipmentSaveActivity.class, intent).setup();
    }
}
