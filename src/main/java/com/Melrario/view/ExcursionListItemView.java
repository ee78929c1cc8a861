/*
 * Shows one excursion as a list row. It fills its child views through setters and opens a market
 * page when the buy button is tapped. Child views are looked up once in onFinishInflate. The
 * setters for rating, city, date and selection skip a missing view, while image, title, author,
 * length and info assume their views exist. The buy click reads marketQuery at click time, so
 * setMarketQuery can be called before or after inflation.
 */
package com.Melrario.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melrario.R;

import java.text.DecimalFormat;
import java.util.Date;

public class ExcursionListItemView extends LinearLayout {

	private ImageView excursionImage;
	private TextView title;
	private TextView author;
	private TextView city;
	private ImageView ratingImage;
	private TextView date;
	private ImageView buyButton;
	private Button infoButton;
	private TextView length;
	private String marketQuery;
	private TextView selectedIndicator;

	public ExcursionListItemView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		excursionImage = (ImageView) findViewById(R.id.imageView);
		title = (TextView) findViewById(R.id.excursion_list_element_title);
		author = (TextView) findViewById(R.id.excursion_list_element_author);
		city = (TextView) findViewById(R.id.excursion_list_element_city);
		ratingImage = (ImageView) findViewById(R.id.excursion_list_element_rating);
		date = (TextView) findViewById(R.id.excursion_list_element_date);
		buyButton = (ImageView) findViewById(R.id.button_buy);
		length = (TextView) findViewById(R.id.excursion_list_element_length);
		infoButton = (Button) findViewById(R.id.button_info);
		selectedIndicator = (TextView) findViewById(R.id.selectedIndicator);

		if (buyButton != null) {
			buyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping does nothing until a query is set. The query is appended unencoded
					// after "id=".
					if (marketQuery != null) {
						Intent browse = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri
								.parse("market://details?id=" + marketQuery));
						getContext().startActivity(browse);
					}
				}
			});
		}
	}

	public void setExcursionImage(final Uri uri) {
		excursionImage.setImageURI(uri);
	}

	public void setRatingImage(final Drawable drawable) {
		if ((ratingImage != null) && (drawable != null)) {
			ratingImage.setImageDrawable(drawable);
		}
	}

	public void setInfoClickListener(final OnClickListener listener) {
		infoButton.setOnClickListener(listener);
	}

	public void setTitle(final String text) {
		title.setText(text);
	}

	/**
	 * The label comes from R.string.author, giving "label: name".
	 */
	public void setAuthor(final String name) {
		final String authorStr = getContext().getResources().getString(R.string.author);
		author.setText(String.format("%s: %s", authorStr, name));
	}

	public void setCity(final String cityName) {
		if ((city != null) && (cityName != null)) {
			city.setText(cityName);
		}
	}

	@SuppressWarnings("deprecation")
	public void setDate(final Date jdate) {
		if ((date != null) && (jdate != null)) {
			// Date months are zero-based and years count from 1900
			date.setText(String.format("%s.%s.%s", jdate.getDate(), jdate.getMonth() + 1, jdate.getYear() + 1900));
		}
	}

	/**
	 * lengthValue is read as metres and shown as kilometres with up to two decimals and no
	 * trailing zeros, so 1500 gives "1.5" and 2000 gives "2". prefix is a format string whose
	 * first %s receives that value.
	 */
	public void setExcursionLength(final String prefix, final int lengthValue) {
		final DecimalFormat fmt = new DecimalFormat("#.##");
		final String kms = fmt.format((float) lengthValue / 1000);
		length.setText(String.format(prefix, kms));
	}

	@SuppressWarnings("unused")
	public void setPrice(final int currencyId, final Double priceValue) {
		return;
	}

	public String getMarketQuery() {
		return marketQuery;
	}

	public void setMarketQuery(final String query) {
		this.marketQuery = query;
	}

	@Override
	public void setSelected(final boolean selected) {
		if (selectedIndicator != null) {
			selectedIndicator.setVisibility(selected ? VISIBLE : INVISIBLE);
		}
	}
}
