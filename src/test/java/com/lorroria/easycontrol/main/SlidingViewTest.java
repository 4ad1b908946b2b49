package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.lorroria.easycontrol.main.ui.SlidingView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until AssistiveTouchApplication compiles
public class SlidingViewTest {

    private final View main = new View(RuntimeEnvironment.getApplication());
    private final View left = new View(RuntimeEnvironment.getApplication());

    private SlidingView laidOut(int state) {
        SlidingView view = new SlidingView(RuntimeEnvironment.getApplication(), 500, 800);
        view.initScreenSize(main, left, null, state);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static void settle(SlidingView view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.computeScroll();
    }

    @Test
    public void showLeftOrMainTogglesAndShowMainCloses() {
        SlidingView view = laidOut(0);
        assertEquals(0, view.getNowState());
        view.showMain();
        assertEquals(0, view.getNowState());
        view.showLeftOrMain();
        assertEquals(1, view.getNowState());
        view.showLeftOrMain();
        assertEquals(0, view.getNowState());
        view.showLeftOrMain();
        view.showMain();
        assertEquals(0, view.getNowState());
    }

    @Test
    public void leftPanelTakesFourFifthsBesideTheMainViewAndSlidesIn() {
        SlidingView view = laidOut(0);
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(800, main.getHeight());
        assertEquals(-400, left.getLeft());
        assertEquals(0, left.getRight());
        assertEquals(500, main.getWidth());

        view.showLeftOrMain();
        settle(view);
        assertEquals(-400, view.getScrollX());
        view.showMain();
        settle(view);
        assertEquals(0, view.getScrollX());
    }
}
