package com.telnevio.suaragereja;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for sharing.
 */
final class ShareIntents {
    private ShareIntents() {
    }

    // A chooser for sharing the app: its name and its store link.
    static Intent createAppShareIntent(Context context) {
        final String appName = context.getString(R.string.app_name);
        // Plain-text send. The link is built from this app's package name, so it follows the
        // application id.
        final Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, appName)
            .putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id="
                + context.getPackageName());
        // Wrapped in a chooser so the user picks the target app each time.
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
