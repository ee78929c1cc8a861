/*
 * Thumbnail variant of the gallery adapter. Each item's image is decoded, rescaled to a third of
 * the display height with its aspect ratio kept, and shown in a reused or newly inflated
 * gallery_item view. A touch on any item records that a touch happened and at which position, and
 * callers read this through isClick and getPosition.
 */
package com.Melrario.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Melrario.R;

import java.util.List;

public class InfoGallaryAdapter extends GalleryAdapter {

    private final Context mContext;
    private final List<String> mImagePaths;
    private State state = new State(false, 0);

    public InfoGallaryAdapter(Context context, List<String> images) {
        super(context, images);

        mContext =  context;
        mImagePaths = images;
    }

    /**
     * Hides the parent's static getNewSize, and getView here calls this version. Both orientations
     * give the same result: height is a third of the display height, and width follows the icon's
     * ratio. Example on 480x800: height is 266, so a 600x400 icon gets width 600*266/400 = 399.
     */
    protected static void getNewSize(Context context, Bitmap icon, int[] arraySize) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        final int newHeight = display.getHeight() / 3 ;
        final int newWidth = display.getWidth() / 3;

        Log.d("Height", String.valueOf(newHeight));
        Log.d("newWidth", String.valueOf(newWidth));


        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            arraySize[HEIGHT] = newHeight;
            arraySize[WIDTH] = icon.getWidth() * arraySize[HEIGHT] / icon.getHeight();
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            arraySize[HEIGHT] = newHeight;
            arraySize[WIDTH] = icon.getWidth() * arraySize[HEIGHT] / icon.getHeight();
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.gallery_item, null);
        }

        String currPath = mImagePaths.get(position);
        Bitmap icon = BitmapFactory.decodeFile(currPath);

        // A file that cannot be decoded gets a bare, empty ImageView instead of the inflated
        // layout, so the gallery still has a view for this position.
        if (icon == null) {
            Log.e("PersonalGuide", "Icon is null. path: " + currPath);
            convertView = new ImageView(mContext);
            return convertView;
        }

        int[] size = new int[2];
        getNewSize(mContext, icon, size);
        int width = size[0];
        int height = size[1];
        icon = getResizedBitmap(icon, height, width);

        ImageView img = (ImageView) convertView.findViewById(R.id.imageView);
        img.setImageBitmap(icon);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Returning false leaves the event to the gallery. The listener only remembers the last
        // touched position, and click stays true once any item has been touched.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                state = new State(true, position);
                return false;
            }
        });

        return convertView;
    }

    public boolean isClick(){
        return state.click;
    }

    public int getPosition(){
        return state.position;
    }

    private class State{
        public boolean click;
        public int position;

        public State(boolean click, int position){
            this.click = click;
            this.position = position;
        }
    }
}
