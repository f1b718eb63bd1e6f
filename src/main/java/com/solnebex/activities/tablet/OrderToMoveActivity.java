/*
 * Dialog-style screen for moving the currently selected order, or chosen items from it, to another
 * guest, table or delivery target. onCreate reads the source entity from the intent and the
 * selected order's open type. refreshLists then fills three pairs of lists from the dao, one
 * entity list and one label list per spinner, with matching indices. The shared spinnerListener
 * keeps at most one target set and clears the other two. handleItemToMove loads the source order's
 * items into a list that it shows and hides, and moveOrder sends either the picked items or the
 * whole order to the dao before opening the table map.
 */
package com.solnebex.activities.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.adapter.OrderToMoveAdapter;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class OrderToMoveActivity extends FrameworkActivity {

	private static final String TAG = OrderToMoveActivity.class.getSimpleName();

	Spinner guestSpinner;
	Spinner tableSpinner;
	Spinner deliverySpinner;
	Button buttonItemToMove;
	Button buttonSave;
	Button buttonCancel;
	TextView guestNameView;
	TextView tablePromptView;
	private List<String> guestSpinnerList;
	private List<String> tableSpinnerList;
	private List<String> deliverySpinnerList;
	/**
	 * Entity lists kept in step with the label lists above: position n in a spinner selects
	 * element n here, and a null entry is shown as "-".
	 */
	private List<GuestEntity> guestList;
	private List<GuestEntity> deliveryList;
	private List<DeskEntity> tableList;
	/**
	 * Column naming the source entity for the dao calls: desk_id for table orders, guest_id for
	 * guest-type orders.
	 */
	private String sourceColumnName;
	/**
	 * After any spinner selection at most one of these three is non-null; moveOrder reads them to
	 * choose the target.
	 */
	private GuestEntity selectedGuest;
	private DeskEntity selectedTable;
	private GuestEntity selectedDelivery;
	private ListView itemToMove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.order_to_move_dialog);
		ButterKnife.bind(this);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// The source column stays null when the open type is not table, unpaid bills,
			// assign-to-guest or delivery, and that null is then passed to the DAO calls.
			if(Util.isSet(App.getSelectedOrder().getOpenType())) {
				if(App.getSelectedOrder().getOpenType() == OPEN_TYPE.TABLE.ordinal()) {
					sourceColumnName = "desk_id";
				}
				else if(App.getSelectedOrder().getOpenType() == OPEN_TYPE.UNPAID_BILLS.ordinal()
						|| App.getSelectedOrder().getOpenType() == OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
						|| App.getSelectedOrder().getOpenType() == OPEN_TYPE.DELIVERY.ordinal()) {
					sourceColumnName = "guest_id";
				}
			}
			// Bundle.getInt yields 0 when the key is absent, so the inherited openEntityId changes
			// only when Util.isSet accepts the value read.
			int openIdIntent = extras.getInt("openEntityId");
			if(Util.isSet(openIdIntent)) {
				openEntityId = openIdIntent;
			}
			String openDeviceIdIntent = extras.getString("openEntityDeviceId");
			if(Util.isSet(openDeviceIdIntent)) {
				openEntityDeviceId = openDeviceIdIntent;
			}
		}

		// The lists must be filled before the adapters are built, since each adapter wraps the
		// same list instance the getter returns.
		refreshLists();
		ArrayAdapter<String> guestSpinnerAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				getGuestSpinnerList());
		guestSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		guestSpinner.setAdapter(guestSpinnerAdapter);
		// All three spinners share one listener, which tells them apart by view id.
		guestSpinner.setOnItemSelectedListener(spinnerListener);

		ArrayAdapter<String> tableSpinnerAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				getTableSpinnerList());
		tableSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tableSpinner.setAdapter(tableSpinnerAdapter);
		tableSpinner.setOnItemSelectedListener(spinnerListener);

		ArrayAdapter<String> deliverySpinnerAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				getDeliverySpinnerList());
		deliverySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deliverySpinner.setAdapter(deliverySpinnerAdapter);
		deliverySpinner.setOnItemSelectedListener(spinnerListener);

		buttonItemToMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemToMove();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveOrder();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// On non-tablet screens the panel spans the full width and the item list gets half its
		// layout height, for example 400 becomes 200.
		if(!isTabletScreen()) {
			LinearLayout orderToMoveLayout = (LinearLayout) findViewById(R.id.order_to_move_layout);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) orderToMoveLayout
					.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			orderToMoveLayout.setLayoutParams(layoutParams);

			ListView itemToMove = (ListView) findViewById(R.id.item_to_move);
			ViewGroup.LayoutParams listParams = itemToMove.getLayoutParams();
			listParams.height = listParams.height / 2;
			itemToMove.setLayoutParams(listParams);
		}
		// The field is set here, after the block above whose local of the same name only resizes
		// the view; the list starts hidden until the item button is tapped.
		itemToMove = (ListView) findViewById(R.id.item_to_move);
		itemToMove.setVisibility(View.GONE);
		handleShopAir();
	}

	private void refreshLists() {
		// Integer.MIN_VALUE is passed as the filter for whichever side does not match the open
		// type; for example, a table order filters tables by openEntityId and guests by
		// Integer.MIN_VALUE.
		int guestFilterId = Integer.MIN_VALUE;
		int tableFilterId = Integer.MIN_VALUE;
		if(App.getSelectedOrder().getOpenType() == OPEN_TYPE.TABLE.ordinal()) {
			tableFilterId = openEntityId;
		}
		else if(App.getSelectedOrder().getOpenType() == OPEN_TYPE.UNPAID_BILLS.ordinal()
				|| App.getSelectedOrder().getOpenType() == OPEN_TYPE.ASSIGN_TO_GUEST.ordinal()
				|| App.getSelectedOrder().getOpenType() == OPEN_TYPE.DELIVERY.ordinal()) {
			guestFilterId = openEntityId;
		}

		if(getGuestSpinnerList() != null) {
			// Cleared and refilled in place, so the adapter built in onCreate keeps the same list
			// object.
			getGuestSpinnerList().clear();
		}
		guestList = dao.getOrderToMoveGuestSpinnerMap(guestFilterId, openEntityDeviceId, false);
		for (GuestEntity guest : guestList) {
			// A null entity still gets a "-" label, so label indices stay aligned with guestList.
			if(guest == null) {
				getGuestSpinnerList().add("-");
				continue;
			}
			getGuestSpinnerList().add(guest.getName());
		}
		if(getTableSpinnerList() != null) {
			getTableSpinnerList().clear();
		}
		tableList = dao.getOrderToMoveTableSpinnerMap(tableFilterId);
		for (DeskEntity table : tableList) {
			if(table == null) {
				getTableSpinnerList().add("-");
				continue;
			}
			getTableSpinnerList().add(table.getName());
		}
		if(getDeliverySpinnerList() != null) {
			getDeliverySpinnerList().clear();
		}
		// Same dao query as the guest list, with the final flag set to true to fetch the delivery
		// entries.
		deliveryList= dao.getOrderToMoveGuestSpinnerMap(guestFilterId, openEntityDeviceId, true);
		for (GuestEntity delivery : deliveryList) {
			if(delivery == null) {
				getDeliverySpinnerList().add("-");
				continue;
			}
			getDeliverySpinnerList().add(delivery.getName());
		}
	}

	private void handleItemToMove() {
		try {
			// The dao returns the source order's id and device id as strings at positions 0 and 1;
			// the first is converted with Util.toInt.
			List<String> sourceIdList = dao.getOrderIdDeviceId(sourceColumnName,
					openEntityId,
					openEntityDeviceId);
			OrderOpenEntity sourceOrder = new OrderOpenEntity();
			sourceOrder.setOrderId(Util.toInt(sourceIdList.get(0)));
			sourceOrder.setOrderDeviceId(sourceIdList.get(1));

			OrderEntity order = dao.getOrderEntity(sourceOrder);
			// Replaces the previous adapter on every tap, including the tap that hides the list.
			itemToMove.setAdapter(new OrderToMoveAdapter(order.getOrderItems()));

			// Visibility doubles as the mode flag: moveOrder moves single items only while this
			// list is visible.
			if(itemToMove.getVisibility() == View.VISIBLE) {
				itemToMove.setVisibility(View.GONE);
			}
			else {
				itemToMove.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Failures are logged and the list's visibility is left unchanged, since the toggle is
			// the last step.
			crashlyticsLog(TAG, "handleItemToMove", e);
		}
	}

	private void moveOrder() {
		try {
			if(selectedGuest == null && selectedTable == null && selectedDelivery == null) {
				ToastUtils.showAlert(R.string.order_to_move_empty_target);
				return;
			}
			int targetEntityId;
			String targetEntityDeviceId = "";
			// Guest and delivery targets both use guest_id with the entity's device id; a table
			// uses desk_id and keeps the empty device id.
			String targetColumnName = "guest_id";
			if(selectedGuest != null) {
				targetEntityId = selectedGuest.getId();
				targetEntityDeviceId = selectedGuest.getDeviceId();
			}
			else if(selectedTable != null) {
				targetColumnName = "desk_id";
				targetEntityId = selectedTable.getId();
			}
			else if(selectedDelivery != null){
				targetEntityId = selectedDelivery.getId();
				targetEntityDeviceId = selectedDelivery.getDeviceId();
			}
			else {
				throw new Exception("Nem választott az áthelyezéshez célt!");
			}

			if(itemToMove.getVisibility() == View.VISIBLE) {
				List<String> selectedItemList = new ArrayList<>();

				// Builds one "idxdeviceId" entry per unit to move, e.g. id 12 on device A gives
				// "12xA". A checked row with move count 3 is added once, then twice more by the
				// loop, giving three entries, and a count of 0 removes it. With count -1 the
				// quantity decides: 0 removes the entry and anything above 1 adds one more copy,
				// so a quantity of 5 yields two entries.
				for(ItemRowEntity item : ((OrderToMoveAdapter)itemToMove.getAdapter()).getItemList()) {
					String composedItemId = item.getId() + "x" + item.getDeviceId();
					if(item.isAdapterChecked()) {
						if(!selectedItemList.contains(composedItemId)) {
							selectedItemList.add(composedItemId);
						}
						if(item.getAdapterItemToMoveCount() != -1) {
							if(item.getAdapterItemToMoveCount() == 0) {
								selectedItemList.remove(composedItemId);
							}
							else {
								for(int i = 1; i < item.getAdapterItemToMoveCount(); i++) {
									selectedItemList.add(composedItemId);
								}
							}
						}
						else if(item.getQuantity() == 0) {
							selectedItemList.remove(composedItemId);
						}
						else if(item.getQuantity() > 1) {
							selectedItemList.add(composedItemId);
						}
					}
				}
				dao.moveOrder(sourceColumnName,
						targetColumnName,
						openEntityId,
						targetEntityId,
						openEntityDeviceId,
						targetEntityDeviceId,
						getUser_2().getId(),
						getDeviceId_2(),
						selectedItemList);
			}
			else {
				// With the list hidden no item ids are passed, and the overload without an item
				// list is used.
				dao.moveOrder(sourceColumnName,
						targetColumnName,
						openEntityId,
						targetEntityId,
						openEntityDeviceId,
						targetEntityDeviceId,
						getUser_2().getId(),
						getDeviceId_2());
			}

			// Reached only when the dao call returns without throwing; this activity is not
			// finished here.
			Intent intent = new Intent(getApplicationContext(), TableMapActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			// Errors, including the dao's, are logged and the dialog stays open.
			crashlyticsLog(TAG, "moveOrder", e);
		}
	}

	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// Choosing in one spinner nulls the other two selections and writes "-" into their
			// first child view, which shows the current label; their selected positions stay as
			// they were.
			if(parent.getId() == R.id.table_spinner) {
				selectedGuest = null;
				selectedDelivery = null;
				// Relies on tableList matching the spinner labels index by index, as refreshLists
				// builds them.
				selectedTable = tableList.get(position);
				if(guestSpinner.getChildAt(0) instanceof  TextView) {
					((TextView)guestSpinner.getChildAt(0)).setText("-");
				}
				if(deliverySpinner.getChildAt(0) instanceof  TextView) {
					((TextView)deliverySpinner.getChildAt(0)).setText("-");
				}
			}
			else if(parent.getId() == R.id.guest_spinner) {
				selectedTable = null;
				selectedDelivery = null;
				selectedGuest = guestList.get(position);
				if(tableSpinner.getChildAt(0) instanceof  TextView) {
					((TextView)tableSpinner.getChildAt(0)).setText("-");
				}
				if(deliverySpinner.getChildAt(0) instanceof  TextView) {
					((TextView)deliverySpinner.getChildAt(0)).setText("-");
				}
			}
			else if(parent.getId() == R.id.delivery_spinner) {
				selectedGuest = null;
				selectedTable = null;
				selectedDelivery = deliveryList.get(position);
				if(guestSpinner.getChildAt(0) instanceof  TextView) {
					((TextView)guestSpinner.getChildAt(0)).setText("-");
				}
				if(tableSpinner.getChildAt(0) instanceof  TextView) {
					((TextView)tableSpinner.getChildAt(0)).setText("-");
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.d("","");
		}
	};

	/**
	 * Creates the list on first use, so callers never get null.
	 */
	public List<String> getGuestSpinnerList() {
		if(guestSpinnerList == null) {
			guestSpinnerList = new ArrayList<>();
		}
		return guestSpinnerList;
	}

	public List<String> getTableSpinnerList() {
		if(tableSpinnerList == null) {
			tableSpinnerList = new ArrayList<>();
		}
		return tableSpinnerList;
	}

	public List<String> getDeliverySpinnerList() {
		if(deliverySpinnerList == null) {
			deliverySpinnerList = new ArrayList<>();
		}
		return deliverySpinnerList;
	}

	/**
	 * Replaces the list instance that refreshLists and the delivery adapter setup read through the
	 * getter.
	 */
	public void setDeliverySpinnerList(List<String> deliverySpinnerList) {
		this.deliverySpinnerList = deliverySpinnerList;
	}

	private void handleShopAir() {
		guestNameView.setText(SchemeHelper.getString(R.string.guests_label));
		tablePromptView.setText(SchemeHelper.getString(R.string.order_to_move_tables));
	}

}
