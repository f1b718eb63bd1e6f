/*
 * Builds one styled Button per entry of mButtons for the payment keypad grid. The label for
 * position i comes from getButtonPrompt. Background and enabled state come from the key's category
 * and from the billings, discount and NFC flags that callers set beforehand. Only a freshly
 * created button gets the full styling, its click listener and the key type as its tag. A recycled
 * button only has its label redone, including the billings and enter labels that depend on the
 * flags. Changes to background or enabled state therefore appear only on new views.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.entity.KeypadButton;

/**
 * The adapter class for the keypad used on the billings screen.
 *
 */
public class KeypadAdapter extends BaseAdapter {
	private View.OnClickListener mOnButtonClick;

	/**
	 * The order here must match buttonNames in getButtonPrompt, because position i indexes both.
	 * Each holds 21 entries, ending with ENTER, which is labeled "down payment".
	 */
	public KeypadButton[] mButtons = {
            KeypadButton.BILLINGS,
            KeypadButton.ITEM_DISCOUNT,
            KeypadButton.DISCOUNT,
            KeypadButton.CASH,
            KeypadButton.BANK,
            KeypadButton.OTHER,
            KeypadButton.BACKSPACE,
            KeypadButton.SERVICE_CHARGE,
            KeypadButton.REGULAR_CUSTOMER,
            KeypadButton.SEVEN,
            KeypadButton.EIGHT,
            KeypadButton.NINE,
            KeypadButton.FOUR,
            KeypadButton.FIVE,
            KeypadButton.SIX,
            KeypadButton.ONE,
            KeypadButton.TWO,
            KeypadButton.THREE,
            KeypadButton.PRINT,
            KeypadButton.ZERO,
            KeypadButton.ENTER};

	private boolean mBillingsPay;
	private boolean mBillingsActive;
	private boolean mItemDiscountActive;
	private boolean mDiscountActive;
	/**
	 * Holds a drawable resource id. Zero means unset, and getEnterButtonBgColor then falls back to
	 * the red background.
	 */
	private int mEnterButtonBgColor;
	private boolean mNfcAvaible;

	public KeypadAdapter() {

	}

	public void setOnButtonClickListener(View.OnClickListener onButtonClickListener) {
		this.mOnButtonClick = onButtonClickListener;
	}

	public int getCount() {
		return mButtons == null ? 0 : mButtons.length;
	}

