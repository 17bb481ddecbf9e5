/*
 * Tests the dashboard screens under Robolectric: MainActivity as launched, a dashboard subclass
 * outside the category list, the grid's button clicks, the share and home options items, how many
 * grid columns each orientation gets, and what the grid and background let go of when they leave
 * the screen. Each test builds its own activity and reads the grid by its view id.
 */
package com.telnevio.suaragereja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    // A dashboard that the category list does not name.
    public static class Unlisted extends DashboardActivity {
        /**
         * Static so the test can set it before Robolectric constructs the activity; each test that
         * builds an Unlisted sets it first.
         */
        static boolean hideActionBar;

        @Override
        protected boolean shouldHideActionBar() {
            return hideActionBar;
        }

        @Override
        protected boolean hasContentAd() {
            return false;
        }
    }

    /**
     * The dashboard's button grid, found by its view id.
     */
    private static RecyclerView grid(DashboardActivity activity) {
        return activity.findViewById(R.id.dashboardGrid);
    }

    /**
     * As launched, the dashboard shows a single Home button, hides the content ad layout, shows
     * the action bar and has category index 0. The background image has a drawable while the
     * activity runs and none after it is destroyed.
     */
    @Test
    public void launcherOpensTheDashboard() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final RecyclerView grid = grid(activity);
        assertEquals(1, grid.getChildCount());
        assertEquals("Home", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.categoryIndex);

        final ImageView background = activity.findViewById(R.id.backgroundImage);
        assertNotNull(background.getDrawable());
        controller.pause().stop().destroy();
        assertNull(background.getDrawable());
    }

    /**
     * With the action bar hidden, the content ad layout is visible even though Unlisted reports no
     * content ad; with it shown, the category index stays -1 because Unlisted is not in the
     * category list.
     */
    @Test
    public void actionBarIsHiddenOrCategoryIndexStaysUnset() {
        Unlisted.hideActionBar = true;
        Unlisted hidden = Robolectric.buildActivity(Unlisted.class).setup().get();
        assertFalse(hidden.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.contentAdLayout).getVisibility());

        Unlisted.hideActionBar = false;
        Unlisted shown = Robolectric.buildActivity(Unlisted.class).setup().get();
        assertTrue(shown.getSupportActionBar().isShowing());
        assertEquals(-1, shown.categoryIndex);
    }

    /**
     * Clicking the only button starts MainActivity.
     */
    @Test
    public void gridButtonOpensItsScreen() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid(activity).getChildAt(0).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * The share item starts a chooser around an ACTION_SEND whose text ends with the app's package
     * id. An unknown item id is not handled and leaves the activity open; the home item is handled
     * and finishes it.
     */
    @Test
    public void shareAndOtherOptionsItems() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        final MenuItem share = menu.findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertNotNull(share.getIcon());

        assertTrue(activity.onOptionsItemSelected(share));
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.telnevio.suaragereja"));

        // The layout id serves only as an item id the menu does not handle.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    /**
     * The land qualifier gives a landscape configuration. Three columns across 470 px are about
     * 157 px each, nearer the 160 px portrait column than two columns of 235 px.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeGridMatchesThePortraitColumnWidth() {
        // 470 px wide in landscape, 320 in portrait: 160 px columns fit best three to a row.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = grid(activity);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Taken out and put back twice, the grid counts from the portrait count each time.
        final ViewGroup parent = (ViewGroup) grid.getParent();
        for (int i = 0; i < 2; i++) {
            parent.removeView(grid);
            parent.addView(grid);
        }
        // After two removals and re-additions the count is still 3, not worked out again from the
        // landscape count.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * In portrait the grid has 2 columns, which over 320 px gives the 160 px column the landscape
     * test matches.
     */
    @Test
    public void portraitGridKeepsTheDefaultCount() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
    }

    /**
     * Removing the grid from its parent takes it out of the window, after which it has no adapter.
     */
    @Test
    public void gridLetsGoOfItsAdapterWhenItLeavesTheWindow() {
        final RecyclerView grid = grid(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
