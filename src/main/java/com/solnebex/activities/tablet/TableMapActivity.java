/*
 * Draws a table map in which each desk from App.getDeskList becomes a button placed by its margins
 * inside the playground view, and a horizontal row lists guests, unpaid bills, staff users or
 * deliveries depending on which menu button is selected. Tapping a desk or a row entry calls
 * createOrder and opens OrderTakerActivity, first offering to merge when more than one open order
 * comes back; a long press opens OrderToMoveActivity instead. The toggle button switches desks
 * between click mode and drag mode, where onTouch moves them and switching back saves their
 * positions. While resumed, one timer refreshes the money on each desk every 5 s and reports
 * printer and stand errors, and a second updates the network label every 2 minutes; onPause
 * cancels both. Desk buttons carry the tag "desk@<id>", and the update task, the click and
 * long-click handlers and saveDeskPosition all split it on "@".
 */
package com.solnebex.activities.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.LoginActivity;
import com.solnebex.adapter.ButtonAdapter;
import com.solnebex.entity.DeskEntity;
import com.solnebex.entity.DeskPositionEntity;
import com.solnebex.entity.OrderOpenEntity;
import com.solnebex.entity.UserEntity;
import com.solnebex.interfaces.ActivityInterface;
import com.solnebex.util.DialogHelper;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.SessionManager;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;
import com.solnebex.view.TwoDScrollView;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener so the activity itself can be installed as the drag handler on each
 * desk button.
 */
public class TableMapActivity extends FrameworkActivity implements View.OnTouchListener, ActivityInterface {
	private static final String TAG = TableMapActivity.class.getSimpleName();
	/**
	 * Offset between the finger's raw screen position and the dragged button's margins. It is
	 * captured on ACTION_DOWN and subtracted on every ACTION_MOVE, so the button keeps the same
	 * grip point under the finger.
	 */
	private int _xDelta;
	private int _yDelta;

	@BindView(R.id.tablemap_playground)	ViewGroup tablemapPlayground;
	@BindView(R.id.ff_tablemap_button_fast_sell) Button mButtonFastSell;
	@BindView(R.id.ff_tablemap_button_assign_to_guest) Button mButtonAssignToGuest;
	@BindView(R.id.ff_tablemap_button_unpaid_bills) Button mButtonUnpaidBills;
	@BindView(R.id.ff_tablemap_btn_staff_bill) Button mButtonStaffBill;
	@BindView(R.id.ff_tablemap_btn_delivery) Button mButtonDelivery;
	@BindView(R.id.button_menu) Button mButtonMenu;
	@BindView(R.id.ff_tablemap_button_plus) Button mButtonPlus;
	@BindView(R.id.horizontal_button_row) RecyclerView mHorizontalButtonRow;
	@BindView(R.id.logged_user) TextView mLoggedUser;
	@BindView(R.id.button_toggle) Button buttonToggle;
	@BindView(R.id.twodscrollview) TwoDScrollView twoDScrollView;
	@BindView(R.id.network_status) TextView networkStatus;

	/**
	 * These header buttons are not bound by ButterKnife in this class, yet initHeaderButtons
	 * dereferences them, so they must be non-null by the time onResume runs.
	 */
	Button mButtonTables;
	Button mButtonSaveOrder;
	Button mButtonPay;
	Button mButtonGoods;

	/**
	 * Each timer has a running flag so that a repeated onResume never schedules a second timer on
	 * top of one that is still active; the stop methods clear the flag.
	 */
	private Timer mRefreshTimer;
	private TimerTask mRefreshTimerTask;
	private boolean mRefreshTimerRunning;

