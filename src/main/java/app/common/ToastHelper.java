/*
 * Builds toasts from a custom layout with title and description views and configures them through
 * chained setters. makeToast must run first: it inflates a new view, stores a new Toast in the
 * shared instance and returns that instance. The setters and show then act on that toast.
 */
package app.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.zhige.game.chpyszts.mmy.R;

public class ToastHelper {

    /**
     * Shared by all callers; each makeToast replaces its toast, so a chain started earlier then
     * acts on the newer toast.
     */
    public static ToastHelper instance;
    public Toast toast;

    public ToastHelper() {

    }

    public static ToastHelper makeToast(Context context, int duration) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutResId = R.layout.layout_custom_toast;

        // Inflate the layout.
        View inflatedView = layoutInflater.inflate(layoutResId, null);

        if (instance == null) {
            instance = new ToastHelper();
        }
        // A new Toast is created on every call, and the previous one is not cancelled.
        instance.toast = new Toast(context);
        instance.toast.setView(inflatedView);
        instance.toast.setDuration(duration);

        return instance;
    }

    @Nullable
    public ToastHelper setMessage(CharSequence message) {
        // null is returned only before any makeToast call, because makeToast always sets the
        // toast; chains that start from makeToast never see null here.
        if (toast == null) return null;
        View viewInToast = toast.getView();
        // Looks up tv_desc inside the layout that makeToast inflated.
        TextView tvDesc = viewInToast.findViewById(R.id.tv_desc);
        tvDesc.setText(message);
        return this;
    }

    @Nullable
    public ToastHelper setGravity(int gravity, int xOffset, int yOffset) {
        if (toast == null) return null;
        toast.setGravity(gravity, xOffset, yOffset);
        return this;
    }

    @Nullable
    public ToastHelper setTitle(CharSequence title) {
        if (toast == null) return null;
        View viewInToast = toast.getView();
        TextView tvTitle = viewInToast.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        return this;
    }

    public void show() {
        if (toast == null) return;
        toast.show();
    }
}
