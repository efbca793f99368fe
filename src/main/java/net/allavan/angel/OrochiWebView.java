/*
 * A WebView that can hold a title bar view at its top and move the page drawing, the vertical
 * scrollbar and touch coordinates down by whatever part of that bar is still on screen. Once a bar
 * is attached through onSetEmbeddedTitleBar, mTitleBar and the current scroll offsets drive every
 * one of those adjustments. The view also animates vertical scrolling with a Scroller and allows
 * 150 px of vertical overscroll. On release after a pull of 150 px or more past the top, it asks
 * the owning Angel to refresh. Double taps and mostly horizontal flings are passed through a
 * GestureDetector to Angel actions.
 */
package net.allavan.angel;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Scroller;

@SuppressLint("ViewConstructor")
public class OrochiWebView extends WebView{

    private final Angel mAngel;

    private TitleBar mTitleBar = null;
    
    /**
     * Title height minus any positive scroll, never below 0. With a 100 px title: scrollY 30 gives
     * 70, scrollY 150 gives 0, and scrollY -40 (overscroll) gives 100, because negative scroll
     * counts as 0.
     */
    protected int getVisibleTitleHeightCompat() {
        return Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0);
    } 
    
    @Override
    protected int computeVerticalScrollExtent() {
        if (mTitleBar == null) {
            return super.computeVerticalScrollExtent();
        } else {
            // Shrinks the extent by the visible title part, so the thumb size reflects only the
            // page area under the bar.
            return (getViewHeightWithTitle() - getVisibleTitleHeightCompat());
        }
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (mTitleBar == null) {
            return super.computeVerticalScrollOffset();
        } else {
            // Offset is measured from the bottom of the title. With a 100 px title, scrollY 130
            // gives 30, and any scrollY inside the title region gives 0.
            return Math.max(getScrollY() - getTitleHeight(), 0);
        }
    }
    
    private int getViewHeightWithTitle() {
        int height = getHeight();
        // The horizontal scrollbar height is subtracted only when that bar takes layout space
        // instead of drawing over the content.
        if (isHorizontalScrollBarEnabled() && !overlayHorizontalScrollbar()) {
            height -= getHorizontalScrollbarHeight();
        }
        return height;
    }
    
    @Override
    protected void onDrawVerticalScrollBar(Canvas canvas,
                                           Drawable scrollBar,
                                           int l, int t, int r, int b) {
        if (mTitleBar != null) {
            int top = t;
            // When the page is overscrolled downward (negative scrollY), the track top moves down
            // by that amount. With t=0, scrollY=-20 and a 100 px title, the thumb bounds start at
            // 100+20=120.
            if (getScrollY() < 0) {
                top -= getScrollY(); 
            }
            scrollBar.setBounds(l, Math.max(getTitleHeight() - Math.max(0, getScrollY()), 0) + top, r, b);
        } else {
            scrollBar.setBounds(l, t, r, b);
        }
        scrollBar.draw(canvas);        
    }    

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (mTitleBar != null) {
            int visibleTitleHeight = getVisibleTitleHeightCompat();
            if (visibleTitleHeight < 0) {
                visibleTitleHeight = 0;
            }
            // Draws the page below the visible part of the title bar. The save/restore pair keeps
            // this translation from reaching whatever is drawn after onDraw.
            canvas.translate(0, visibleTitleHeight);
        }
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();
        if (child == mTitleBar) {
            // Moves the bar so its left edge matches the current horizontal scroll, which keeps it
            // fixed on screen while the page scrolls sideways.
            mTitleBar.offsetLeftAndRight(getScrollX() - mTitleBar.getLeft());
        }
        boolean ret = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return ret;
    }
    
    public OrochiWebView(Angel context) {
        super(context);
        boolean def = true;
        // SET_GPUS defaults to false only when the device or model identifier equals this string,
        // and to true otherwise. A false preference switches the view to a software layer.
        if (Build.DEVICE.equals("SO-02E") || Build.MODEL.equals("SO-02E")) {
            def = false;
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SET_GPUS", def) == false){
            setLayerType (View.LAYER_TYPE_SOFTWARE, null);
        }
        mScroller = new Scroller(context);
        this.mAngel = context;

        // The listener field is set by its initializer before this constructor body runs, so it is
        // already non-null here.
        mGestureDetector = new GestureDetector(context, this.simpleOnGestureListener);
    }


    public int getTitleHeight() {
        // Returns 0 when no bar is attached, which makes every title offset in this class collapse
        // to 0.
        return (mTitleBar != null) ? mTitleBar.getEmbeddedHeight() : 0;
    }

    public void onSetEmbeddedTitleBar(View title) {
        // Only the first bar is attached: later calls do nothing while one is held. It is placed
        // at 0,0 with full width.
        if (mTitleBar == null) {
            mTitleBar = (TitleBar)title;
            addView(mTitleBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        }
    }

    public void onSetEmbeddedTitleBar2(View title) {
        if (mTitleBar != null) {
            // Detaching the bar and clearing mTitleBar returns drawing, the scrollbar and touch
            // handling to plain WebView behaviour.
            removeView(mTitleBar);
            mTitleBar = null;
        }
    }


    @Override
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    public boolean canScrollHor(int dirx) {
        int hor_scrollX = computeHorizontalScrollOffset();
        // The furthest scroll offset the content allows. Zero means the content fits, so neither
        // direction can scroll.
        int hor_max = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        if (hor_max == 0) {
            return false;
        } else {
            if (dirx < 0) {
                return hor_scrollX > 0;
            } else {
                // Leaves 1 px of tolerance at the right end. For range 1000 and extent 400, max is
                // 600, and offset 599 already reports false.
                return hor_scrollX < hor_max-1;
            }
        }

    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY){
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }


    /**
     * WebViewのオーバースクロール幅を設定する。
     */

    private int mOverscrollDistance = 150;

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {

        // Horizontal overscroll keeps the caller's limit, but vertical overscroll is always capped
        // at mOverscrollDistance (150 px). That cap is what lets the -150 refresh pull in
        // onTouchEvent be reached.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mOverscrollDistance, isTouchEvent);
    }


    /**
     * Created in the constructor. pinScrollTo starts it, and computeScroll reads it on each frame.
     */
    private Scroller mScroller;

    @Override
    public void computeScroll() {
        try {
            // While an animation started by pinScrollTo is running, its position is applied each
            // frame. Otherwise the WebView's own scrolling runs.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                // invalidate here since child's buffer should be updated after
                // scrolling
                postInvalidate();
            } else {
                super.computeScroll();
            }
        } catch (Exception e) {
        }
    }

    public void pinScrollTo(int y_dst) {
        final int MS_ONESCREEN = 1000;
        final int MS_MAXTIME = 750;
        // y_dst is a vertical delta, not a target position. Duration is 1000 ms per 480 px, capped
        // at 750 ms: 240 px takes 500 ms, 480 px takes 750 ms, and 0 px takes 0 ms. The horizontal
        // position is unchanged.
        int duration = Math.min(Math.abs(y_dst) * MS_ONESCREEN / 480, MS_MAXTIME);
        mScroller.startScroll(getScrollX(), getScrollY(), 0, y_dst, duration);
        invalidate();
    }


    private GestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        boolean ret = true;

        try{
            if (mTitleBar != null) {
                int visibleTitleHeight = getVisibleTitleHeightCompat();
                if (visibleTitleHeight < 0) {
                    visibleTitleHeight = 0;
                }
                // Shifts the touch point up by the visible title height, matching the onDraw
                // translation so the page sees its own coordinates.
                event.setLocation(event.getX(), event.getY() - visibleTitleHeight);
            }

            if(event != null) {

                // リフレッシュ判定
                if (event.getAction() == MotionEvent.ACTION_UP && this.getScrollY() <= -150) {
                    // Lifting the finger while the page is pulled 150 px or more past the top asks
                    // the activity to refresh.
                    this.mAngel.over_ref();
            }
                // The gesture detector sees each event first. The WebView handles the event only
                // if the detector did not consume it.
                if (!mGestureDetector.onTouchEvent(event)){
                    ret = super.onTouchEvent(event);
                }else{
                    ret  = true;
                }
            }
        }catch(Exception ex){

        }
        return ret;
    }

    /**
     * Holds gesture callbacks that forward double taps and flings to the owning Angel. The other
     * callbacks keep the default behaviour.
     */
    private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            boolean ret = true;

            // doubleTapAction chooses the double-tap action. "A" consumes the event and does nothing.
            if (OrochiWebView.this.mAngel.doubleTapAction.equals("A")) {

                // 何もしない
                ret = true;

            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("B")) {

                // In this branch and every later one except C, the action fires only on the second
                // tap's ACTION_DOWN. onDoubleTapEvent also receives the move and up events.
                // p_flags[10] then decides whether the default double-tap handling gets the event
                // or it is consumed here.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.full_10();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }

            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("C")) {

                // Unlike the other branches, C calls its action only when p_flags[10] is set. It
                // always passes the event on to the default handling.
                if (OrochiWebView.this.mAngel.p_flags[10] && e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.double_10();
                }
                ret = super.onDoubleTapEvent(e);

            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("D")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1d();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("E")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1e();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("F")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1f();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("G")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1g();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("H")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1h();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else if (OrochiWebView.this.mAngel.doubleTapAction.equals("I")) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1i();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            } else {

                // Any doubleTapAction value other than A through I, listed or not, ends up here
                // and calls tab_1j.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    OrochiWebView.this.mAngel.tab_1j();
                }

                if (OrochiWebView.this.mAngel.p_flags[10]) {
                    ret = super.onDoubleTapEvent(e);
                } else {
                    ret = true;
                }
            }

            return ret;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // スワイプ検出
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {



            // Only mostly horizontal flings count: vertical speed under 500 px/s and horizontal
            // speed over 1000 px/s. For example, vx 1500 with vy 200 calls fling_left, while vy
            // 600 does nothing.
            if(velocityY < 500 && velocityY > -500){
                if(velocityX > 1000){
                    OrochiWebView.this.mAngel.fling_left();
                }else if(velocityX < -1000){
                    OrochiWebView.this.mAngel.fling_right();
                }
            }

            // The superclass result is returned whether or not a swipe action was triggered.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
}
