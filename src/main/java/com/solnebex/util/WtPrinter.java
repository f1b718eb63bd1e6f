/*
 * Holds printer state at class level: the current order and bill, the locale, a map from string
 * keys to row lists, and fixed layout widths. Every field is static, so all callers share one
 * copy.
 */
package com.solnebex.util;

import android.content.Context;

import com.solnebex.App;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.PrintEntity;
import com.solnebex.tasks.WtPrinterTask;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WtPrinter {

	private static final String TAG = WtPrinterTask.class.getSimpleName();

	private static Locale mLocale;
	/**
	 * Read once when the class loads, so App.getContext() must already return a context by then.
	 */
	private static Context mContext = App.getContext();
	private static final int LINE_MAX_LENGTH = 48;
	private static final int IMAGE_WIDTH_MAX = 512;
	protected static OrderEntity mOrderEntity;
	protected static BillEntity mBillEntity;
	/**
	 * Integer.MIN_VALUE is the unset sentinel that Util.isSet(int) rejects.
	 */
	private static int mPrintedOrderNr = Integer.MIN_VALUE;

	private static PrintEntity mPrintEntity;

	private static final int PRINT_TLP_LINE_MAX_LENGTH = 48;
	private static final int PRINT_TLP_UNIT_AMOUNT_LENGTH = 6;
	private static final int PRINT_TLP_UNIT_PRICE_LENGTH = 10;
	private static final int PRINT_TLP_TOTAL_PRICE_LENGTH = 12;

	private static final int SEND_TIMEOUT = 10 * 1000;

	static Map<String,List<ItemRowEntity>> mPrinterIpItemRowEntityMap;

}
