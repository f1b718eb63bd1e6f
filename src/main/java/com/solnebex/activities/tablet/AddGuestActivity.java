/*
 * Shows a pop-up form for picking, creating or updating a guest, then opens an order for that
 * guest. The "openType" extra, kept in mOpenType, decides three things: which fields are shown,
 * which are required and how a save is stored. The unpaid-bills mode adds email, phone, a
 * saved-guest spinner and NFC card lookup, and the delivery mode adds phone and an address record.
 * The field guest holds the chosen guest: spinner picks, card scans and saves set it,
 * clearInputFields resets it to null, and saveGuest and the card dialog read it.
 */
package com.solnebex.activities.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.PopUpFrameworkActivity;
import com.solnebex.entity.CardEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddGuestActivity extends PopUpFrameworkActivity {

	private static final String TAG = AddGuestActivity.class.getSimpleName();
	@BindView(R.id.saved_guests)
	protected TextView saveGuestsView;
	@BindView(R.id.guest_spinner)
	protected Spinner spinner;
	@BindView(R.id.guest_email)
	protected TextView emailView;
	@BindView(R.id.guest_phone)
	protected TextView phoneView;
	@BindView(R.id.guest_email_input)
	protected EditText guestEmailInput;
	@BindView(R.id.guest_phone_input)
	protected EditText guestPhoneInput;
	@BindView(R.id.regular_guest_card)
	protected CheckBox regularGuestCard;
	/**
	 * Names shown in the spinner, index-aligned with guestList, so spinner position i stands for
	 * guestList.get(i).
	 */
	protected List<String> spinnerList;
	/**
	 * Saved guests for the spinner; when the loaded list is non-empty, entry 0 is a null
	 * placeholder shown as "-".
	 */
	protected List<GuestEntity> guestList;
	private ArrayAdapter<String> dataAdapter;
	@BindView(R.id.guest_name_input)
	protected EditText guestNameInput;
	@BindView(R.id.button_guest_save)
	protected Button buttonSave;
	@BindView(R.id.button_guest_clear)
	protected Button buttonClear;
	@BindView(R.id.button_guest_cancel)
	protected Button buttonCancel;
	@BindView(R.id.button_guest_open_bill)
	protected Button buttonOpenBill;
	protected boolean unpaidBillsView;
	protected GuestEntity guest;
	/**
	 * Serial of the last scanned NFC card, or "ERROR" when reading it failed; saveCardToGuest
	 * attaches this value.
	 */
	protected String cardUId;
	/**
	 * Ordinal of FrameworkActivity.OPEN_TYPE from the "openType" extra; stays at the int default 0
	 * when the intent has no extras.
	 */
	private int mOpenType;

	@BindView(R.id.guest_zip)
	protected TextView zipView;
	@BindView(R.id.guest_zip_input)
	protected EditText guestZipInput;
	@BindView(R.id.guest_city)
	protected TextView cityView;
	@BindView(R.id.guest_city_input)
	protected EditText guestCityInput;
	@BindView(R.id.guest_address)
	protected TextView addressView;
	@BindView(R.id.guest_address_input)
	protected EditText guestAddressInput;
	@BindView(R.id.guest_comment)
	protected TextView commentView;
	@BindView(R.id.guest_comment_input)
	protected EditText guestCommentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_guest_dialog);
		ButterKnife.bind(this);
		// initPage touches the bound views, so it must run after setContentView and
		// ButterKnife.bind.
		initPage();

	}

	protected void initPage() {
		// The checkbox is display-only; fillForm sets its state from the guest's cards.
		regularGuestCard.setClickable(false);
		regularGuestCard.setEnabled(false);
		buttonOpenBill.setVisibility(View.GONE);
		buttonOpenBill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Opens the chosen guest's unpaid bills; any exception is only printed, so the
					// screen stays open.
					openOrderTakerActivity(FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal(), guest.getId(), guest.getDeviceId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mOpenType = bundle.getInt("openType");
			setUnpaidBillsView(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal());
			// UNPAID_BILLS shows the saved-guest label, spinner, email, phone and card box, and
			// DELIVERY shows phone, zip, city, address and comment; the name input is not changed
			// here. saveGuest later stores email and phone only when their inputs are visible, so
			// these rules also decide what gets saved.
			saveGuestsView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? View.VISIBLE : View.GONE);
			spinner.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? View.VISIBLE : View.GONE);
			emailView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? View.VISIBLE : View.GONE);
			phoneView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() || mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			guestEmailInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? View.VISIBLE : View.GONE);
			guestPhoneInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() || mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			regularGuestCard.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? View.VISIBLE : View.GONE);
			zipView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			guestZipInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			cityView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			guestCityInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			addressView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			guestAddressInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			commentView.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
			guestCommentInput.setVisibility(mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal() ? View.VISIBLE : View.GONE);
		}

		// refreshLists fills the list object returned by getSpinnerList, which the adapter below
		// then wraps, so it has to run first.
		refreshLists();
		dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getSpinnerList());
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(spinnerListener);

		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveGuest();
			}
		});
		buttonClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearInputFields();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		handleShopAir();
	}

	/**
	 * Card scans count only in UNPAID_BILLS mode; in other modes the intent is ignored, and a
	 * non-tag action shows an error alert.
	 */
	protected void onNewIntent(final Intent intent) {
		if (mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
			String action = intent.getAction();
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				try {
					// The tag id bytes become the card serial, which is then matched against saved
					// guests.
					cardUId = Util.bytesToGarconSerial(tagFromIntent.getId());
					handleCardDetect(cardUId);
					Log.d("[ReadCardTools]", "Serial Number: " + cardUId);
				} catch (Exception e) {
					e.printStackTrace();
					cardUId = "ERROR";
				}
			} else {
				ToastUtils.showAlert("ERROR");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_ADD_CARD_TO_GUEST:
				return new AlertDialog.Builder(AddGuestActivity.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(getResources().getString(R.string.want_to_save_card_to_guest))
						.setCancelable(false)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								saveCardToGuest();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
		}
		return null;
	}

	/**
	 * With no guest chosen, the card's owner is loaded into the form, or an alert says the card
	 * has no guest. With a guest chosen, a card already in its list changes nothing, and an
	 * unowned card prompts to attach it. A card owned by another guest fills the form with that
	 * guest, while the guest field itself stays unchanged.
	 */
	protected void handleCardDetect(String cardUID) throws Exception {
		if (guest == null) {
			guest = dao.getGuestByCardUID(cardUID);
			if (guest != null) {
				fillForm(guest);
			} else {
				ToastUtils.showAlert(R.string.no_guest_saved_to_the_card);
			}
		} else {
			if (guest.getCards() == null ||
				guest.getCards().isEmpty() ||
				!hasCard(guest, cardUID)) {
				GuestEntity g = dao.getGuestByCardUID(cardUID);
				if (g == null) {
					showDialog(DIALOG_ADD_CARD_TO_GUEST);
				} else {
					fillForm(g);
				}
			}
		}
	}

	/**
	 * Linear scan of the guest's cards by UID; handleCardDetect checks for a null or empty card
	 * list before calling it.
	 */
	private boolean hasCard(GuestEntity guestEntity, String cardUID) {
		for (CardEntity card : guestEntity.getCards()) {
			if (cardUID.equals(card.getUId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when a card serial is set and a guest is chosen: it stores the card, links it to
	 * the guest, refreshes the form and closes the screen.
	 */
	protected void saveCardToGuest() {
		try {
			if (Util.isSet(cardUId)) {
				if (guest != null) {
					dao.saveCard(cardUId);
					dao.saveCardToGuest(guest, cardUId);
					fillForm(guest);
					ToastUtils.show(R.string.successful_save);
					finish();
				}
			}
		} catch (Exception e) {
			handleException(TAG, "saveCardToGuest", e);
		}
	}

	/**
	 * A trailing "*" marks names saved in unpaid-bills mode. If the loaded guest is "Anna*" and
	 * the input is still "Anna*", the star is stripped to "Anna", so it passes the star check and
	 * is appended again below. A new name typed as "Bob*" is rejected.
	 */
	protected void saveGuest() {
		try {
			String name = guestNameInput.getText().toString();
			if (guest != null && name.equals(guest.getName()) && name.endsWith("*")) {
				name = name.substring(0, name.length() - 1);
			}
			if (validateFieldsFill()) {
				if (!name.contains("*")) {
					// Uniqueness is checked only for new guests, and against the raw input text
					// rather than the stripped name.
					if (guest != null || dao.validateUniqueGuestName(guestNameInput.getText().toString())) {
						if (guest == null) {
							guest = new GuestEntity();
						}
						guest.setName(name);
						if (guestEmailInput.getVisibility() == View.VISIBLE) {
							guest.setEmail(guestEmailInput.getText().toString());
							// The star is added only while the email input is visible, that is in
							// unpaid-bills mode.
							guest.setName(guest.getName() + "*");
						}
						if (guestPhoneInput.getVisibility() == View.VISIBLE) {
							guest.setPhone(guestPhoneInput.getText().toString());
						}
						guest.setRegular(mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal() ? "Y" : "N");
						// An existing device id is kept; only guests without one get this device's
						// id.
						if (!Util.isSet(guest.getDeviceId())) {
							guest.setDeviceId(getDeviceId_2());
						}
						int guestId = dao.saveGuest(guest);
						// The id returned by saveGuest must be on the guest before
						// saveGuestAddress runs, because the address record copies it.
						guest.setId(guestId);
						if (mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal()) {
							saveGuestAddress(guest);
						}
						// The device id is read before clearInputFields(), which sets guest to
						// null.
						String guestDeviceId = guest.getDeviceId();
						clearInputFields();
						openOrderTakerActivity(mOpenType, guestId, guestDeviceId);
						finish();
					} else {
						ToastUtils.showAlert(R.string.guest_name_not_unique);
					}
				} else {
					ToastUtils.showAlert(R.string.star_is_not_allowed_in_guest_name);
				}
			} else {
				ToastUtils.showAlert(R.string.please_fill_the_fields);
			}
		} catch (Exception e) {
			handleException(TAG, "saveGuest", e);
		}
	}

	/**
	 * The address record carries two device ids: this device's and the guest's, together with the
	 * guest id.
	 */
	private void saveGuestAddress(GuestEntity guestEntity) throws Exception {
		GuestsAddressEntity guestAddressEntity = new GuestsAddressEntity();
		guestAddressEntity.setDeviceId(getDeviceId_2());
		guestAddressEntity.setGuestId(guestEntity.getId());
		guestAddressEntity.setGuestDeviceId(guestEntity.getDeviceId());
		guestAddressEntity.setZip(guestZipInput.getText().toString());
		guestAddressEntity.setCity(guestCityInput.getText().toString());
		guestAddressEntity.setAddress(guestAddressInput.getText().toString());
		guestAddressEntity.setComment(guestCommentInput.getText().toString());
		dao.saveGuestAddress(guestAddressEntity);
	}

	/**
	 * Unpaid-bills mode needs name, email and phone; every other mode, delivery included, needs
	 * only the name.
	 */
	protected boolean validateFieldsFill() {
		if (mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
			return Util.isSet(guestNameInput.getText().toString()) &&
					Util.isSet(guestEmailInput.getText().toString()) &&
					Util.isSet(guestPhoneInput.getText().toString());
		} else {
			return Util.isSet(guestNameInput.getText().toString());
		}
	}

	protected AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int id, long arg3) {
			processSpinner(id);
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * The position indexes guestList; position 0 is the null placeholder, which sets guest to null
	 * and blanks the form through fillForm(null).
	 */
	protected void processSpinner(int id) {
		guest = guestList.get(id);
		fillForm(guest);
	}

	private void fillForm(GuestEntity guestEntity) {
		if (guestEntity != null) {
			guestNameInput.setText(guestEntity.getName());
			// getPosition matches by name, so with duplicate names the first one is selected.
			int position = dataAdapter.getPosition(guestEntity.getName());
			spinner.setSelection(position);
		} else {
			guestNameInput.setText("");
		}
		if (mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
			if (guestEntity != null) {
				guestEmailInput.setText(guestEntity.getEmail());
				guestPhoneInput.setText(guestEntity.getPhone());
				// Expects a non-null card list; the box shows whether the guest has at least one
				// card.
				if (guestEntity.getCards().size() > 0) {
					regularGuestCard.setChecked(true);
					regularGuestCard.setText(getResources().getString(R.string.has_regular_guest_card));
				} else {
					regularGuestCard.setChecked(false);
					regularGuestCard.setText(getResources().getString(R.string.no_regular_guest_card));
				}
				regularGuestCard.setClickable(false);
				regularGuestCard.setEnabled(false);
				buttonOpenBill.setVisibility(View.VISIBLE);
			} else {
				guestEmailInput.setText("");
				guestPhoneInput.setText("");
			}
		}
	}

	protected void clearInputFields() {
		guestNameInput.setText("");
		// Only the current mode's fields are cleared; the phone is cleared in both modes.
		if (mOpenType == FrameworkActivity.OPEN_TYPE.UNPAID_BILLS.ordinal()) {
			guestEmailInput.setText("");
			guestPhoneInput.setText("");
			regularGuestCard.setClickable(false);
		} else if (mOpenType == FrameworkActivity.OPEN_TYPE.DELIVERY.ordinal()) {
			guestZipInput.setText("");
			guestCityInput.setText("");
			guestAddressInput.setText("");
			guestCommentInput.setText("");
			guestPhoneInput.setText("");
		}
		// After clearing, no guest is chosen, so a later save checks name uniqueness and a card
		// scan looks up the card's owner.
		guest = null;
		buttonOpenBill.setVisibility(View.GONE);
	}

	/**
	 * Example: getGuests returning [A, B] becomes [null, A, B], shown as ["-", "A", "B"];
	 * returning only a blank guest becomes [null], shown as ["-"]. An empty result stays empty,
	 * with no placeholder. A null result makes the loop throw, and that error is only logged.
	 */
	protected void refreshLists() {
		try {
			if (spinnerList != null) {
				// Clearing keeps the same list object, which the adapter may already hold.
				spinnerList.clear();
			}
			// The unpaid-bills guest list is loaded whatever mode this screen is in.
			guestList = dao.getGuests(TableMapActivity.GUEST_LIST_TYPE.UNPAID_BILLS.ordinal());
			if (guestList != null && guestList.size() > 0) {
				guestList.add(0, null);
				// With no saved guest getGuests returns one blank guest, which the placeholder replaces.
				if (!Util.isSet(guestList.get(1).getId())) {
					guestList.remove(1);
				}
			}
			for (GuestEntity currentGuest : guestList) {
				if (currentGuest == null) {
					getSpinnerList().add("-");
				} else {
					getSpinnerList().add(currentGuest.getName());
				}
			}
		} catch (Exception e) {
			crashlyticsLog(TAG, "refreshLists", e);
		}
	}

	/**
	 * Created on first use, so refreshLists and the adapter share one list.
	 */
	public List<String> getSpinnerList() {
		if (spinnerList == null) {
			spinnerList = new ArrayList<>();
		}
		return spinnerList;
	}

	public void setSpinnerList(List<String> spinnerList) {
		this.spinnerList = spinnerList;
	}

	public boolean isUnpaidBillsView() {
		return unpaidBillsView;
	}

	public void setUnpaidBillsView(boolean unpaidBillsView) {
		this.unpaidBillsView = unpaidBillsView;
	}

	public List<GuestEntity> getGuestList() {
		return guestList;
	}

	public void setGuestList(List<GuestEntity> guestList) {
		this.guestList = guestList;
	}

	/**
	 * An order is created first with the entity id as text, then OrderTakerActivity gets the same
	 * three values as extras.
	 */
	private void openOrderTakerActivity(int openType, int openEntityId, String openEntityDeviceId) throws Exception {
		createOrder(openType, String.valueOf(openEntityId), openEntityDeviceId);
		Intent takeOrderView = new Intent(getApplication(), OrderTakerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("openType", openType);
		bundle.putInt("openEntityId", openEntityId);
		bundle.putString("openEntityDeviceId", openEntityDeviceId);
		takeOrderView.putExtras(bundle);
		startActivity(takeOrderView);
	}

	private void handleShopAir() {
		saveGuestsView.setText(SchemeHelper.getString(R.string.guests_label));
	}
}
