// Stand-in for com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners (the ElegantDialog library;
// no registry here serves it).
package com.gurutouchlabs.kenneth.elegantdialog;

import android.content.DialogInterface;

public interface ElegantActionListeners {
    void onPositiveListener(ElegantDialog dialog);

    void onNegativeListener(ElegantDialog dialog);

    void onGotItListener(ElegantDialog dialog);

    void onCancelListener(DialogInterface dialog);
}
