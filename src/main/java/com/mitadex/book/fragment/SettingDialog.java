/*
 * Bottom-sheet dialog with four settings switches and a row of hint-pattern choices, kept in step
 * with a SettingsViewModel and its settings repository. A tap on a switch or a pattern view writes
 * the new value into the repository. LiveData observers bound to the view lifecycle push stored
 * values back onto the widgets, so the widgets show what the repository holds. The view model is
 * fetched in onCreate, before onViewCreated wires the listeners and observers that read it. The
 * pattern views are added to their container before the selection observer is registered, so it
 * has views to mark.
 */
package com.mitadex.book.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.common.CrashLogger;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mitadex.book.filler.HintPattern;
import com.mitadex.book.view.HintPatternView;
import com.mitadex.book.viewmodel.SettingsViewModel;
import com.zhige.game.chpyszts.mmy.R;

public class SettingDialog extends BottomSheetDialogFragment {

    /**
     * The switch fields are assigned in onViewCreated; the setters below test them for null and do
     * nothing while a field is unset.
     */
    public SwitchCompat soundSwitch;
    public SwitchCompat autoNextSwitch;
    public SwitchCompat vibrationSwitch;
    public SwitchCompat colorSplatterSwitch;
    public ViewGroup hintPatternContainer;

    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this dialog fragment and
     * survives configuration changes but not the fragment's final removal.
     */
    public SettingsViewModel viewModel;

    /**
     * Creates the dialog with an empty argument bundle; nothing in the class reads the arguments.
     */
    public static SettingDialog newInstance() {
        Bundle args = new Bundle();
        SettingDialog fragment = new SettingDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, which subscribes through viewModel; both click listeners
        // also dereference it.
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.dialog_setting, container, false);
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, setSoundChecked becomes a no-op because it tests soundSwitch for null.
        soundSwitch = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Local alias the observer lambdas use to reach the private setters.
        SettingDialog settingDialog = this;

        soundSwitch = view.findViewById(R.id.dialog_setting_sound);
        autoNextSwitch = view.findViewById(R.id.dialog_setting_auto_next);
        vibrationSwitch = view.findViewById(R.id.dialog_setting_vibration);
        colorSplatterSwitch = view.findViewById(R.id.dialog_setting_color_splatter_effect);
        // All four switches share one listener, which tells them apart by view id.
        soundSwitch.setOnClickListener(switchClickListener);
        autoNextSwitch.setOnClickListener(switchClickListener);
        vibrationSwitch.setOnClickListener(switchClickListener);
        colorSplatterSwitch.setOnClickListener(switchClickListener);

        // getViewLifecycleOwner() stops these observers when the view is destroyed, so a recreated
        // view gets a fresh set instead of stacked ones. LiveData hands an active observer its
        // current value, so each switch starts from the stored state.
        viewModel.getSettingsRepository().getSoundLiveData().observe(getViewLifecycleOwner(), (v) -> {
            settingDialog.setSoundChecked(v);
        });
        viewModel.getSettingsRepository().getColorSplatterLiveData().observe(getViewLifecycleOwner(), (v) -> {
            settingDialog.setColorSplatterChecked(v);
        });
        viewModel.getSettingsRepository().getVibrationLiveData().observe(getViewLifecycleOwner(), (v) -> {
            settingDialog.setVibrationChecked(v);
        });
        viewModel.getSettingsRepository().getAutoNextLiveData().observe(getViewLifecycleOwner(), (v) -> {
            settingDialog.setAutoNextChecked(v);
        });

        hintPatternContainer = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // Fills the container so the selection observer registered next has pattern views to mark.
        populateHintPatterns();

