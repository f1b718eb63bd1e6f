/*
 * Displays one category as an inflated label plus image button, and sends clicks on the image to a
 * given listener. The four-argument constructor runs the two-argument one to inflate the layout
 * and find the children. It then stores the category and listener, which the fill step reads, and
 * tags the views with the category id.
 */
package com.solnebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnebex.R;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.util.ImageHandler;

public class CategoryButton extends RelativeLayout {
	private CategoryEntity category;
	private OnClickListener onClickListener;

	private ImageButton itemImage;
	private TextView itemLabel;

	public CategoryButton(Context context, AttributeSet attrs,
			CategoryEntity category, OnClickListener onClickListener) {
		this(context, attrs);
		this.category = category;
		this.onClickListener = onClickListener;
		// The container and its image button share the tag categoryButton@<id>, e.g.
		// categoryButton@7, and the view id equals the category id.
		this.setTag("categoryButton@" + category.getId());
		this.setId(category.getId());
		fillFieldsFromItem(category.getName());
	}

	public CategoryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image_adapter_layout, this);
		initViews();
	}

	private void initViews() {
		itemLabel = (TextView) findViewById(R.id.item_label);
		itemImage = (ImageButton) findViewById(R.id.item_image);
	}

	private void fillFieldsFromItem(String itemText) {
		itemLabel.setText(itemText);
		itemLabel.setTag("categoryLabel@" + category.getId());
		itemImage.setBackgroundResource(R.drawable.photogrid_imagebutton);
		// The bitmap is looked up by a name built from the id, e.g. categories7.png for id 7, with
		// default_image also passed to the handler.
		itemImage
				.setImageBitmap(ImageHandler
						.getInstance()
						.getImageBitmap(
								"categories" + category.getId() + ".png",
								R.drawable.default_image));
		itemImage.setOnClickListener(onClickListener);
		itemImage.setTag("categoryButton@" + category.getId());
	}

	/**
	 * After this call the fields are null, so the fill step must not run again.
	 */
	public void releaseReferences() {
		itemLabel = null;
		itemImage = null;
		category = null;
		onClickListener = null;
	}
}
