package com.telnevio.suaragereja;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handler of the options items that all screens share.
 */
final class MenuHandler {
    private MenuHandler() {
    }

    // The home (up) item finishes the activity; other items are left to the caller.
    static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
        // Up finishes this screen and returns to the one below it. Returning true consumes the
        // item.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
