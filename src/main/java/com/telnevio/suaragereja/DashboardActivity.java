/*
 * Shared base for dashboard screens. On creation it either hides the action bar or works out this
 * screen's position in the category class list, then loads a content ad if the subclass asks for
 * one. It adds an always-visible share item to the options menu and sends other menu picks to
 * MenuHandler before the superclass. Subclasses decide action bar visibility and ad presence
 * through the two abstract methods.
 */
package com.telnevio.suaragereja;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * Position of this screen in the getCategoryClassNames array, or -1 when unset or not listed;
     * it stays -1 whenever the action bar is hidden.
     */
    int categoryIndex = -1;
    private ImageView backgroundImage;

    /**
     * Activity lifecycle Overrides
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.backgroundImage = findViewById(R.id.backgroundImage);

        if (this.shouldHideActionBar()) {
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (this.categoryIndex == -1) {
            // Initialize category index from the position of this class in the
            // category class list.

            final String[] categoryClassNames = this.getCategoryClassNames();
            final String className = this.getClass().getName();
            // Entries are relative to the package, so each gets the package name and a dot in
            // front before comparing; entry "Foo" in package "a.b" matches class "a.b.Foo".
            final String packageNamePrefix = this.getPackageName() + ".";
            int classNameIndex = -1;

            for (int i = 0, n = categoryClassNames.length; i < n; i++) {
                if (className.equals(packageNamePrefix + categoryClassNames[i])) {
                    classNameIndex = i;
                    break;
                }
            }

            // Stays -1 when no entry matches.
            this.categoryIndex = classNameIndex;
        }

        // The ad goes into the view with id contentAdLayout, and only when the subclass reports
        // one.
        if (this.hasContentAd()) {
            ContentAdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        }

        ContentAdHelper.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();

        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the menu resource is inflated; it uses the R.id.share id that
        // onOptionsItemSelected checks for.
        MenuItem shareOptionsMenuItem =
            menu.add(Menu.NONE, R.id.share, Menu.NONE,
                R.string.options_menu_share);

        if (shareOptionsMenuItem != null) {
            shareOptionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareOptionsMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the image's drawables and the field reference when the activity is destroyed.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;

        if (item.getItemId() == R.id.share) {
            // Execute sharing of app.

            startActivity(ShareIntents.createAppShareIntent(this));

            handled = true;
        } else {
            // MenuHandler gets the first chance; the superclass sees the item only when
            // MenuHandler returns false.
            handled = MenuHandler.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * CONCRETE-DERIVED CLASS IMPLEMENTATION
     */

    protected abstract boolean shouldHideActionBar();

    /**
     * Returning true makes onCreate load a content ad.
     */
    protected abstract boolean hasContentAd();
}
