/*
 * Callback with one method receiving the clicked view and its position.
 */
package com.solnebex.interfaces;

import android.view.View;

public interface OnItemClickListener {
	public void onItemClick(View view, int position);
}
