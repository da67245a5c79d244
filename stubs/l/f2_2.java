package l;

import android.os.Handler;
import android.widget.PopupWindow;

/**
 * Stand-in for appcompat's list popup internals (R8 name), which its public API does not reach:
 * only the members TouchHandler reads: the resize runnable, the popup's handler and its window.
 */
public class f2_2 {
    public c2_2 r;
    public Handler v;
    public PopupWindow z;
}
