package androidx.appcompat.widget;

import android.os.Handler;
import android.widget.PopupWindow;

/**
 * Stand-in for appcompat's list popup internals, which its public API does not reach:
 * only the members TouchHandler reads: the runnable it posts, the popup's handler and its window.
 */
public class ListPopupWindowInternals {
    public Runnable dismissRunnable;
    public Handler mainHandler;
    public PopupWindow popup;
}
