/*
 * Robolectric tests of MainActivity's window behaviour. The selection popup and toolbar are
 * recoloured while a floating action mode lives, and the page can end that mode. The tests also
 * cover the touch-driven keep-screen-on timer and the bar colours and WebView background in light
 * and dark themes. They end with the parent padding from system-bar insets and a list popup's
 * delayed press task. Field initializers give each test a fresh activity, and the main looper is
 * advanced by hand so delayed tasks run at exact times.
 */
package com.alvofen.daohang;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindowInternals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindowJobsTest {
    /**
     * The bar colours expected for the light and dark themes.
     */
    static final int LIGHT = 0xFFECA34A, DARK = 0xFFC41418;
    /**
     * A mask of the light-appearance bits, the only ones the tests compare.
     */
    static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    /**
     * Declared before controller because field initializers run top to bottom, so the status bar
     * is set up before the activity starts.
     */
    final boolean statusBar = standardStatusBar();
    ActivityController<MainActivity> controller = StartTest.start();
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();

    /** Robolectric's host shows no status bar unless asked; the insets test needs one. */
    static boolean standardStatusBar() {
        try {
            // Reached by reflection; if the class is not found, the test fails with an
            // AssertionError instead of being skipped.
            Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                    "setStatusBarBehavior", ClassParameter.from(Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                            ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
            return true;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void touch(int action) {
        // Touches the WebView at (10, 10) so its touch handling runs as it would for a finger.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    ActionMode startSelection() {
        // A floating selection mode whose callbacks accept everything, which is enough to fire the
        // activity's action-mode callbacks.
        return webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
    }

    @Test
    public void selectionPopupsAreRecolouredEvery64msUntilTheModeEnds() {
        LinearLayout popup = new LinearLayout(activity);
        TextView text = new TextView(activity);
        Button item = new Button(activity);
        popup.addView(text);
        popup.addView(item);
        // A popup holding a TextView and a Button, shown on the activity's window where the
        // recolouring can find it.
        new PopupWindow(popup, 200, 100).showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        ActionMode mode = startSelection();
        idle(0);
        // In the light theme the text is made black, while the button ends with the light bar
        // colour.
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertEquals(LIGHT, item.getCurrentTextColor());
        text.setTextColor(Color.RED);
        // Changed to red, the text is black again after one 64 ms refresh period.
        idle(64);
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        // With the periodic refresh removed, a touch release alone must trigger a recolour.
        activity.mainHandler.removeCallbacks(activity.colorRefreshRunnable);
        text.setTextColor(Color.RED);
        touch(MotionEvent.ACTION_UP);
        idle(0);
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        // Once the mode finishes, neither touch moves nor 200 ms of time recolour the text.
        mode.finish();
        assertNull(activity.actionMode);
        text.setTextColor(Color.RED);
        touch(MotionEvent.ACTION_MOVE);
        idle(200);
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    @Test
    public void dismissFromThePageEndsTheSelectionAndItsRefresh() {
        startSelection();
        ((SelectionToolbarBridge) shadowOf(webView).getJavascriptInterface("SelectionToolbarNative")).dismiss();
        assertNull(activity.actionMode);
        assertFalse(activity.mainHandler.hasCallbacks(activity.colorRefreshRunnable));
    }

    boolean screenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void touchKeepsTheScreenOnUntilAQuietTimeThatEachTouchRestarts() {
        assertFalse(screenOn());
        // With KEEP_SCREEN_ON_MS = 300000, a touch at 0 turns the flag on. A touch at 299000
        // restarts the timer, so the flag is still on at 598000. At 600000, 301000 ms after the
        // last touch, it is off.
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(screenOn());
        idle(MainActivity.KEEP_SCREEN_ON_MS - 1000);
        touch(MotionEvent.ACTION_UP);
        idle(MainActivity.KEEP_SCREEN_ON_MS - 1000);
        assertTrue(screenOn());
        idle(2000);
        assertFalse(screenOn());
    }

    void assertBars(int color, int appearance, int background) {
        assertEquals(color, activity.getWindow().getStatusBarColor());
        assertEquals(color, activity.getWindow().getNavigationBarColor());
        // Only the light status-bar and navigation-bar bits are compared.
        assertEquals(appearance, activity.getWindow().getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
        assertEquals(background, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void barsAndBackgroundFollowTheThemeAndItsChange() {
        assertBars(LIGHT, LIGHT_BARS, Color.WHITE);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Night mode with a normal UI type, applied as a configuration change, must give the dark
        // colour, clear the light-bar bits and make the background black.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        idle(0);
        assertBars(DARK, 0, Color.BLACK);
    }

    @Test
    public void webViewParentIsPaddedByTheSystemBarsOnInsetsSizeChangeAndResume() throws Exception {
        // Lets the posted start-up tasks run so the first padding is in place.
        idle(0);
        View parent = (View) webView.getParent();
        int top = parent.getPaddingTop();
        assertTrue(top > 0);

        parent.setPadding(0, 0, 0, 0);
        View.OnLayoutChangeListener layout = shadowOf(webView).getOnLayoutChangeListeners().iterator().next();
        // The size is 320x400 before and after, so the listener must do nothing.
        layout.onLayoutChange(webView, 0, 0, 320, 400, 0, 0, 320, 400);
        assertEquals(0, parent.getPaddingTop());
        // Height going from 400 to 300 is a size change, so the padding comes back.
        layout.onLayoutChange(webView, 0, 0, 320, 300, 0, 0, 320, 400);
        assertEquals(top, parent.getPaddingTop());

        parent.setPadding(0, 0, 0, 0);
        // Dispatching the insets again must also restore the padding.
        parent.dispatchApplyWindowInsets(parent.getRootWindowInsets());
        assertEquals(top, parent.getPaddingTop());

        parent.setPadding(0, 0, 0, 0);
        // A pause and resume restores it too, once its posted task runs.
        controller.pause().resume();
        idle(0);
        assertEquals(top, parent.getPaddingTop());
    }

    @Test
    public void listPopupPressInsideRunsItsTaskAfter250msAndReleaseCancelsIt() {
        int[] runs = {0};
        // The fields are set directly, so the handler is tested without a real list popup.
        ListPopupWindowInternals list = new ListPopupWindowInternals();
        list.dismissRunnable = () -> runs[0]++;
        list.mainHandler = new Handler(Looper.getMainLooper());
        list.popup = new PopupWindow(new View(activity), 100, 100);
        list.popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        // A press inside the 100x100 popup must run the task after 250 ms, not at 249.
        TouchHandler handler = new TouchHandler(1, list);
        handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(249);
        assertEquals(0, runs[0]);
        idle(1);
        assertEquals(1, runs[0]);

        // Down then up cancels the pending task, and a down at x = 150, outside the popup's width,
        // schedules none, so after 300 ms the count is still 1.
        handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0));
        idle(300);
        assertEquals(1, runs[0]);
    }
}
