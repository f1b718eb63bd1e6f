/*
 * Builds one table row for a stand item in code rather than from a layout: a hidden id text, the
 * item name, an editable decimal amount, an empty spacer text and a remove button. The
 * four-argument constructor runs the two-argument one to create the children. It then sets a
 * dot-separated number format, fills the children from the entity and attaches the click listener
 * to the remove button. Each child is tagged with the item id, and getters expose the children and
 * the entity.
 */
package com.solnebex.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.entity.StandItemEntity;
import com.solnebex.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * View to store one row of stand.
 */
public class StandRowView extends TableRow {
	private TextView srvItemId;
	private TextView srvItemName;
	private EditText srvItemAmount;
	private Button buttonRemoveItem;
	private StandItemEntity standItem;
	/**
	 * At most three fraction digits and no trailing zeros: 2.50 shows as 2.5, 3.0 as 3 and 1.23456
	 * as 1.235.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.###");

	public StandRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public StandRowView(Context context, AttributeSet attrs,
			StandItemEntity standItem, OnClickListener onClickListener) {
		this(context, null);
		this.standItem = standItem;
		// Symbols come from the app locale, but the decimal separator is forced to a dot, so 2.5
		// never becomes 2,5 here; rows built with the two-argument constructor keep the default
		// symbols.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				App.getLocale());
		otherSymbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(otherSymbols);
		fillFieldsFromItem(standItem);
		registerOnClickListener(onClickListener);
	}

	private void initViews(Context context) {
		this.setPadding(0, 0, 0, 10);
		// Every column has zero width and a weight, so the row splits its width by weight: name 4,
		// amount 1, spacer 2 and button 2, giving the name 4 of 9 shares; the id column has weight
		// 0 and is gone.
		LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT,
				0.0f);
		srvItemId = new TextView(context);
		srvItemId.setLayoutParams(params);
		srvItemId.setTextSize(context.getResources().getInteger(
				R.integer.stand_item_name_text_size));
		srvItemId.setTextColor(Color.BLACK);
		srvItemId.setEllipsize(TruncateAt.MARQUEE);
		srvItemId.setSingleLine(true);
		srvItemId.setVisibility(View.GONE);
		this.addView(srvItemId);
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 4.0f);
		srvItemName = new TextView(context);
		srvItemName.setLayoutParams(params);
		srvItemName.setTextSize(context.getResources().getInteger(
				R.integer.stand_item_name_text_size));
		srvItemName.setTextColor(Color.BLACK);
		srvItemName.setEllipsize(TruncateAt.MARQUEE);
		srvItemName.setSingleLine(true);
		this.addView(srvItemName);
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		srvItemAmount = new EditText(context);
		srvItemAmount.setLayoutParams(params);
		srvItemAmount.setTextSize(context.getResources().getInteger(
				R.integer.stand_item_name_text_size));
		srvItemAmount.setTextColor(Color.BLACK);
		srvItemAmount.setGravity(Gravity.RIGHT);
		srvItemAmount.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		srvItemAmount.setImeOptions(EditorInfo.IME_ACTION_DONE);
		srvItemAmount.requestFocus();
		this.addView(srvItemAmount);
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.0f);

		// Empty column with weight 2 that only takes up space between the amount and the button.
		TextView tmp = new TextView(context);
		tmp.setLayoutParams(params);
		tmp.setTextSize(context.getResources().getInteger(
				R.integer.stand_item_name_text_size));
		tmp.setTextColor(Color.BLACK);
		tmp.setEllipsize(TruncateAt.MARQUEE);
		tmp.setSingleLine(true);
		this.addView(tmp);
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.0f);
		params.setMargins(5, 0, 5, 0);
		buttonRemoveItem = new Button(context);
		buttonRemoveItem.setLayoutParams(params);
		buttonRemoveItem.setTextSize(context.getResources().getInteger(
				R.integer.stand_item_name_text_size));
		buttonRemoveItem
				.setBackgroundResource(R.drawable.button_default_to_green_light);
		this.addView(buttonRemoveItem);
	}

	private void fillFieldsFromItem(StandItemEntity item) {
		int id = item.getItemId();
		// The tags use the item id, e.g. srvItemAmount@12 for id 12.
		srvItemId.setText("" + id);
		srvItemId.setTag("srvItemId@" + id);
		srvItemName.setText(item.getItem().getName());
		srvItemName.setTag("srvItemName@" + id);
		Double amount = item.getQuantity();
		// A quantity that Util.isSet rejects leaves the amount field empty instead of showing a
		// number.
		if (Util.isSet(amount))
			srvItemAmount.setText(decimalFormat.format(amount));
		else
			srvItemAmount.setText("");
		srvItemAmount.setTag("srvItemAmount@" + id);
		buttonRemoveItem.setText(R.string.delete);
		buttonRemoveItem.setTag("buttonRemoveItem@" + id);
	}

	private void registerOnClickListener(OnClickListener onClickListener) {
		// Only the remove button gets the listener; the text fields have no click handling here.
		buttonRemoveItem.setOnClickListener(onClickListener);
	}

	/**
	 * @return the srvItemId
	 */
	public TextView getSrvItemId() {
		return srvItemId;
	}

	/**
	 * @return the srvItemName
	 */
	public TextView getSrvItemName() {
		return srvItemName;
	}

	/**
	 * @return the srvItemAmount
	 */
	public EditText getSrvItemAmount() {
		return srvItemAmount;
	}

	/**
	 * @return the buttonRemoveItem
	 */
	public Button getButtonRemoveItem() {
		return buttonRemoveItem;
	}

	/**
	 * @return the standItem
	 */
	public StandItemEntity getStandItem() {
		// Null for rows made with the two-argument constructor, which never sets it.
		return standItem;
	}
}
