/*
 * Adapts a list of Resources to ImageViews, each showing the resource file decoded no larger than
 * the display's longer side, capped at 640 px.
 */
package com.Melrario.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Melrario.R;
import com.Melrario.dao.Resource;
import com.Melrario.util.Util;

import java.io.File;
import java.util.List;

public class ImageGalleryAdapter extends BaseAdapter {
	private static final int DISPLAY_SIZE_MAX = 640;
	/**
	 * The caller's list is used as given, so changes to it appear after notifyDataSetChanged.
	 */
	private List<Resource> resources;
	private Context context;
	private int displaySize;
	
	public ImageGalleryAdapter(Context context, List<Resource> list) {
		this.resources = list;
		this.context = context;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// For example, 1080x1920 gives 1920, which is capped to 640. A 320x480 display keeps 480.
		displaySize = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
		if (displaySize>DISPLAY_SIZE_MAX) {
			displaySize = DISPLAY_SIZE_MAX;
		}
	}
	
	@Override
	public int getCount() {
		return resources.size();
	}
	
	@Override
	public Resource getItem(int position) {
		return resources.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view==null) {
			view = LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false);
		}
		// Assumes the gallery_item layout's root view is an ImageView.
		ImageView imageView = (ImageView) view;
		Bitmap previousBitmap = (Bitmap) imageView.getTag();
		// The bitmap last shown by a reused view is kept in its tag and recycled before a new one
		// is decoded.
		if (previousBitmap!=null) {
			previousBitmap.recycle();
		}
		
		Bitmap bitmap = null;
		String bitmapPath = null;
		File imageFile = getItem(position).getResourceFile();
		if (imageFile!=null) {
			bitmapPath = imageFile.getAbsolutePath();
			bitmap = Util.decodeSampledBitmapFromFile(bitmapPath, displaySize, displaySize);
		}
		
		// No file, or a failed decode, logs the path (null when there is no file) and clears the
		// image.
		if (bitmap==null) {
			Log.w("PersonalGuide", String.format("ImageGalleryAdapter can't decode bitmap from \"%s\"", bitmapPath));
			imageView.setImageBitmap(null);
		} else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(bitmap);
			// Stored so the next reuse of this view can recycle it.
			imageView.setTag(bitmap);
		}
		
		return imageView;
	}
}
