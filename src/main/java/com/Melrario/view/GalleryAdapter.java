/*
 * Supplies a Gallery with one full-screen item per image file path. getView decodes the file at
 * the requested position and shows it in the image view of a reused or newly inflated gallery_item
 * layout, sized to the whole display. The static helpers are shared with subclasses: getNewSize
 * fills an int array indexed by WIDTH and HEIGHT, and getResizedBitmap scales a bitmap to such a
 * size. The context must be an Activity, because the inflater and the display are both taken from
 * it by cast.
 */
package com.Melrario.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.Melrario.R;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Indices into the two-element size arrays that getNewSize fills.
     */
    protected static final int WIDTH = 0;
    protected static final int HEIGHT = 1;

    private final Context mContext;
    private final List<String> mImagePaths;

    public GalleryAdapter(final Context context, final List<String> imagePaths) {
        mContext = context;
        mImagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return mImagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are identified by position alone, so callers get the index back rather than the
        // path or the bitmap.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static void recucleBitmapsList(List<Bitmap> bitmaps) {
        for (Bitmap bitmap:
                bitmaps) {
            bitmap.recycle();
        }
    }

    /**
     * Scales x and y by separate factors, so the aspect ratio is kept only if the caller's size
     * keeps it; note the height-then-width parameter order. Example: a 200x100 bitmap sized to
     * width 100 and height 50 gets factors 0.5 and 0.5.
     */
    protected static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth){
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * An icon that already fits the display keeps its size; otherwise the size is clamped to the
     * display with the icon's ratio kept. Example in portrait on 480x800 with a 960x600 icon:
     * width becomes 480 and height 600*480/960 = 300. Landscape checks height first and portrait
     * checks width first; in any other orientation an oversized icon leaves the array unchanged.
     */
    protected static void getNewSize(Context context, Bitmap icon, int[] arraySize){
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

        if(icon.getHeight() <= display.getHeight() && icon.getWidth() <= display.getWidth()){
            arraySize[WIDTH] = icon.getWidth();
            arraySize[HEIGHT] = icon.getHeight();
        }else{

            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                if(icon.getHeight() >= display.getHeight()){
                    arraySize[HEIGHT]  = display.getHeight();
                    arraySize[WIDTH]  = icon.getWidth() * arraySize[HEIGHT] / icon.getHeight();
                }else if(icon.getWidth() >= display.getWidth()){
                    arraySize[WIDTH] = display.getWidth();
                    arraySize[HEIGHT] = icon.getHeight() * arraySize[WIDTH] / icon.getWidth();
                }
            }

            if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                if(icon.getWidth() >= display.getWidth()){
                    arraySize[WIDTH] = display.getWidth();
                    arraySize[HEIGHT] = icon.getHeight() * arraySize[WIDTH] / icon.getWidth();
                }else if(icon.getHeight() >= display.getHeight()){
                    arraySize[HEIGHT]  = display.getHeight();
                    arraySize[WIDTH]  = icon.getWidth() * arraySize[HEIGHT] / icon.getHeight();
                }
            }
        }
    }

    public void clear() {
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertExistView=null;

        // A position past the end of the list yields a null view.
        if (position >= mImagePaths.size()) {
            return convertExistView;
        }
        
        String path = mImagePaths.get(position);
        Bitmap icon = BitmapFactory.decodeFile(path);
        ImageView i = null;

        if (convertView == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.gallery_item, null);
            i = (ImageView) convertView.findViewById(R.id.imageView);
            i.setImageBitmap(icon);
        } else {
            i = (ImageView) convertView.findViewById(R.id.imageView);
            i.setImageBitmap(icon);
        }

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();

        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Every item takes the full display size, and CENTER_INSIDE then shrinks larger images to
        // fit without enlarging small ones.
        convertView.setLayoutParams(new Gallery.LayoutParams(display.getWidth(), display.getHeight()));

        return convertView;
    }

}
