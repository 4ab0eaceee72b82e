package com.briretia.paylater.widget.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Utility helper for moving a {@link View} around using {@link View#offsetLeftAndRight(int)} and
 * {@link View#offsetTopAndBottom(int)}.
 *
 * <p>Also the saving of the layout left and top and the getting of the layout top.
 */
public class ViewOffsetHelper {

  /**
   * Remains the view passed in at construction; every offset is applied to this one view.
   */
  private final View view;

  private int layoutTop;
  private int layoutLeft;
  private int offsetTop;
  private int offsetLeft;

  private boolean verticalOffsetEnabled = true;
  private boolean horizontalOffsetEnabled = true;

  public ViewOffsetHelper(View view) {
    this.view = view;
  }

  /**
   * Call after layout. applyOffsets measures the view's current shift against the top and left
   * stored here.
   */
  void saveLayoutPosition() {
    this.layoutTop = this.view.getTop();
    this.layoutLeft = this.view.getLeft();
  }

  void applyOffsets() {
    // Passes the target offset minus the shift already present. For example, layoutTop 100,
    // current top 110 and offsetTop 25 give 15.
    ViewCompat.offsetTopAndBottom(
            this.view, this.offsetTop - (this.view.getTop() - this.layoutTop));
    ViewCompat.offsetLeftAndRight(
            this.view, this.offsetLeft - (this.view.getLeft() - this.layoutLeft));
  }

  /** Returns the top offset which has been applied to the view */
  public int getTopAndBottomOffset() {
    return this.offsetTop;
  }

  /**
   * Set the top and bottom offset for this view.
   *
   * @param offset the offset in px.
   *
   * @return true if the offset has changed
   */
  public boolean setTopAndBottomOffset(int offset) {
    // A disabled axis or an unchanged offset returns false and leaves the view untouched.
    if (this.verticalOffsetEnabled && this.offsetTop != offset) {
      this.offsetTop = offset;
      this.applyOffsets();
      return true;
    }
    return false;
  }
  
  /**
   * Holds the value from the last saveLayoutPosition call, or 0 before the first one.
   */
  public int getLayoutTop() {
    return layoutTop;
  }
  
  public boolean setLeftAndRightOffset(int offset) {
    if (horizontalOffsetEnabled && this.offsetLeft != offset) {
      this.offsetLeft = offset;
      this.applyOffsets();
      return true;
    }
    return false;
  }
  
  
}
