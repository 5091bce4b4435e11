// Stand-in shim for the support library's android.support.v4.widget.PopupWindowCompat (not served; androidbootstrap needs it).
package android.support.v4.widget;

import android.view.View;
import android.widget.PopupWindow;

/**
 * androidbootstrap 2.3.1 was built against the support library (no Jetifier here):
 * BootstrapDropDown calls android.support.v4.widget.PopupWindowCompat.showAsDropDown.
 * This shim forwards that one call to AndroidX.
 */
public final class PopupWindowCompat {
    private PopupWindowCompat() {}

    public static void showAsDropDown(PopupWindow popup, View anchor, int xoff, int yoff, int gravity) {
        androidx.core.widget.PopupWindowCompat.showAsDropDown(popup, anchor, xoff, yoff, gravity);
    }
}
