/*
 * Wraps an inflated main_action_item layout as a menu button with an icon, a title and a normal
 * background, and flashes an optional active background while it is touched. The constructor
 * stores its values through the setters before inflating, so at that point the setters only record
 * them; the views are then filled from the stored values. After construction, setIcon and setTitle
 * also update the views. The panel reads getId to report which button was clicked.
 */
package com.Melrario.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melrario.R;
import com.Melrario.activity.App;

public class MainMenuButton {
  //region Fields
  /**
   * The handler is static and shared by all buttons; each button inflates with its own context.
   */
  private static Handler handler;
  private Drawable icon;
  private View mView;
  private Drawable backgroundNormal;
  private Drawable backgroundActive;
  private String title;
  //endregion

  //region Constructors
  public MainMenuButton(Context context, int btnId, Drawable icon, Drawable background, String title) {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    // The main handler is taken from the application singleton once, on the first construction.
    if(handler == null){
      handler = App.getInstance().getMainHandler();
    }
    setIcon(icon);
    setBackground(background);
    setTitle(title);
    setId(btnId);

    mView = inflater.inflate(R.layout.main_action_item, null);
    mView.findViewById(R.id.main_action_item_id).setBackgroundDrawable(getBackground());
    iconView = (ImageView)mView.findViewById(R.id.main_action_image_view);
    iconView.setImageDrawable(getIcon());

    textView = (TextView)mView.findViewById(R.id.main_action_text_view);
    textView.setText(getTitle());

    mView.setOnTouchListener(mOnTouchListener);
  }

  //region Touch Listener
  private boolean activeLock;
  /**
   * Each event sets the active background. From the second recorded event on, unless sticky
   * highlighting is on, a check is posted every 160 ms; it restores the normal background once
   * more than 150 ms have passed since the last event. Example: down at 0 ms and up at 100 ms; the
   * check at 260 ms sees 160 ms and restores. Returning false lets the click listener still fire.
   */
  private View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){
    private long lastEventTime;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      if(backgroundActive != null){
        mView.setBackgroundDrawable(backgroundActive);
        if(!activeLock && lastEventTime != 0){
            App.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if(System.currentTimeMillis() - lastEventTime > 150){
                    mView.setBackgroundDrawable(getBackground());
                    lastEventTime = 0;
                  }else App.getInstance().getMainHandler().postDelayed(this, 160);
                }
             }, 160);
        }
        lastEventTime = System.currentTimeMillis();

        return false;
      }
      return false;
    }
  };
  //endregion

  @Override
  public boolean equals(Object obj) {
    // Buttons are equal when they are of exactly the same class and have equal titles.
    if((obj == null) || !obj.getClass().equals(getClass())) return false;
    else return ((MainMenuButton)obj).title.equals(title);
  }
  //endregion

  //region Getters and Setters
  public void setBackgroundActive(Drawable backgound){
    this.backgroundActive = backgound;
  }

  public Drawable getBackgroundActive(){
    return backgroundActive;
  }

  public void setOnClickListener(View.OnClickListener listener) {
    mView.setOnClickListener(listener);
  }

  /**
   * ImageView hold the icon of button
   */
  private ImageView iconView;

  public void setIcon(Drawable icon) {
    this.icon = icon;
    if (iconView != null)
      iconView.setImageDrawable(icon);
  }

  public Drawable getIcon() {
    return icon;
  }


  /**
   * TextView hold the title of button
   */
  private TextView textView;
  public void setTitle(String title) {
    this.title = title;
    if(textView!= null)
      textView.setText(title);
  }
  public String getTitle() {
    return title;
  }

  /**
   * After construction this only stores the drawable; resetBackground is what puts it on the view.
   */
  public void setBackground(Drawable background) {
    this.backgroundNormal = background;
  }

  public Drawable getBackground() {
    return backgroundNormal;
  }

  private int mId;
  public void setId(int id){
    this.mId = id;
  }

  public int getId(){
    return mId;
  }

  public View getView(){
    return mView;
  }

  /**
   * When sticky, the active background set on touch stays until resetBackground is called.
   */
  public void setStickyHighlighting(boolean isSticky){
    activeLock = isSticky;
  }

  public void resetBackground() {
    mView.setBackgroundDrawable(backgroundNormal);
    mView.invalidate();
  }

  //endregion
}
