/*
 * Robolectric tests of the gesture lock screen. Each test opens GestureLockActivity from the
 * intent that GestureLockManager starts on a host activity. It then drags touch events across the
 * 3x3 grid, runs the main looper past the result delay, and checks the tip text. Results reach the
 * callback registered in setUp, which records them as "type:result".
 */
package com.ixbevan.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixbevan.gesture.listener.OnGestureLockCallBack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the lock needs nothing of the app's own start-up
public class GestureLockActivityTest {

    /** MD5 of the pattern 0-3-6-7-8 (an L down the left side and along the bottom). */
    private static final String L_MD5 = "f2033fe2c7efa446e48ed20416c727b6";
    /**
     * Each entry is "type:result". The tests expect type 0 after setting a pattern and type 1
     * after verifying one.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Only onGestureResult records anything, so the other three callbacks leave results
        // unchanged.
        GestureLockManager.getInstance().addGesCallBack(new OnGestureLockCallBack() {
            @Override public void onGestureResult(int type, String result) { results.add(type + ":" + result); }
            @Override public void onForgetGesture() { }
            @Override public void onSwitchLogin() { }
            @Override public void onJumpGesture() { }
        });
    }

    /** Opens the lock screen the way the manager does: an intent started from a host activity. */
    private GestureLockActivity open(Consumer<Activity> manager) {
        // The host must be set up for the manager to start an activity from it. The next line
        // turns the intent the manager started into the screen under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.accept(host);
        return Robolectric.buildActivity(GestureLockActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Drags a finger over the given points of the 3x3 grid, then waits out the result delay. */
    private String draw(GestureLockActivity activity, int... indexes) {
        GestureLockView view = activity.findViewById(R.id.ges_lock_view);
        // Point centres come from column index % 3 and row index / 3, offset to centre a square
        // grid. For example, a 300x400 view gives side 300 and cell 100, so point 7 lands at x = 0
        // + 100 + 50 = 150 and y = 50 + 200 + 50 = 300.
        int side = Math.min(view.getWidth(), view.getHeight()), cell = side / 3;
        // A zero cell would put every point in the same place, so the drawing would test nothing.
        assertTrue(cell > 0);
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < indexes.length; i++) {
            x = (view.getWidth() - side) / 2f + cell * (indexes[i] % 3) + cell / 2f;
            y = (view.getHeight() - side) / 2f + cell * (indexes[i] / 3) + cell / 2f;
            // The first point presses down and the rest move, all sharing one down time.
            touch(view, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, t, MotionEvent.ACTION_UP, x, y);
        // The 600 ms of looper time lets the screen's delayed result update the tip before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ((TextView) activity.findViewById(R.id.ges_tv_tips1)).getText().toString();
    }

    private static void touch(GestureLockView view, long t, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    @Test
    public void setTwiceThenVerifySameMd5() {
        GestureLockActivity set = open(c -> GestureLockManager.getInstance().setGesturePwd(c));
        assertEquals("请再次绘制解锁图案", draw(set, 0, 3, 6, 7, 8));
        // Only the second, matching drawing stores the pattern. It reports one type-0 result and
        // finishes the screen.
        assertEquals("设置成功", draw(set, 0, 3, 6, 7, 8));
        assertEquals(Arrays.asList("0:" + L_MD5), results);
        assertTrue(set.isFinishing());

        GestureLockActivity verify = open(c -> GestureLockManager.getInstance().verifyGesturePwd(c, L_MD5));
        // Verifying against the stored MD5 adds a type-1 result with the same digest.
        assertEquals("手势解锁成功", draw(verify, 0, 3, 6, 7, 8));
        assertEquals(Arrays.asList("0:" + L_MD5, "1:" + L_MD5), results);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void wrongPatternIsRefused() {
        GestureLockActivity verify = open(c -> GestureLockManager.getInstance().verifyGesturePwd(c, L_MD5));
        // A different pattern is refused and the screen stays open for another try.
        assertEquals("手势解锁失败，请再试一次", draw(verify, 0, 1, 2, 5, 8));
        assertFalse(verify.isFinishing());

        GestureLockActivity set = open(c -> GestureLockManager.getInstance().setGesturePwd(c));
        draw(set, 0, 3, 6, 7, 8);
        // A second drawing that differs from the first fails the set, and no result is recorded.
        assertEquals("两次手势输入不一致，请重新输入", draw(set, 0, 1, 2, 5, 8));
        assertFalse(set.isFinishing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void tooShortPatternIsRefusedAndNotCounted() {
        GestureLockActivity set = open(c -> GestureLockManager.getInstance().setGesturePwd(c));
        assertEquals("密码长度太短，解锁图案应至少4个点", draw(set, 0, 3, 6));
        // The three-point drawing was refused for being shorter than four points. The next drawing
        // is therefore treated as the first entry and asks to be drawn again.
        assertEquals("请再次绘制解锁图案", draw(set, 0, 3, 6, 7, 8));
        assertTrue(results.isEmpty());
    }
}
