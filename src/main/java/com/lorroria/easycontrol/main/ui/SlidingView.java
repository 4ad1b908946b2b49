/*
 * A two-pane container that moves its content by scrolling itself rather than by moving its
 * children: the left panel is laid out at negative x, left of the main view, and a scroll to
 * -mLeftWidth brings it into view. initScreenSize must run before the first measure, because
 * onMeasure and onLayout use both children without a null check. slideTo records the new state at
 * once and starts the Scroller. computeScroll then runs on each redraw, applies the scroller's
 * current position and asks for the next frame until the slide ends.
 */
package com.lorroria.easycontrol.main.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The main screen's container: the left panel lies left of the main view, and the main view
 * slides right to show it. State 0: the main view shows; 1: the left panel shows.
 */
public class SlidingView extends ViewGroup {

    private static final int STATE_MAIN = 0;
    private static final int STATE_LEFT = 1;
    private static final int DURATION = 300;

    private final int mWidth;
    private final int mHeight;
    private final Scroller mScroller;
    private View mMainView;
    private View mLeftView;
    private int mLeftWidth;
    private int mNowState = STATE_MAIN;

    /** width and height: the screen's, the size this view takes when its parent leaves it free. */
    public SlidingView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        mScroller = new Scroller(context);
    }

    /**
     * Holds main and left (four fifths of the screen wide), showing the state given. right stands
     * for a right panel, which this app doesn't have (null).
     */
    public void initScreenSize(View main, View left, View right, int state) {
        mMainView = main;
        mLeftView = left;
        // Example: on a screen 1080 pixels wide the left panel is 1080 * 4 / 5 = 864 pixels.
        mLeftWidth = mWidth * 4 / 5;
        addView(left);
        addView(main);
        mNowState = state;
        // Jumps straight to the state given, with no animation.
        scrollTo(state == STATE_LEFT ? -mLeftWidth : 0, 0);
    }

    /** Slides to the left panel while the main view shows, else back to the main view. */
    public void showLeftOrMain() {
        slideTo(mNowState == STATE_LEFT ? STATE_MAIN : STATE_LEFT);
    }

    public void showMain() {
        slideTo(STATE_MAIN);
    }

    public int getNowState() {
        return mNowState;
    }

    private void slideTo(int state) {
        // The state changes before the slide ends, so getNowState already reports the target while
        // the slide is still running.
        mNowState = state;
        int x = state == STATE_LEFT ? -mLeftWidth : 0;
        // Starts from the current scroll, so a slide reversed midway goes on from where it is: at
        // -400 going to the main view, it scrolls +400 over 300 ms.
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Each frame asks for another redraw, and that redraw calls computeScroll again; the
            // loop stops once computeScrollOffset reports the scroll finished.
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(mWidth, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMainView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // The left panel always gets exactly mLeftWidth, whatever width this view was given.
        mLeftView.measure(MeasureSpec.makeMeasureSpec(mLeftWidth, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed entirely left of this view's origin, so it stays off screen until the scroll goes
        // negative.
        mLeftView.layout(-mLeftWidth, 0, 0, b - t);
        mMainView.layout(0, 0, r - l, b - t);
    }
}
