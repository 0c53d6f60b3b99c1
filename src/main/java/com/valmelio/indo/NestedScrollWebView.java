/*
 * A WebView that acts as a nested-scrolling child, so a parent layout can take part of each
 * vertical drag. All the NestedScrollingChild methods forward to one NestedScrollingChildHelper,
 * which both constructors create. onTouchEvent starts a vertical nested scroll on press, offers
 * each move to the parent before and after the view's own scroll, and stops the nested scroll on
 * release, cancel or a pointer change. Window shifts caused by the parent are accumulated and
 * added back to incoming events, so the WebView sees touch coordinates as if it had not moved.
 */
package com.valmelio.indo;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView
  extends WebView
  implements NestedScrollingChild
{
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Y of the previous touch, reduced by any window shift so the shift is not mistaken for finger
   * movement on the next move.
   */
  private int lastTouchY;
  /**
   * Total window shift caused by the parent since the last ACTION_DOWN, added to every incoming
   * event.
   */
  private int nestedScrollOffset;
  private NestedScrollingChildHelper nestedScrollHelper;
  /**
   * Reused out-arrays whose index 1 holds the vertical value; the pre-scroll call passes
   * scrollOffset as the helper's consumed argument and scrollConsumed as its window-offset
   * argument.
   */
  private final int[] scrollConsumed = new int[2];
  private final int[] scrollOffset = new int[2];
  
  public NestedScrollWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initNestedScroll();
  }
  
  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initNestedScroll();
  }
  
  private void initNestedScroll()
  {
    this.nestedScrollHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }
  
  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
  {
    return this.nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }
  
  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY)
  {
    return this.nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
  }
  
  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
  {
    return this.nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }
  
  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
  {
    return this.nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }
  
  @Override
  public boolean hasNestedScrollingParent()
  {
    return this.nestedScrollHelper.hasNestedScrollingParent(0);
  }
  
  @Override
  public boolean isNestedScrollingEnabled()
  {
    return this.nestedScrollHelper.isNestedScrollingEnabled();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean result = false;
    // Copied before the accumulated offset is applied; on a move it is shifted only by this move's
    // window offsets and is what the superclass receives.
    MotionEvent trackedEvent = MotionEvent.obtain(event);
    // Masked actions are MotionEvent constants: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 5 POINTER_DOWN, 6
    // POINTER_UP.
    int action = event.getActionMasked();
    if (action == 0) {
      this.nestedScrollOffset = 0;
    }
    int touchY = (int)event.getY();
    event.offsetLocation(0.0F, this.nestedScrollOffset);
    switch (action)
    {
    case 0: 
      this.lastTouchY = touchY;
      // 2 = vertical scroll axis
      startNestedScroll(2);
      result = super.onTouchEvent(event);
      break;
    case 1: 
    case 3: 
    case 5: 
    case 6: 
      stopNestedScroll();
      result = super.onTouchEvent(event);
      break;
    case 2: 
      // Positive when the finger moves up: last 500 and now 480 gives 20; if the parent consumes 5
      // this leaves 15, and from scrollY 0 newScrollY becomes 15 and deltaY drops to 0. Dragging
      // down by 10 at scrollY 0 clamps newScrollY to 0, leaving -10 to report as unconsumed.
      int deltaY = this.lastTouchY - touchY;
      if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed))
      {
        deltaY -= this.scrollOffset[1];
        trackedEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
        this.nestedScrollOffset = (this.scrollConsumed[1] + this.nestedScrollOffset);
      }
      int scrollY = getScrollY();
      this.lastTouchY = (touchY - this.scrollConsumed[1]);
      int newScrollY = Math.max(0, scrollY + deltaY);
      deltaY -= newScrollY - scrollY;
      if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, this.scrollConsumed))
      {
        this.lastTouchY -= this.scrollConsumed[1];
        trackedEvent.offsetLocation(0.0F, this.scrollConsumed[1]);
        this.nestedScrollOffset += this.scrollConsumed[1];
      }
      result = super.onTouchEvent(trackedEvent);
      trackedEvent.recycle();
      break;
    }
    return result;
  }
  
  @Override
  public void setNestedScrollingEnabled(boolean enabled)
  {
    this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
  }
  
  @Override
  public boolean startNestedScroll(int axes)
  {
    return this.nestedScrollHelper.startNestedScroll(axes, 0);
  }
  
  @Override
  public void stopNestedScroll()
  {
    this.nestedScrollHelper.stopNestedScroll(0);
  }
}
