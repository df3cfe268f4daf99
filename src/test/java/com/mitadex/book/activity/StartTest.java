/*
 * Launches the app as the launcher would and follows it from the splash screen to the main screen,
 * checking each hand-off. The launcher intent's class is built as an activity. The main looper is
 * then advanced three seconds, and the intent the splash recorded is used to build MainActivity,
 * so the test needs the splash to start that activity within that time. Request lines recorded by
 * the LocalServer rule are polled for the visit log post and a thumbnail fetch. The screen it
 * reaches is written as a PNG under target.
 */
package com.mitadex.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mitadex.book.fragment.CategoryHomeFragment;
import com.mitadex.book.fragment.LibraryFragment;
import com.zhige.game.chpyszts.mmy.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import testutil.AppState;
import testutil.LocalServer;

/**
 * Robolectric's native graphics mode draws views for real instead of through no-op shadows, so the
 * saved screenshot has content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public LocalServer server = new LocalServer();

    @Before
    public void setUp() throws Exception {
        AppState.newProcess();
    }

    /**
     * Also the README's start command: it starts the app from the launcher against the list
     * server stand-in and saves the screen it reaches as target/start-screen.png.
     */
    @Test
    public void splashPlaysThenMainOpensOnTheLibrary() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity, so the test follows
        // whatever the manifest declares instead of naming the splash class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the intent's component and narrowed with asSubclass so
        // buildActivity accepts it; setup() takes it through create, start and resume.
        android.app.Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        assertTrue(splash instanceof SimpleSplashActivity);
        // Runs three seconds of the main looper's scheduled work in virtual time, which must cover
        // the splash delay before it starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Robolectric records started activities instead of launching them, and this returns the
        // recorded intent or null, so a longer splash delay would fail on getComponent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash reports the visit to the remote log.
        testutil.AppDriver.await(() -> server.server.requests.stream()
                .anyMatch(r -> r.startsWith("POST /napi/log/params") && r.contains("\"type\":\"visit\"")) ? "" : null);

        // The recorded intent is replayed into a newly built MainActivity to carry the flow on by
        // hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppState.settle(1500);
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home instanceof CategoryHomeFragment);
        TabLayout tabs = main.findViewById(R.id.category_home_tabs);
        // The third tab (index 2) must read Animals, and the pager must hold exactly three pages.
        assertEquals("Animals", tabs.getTabAt(2).getText().toString());
        ViewPager pager = main.findViewById(R.id.category_home_pager);
        assertTrue(pager.getAdapter().getCount() == 3);
        // The bottom navigation starts with its library item selected.
        assertEquals(R.id.navigation_library, ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        // The grid fetches a server page's thumbnail from the server, then shows it.
        testutil.AppDriver.await(() -> server.server.requests.contains("GET /thumbs/6a00000000000000000000a1.png") ? "" : null);
        AppState.settle(500);
        // The path is made absolute so the printed location can be found from any working
        // directory.
        String png = new java.io.File("target/start-screen.png").getAbsolutePath();
        AppState.screenshot(main, png);
        System.out.println("start screen saved to " + png);
    }
}