	private Timer mNetworkStatusTimer;
	private TimerTask mNetworkStatusTimerTask;
	private boolean mNetworkStatusTimerRunning;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablemap_layout);
		ButterKnife.bind(this);
		// Keeps the keyboard hidden and stops the window from resizing, so desk margins measured
		// against the playground stay stable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		session = new SessionManager(getApplicationContext());

		// Decides from the current user's rights whether the toggle is usable before the desks are
		// drawn.
		initTableMapToggleFunctionality();

		// The fast-sell listener is attached only outside isShopAir mode; handleShopAir also hides
		// the button in that mode.
		if (!App.isShopAir()) {
			mButtonFastSell.setBackgroundResource(R.drawable.tablemap_menu_buttons_red_bg);
			mButtonFastSell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleFastSell();
				}
			});
		}

		mButtonAssignToGuest.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		mButtonAssignToGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleAssignToGuest();
				} catch (Exception e) {
					crashlyticsLog(TAG, "handleAssignToGuest", e);
				}
			}
		});

		mButtonUnpaidBills.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonUnpaidBills.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleUnpaidBills();
				} catch (Exception e) {
					crashlyticsLog(TAG, "handleUnpaidBills", e);
				}
			}
		});

		mButtonStaffBill.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonStaffBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleStaffBill();
				} catch (Exception e) {
					crashlyticsLog(TAG, "handleStaffBill", e);
				}
			}
		});

		mButtonDelivery.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonDelivery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleDelivery();
				} catch (Exception e) {
					crashlyticsLog(TAG, "handleDelivery", e);
				}
			}
		});

		mButtonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonPlus();
			}
		});

		// The sync service is started only when Wi-Fi is available; NetworkStatusTask later
		// reports "no syncron" if it is not running.
		if (isWifiAvaible()) {
			App.startSyncService();
		}

		// Any fast-sell order still open is closed before the selected order is cleared. A failure
		// here is only logged, so the map still loads.
		try {
			dao.closeOpenFastSellOrder();
		} catch (Exception e) {
			crashlyticsLog(TAG, "closeOpenFastSellOrder", e);
		}
		// The selected order is cleared and the desk list reloaded before drawTableMap, which
		// builds its buttons from App.getDeskList.
		App.setSelectedOrder(null);
		App.refreshDeskList();
		drawTableMap();
		handleShopAir();
	}

	@Override
	protected void onPause() {
		// Cancelling both timers here means no background refresh or network check runs while the
		// activity is not in the foreground.
		super.onPause();
		stopRefreshTimer();
		stopNetworkStatusTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initHorizontalButtonRow must run before handleAssignToGuest, because the latter uses
		// mButtonRowAdapter. An exception skips the remaining steps in this block, but the timers
		// below still start because they sit outside the try.
		try {
			initHeader();
			initHeaderButtons();
			initHorizontalButtonRow();
			handleAssignToGuest();
			// This may open SettingsActivity or LoginActivity, depending on how many dirty records
			// are pending.
			validatedDirtyBusinessDataCount();
			checkSync();
			if (mButtonPlus != null) {
				mButtonPlus.setEnabled(true);
			}
			if (mButtonMenu != null) {
				mButtonMenu.setEnabled(true);
			}
		} catch (Exception e) {
			crashlyticsLog(TAG, "tableMapActivity.onResume", e);
		}
		startRefreshTimer();
		startNetworkStatusTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/*********************************
	 *
	 *    HEADER HANDLER
	 */

	@Override
	public void initHeaderButtons() {

		// Hides the order-screen header buttons, which have no use on the table map.
		mButtonGoods.setVisibility(View.GONE);
		mButtonTables.setVisibility(View.GONE);
		mButtonSaveOrder.setVisibility(View.GONE);
		mButtonPay.setVisibility(View.GONE);

		mButtonMenu.setEnabled(true);
		mButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonMenu();
			}
		});
	}

	/*********************************
	 *
	 *    UTILS
	 */

	private void validatedDirtyBusinessDataCount() {
		try {
			// 4000 dirty records: warn once and open the settings
			// 4500 dirty records: warn once more and open the settings
			// 5000 dirty records: switch to online mode and move to LoginActivity
			Long dirtyRecordsCount = dao.getNumberOfDirtyRecords(true);
			// Each warning is shown once, remembered through a session flag. Example: at 4600
			// records with no flags set, the 4000 branch fires first; on the next resume the 4000
			// flag is set, so the 4500 branch fires. At 5200 records with both flags set, the last
			// branch runs on every resume.
			if (dirtyRecordsCount >= 4000L && !getSession().getPref().getBoolean("dirtyRecordWarning4000", false)) {
				ToastUtils.showAlert(R.string.dirty_business_data_count_warning);
				getSession().addSimpleValue("dirtyRecordWarning4000", true);
				handleButtonMenu();
			} else if (dirtyRecordsCount >= 4500L && !getSession().getPref().getBoolean("dirtyRecordWarning4500", false)) {
				ToastUtils.showAlert(R.string.dirty_business_data_count_warning);
				getSession().addSimpleValue("dirtyRecordWarning4500", true);
				handleButtonMenu();
			} else if (dirtyRecordsCount >= 5000L) {
				if (!App.isWorkingOnline()) {
					ToastUtils.showAlert(getString(R.string.online_mod_activated) + "\n" + getString(R.string.dirty_business_data_count_error), true, 1);
				} else {
					ToastUtils.showAlert(R.string.dirty_business_data_count_error);
				}
				// Online mode is set in memory and persisted under "workingOnline" in the session
				// before LoginActivity is started.
				App.setWorkingOnline(true);
				getSession().addSimpleValue("workingOnline", true);
				openLoginView();
			}
		} catch (Exception e) {
			crashlyticsLog(TAG, "handleDirtyRecords", e);
		}
	}

	/*********************************
	 *
	 *    TIMERS
	 */

	private void startRefreshTimer() {

		// The task runs on the Timer's own thread. It starts a DeskUpdateTask, whose onPostExecute
		// touches views, and handleBackgroudError posts its dialog to the UI thread itself.
		mRefreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				new DeskUpdateTask().execute();
				handleBackgroudError();
			}
		};
		try {
			if (!mRefreshTimerRunning) {
				// Any earlier timer is cancelled, and a new Timer is created because a cancelled
				// Timer cannot be scheduled again.
				stopRefreshTimer();
				/**
				 * start the task in 500ms and
				 * execute it every 5 seconds
				 */
				mRefreshTimer = new Timer("refreshTimer");
				// Timer.schedule with a period uses fixed delay, so each run starts 5000 ms after
				// the previous one started, with the first run 500 ms from now.
				mRefreshTimer.schedule(mRefreshTimerTask, 500, 5000);
				mRefreshTimerRunning = true;
			}
		} catch (Exception e) {
			handleException(TAG, "startRefreshTimer", e);
		}
	}

	private void stopRefreshTimer() {
		if (mRefreshTimer != null) {
			// cancel discards the pending runs, and purge drops the cancelled tasks from the
			// timer's queue.
			mRefreshTimer.cancel();
			mRefreshTimer.purge();
		}
		mRefreshTimerRunning = false;
	}

	private void startNetworkStatusTimer() {
		mNetworkStatusTimerTask = new TimerTask() {
			@Override
			public void run() {
				new NetworkStatusTask().execute();
			}
		};
		try {
			if (!mNetworkStatusTimerRunning) {
				stopNetworkStatusTimer();
				mNetworkStatusTimer = new Timer("networkStatusTimer");
				// Same pattern as the refresh timer: the first check runs after 500 ms and the
				// next ones every 120000 ms.
				mNetworkStatusTimer.schedule(mNetworkStatusTimerTask, 500, 120000);// 2 minutes
				mNetworkStatusTimerRunning = true;
			}
		} catch (Exception e) {
			handleException(TAG, "startNetworkStatusTimer", e);
		}
	}

	private void stopNetworkStatusTimer() {
		if (mNetworkStatusTimer != null) {
			mNetworkStatusTimer.cancel();
			mNetworkStatusTimer.purge();
		}
		mNetworkStatusTimerRunning = false;
	}

	/*********************************
	 *
	 *    ACTIVITY OVERRIDE
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After a login returns, the displayed user name is refreshed and the toggle is
		// re-evaluated, because the new user may have different rights.
		if (requestCode == ACTIVITY_RESULT_USER_LOGIN) {

			refreshLoggedUser();
			initTableMapToggleFunctionality();
		}
	}

	/*********************************
	 *
	 *    LOGIN LOGOUT HANDLER
	 */

	private void refreshLoggedUser() {
		mLoggedUser.setText(getLoggedUser());
	}

	private void openLoginView() {
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(i);
	}

	/*********************************
	 *
	 *    TABLE MAP
	 */


	private class DeskUpdateTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Money entries keyed by desk id as a string, filled in the background and read in
		 * onPostExecute; hasError switches onPostExecute to an alert.
		 */
		Map<String, List<DeskEntity>> deskList;
		boolean hasError;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The database query runs off the UI thread; on failure the buttons are left as
				// they were.
				deskList = dao.getMoneyOnDesk();
			} catch (Exception e) {
				hasError = true;
				App.handleException(TAG, "DeskUpdateTask.doInBackground", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (hasError) {
				ToastUtils.showAlert(getResources().getString(R.string.money_on_desk_error));
			} else {
				// Only Button children are desk buttons; index 1 of their "desk@<id>" tag is the
				// key into deskList.
				for (int i = 0; i < tablemapPlayground.getChildCount(); i++) {
					View view = tablemapPlayground.getChildAt(i);
					if (view instanceof Button) {
						String sDeskId = ((String) view.getTag()).split("@")[1];
						Button b = (Button) view;
						// The hint holds the plain desk name set in drawTableMap, so each refresh
						// rebuilds the text from it instead of adding amounts onto earlier text.
						String name = String.valueOf(b.getHint());

						// Example: two entries of 1200 and 800 give the text "name\n2000
						// <currency>" on yellow, because there is more than one entry; a single
						// entry turns the button red; a desk missing from the map goes back to the
						// plain background.
						if (deskList != null && deskList.size() > 0 && deskList.containsKey(sDeskId)) {
							List<DeskEntity> liEntity = deskList.get(sDeskId);
							Double priceSum = new Double(0);
							for (DeskEntity entity : liEntity) {
								priceSum += entity.getMoneyOn();
							}
							name += "\n";
							name += PriceFormatter.getIntegerPrice(priceSum);
							name += " " + getResources().getString(R.string.currency);

							if (liEntity.size() > 1) {
								view.setBackgroundResource(R.drawable.button_rounded_yellow);
							} else {
								view.setBackgroundResource(R.drawable.button_rounded_red);
							}
						} else {
							view.setBackgroundResource(R.drawable.button_rounded);
						}
						b.setText(name);
					}
				}
			}
		}

	}

	private void drawTableMap() {

		float scale = getScale();

		// Resource sizes are scaled and truncated to pixels; for example, 100 at scale 1.5 gives
		// 150.
		int tableHeight = (int) (App.getContext().getResources().getInteger(R.integer.tablemap_table_height) * scale);
		int tableWidht = (int) (App.getContext().getResources().getInteger(R.integer.tablemap_table_width) * scale);

		// All children are removed first, so redrawing never duplicates desk buttons.
		tablemapPlayground.removeAllViews();
		List<DeskEntity> deskList = App.getDeskList();
		for (DeskEntity entity : deskList) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tableHeight, tableWidht);
			// The stored position is used as the left and top margins; onTouch, isCollition and
			// saveDeskPosition read and write these same margins.
			layoutParams.leftMargin = entity.getPosX();
			layoutParams.topMargin = entity.getPosY();

			String name = entity.getName();

			Button button = new Button(this);
			// The hint keeps the bare name for DeskUpdateTask, while the text may also carry the
			// amount.
			button.setHint(name);

			// At draw time a desk is either red or plain; the yellow for several entries only
			// comes from DeskUpdateTask.
			if (entity.getMoneyOn() != null && entity.getMoneyOn() > 0) {
				name += "\n";
				name += PriceFormatter.getIntegerPrice(entity.getMoneyOn());
				name += " " + getResources().getString(R.string.currency);
				button.setBackgroundResource(R.drawable.button_rounded_red);
			} else {
				button.setBackgroundResource(R.drawable.button_rounded);
			}

			button.setTag("desk@" + entity.getId());
			button.setText(name);

			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, App.getContext().getResources().getInteger(R.integer.tablemap_table_text_size));
			button.setTextColor(Color.BLACK);
			button.setLayoutParams(layoutParams);
			button.setLines(5);

			button.setPadding(0, 1, 0, 1);
			// The mode is chosen from the toggle's current text: "ON" installs the drag handler,
			// and anything else installs the click and long-click handlers.
			if (buttonToggle.getText().equals("ON")) {
				button.setOnTouchListener(this);
				button.setOnClickListener(null);
				button.setOnLongClickListener(null);
			} else {
				button.setOnTouchListener(null);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleDeskClick(v);
					}
				});

				button.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						handleLongClick(v, OPEN_TYPE.TABLE);
						return true;
					}
				});
			}

			tablemapPlayground.addView(button);
		}
	}

	/**
	 * Runs on the refresh timer thread. Unreachable printers and failed stands are gathered into
	 * one message, and both shared lists are cleared so each problem is reported once; the dialog
	 * is posted to the UI thread.
	 */
	private void handleBackgroudError() {

		final StringBuilder msg = new StringBuilder();

		if (App.getNotReachablePrinters().size() > 0) {
			msg.append(App.getContext().getResources().getString(R.string.not_reachable_printers_msg));
			for (String ip : App.getNotReachablePrinters()) {
				msg.append("\n");
				msg.append(App.getPrinterIpNameMap().get(ip));
			}
			App.getNotReachablePrinters().clear();
		}

		if (App.getFailedStandId().size() > 0) {
			// A blank line separates the printer part from the stand part only when both are
			// present.
			if (msg.length() > 0) {
				msg.append("\n\n");
			}
			msg.append(App.getContext().getResources().getString(R.string.create_stand_error));
			App.getFailedStandId().clear();
		}

		if (msg.length() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogHelper.showDialog(TableMapActivity.this, msg.toString());
				}
			});
		}
	}



	@Override
	public boolean onTouch(View view, MotionEvent event) {

		view.getParent().getParent();

		final int X = (int) event.getX();
		final int Y = (int) event.getY();
		// The move happens only when isCollition returns true, which means the button is still
		// inside the playground; otherwise isCollition has already clamped the margins.
		boolean collision = isCollition(view);
		if (collision) {
			// Raw screen coordinates are used because the button moves under the finger, which
			// would shift any coordinates relative to the button.
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			Log.d("event.getRawX: ", x + "");
			Log.d("event.getRawY: ", y + "");

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					// Example: finger at raw x 300 over a button with leftMargin 120 gives a delta
					// of 180; moving the finger to 340 then sets leftMargin to 160.
					_xDelta = x - lParams.leftMargin;
					_yDelta = y - lParams.topMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					layoutParams.leftMargin = x - _xDelta;
					layoutParams.topMargin = y - _yDelta;
					layoutParams.rightMargin = -250;
					layoutParams.bottomMargin = -250;
					view.setLayoutParams(layoutParams);
					break;
			}

		}
		return true;
	}

	/**
	 * The tag splits into an open-type prefix, the entity id at index 1 and an optional device id
	 * at index 2. createOrder gets the id as a string, while OrderToMoveActivity receives it
	 * parsed to an int.
	 */
	private void handleLongClick(View v, OPEN_TYPE open_type) {
		try {
			String[] param = v.getTag().toString().split("@");
			int openEntityId = Util.toInt(param[1]);
			String openEntityDeviceId = null;
			// The device id is passed only when a third part exists and Util.isSet accepts it;
			// otherwise it stays null.
			if (param.length > 2 && Util.isSet(param[2])) {
				openEntityDeviceId = param[2];
			}
			createOrder(open_type.ordinal(), param[1], openEntityDeviceId);
			Intent intent = new Intent(getApplicationContext(), OrderToMoveActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("openType", open_type.ordinal());
			bundle.putInt("openEntityId", openEntityId);
			bundle.putString("openEntityDeviceId", openEntityDeviceId);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			handleException(TAG, "handleLongClick", e);
		}
	}

	/**
	 *
	 * @param view
	 * @return true if no collision
	 */
	private boolean isCollition(View view) {

		// Compares the button's edges with the playground's bounds. Every edge found outside is
		// clamped 1 px inside through the margins. Example: playground width 1000 and a button 150
		// wide at left 900 gives right 1050, so leftMargin becomes 849 and the method returns
		// false.
		int left = view.getLeft();
		int top = view.getTop();
		int height  = view.getHeight();
		int width = view.getWidth();

		int right = left + width;
		int bottom = top + height;

		Log.d("Child view", left + " - " + top + " - " + right + " - " + bottom);

		boolean noCollition = true;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
		if (top<tablemapPlayground.getTop()) {
			noCollition = false;
			tablemapPlayground.getTop();
			layoutParams.topMargin = tablemapPlayground.getTop() + 1;
		}
		if (right>tablemapPlayground.getWidth()) {
			noCollition = false;
			tablemapPlayground.getWidth();
			layoutParams.leftMargin = tablemapPlayground.getWidth() - view.getWidth() - 1;
		}
		if (bottom>tablemapPlayground.getHeight()) {
			noCollition = false;
			tablemapPlayground.getHeight();
			layoutParams.topMargin = tablemapPlayground.getHeight() - view.getHeight() - 1;
		}

		if (left<tablemapPlayground.getLeft()) {
			noCollition = false;

			tablemapPlayground.getLeft();
			layoutParams.leftMargin = tablemapPlayground.getLeft() + 1;
		}
		// The layout params are applied even when nothing was clamped.
		view.setLayoutParams(layoutParams);

		return noCollition;
	}


	/*******************************
	 *
	 * ORDER HANDLER
	 */
	private void openOrderTakerActivity(int openType, String openEntityId, String openEntityDeviceId) {
		try {
			// createOrder returns the open orders for the entity; more than one leads to the merge
			// dialog, and otherwise the order taker opens directly.
			List<OrderOpenEntity> orderOpenEntityList = createOrder(openType, openEntityId, openEntityDeviceId);
			if (orderOpenEntityList.size() > 1) {
				showMultipleOrderDialog(orderOpenEntityList, openType, openEntityId, openEntityDeviceId);
			} else {
				openOrderTakerActivity();
			}
		} catch (Exception e) {
			handleException(TAG, "openOrderTakerActivity", e);
		}
	}


	private void openOrderTakerActivity() {
		Intent i = new Intent(getApplicationContext(), OrderTakerActivity.class);
		startActivity(i);
		// finish removes the table map from the back stack, so the next visit runs onCreate again,
		// which closes fast-sell orders and redraws the desks.
		finish();
	}



	private void showMultipleOrderDialog(final List<OrderOpenEntity> orderOpenEntityList, final int openType, final String openEntityId, final String openEntityDeviceId) {

		StringBuilder sb = new StringBuilder();
		// The dialog text replaces the %name placeholder with the lower-cased table string or the
		// person string, followed by a fixed suffix.
		if (openType == OPEN_TYPE.TABLE.ordinal()) {
			sb.append(getString(R.string.table).toLowerCase());
			sb.append("hoz");
		} else {
			sb.append(getString(R.string.person));
			sb.append("hez");
		}
		String msg = getString(R.string.multiple_open_order_warning_msg).replace("%name", sb.toString());

		DialogHelper.showDialog(this, getString(R.string.warning), msg, getString(R.string.yes), getString(R.string.no),
				(dialog, which) -> {
					// "Yes" merges the orders through the dao; "no" creates the order from the
					// first listed entry and opens the order taker.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						consolidationOfMultipleOrder(orderOpenEntityList, openType);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						try {
							createOrder(orderOpenEntityList.get(0), openType, openEntityId, openEntityDeviceId);
							openOrderTakerActivity();
						} catch (Exception e) {
							handleException(TAG, "showMultipleOrderDialog-button-no", e);
						}
					}
				});
	}

	private void consolidationOfMultipleOrder(List<OrderOpenEntity> orderOpenEntityList, int openType) {
		// Merging happens only for more than one order; errors are logged under the
		// "openOrderTakerActivity" label.
		if (orderOpenEntityList.size() > 1) {
			try {
				dao.consolidationOfMultipleOrder(orderOpenEntityList);
			} catch (Exception e) {
				handleException(TAG, "openOrderTakerActivity", e);
			}
		}
	}


	/**
	 * In drag mode, scrolling is disabled so the TwoDScrollView does not take the drag gestures.
	 * Leaving drag mode restores the click handler, saves each button's margins and reloads the
	 * desk list.
	 */
	private void handleToggle(boolean on) {
		for (int i = 0; i < tablemapPlayground.getChildCount(); i++) {
			View child = tablemapPlayground.getChildAt(i);
			// The toggle button itself is skipped in case it is a child of the playground.
			if (child.getId() != R.id.button_toggle) {

				if (child instanceof Button) {
					if (on) {
						child.setOnClickListener(null);
						child.setOnTouchListener(this);
						twoDScrollView.setEnableScrolling(false);
					} else {
						child.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								handleDeskClick(v);
							}
						});
						child.setOnTouchListener(null);
						saveDeskPosition((Button) child);
						App.refreshDeskList();
						twoDScrollView.setEnableScrolling(true);
					}
				}
			}
		}
	}

	/**
	 * Stores the button's current margins as the desk's position, together with this device's id,
	 * for the desk id taken from the tag.
	 */
	private void saveDeskPosition(Button button) {
		try {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
			String[] splittedId = String.valueOf(button.getTag()).split("@");
			DeskPositionEntity deskPositionEntity = new DeskPositionEntity();
			deskPositionEntity.setDeskId(Util.toInt(splittedId[1]));
			deskPositionEntity.setPosX(params.leftMargin);
			deskPositionEntity.setPosY(params.topMargin);
			deskPositionEntity.setDeviceId(App.getDeviceId_2());
			dao.updateDeskPosition(deskPositionEntity);
		} catch (Exception e) {
			handleException(TAG, "saveTablePosition", e);
		}
	}


	/*******************************
	 *
	 * HORIZONTAL BUTTON ROW HANDLER
	 */


	private ButtonAdapter mButtonRowAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * The ordinals of this enum are passed to dao.getGuests to pick which list to load.
	 */
	public enum GUEST_LIST_TYPE{ASSING_TO_GUEST, UNPAID_BILLS, DELIVERY};


	/**
	 * Each resume builds a new adapter and layout manager, starting with the assign-to-guest list;
	 * the menu handlers later swap its dataset.
	 */
	private void initHorizontalButtonRow() throws Exception {

		mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		mHorizontalButtonRow.setLayoutManager(mLayoutManager);

		mButtonRowAdapter = new ButtonAdapter(getApplicationContext());
		mButtonRowAdapter.setOpenType(OPEN_TYPE.ASSIGN_TO_GUEST);
		mHorizontalButtonRow.setAdapter(mButtonRowAdapter);
		mButtonRowAdapter.setOnClickListener(mButtonRowOnClickListener);
		mButtonRowAdapter.setOnLongClickListener(mButtonRowOnLongClickListener);

		mButtonRowAdapter.setDataset(dao.getGuests(GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal()));
	}

	/**
	 * The tag prefix must equal an OPEN_TYPE name and is mapped to that type's ordinal. Index 1 is
	 * the entity id, and the device id falls back to "" when absent. An unknown prefix shows an
	 * error dialog.
	 */
	private View.OnClickListener mButtonRowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			String[] param = tag.split("@");
			int openType = -1;
			if (param != null) {
				if (param[0].equals(OPEN_TYPE.ASSIGN_TO_GUEST.name())) {
					openType = OPEN_TYPE.ASSIGN_TO_GUEST.ordinal();
				} else if (param[0].equals(OPEN_TYPE.UNPAID_BILLS.name())) {
					openType = OPEN_TYPE.UNPAID_BILLS.ordinal();
				} else if (param[0].equals(OPEN_TYPE.STAFF_BILL.name())) {
					openType = OPEN_TYPE.STAFF_BILL.ordinal();
				} else if (param[0].equals(OPEN_TYPE.DELIVERY.name())) {
					openType = OPEN_TYPE.DELIVERY.ordinal();
				}
			}
			if (openType != -1) {
				openOrderTakerActivity(openType,
						param[1], // openEntityId
						param.length > 2 ? param[2] : ""); // openEntityDeviceId
			} else {
				DialogHelper.showErrorDialog(TableMapActivity.this);
			}
		}
	};

	/**
	 * A long press uses the adapter's current open type, which the menu handlers keep in step with
	 * the dataset they load.
	 */
	private View.OnLongClickListener mButtonRowOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			handleLongClick(v, mButtonRowAdapter.getOpenType());
			return true;
		}
	};

	/**
	 * MENU BUTTON HANDLER
	 */

	private void handleFastSell() {
		setMenuButtonsDeselected();
		mButtonFastSell.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		// Fast sell has no entity, so both ids are null.
		openOrderTakerActivity(OPEN_TYPE.FAST_SELL.ordinal(), null, null);
	}

	private void handleAssignToGuest() throws Exception {
		// The menu handlers share one pattern: deselect all, mark one button selected, set the
		// adapter's open type and dataset, then notify. handleButtonPlus relies on the selected
		// state to pick its target.
		setMenuButtonsDeselected();
		mButtonPlus.setVisibility(View.VISIBLE);
		mButtonAssignToGuest.setSelected(true);
		mButtonAssignToGuest.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		mButtonRowAdapter.setOpenType(OPEN_TYPE.ASSIGN_TO_GUEST);
		mButtonRowAdapter.setDataset(dao.getGuests(GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal()));
		mButtonRowAdapter.notifyDataSetChanged();
	}

	private void handleUnpaidBills() throws Exception {
		setMenuButtonsDeselected();
		mButtonPlus.setVisibility(View.VISIBLE);
		mButtonUnpaidBills.setSelected(true);
		mButtonUnpaidBills.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		mButtonRowAdapter.setOpenType(OPEN_TYPE.UNPAID_BILLS);
		mButtonRowAdapter.setDataset(dao.getGuests(GUEST_LIST_TYPE.UNPAID_BILLS.ordinal()));
		mButtonRowAdapter.notifyDataSetChanged();
	}

	private void handleStaffBill() throws Exception {
		// Staff bill never calls setSelected and leaves the plus button hidden, since
		// setMenuButtonsDeselected made it invisible.
		setMenuButtonsDeselected();
		mButtonStaffBill.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		mButtonRowAdapter.setOpenType(OPEN_TYPE.STAFF_BILL);
		List<UserEntity> userEntityList = dao.getUsers();
		mButtonRowAdapter.setDataset(userEntityList);
		mButtonRowAdapter.notifyDataSetChanged();
	}

	private void handleDelivery() throws Exception {
		setMenuButtonsDeselected();
		mButtonPlus.setVisibility(View.VISIBLE);
		mButtonDelivery.setSelected(true);
		mButtonDelivery.setBackgroundResource(R.drawable.tablemap_menu_buttons_selected);
		mButtonRowAdapter.setOpenType(OPEN_TYPE.DELIVERY);
		mButtonRowAdapter.setDataset(dao.getGuests(GUEST_LIST_TYPE.DELIVERY.ordinal()));
		mButtonRowAdapter.notifyDataSetChanged();
	}

	private void handleDeskClick(View v) {
		String tag = v.getTag().toString();
		String[] param = tag.split("@");
		openOrderTakerActivity(OPEN_TYPE.TABLE.ordinal(), param[1], null);
	}

	private void handleButtonPlus() {
		// Stays disabled until onResume enables it again, so a quick double tap cannot start two
		// screens.
		mButtonPlus.setEnabled(false);
		Intent i = null;
		Bundle bundle = new Bundle();
		// The target depends on which menu button is selected; the fallback opens AddGuestActivity
		// with no openType extra.
		if (mButtonAssignToGuest.isSelected()) {
			i = new Intent(getApplicationContext(), AddGuestActivity.class);
			bundle.putInt("openType", OPEN_TYPE.ASSIGN_TO_GUEST.ordinal());
		} else if (mButtonUnpaidBills.isSelected()) {
			i = new Intent(getApplicationContext(), AddGuestActivity.class);
			bundle.putInt("openType", OPEN_TYPE.UNPAID_BILLS.ordinal());
		} else if (mButtonDelivery.isSelected()) {
			i = new Intent(getApplicationContext(), DeliveryActivity.class);
			bundle.putInt("openType", OPEN_TYPE.DELIVERY.ordinal());
		} else {
			i = new Intent(getApplicationContext(), AddGuestActivity.class);
		}
		i.putExtras(bundle);
		startActivity(i);
	}

	private void handleButtonMenu() {
		// Disabled until onResume for the same reason as the plus button.
		mButtonMenu.setEnabled(false);
		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(i);
	}

	private void setMenuButtonsDeselected() {
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the row does not
		// shift.
		mButtonPlus.setVisibility(View.INVISIBLE);
		mButtonFastSell.setBackgroundResource(R.drawable.tablemap_menu_buttons_red_bg);
		mButtonFastSell.setSelected(false);
		mButtonAssignToGuest.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonAssignToGuest.setSelected(false);
		mButtonUnpaidBills.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonUnpaidBills.setSelected(false);
		mButtonStaffBill.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonStaffBill.setSelected(false);
		mButtonDelivery.setBackgroundResource(R.drawable.tablemap_menu_buttons_bg);
		mButtonDelivery.setSelected(false);
	}

	private void initTableMapToggleFunctionality() {

		// Moving desks is allowed when not in isShopAir mode, for a BOSS user in isShopAir mode,
		// or for a SUPER_ADMIN. Otherwise the toggle is disabled and scrolling is turned off.
		if (!App.isShopAir() ||
				(App.isShopAir()  && getUser_2().getRightId() == UserEntity.USER_RIGHTS.BOSS.ordinal()) ||
				getUser_2().getRightId() == UserEntity.USER_RIGHTS.SUPER_ADMIN.ordinal()) {
			twoDScrollView.setEnableScrolling(true);
			buttonToggle.setEnabled(true);
			buttonToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String toggleState = buttonToggle.getText().toString().toLowerCase();
					// The toggle counts as on when its text matches the localized toggle_on string
					// or "on", ignoring case.
					handleToggle(toggleState.equals(getResources().getString(R.string.toggle_on).toLowerCase()) || toggleState.equals("on"));
				}
			});
		} else {
			buttonToggle.setEnabled(false);
			twoDScrollView.setEnableScrolling(false);
		}
	}

	private void handleShopAir() {
		// Fast sell is hidden in isShopAir mode, and the unpaid-bills label comes from
		// SchemeHelper.
		mButtonFastSell.setVisibility(App.isShopAir() ? View.GONE : View.VISIBLE);
		mButtonUnpaidBills.setText(SchemeHelper.getString(R.string.unpaid_bills));
	}

	private class NetworkStatusTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Flags filled in doInBackground and read in onPostExecute. In offline mode the checks are
		 * skipped, and the flags stay false.
		 */
		boolean online = false;
		boolean wifi = false;
		boolean syncService = false;
		boolean isOnline = false;
		boolean offlineMode = false;

		@Override
		protected Void doInBackground(Void... params) {
			offlineMode = !App.isWorkingOnline();
			if (!offlineMode) {
				wifi = isWifiAvaible();
				syncService = App.isSyncServiceStarted();
				isOnline = isOnline();
				// Online only when Wi-Fi, the sync service and the internet check all pass.
				online = wifi && syncService && isOnline;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The label starts green and bold, then turns red for any state other than online.
			networkStatus.setTextColor(getResources().getColor(R.color.lightgreen));
			networkStatus.setTypeface(null, Typeface.BOLD);

			if (online) {
				networkStatus.setText(getResources().getString(R.string.online).toUpperCase());
			} else {
				// Each failed check adds its text after a separator. Example: no Wi-Fi and no
				// internet with sync running gives "no wifi | no internet", while no Wi-Fi and no
				// sync gives "no wifi |no syncron".
				String msg = "";
				if (!offlineMode) {
					if (!wifi) {
						msg += "";
						msg += "no wifi";
					}
					if (!syncService) {
						if (Util.isSet(msg)) {
							msg += " |";
						}
						msg += "no syncron";
					}
					if (!isOnline) {
						if (Util.isSet(msg)) {
							msg += " | ";
						}
						msg += "no internet";
					}
				} else {
					// In offline mode only the offline notice is shown, without any per-check
					// text.
					msg = getResources().getString(R.string.offline_mod_active);
				}
				networkStatus.setText(msg);
				networkStatus.setTextColor(getResources().getColor(R.color.red));
			}
		}
	}
}
