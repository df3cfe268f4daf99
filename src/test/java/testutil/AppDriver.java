/*
 * Test helpers that drive the whole app the way a user does. They start MainActivity on a fresh
 * process state, switch category tabs, find grid items, open a coloring page and tap its surface.
 * Almost every lookup is wrapped in `await`, which keeps asking a supplier until it returns
 * non-null while real and looper time pass. When it gives up, the error carries the latest toast
 * and the last recorded crash. Surface touches are given in page coordinates and mapped through
 * the surface's transform matrix. This is the same mapping the single-screen test uses, and
 * `idleFiller` also steps the filler thread.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mitadex.book.activity.MainActivity;
import com.mitadex.book.fragment.CategoryHomeFragment;
import com.mitadex.book.fragment.ColoringFragment;
import com.mitadex.book.fragment.LibraryFragment;
import com.mitadex.book.model.RemotePageItem;
import com.zhige.game.chpyszts.mmy.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Drives the app as a user does: MainActivity, the library grid, the coloring screen's surface.
 */
public class AppDriver {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /**
     * Each round sleeps at least 20 ms of real time and moves the main looper 20 ms, so 300 rounds
     * wait about six seconds before giving up.
     */
    public static <T> T await(Supplier<T> value) throws Exception {
        T result = value.get();
        for (int i = 0; i < 300 && result == null; i++) {
            AppState.settle(20);
            result = value.get();
        }
        if (result == null) {
            // The most recent exception in that list becomes the cause of the failure, so an error
            // on another thread shows up in the test report.
            java.util.List<Throwable> errors = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().exceptions;
            throw new AssertionError("condition not met in time; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                    errors.isEmpty() ? null : errors.get(errors.size() - 1));
        }
        return result;
    }

    /** The list's pages once it holds that many. */
    public static ArrayList<RemotePageItem> pages(com.mitadex.book.repository.PageList list, int size) throws Exception {
        // Only an exact size ends the wait: a list that is still shorter or already longer keeps
        // it polling.
        return await(() -> {
            ArrayList<RemotePageItem> items = list.getPageListLiveData().getValue();
            return items != null && items.size() == size ? items : null;
        });
    }

    /**
     * A new process with 8 GB free, then MainActivity on the library.
     */
    public AppDriver start() throws Exception {
        // Clears singletons left over from earlier tests so the app starts as a new process over
        // the same files.
        AppState.newProcess();
        // 2,000,000 available blocks at Robolectric's default 4096-byte block size is about 8 GB
        // free space for the files directory.
        ShadowStatFs.registerStats(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), 4_000_000, 2_000_000, 2_000_000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets startup work that runs off the main thread post its results.
        AppState.settle(200);
        return this;
    }

    public Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The library tab of that category, once its grid shows its pages.
     */
    public LibraryFragment library(String tag) throws Exception {
        // Precondition: the current fragment is the category home screen, or the cast fails.
        CategoryHomeFragment home = (CategoryHomeFragment) current();
        ViewPager pager = home.getView().findViewById(R.id.category_home_pager);
        return await(() -> {
            ArrayList<com.mitadex.book.model.CategoryModel> categories = home.viewModel.getCategories().getValue();
            for (int i = 0; i < categories.size(); i++) {
                if (!tag.equals(categories.get(i).getTag())) continue;
                // The pager is moved without animation so that the tab's LibraryFragment gets
                // created.
                if (pager.getCurrentItem() != i) pager.setCurrentItem(i, false);
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof LibraryFragment && tag.equals(((LibraryFragment) f).categoryId) && f.getView() != null) {
                        return (LibraryFragment) f;
                    }
                }
                // The category exists but its fragment has no view yet, so await keeps polling.
                return null;
            }
            // The tag is not among the categories yet.
            return null;
        });
    }

    public RecyclerView.ViewHolder pageHolder(LibraryFragment library, String pageId) throws Exception {
        return await(() -> {
            ArrayList<RemotePageItem> pages = library.viewModel.getPageList().getValue();
            if (pages == null) return null;
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getRawId().equals(pageId)) {
                    // Scrolling alone does not bind the item, so the list is measured and laid out
                    // by hand at 320 x 2000 to get the holder for position i. Until that holder
                    // exists the method returns null and await keeps polling.
                    library.pagesRecycler.scrollToPosition(i);
                    library.pagesRecycler.measure(0, 0);
                    library.pagesRecycler.layout(0, 0, 320, 2000);
                    return library.pagesRecycler.findViewHolderForAdapterPosition(i);
                }
            }
            return null;
        });
    }

    /**
     * Taps a page in the grid and waits for its coloring screen to have the page loaded.
     */
    public ColoringFragment openPage(LibraryFragment library, String pageId) throws Exception {
        pageHolder(library, pageId).itemView.performClick();
        return coloring();
    }

    public ColoringFragment coloring() throws Exception {
        // Waits until the coloring screen is current and has its filler, which happens only after
        // the page has loaded.
        return await(() -> current() instanceof ColoringFragment && ((ColoringFragment) current()).filler != null
                ? (ColoringFragment) current() : null);
    }

    /** Lets the filler thread and the main thread run what they have. */
    public void idleFiller(ColoringFragment coloring, long millis) {
        // Five rounds, each moving the main clock millis/5 and then draining the filler looper.
        // The filler or its thread may still be null while the page loads, and then only the main
        // looper is stepped.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5));
            if (coloring.filler != null && coloring.filler.fillerThread != null) {
                shadowOf(coloring.filler.fillerThread.getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MotionEvent event(ColoringFragment coloring, int action, float x, float y, long down) {
        float[] p = {x, y};
        // The matrix is copied before mapping so the surface's own transform is not changed.
        new Matrix(coloring.surface.transformMatrix).mapPoints(p);
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
    }

    /** Taps the page at content coordinates. */
    public void tap(ColoringFragment coloring, float x, float y) {
        long down = SystemClock.uptimeMillis();
        coloring.surface.dispatchTouchEvent(event(coloring, MotionEvent.ACTION_DOWN, x, y, down));
        // No time passes between DOWN and UP, which makes this a tap.
        coloring.surface.dispatchTouchEvent(event(coloring, MotionEvent.ACTION_UP, x, y, down));
        idleFiller(coloring, 0);
    }

    public void longPress(ColoringFragment coloring, float x, float y) {
        long down = SystemClock.uptimeMillis();
        coloring.surface.dispatchTouchEvent(event(coloring, MotionEvent.ACTION_DOWN, x, y, down));
        // Holding past the long-press timeout lets the surface's long-press callback run before
        // UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        coloring.surface.dispatchTouchEvent(event(coloring, MotionEvent.ACTION_UP, x, y, down));
        idleFiller(coloring, 0);
    }

    /**
     * What the system does for a connected device once the activity listens: the ads load.
     */
    public void networkAvailable() throws Exception {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Calls every network callback the app has registered, as the system would when a network
        // comes up.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        // Gives ad loading time to start after the network callbacks.
        AppState.settle(400);
    }

    /** Finds the dialog fragment of that type anywhere below the activity. */
    public <T extends Fragment> T dialog(Class<T> type) throws Exception {
        return await(() -> find(activity.getSupportFragmentManager(), type));
    }

    /**
     * Depth first: a fragment is checked before its children, and the first match in fragment
     * order wins.
     */
    private static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The next activity the app started, from the activity or from the application. */
    public android.content.Intent startedActivity() throws Exception {
        return await(() -> {
            android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
            // Falls back to the application, since a start made through the application context is
            // recorded there and not on the activity.
            return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
        });
    }

    /** Selects a bottom navigation tab. */
    public void tab(int itemId) throws Exception {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        AppState.settle(200);
    }

    /** The shown fragment of that type below the current one, once it has its view. */
    public <T extends Fragment> T page(Class<T> type, java.util.function.Predicate<T> which) throws Exception {
        return await(() -> {
            // Looks only at the direct children of the current fragment; `which` chooses among
            // several of the same type.
            for (Fragment f : current().getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && which.test(type.cast(f))) return type.cast(f);
            }
            return null;
        });
    }

    public void back() throws Exception {
        activity.onBackPressed();
        // Lets the fragment transaction and any screen change finish.
        AppState.settle(200);
    }
}
