// Stand-in for the over-scroll library's list adapter (not served by any registry here): tells
// RecyclerScaleHelper whether the list is at its very top or bottom.
package overscrolladapter;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWrapper {
    private final RecyclerView view;

    public RecyclerViewWrapper(RecyclerView view) {
        this.view = view;
    }

    public RecyclerView getView() {
        return view;
    }

    public boolean isInAbsoluteStart() {
        return !view.canScrollVertically(-1);
    }

    public boolean isInAbsoluteEnd() {
        return !view.canScrollVertically(1);
    }
}
