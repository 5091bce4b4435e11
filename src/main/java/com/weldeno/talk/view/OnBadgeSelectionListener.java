/*
 * Callback that hands its implementer the current list of selected strings.
 */
package com.weldeno.talk.view;

import java.util.List;

public interface OnBadgeSelectionListener {
    void onBadgeSelectionChanged(List<String> selected);
}