        viewModel.getHintPatternLiveData().observe(getViewLifecycleOwner(), (v) -> {
            settingDialog.updateHintPatternSelection(v);
        });
    }

    /**
     * Inflates one item_hint_pattern view for each entry of HintPattern.getAllPatterns(), in array
     * order, appends it, then gives it its pattern and the shared click listener. The container is
     * not cleared first, so each call appends another full set.
     */
    public final void populateHintPatterns() {
        HintPattern[] patterns = HintPattern.getAllPatterns();
        for (HintPattern pattern : patterns) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The container is passed only to supply layout params (attachToRoot false); the cast
            // requires the layout's root view to be a HintPatternView.
            HintPatternView patternView = (HintPatternView) inflater.inflate(R.layout.item_hint_pattern, hintPatternContainer, false);

            hintPatternContainer.addView(patternView);

            patternView.setHintPattern(pattern);

            patternView.setOnClickListener(hintPatternClickListener);
        }
    }

    /**
     * Selects the one pattern view whose pattern id equals the given id and deselects every other
     * pattern view; a null id leaves all views unchanged. Children that are not HintPatternView,
     * or carry no pattern, are skipped. Example: with views for ids "a", "b", "c" and input "b",
     * only the second ends selected; an id matching none deselects all three.
     */
    private void updateHintPatternSelection(String hintPattern) {
        if (hintPattern == null) {
            return;
        }

        final int childCount = hintPatternContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View childView = hintPatternContainer.getChildAt(i);
            if (childView instanceof HintPatternView) {
                HintPatternView patternView = (HintPatternView) childView;
                HintPattern pattern = patternView.getHintPattern();
                if (pattern == null) {
                    continue;
                }

                if (hintPattern.equals(pattern.getId())) {
                    patternView.setSelected(true);
                } else {
                    patternView.setSelected(false);
                }
            }
        }
    }

    /**
     * setChecked unboxes the Boolean, so the LiveData must not deliver null. Setting the state in
     * code does not fire the OnClickListener, so updates from the observer are not written back to
     * the repository.
     */
    private void setSoundChecked(Boolean checked) {
        if (soundSwitch != null) {
            soundSwitch.setChecked(checked);
        }
    }

    private void setColorSplatterChecked(Boolean checked) {
        if (colorSplatterSwitch != null) {
            colorSplatterSwitch.setChecked(checked);
        }
    }

    private void setVibrationChecked(Boolean checked) {
        if (vibrationSwitch != null) {
            vibrationSwitch.setChecked(checked);
        }
    }

    private void setAutoNextChecked(Boolean checked) {
        if (autoNextSwitch != null) {
            autoNextSwitch.setChecked(checked);
        }
    }

    /**
     * Stores the tapped pattern's id in the repository; the highlight is not changed here, only by
     * updateHintPatternSelection when the view model's hint-pattern LiveData emits.
     */
    public View.OnClickListener hintPatternClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof HintPatternView)) {
                return;
            }

            if (viewModel == null) {
                return;
            }

            HintPatternView patternView = (HintPatternView) v;
            HintPattern pattern = patternView.getHintPattern();
            if (pattern != null) {
                viewModel.getSettingsRepository().setHintPattern(pattern.getId());
            }
        }
    };

    /**
     * A switch toggles before its click listener runs, so isChecked() already holds the new state.
     * That state is stored under the setting matching the view id; ids outside the four cases are
     * ignored.
     */
    public View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(v instanceof SwitchCompat)) {
                return;
            }

            SwitchCompat sw = (SwitchCompat)v;
            switch (sw.getId()) {
                case R.id.dialog_setting_sound:
                    viewModel.getSettingsRepository().setSound(sw.isChecked());
                    break;
                case R.id.dialog_setting_color_splatter_effect:
                    viewModel.getSettingsRepository().setColorSplatter(sw.isChecked());
                    break;
                case R.id.dialog_setting_vibration:
                    viewModel.getSettingsRepository().setVibration(sw.isChecked());
                    break;
                case R.id.dialog_setting_auto_next:
                    viewModel.getSettingsRepository().setAutoNext(sw.isChecked());
                    break;
            }
        }
    };

    /**
     * Any exception from showing is caught and logged through CrashLogger instead of propagating.
     * This covers, for example, an IllegalStateException from committing after the manager has
     * saved its state.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception ex) {
            CrashLogger.logError(5, "SettingDialog", "open setting dialog failed", ex);
        }
    }

}
