/*
 * Row view showing an icon, a title and a formatted distance, with caller-supplied listeners for
 * an info button and a remove control. Child views are looked up in onFinishInflate. Each setter
 * does nothing while its child is absent, so calls made before inflation finishes are lost.
 */
package com.Melrario.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.controller.StrollController;

import java.text.DecimalFormat;

public class PoiListItemView extends RelativeLayout {

	ImageView iconView;
	TextView titleView;
	TextView distanceView;
	Button buttonInfo;
	View buttonRemove;

	/**
	 * Both unit strings are read from resources once, at construction.
	 */
	String meter;
	String kilometer;
	String distanceUnit;

	public PoiListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		meter = context.getString(R.string.meter);
		kilometer = context.getString(R.string.kilometer);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.imageView);
		titleView = (TextView) findViewById(R.id.excursion_list_element_title);
		distanceView = (TextView) findViewById(R.id.excursion_poi_list_item_distance);
		buttonInfo = (Button) findViewById(R.id.button_info);
		buttonRemove = findViewById(R.id.button_remove_decorator);
	}

	public void setDistance(int distance) {
		if (distanceView != null) {
			// The unknown-distance sentinel clears the text instead of showing a number.
			if (distance == StrollController.DISTANCE_UNKNOWN) {
				distanceView.setText("");
			} else {
				double distanceValue;
				// At 1000 or more the value switches to kilometres. 1234 becomes 1.234 and is
				// formatted as "1.23" followed by the kilometre string, while 999 stays "999" with
				// the metre string. DecimalFormat follows the default locale, so the decimal
				// separator may differ.
				if (distance >= 1000) {
					distanceUnit = kilometer;
					distanceValue = ((double) distance) / 1000;
				} else {
					distanceUnit = meter;
					distanceValue = distance;
				}
				// "#.##" already omits trailing zeros
				DecimalFormat fmt = new DecimalFormat("#.##");
				String distanceStr = fmt.format(distanceValue);
				distanceView.setText(String.format("%s%s", distanceStr, distanceUnit));
			}
		}
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setIcon(Drawable icon) {
		if (iconView != null) {
			iconView.setImageDrawable(icon);
		}
	}

	public void setButtonInfoClickListener(View.OnClickListener listener) {
		if (buttonInfo != null) {
			buttonInfo.setOnClickListener(listener);
		}
	}

	/**
	 * Kept alongside the view's own listener so emulateRemoveClick can call it directly. It stays
	 * null when the remove control is absent.
	 */
	private OnClickListener removeClickListener;

	public void setRemoveClickListener(View.OnClickListener listener) {
		if (buttonRemove != null) {
			buttonRemove.setOnClickListener(listener);
			removeClickListener = listener;
		}
	}

	public void emulateRemoveClick() {
		if (buttonRemove != null && removeClickListener != null) {
			removeClickListener.onClick(buttonRemove);
		}
	}

}
