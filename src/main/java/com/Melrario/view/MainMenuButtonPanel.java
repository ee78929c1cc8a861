/*
 * Lays out MainMenuButton views in the row or column of the inflated action_bar layout, with a
 * separator image between neighbours. Each addButton call recomputes one shared minimum size for
 * all buttons and reports it to the dimension listener. A horizontal layout splits the display
 * width; a vertical one splits the display height minus heightDecreasor. Clicks are forwarded with
 * the button's own id to the listener given to the second constructor; the attribute-set
 * constructor leaves it null, so there clicks reach no one. clear empties both the list and the
 * layout, so adding restarts from index zero.
 */
package com.Melrario.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Melrario.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuButtonPanel extends RelativeLayout {

  // minimum width of button
  public static final int MIN_WIDTH_DIP = 48;

  // layouts to handle views
  private LinearLayout mRootView;
  // values to adjust size and location of buttons
  private OnClickListener panelClickListener;
  private OnButtonDimensionChanged mOnButtonWidthChanged;
  private WindowManager mWindowManager;

  // list of buttons inside of this panel
  private List<MainMenuButton> mButtons = new ArrayList<MainMenuButton>();

  // internal position of childs
  private int mChildPos;

  /**
   * Subtracted from the display height for vertical layouts. It must be set before buttons are
   * added, because sizes are only computed in addButton.
   */
  private int heightDecreasor;

  public MainMenuButtonPanel(Context context, AttributeSet attr) {
    super(context, attr);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );

    // load and add layout
    mRootView = (LinearLayout)inflater.inflate(R.layout.action_bar, null);
    // mRootView is assigned before this call runs, so createPanelLayoutParams can read its
    // orientation.
    addView(mRootView, createPanelLayoutParams());

    mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
  }

  public MainMenuButtonPanel(Context context, OnClickListener clickListener) {
    super(context);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );

    // load and add layout
    mRootView = (LinearLayout)inflater.inflate(R.layout.action_bar, null);
    addView(mRootView, createPanelLayoutParams());

    mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

    panelClickListener = clickListener;
  }

  /* Removes all buttons from the panel */
  public void clear() {
    mButtons.clear();
    mRootView.removeAllViews();

    mChildPos = 0;
  }

  /*
   * Adds button to the end.
   * Already added button should be removed in case of re-adding
   */
  public void addButton(final MainMenuButton item) {
    mButtons.add(item);

    if (mRootView.getOrientation() == LinearLayout.HORIZONTAL) {
      int desiredMinWidth = mWindowManager.getDefaultDisplay().getWidth();
      if(mButtons.size() > 1){
        // Example: 720 pixels and 3 buttons give each button a minimum width of 240. The int
        // division drops any remainder before Math.ceil sees it.
        desiredMinWidth = (int)Math.ceil(desiredMinWidth / mButtons.size());
      }

      for(MainMenuButton btn : mButtons){
        btn.getView().setMinimumWidth(desiredMinWidth);
        // The listener is called once per button with the same value, so three buttons mean three
        // calls.
        if(mOnButtonWidthChanged != null)
          mOnButtonWidthChanged.onButtonWidthChanged(desiredMinWidth);
      }
    } else {
      int desiredMinHeight = mWindowManager.getDefaultDisplay().getHeight() - heightDecreasor;
      if(mButtons.size() > 1){
        desiredMinHeight = (int)Math.ceil(desiredMinHeight / mButtons.size());
      }

      for(MainMenuButton btn : mButtons){
        btn.getView().setMinimumHeight(desiredMinHeight);
        if(mOnButtonWidthChanged != null)
          mOnButtonWidthChanged.onButtonHeightChanged(desiredMinHeight);
      }
    }

    // assign on onClick listener
    item.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (panelClickListener != null)
          panelClickListener.onClick(v, item.getId());
      }
    });

    // set proper layout from settings
    if (mChildPos > 0) {
      mRootView.addView(getButtonSeparator(), mChildPos);
      ++mChildPos;
    }
    mRootView.addView(item.getView(), mChildPos);
    ++mChildPos;
  }

  public void setOnButtonWidthChanged(OnButtonDimensionChanged listener){
    mOnButtonWidthChanged = listener;
  }

  private RelativeLayout.LayoutParams createPanelLayoutParams(){
    RelativeLayout.LayoutParams params;
    if(mRootView.getOrientation() == LinearLayout.HORIZONTAL){
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }else{
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    return params;
  }

  /**
   * In a horizontal row the separator is a vertical line stretched to the row's height, and the
   * reverse for a column.
   */
  private ImageView getButtonSeparator(){
    ImageView img = new ImageView(getContext());
    if(mRootView.getOrientation() == LinearLayout.HORIZONTAL){
      img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.separator_vertic));
      img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      img.setScaleType(ImageView.ScaleType.FIT_XY);
    }else{
      img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.separator_horiz));
      img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      img.setScaleType(ImageView.ScaleType.FIT_XY);
    }
    return img;
  }

  public void setHeightDecreasor(int decreasor) {
    heightDecreasor = decreasor;
  }

  public int getHeightDecreasor() {
    return heightDecreasor;
  }

  /**
   * Interface for handling click events on the buttons
   */
  public interface OnClickListener {
    /**
     * position receives the clicked button's getId value, not its index in the panel.
     */
    void onClick(View view, int position);
  }

  /**
   * Interface for handling dimension change on the buttons
   */
  public interface OnButtonDimensionChanged {
    void onButtonWidthChanged(int width);
    void onButtonHeightChanged(int height);
  }
}
