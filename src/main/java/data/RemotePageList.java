package data;

import android.util.Log;

import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.repository.BuildInPageRepository;
import com.mitadex.book.repository.PageList;
import com.mitadex.book.repository.PageRepository;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.CrashLogger;

/**
 * A category's page list: the server's list (or its cache) followed by the built-in pages of that
 * tag, so the grid has pages before the server answers and offline.
 */
public class RemotePageList extends PageList {

    public RemotePageList(PageRepository repository, String categoryId, boolean autoHideFinished) {
        super(repository, categoryId, autoHideFinished);
        ArrayList<RemotePageItem> builtIn = new ArrayList<>();
        // Starting from an empty list, this leaves exactly the tag's built-in pages in builtIn.
        onPageListChanged(builtIn);
        // A tag with no built-in pages keeps no list until data comes, so its error can show.
        if (!dataLoaded.get() && !builtIn.isEmpty()) {
            // Both fields are swapped together under this object's lock.
            synchronized (this) {
                items = builtIn;
                itemsById = byId(builtIn);
            }
            // Work state is applied to the items before the visible list is rebuilt from them.
            syncWorkState();
            rebuildPageList();
        }
    }

    /**
     * Adds the built-in pages of this tag that the list does not hold already; they are read now
     * if their background load has not finished.
     */
    @Override
    public void onPageListChanged(ArrayList<RemotePageItem> items) {
        BuildInPageRepository builtIn = repository.getBuildInPageRepository();
        // A null list means the background read has not finished, so it is read here on the
        // calling thread. If that fails the error is logged and getPageItems is still asked.
        if (builtIn.pages == null) {
            try {
                builtIn.pages = builtIn.readBuildInPages();
            } catch (Exception e) {
                CrashLogger.logError(Log.WARN, "RemotePageList", "read build-in pages failed", e);
            }
        }
        // Pages already in the list, such as the server's, win over built-in pages with the same
        // raw id. Built-in pages go at the end.
        HashMap<String, RemotePageItem> known = byId(items);
        for (RemotePageItem page : builtIn.getPageItems(categoryId)) {
            if (!known.containsKey(page.getRawId())) {
                page.buildIn = true;
                items.add(page);
            }
        }
    }

    private static HashMap<String, RemotePageItem> byId(ArrayList<RemotePageItem> items) {
        HashMap<String, RemotePageItem> map = new HashMap<>();
        for (RemotePageItem item : items) {
            // With duplicate raw ids the later item replaces the earlier one.
            map.put(item.getRawId(), item);
        }
        return map;
    }
}
