/*
 * Tests the settings tab and the bottom navigation. It checks that each switch and the hint
 * pattern row write RatingPrefs, and that hiding completed pages shrinks the library list. It also
 * checks that remove-ads and help respond, and that tabs keep their state while back returns to
 * the library and then finishes the activity. B1 is stored as complete before any switch is
 * touched, so the latest list drops from four pages to three once hiding is on.
 */
package com.mitadex.book.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.mitadex.book.view.HintPatternView;
import com.mitadex.book.repository.WorkStorage;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.common.RatingPrefs;
import testutil.AppDriver;
import testutil.AppState;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndNavigationTest {
    private static final String B1 = "5f1a0c2e9b3d4a6e8c0b1001";

    @Rule
    public LocalServer server = new LocalServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.start();
    }

    @Test
    public void settingsPersistTakeEffectAndOpenTheGuideAndThePurchase() throws Exception {
        WorkStorage.getInstance(app.activity.getApplication()).updateProgress(B1, 100, null);
        LibraryFragment latest = app.library("latest");
        AppDriver.await(() -> latest.viewModel.getPageList().getValue().size() == 4 ? "" : null);

        app.tab(R.id.navigation_setting);
        SettingFragment settings = (SettingFragment) app.current();
        int[] switches = {R.id.dialog_setting_sound, R.id.dialog_setting_vibration, R.id.dialog_setting_auto_next,
                R.id.dialog_setting_color_splatter_effect, R.id.hide_complete_switch};
        // Each switch is clicked once, and the asserts below show the result: sound, vibration,
        // auto-next and splatter end off, and hide-complete ends on.
        for (int id : switches) settings.getView().findViewById(id).performClick();
        ViewGroup patterns = settings.getView().findViewById(R.id.dialog_setting_hint_pattern_container);
        // Selecting index 4 must clear the selection on the other patterns, which is checked at
        // index 1.
        patterns.getChildAt(4).performClick();
        AppState.settle(200);
        assertFalse(RatingPrefs.isSoundsOpen(app.activity));
        assertFalse(RatingPrefs.isVibrateOpen(app.activity));
        assertFalse(RatingPrefs.isAutoSwitch(app.activity));
        assertFalse(RatingPrefs.getColorSplatterEffect(app.activity));
        assertTrue(RatingPrefs.isHideCompletePages(app.activity));
        assertTrue(((HintPatternView) patterns.getChildAt(4)).isSelected());
        assertFalse(((HintPatternView) patterns.getChildAt(1)).isSelected());
        // The wait returns the fragment only once its list has three items, and the size is then
        // read again for the assert.
        assertEquals(3, AppDriver.await(() -> latest.viewModel.getPageList().getValue().size() == 3 ? latest : null)
                .viewModel.getPageList().getValue().size());

        // Remove ads: the store answers unpaid, so the premium flag stays off.
        settings.getView().findViewById(R.id.remove_ad_container).performClick();
        AppState.settle(300);
        assertFalse(RatingPrefs.isPremium(app.activity));
        assertEquals("Remove ads", ((TextView) settings.getView().findViewById(R.id.remove_ad_tv)).getText().toString());

        settings.getView().findViewById(R.id.help_container).performClick();
        UserGuideFragment guide = AppDriver.await(() -> app.current() instanceof UserGuideFragment ? (UserGuideFragment) app.current() : null);
        TextView next = guide.getView().findViewById(R.id.nextBtn);
        // Two taps bring the guide to page 2, where the button label becomes Start.
        next.performClick();
        next.performClick();
        assertEquals(2, guide.currentPage);
        assertEquals("Start", next.getText().toString());
        // Back from the guide returns to settings.
        app.back();
        assertTrue(app.current() instanceof SettingFragment);
    }

    @Test
    public void tabsKeepTheirStateAndBackGoesToTheLibraryThenLeaves() throws Exception {
        CategoryHomeFragment home = (CategoryHomeFragment) app.current();
        androidx.viewpager.widget.ViewPager pager = home.getView().findViewById(R.id.category_home_pager);
        // The wait also checks that the third category's tag is animal before the pager moves to
        // it.
        AppDriver.await(() -> pager.getAdapter().getCount() == 3 && home.viewModel.getCategories().getValue().get(2).getTag().equals("animal") ? "" : null);
        pager.setCurrentItem(2, false);
        AppState.settle(100);

        app.tab(R.id.navigation_my_works);
        assertTrue(app.current() instanceof MyWorksCategoryFragment);
        // Back from another tab returns to the library, whose pager kept index 2.
        app.back();
        assertTrue(app.current() instanceof CategoryHomeFragment);
        androidx.viewpager.widget.ViewPager again = app.current().getView().findViewById(R.id.category_home_pager);
        assertEquals(2, again.getCurrentItem());

        app.tab(R.id.navigation_setting);
        // Recreated on the settings tab, as on rotation, the tab stays and back still returns to
        // the library.
        app.controller.recreate();
        // recreate replaces the activity instance, so the driver's reference is refreshed before
        // any further calls.
        app.activity = app.controller.get();
        AppState.settle(200);
        assertTrue(app.current() instanceof SettingFragment);
        app.back();
        assertTrue(app.current() instanceof CategoryHomeFragment);
        // Back on the library finishes the activity.
        app.back();
        assertTrue(app.activity.isFinishing());
    }
}
