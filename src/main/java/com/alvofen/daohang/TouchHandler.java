/*
 * Serves two roles chosen by mode. With mode 0 the target is a MainActivity, and with any other
 * mode it is a ListPopupWindowInternals. Both paths return false, so the touched view still
 * handles the event normally.
 */
package com.alvofen.daohang;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ListPopupWindowInternals;

/**
 * View.OnTouchListener，按 mode 分派：
 *
 * mode 0: ACTION_DOWN/MOVE/UP 时保持屏幕常亮，选区存在时刷新颜色
 * 其他: 弹窗内 ACTION_DOWN 时延迟 250ms 执行弹窗任务，ACTION_UP 时取消
 */
public final class TouchHandler implements View.OnTouchListener {
    public final int mode;
    public final Object target;
public TouchHandler(int mode, Object target) {
    this.mode = mode;
    this.target = target;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
    switch (mode) {
        case 0: {
            MainActivity ctx = (MainActivity) target;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || 
                action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP) {
                ctx.keepScreenAwake();
            }
            // Only moves and lifts schedule a colour refresh, and only while a selection
            // ActionMode exists.
            if (ctx.actionMode != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                ctx.scheduleColorRefresh();
            }
            return false;
        }
        default: {
            ListPopupWindowInternals listPopup = (ListPopupWindowInternals) target;
            Runnable dismissRunnable = listPopup.dismissRunnable;
            Handler mainHandler = listPopup.mainHandler;
            PopupWindow popup = listPopup.popup;
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The event coordinates, relative to the touched view, are compared with the popup's
            // size. Example: for a 300×200 popup, a touch at (299,199) counts as inside and
            // (300,50) as outside.
            boolean insidePopup = popup != null && popup.isShowing() && x >= 0 && x < popup.getWidth() && y >= 0 && y < popup.getHeight();
            if (action == MotionEvent.ACTION_DOWN && insidePopup) {
                // A press inside the popup schedules dismissRunnable after 250 ms. Any ACTION_UP,
                // inside or not, cancels it, so it runs only for a press held at least that long.
                mainHandler.postDelayed(dismissRunnable, 250L);
            } else if (action == MotionEvent.ACTION_UP) {
                mainHandler.removeCallbacks(dismissRunnable);
            }
            return false;
        }
    }
}
}