	public Object getItem(int position) {
		return mButtons[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Button button;
		int textSize = App.getContext().getResources().getInteger(R.integer.payment_grid_button_text_size);

		// Screen widths are matched exactly. Only 1920 switches to the larger text size, so for
		// example 1900 keeps the default.
		if (App.getScreenWidth() == 1920) {
			textSize = App.getContext().getResources().getInteger(R.integer.payment_grid_button_text_size_w_1920);
		}

		if (convertView == null) {
			button = new Button(parent.getContext());
			button.setText(getButtonPrompt(parent.getContext(), position));
			// Height comes from one of three resources. A width of exactly 1024 or exactly 1920
			// gets its own value, and every other width gets the default.
			if (App.getScreenWidth() == 1024) {
				button.setHeight(App.getContext().getResources().getInteger(R.integer.payment_grid_button_height_size_w_1024));
			} else if (App.getScreenWidth() == 1920) {
				button.setHeight(App.getContext().getResources().getInteger(R.integer.payment_grid_button_height_size_w_1920));
			} else {
				button.setHeight(App.getContext().getResources().getInteger(R.integer.payment_grid_button_height_size));
			}
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			button.setTextColor(Color.BLACK);

			KeypadButton type = mButtons[position];
			// While billings is active every key starts disabled. The category branches below then
			// re-enable specific keys: the billings key, the service charge key and the
			// regular-customer key.
			button.setEnabled(!mBillingsActive);

			switch (type.mCategory) {
				case CLEAR:
					button.setBackgroundResource(R.drawable.keypad_clear_bg);
					break;
				case NUMBER:
					button.setBackgroundResource(R.drawable.keypad_numbers_bg);
					break;
				case PAY:
					button.setBackgroundResource(getEnterButtonBgColor());
					break;
				case PRINT:
					button.setBackgroundResource(R.drawable.keypad_clear_bg);
					break;
				case FUNCTION:
					button.setBackgroundResource(R.drawable.keypad_function_bg);

					// special handling for billings button
					if (type.ordinal() == KeypadButton.BILLINGS.ordinal()) {
						if (mBillingsActive) {
							button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
							button.setText(parent.getContext().getString(R.string.billings_ready));
						} else {
							button.setText(parent.getContext().getString(R.string.billings));
						}
						// Overrides the general disable above, so the billings key's enabled state
						// depends only on mBillingsPay. It stays enabled while billings is active
						// unless mBillingsPay is true.
						button.setEnabled(!isBillingsPay());
					} else if (type.ordinal() == KeypadButton.ITEM_DISCOUNT.ordinal()) {
						button.setText(parent.getContext().getString(R.string.m_item_discount));
					} else if (type.ordinal() == KeypadButton.DISCOUNT.ordinal()) {
						button.setText(parent.getContext().getString(R.string.discount));
					} else if (type.ordinal() == KeypadButton.SERVICE_CHARGE.ordinal()) {
						// The service charge key is highlighted and enabled only when the print
						// settings auto-add the charge and the selected order's open type is
						// chargeable. Otherwise it is disabled, even outside billings.
						if (App.getPrintEntity().isAutoAddServiceCharge() && App.isServiceChargeableOrder(App.getSelectedOrder().getOpenType())) {
							button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
							button.setEnabled(true);
						} else {
							button.setEnabled(false);
						}
					}

					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					break;
				case PAYMENT_METHOD:
					// Cash starts highlighted and selected. The other payment keys get the plain
					// highlight background.
					if (type.toString().equals(KeypadButton.CASH.toString())) {
						button.setBackgroundResource(R.drawable.keypad_highlighted_button_selected_bg);
						button.setSelected(true);
					} else {
						button.setBackgroundResource(R.drawable.keypad_highlighted_button_bg);
					}

					// The regular-customer key is enabled exactly when NFC is reported available,
					// which overrides the billings disable.
					if (type.toString().equals(KeypadButton.REGULAR_CUSTOMER.toString())) {
						if (!isNfcAvaible()){
							button.setEnabled(false);
						}else {
							button.setEnabled(true);
						}
					}

					break;
				case INVISIBLE:
					button.setVisibility(View.INVISIBLE);
					break;
			}

			if (type != KeypadButton.DUMMY) {
				button.setOnClickListener(mOnButtonClick);
			} else {
				button.setClickable(false);
			}

			// The key type is stored as the tag so the shared click listener can tell which key
			// was pressed.
			button.setTag(type);
		} else {
			// On a recycled view the background, enabled state and tag are left as they were. Only
			// the text is reset.
			button = (Button) convertView;
			button.setText(getButtonPrompt(parent.getContext(), position));

			KeypadButton type = mButtons[position];
			if (type.ordinal() == KeypadButton.BILLINGS.ordinal()) {
				if (mBillingsActive) {
					button.setText(parent.getContext().getString(R.string.billings_ready));
				}
			} else if (type.ordinal() == KeypadButton.ENTER.ordinal()) {
				// Enter shows "enter" while billings, item discount or discount is active, and
				// "down payment" otherwise.
				if (mBillingsActive || mItemDiscountActive || mDiscountActive) {
					button.setText(R.string.enter);
				} else {
					button.setText(R.string.down_payment);
				}
			}
		}

		return button;
	}

	private String getButtonPrompt(Context mContext, int position) {
		String[] buttonNames = new String[] {
                mContext.getString(R.string.billings),
                mContext.getString(R.string.m_item_discount),
                mContext.getString(R.string.discount),
                mContext.getString(R.string.cash),
                mContext.getString(R.string.bank),
                mContext.getString(R.string.other),
                "<-",
                mContext.getString(R.string.service_charge),
                mContext.getString(R.string.regular_guest),
                mContext.getString(R.string.seven),
                mContext.getString(R.string.eight),
                mContext.getString(R.string.nine),
                mContext.getString(R.string.four),
                mContext.getString(R.string.five),
                mContext.getString(R.string.six),
                mContext.getString(R.string.one),
                mContext.getString(R.string.two),
                mContext.getString(R.string.three),
                mContext.getString(R.string.print),
                mContext.getString(R.string.zero),
                mContext.getString(R.string.down_payment)};

		// A position outside the 21 labels throws ArrayIndexOutOfBoundsException.
		return buttonNames[position];
	}

	public boolean isBillingsPay() {
		return mBillingsPay;
	}

	public void setBillingsActive(boolean billingsActive) {
		this.mBillingsActive = billingsActive;
	}

	public void setItemDiscountActive(boolean isItemDiscountActive) {
		mItemDiscountActive = isItemDiscountActive;
	}

	public void setDiscountActive(boolean isDiscountActive) {
		mDiscountActive = isDiscountActive;
	}

	public int getEnterButtonBgColor() {
		// Zero falls back to the red drawable, so the pay key always gets a background.
		return mEnterButtonBgColor == 0 ? R.drawable.keypad_red_button_bg : mEnterButtonBgColor;
	}

	public boolean isNfcAvaible() {
		return mNfcAvaible;
	}

	public void setNfcAvaible(boolean nfcAvaible) {
		mNfcAvaible = nfcAvaible;
	}
}
