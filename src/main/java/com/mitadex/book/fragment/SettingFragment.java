/*
 * Full-screen settings page with five switches, the hint-pattern picker, a premium or remove-ads
 * row, and four link rows for policy, help, feedback and terms. Taps on switches and patterns
 * write into the SettingsViewModel's repository. LiveData observers tied to the view lifecycle
 * write the stored values back onto the widgets. Each link row runs its action 500 ms after the
 * tap; help replaces the host's fragment_container with a UserGuideFragment on the back stack. The
 * header inset and the purchase call only take effect when the hosting activity is a HostActivity.
 */
package com.mitadex.book.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.common.CrashLogger;
import app.common.EmptyHooks;

import com.mitadex.book.filler.HintPattern;
import com.mitadex.book.view.HintPatternView;
import com.mitadex.book.viewmodel.SettingsViewModel;
import com.zhige.game.chpyszts.mmy.R;

import host.HostActivity;

public class SettingFragment extends Fragment {

    /**
     * Gets the status-bar inset added to its top padding in applyHeaderInset.
     */
    public ViewGroup headerContainer;

    public ViewGroup hintPatternContainer;

    public SwitchCompat soundSwitch;

    public SwitchCompat autoNextSwitch;

    public SwitchCompat vibrationSwitch;

    public SwitchCompat colorSplatterSwitch;

    public SwitchCompat hideCompleteSwitch;

    public View policyContainer;

    public View helpContainer;

    public View feedbackContainer;

    public View tosContainer;

    /**
     * Its icon and text are swapped by the premium observer in onViewCreated.
     */
    public LinearLayout removeAdContainer;

    public ImageView removeAdIcon;

    /**
     * Enabled exactly while the hide-complete setting is true.
     */
    public ImageView hideCompleteIcon;

    public TextView removeAdText;

    /**
     * Set in onCreate and scoped to this fragment; onViewCreated and both click listeners
     * dereference it, so it must be set before the view is built.
     */
    public SettingsViewModel viewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(SettingsViewModel.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.fragment_setting, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerContainer = view.findViewById(R.id.common_header_container);
        // Adds the inset on top of the current padding, so it must run once per created view; a
        // second call on the same view would add the inset twice.
        applyHeaderInset();
        TextView headerTitle = view.findViewById(R.id.common_header_title);
        // The null check lets the layout leave out a title view.
        if (headerTitle != null) {
            headerTitle.setText(R.string.settings);
        }

        soundSwitch = view.findViewById(R.id.dialog_setting_sound);
        vibrationSwitch = view.findViewById(R.id.dialog_setting_vibration);
        autoNextSwitch = view.findViewById(R.id.dialog_setting_auto_next);
        hideCompleteSwitch = view.findViewById(R.id.hide_complete_switch);
        hideCompleteIcon = view.findViewById(R.id.hide_complete_Iv);
        colorSplatterSwitch = view.findViewById(R.id.dialog_setting_color_splatter_effect);

        // One shared listener serves all five switches and dispatches on view id.
        soundSwitch.setOnClickListener(switchClickListener);
        vibrationSwitch.setOnClickListener(switchClickListener);
        hideCompleteSwitch.setOnClickListener(switchClickListener);
        autoNextSwitch.setOnClickListener(switchClickListener);
        colorSplatterSwitch.setOnClickListener(switchClickListener);

        // Each observer unboxes the Boolean, so a null value would throw. setChecked does not fire
        // the click listener, so these updates are not written back to the repository.
        viewModel.getSettingsRepository().getHideCompleteLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean checked) {
                if (hideCompleteSwitch != null) {
                    hideCompleteSwitch.setChecked(checked);
                }
                if (hideCompleteIcon != null) {
                    hideCompleteIcon.setEnabled(checked);
                }
            }
        });
        viewModel.getSettingsRepository().getAutoNextLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean checked) {
                if (autoNextSwitch != null) {
                    autoNextSwitch.setChecked(checked);
                }
            }
        });
        viewModel.getSettingsRepository().getSoundLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean checked) {
                if (soundSwitch != null) {
                    soundSwitch.setChecked(checked);
                }
            }
        });
        viewModel.getSettingsRepository().getVibrationLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean checked) {
                if (vibrationSwitch != null) {
                    vibrationSwitch.setChecked(checked);
                }
            }
        });
        viewModel.getSettingsRepository().getColorSplatterLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean checked) {
                if (colorSplatterSwitch != null) {
                    colorSplatterSwitch.setChecked(checked);
                }
            }
        });

        hintPatternContainer = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // Fills the picker before the selection observer below is registered, so that observer has
        // views to mark.
        populateHintPatterns();
        // Selects only the pattern view whose pattern id equals the emitted value and deselects
        // the others; a null value changes nothing, and views without a pattern are skipped.
        viewModel.getHintPatternLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String hintPattern) {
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
        });

        policyContainer = view.findViewById(R.id.policy_container);
        // The handler delays the real action by 500 ms; see onPolicyClicked.
        policyContainer.setOnClickListener(clickedView -> {
            onPolicyClicked(clickedView);
        });

        helpContainer = view.findViewById(R.id.help_container);
        helpContainer.setOnClickListener(clickedView -> {
            onHelpClicked(clickedView);
        });

        feedbackContainer = view.findViewById(R.id.feedback_container);
        feedbackContainer.setOnClickListener(clickedView -> {
            onFeedbackClicked(clickedView);
        });

        tosContainer = view.findViewById(R.id.tos_container);
        tosContainer.setOnClickListener(clickedView -> {
            onTermsClicked(clickedView);
        });

        removeAdContainer = view.findViewById(R.id.remove_ad_container);
        removeAdIcon = view.findViewById(R.id.remove_ad_Iv);
        removeAdText = view.findViewById(R.id.remove_ad_tv);
        removeAdContainer.setOnClickListener(clickedView -> {
            onRemoveAdClicked(clickedView);
        });
        // true shows the premium icon and premium_user text, and false shows the remove-ad icon
        // and rm_ads text. The value is unboxed, so null would throw.
        viewModel.getPremiumSettingLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean premium) {
                if (premium) {
                    removeAdIcon.setImageResource(R.drawable.ic_setting_premium);
                    removeAdText.setText(R.string.premium_user);
                }else {
                    removeAdIcon.setImageResource(R.drawable.ic_setting_remove_ad);
                    removeAdText.setText(R.string.rm_ads);
                }
            }
        });
    }



    /**
     * Does nothing when the fragment is not attached or the host is not a HostActivity; the
     * instanceof test alone already rejects null.
     */
    private void onRemoveAdClicked(View clickedView) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HostActivity) {
            ((HostActivity) activity).purchasePremium();
        }
    }

    private void onTermsClicked(View clickedView) {
        // The action is posted to the clicked view's message queue and runs 500 ms after the tap.
        clickedView.postDelayed(() -> {
            openTermsOfService();
        }, 500L);
    }

    private void openTermsOfService() {
        // getActivity() can return null if the fragment was detached during the delay, and that
        // null is passed on as is.
        EmptyHooks.onAppStart(getActivity());
    }

    private void onFeedbackClicked(View clickedView) {
        clickedView.postDelayed(() -> {
            openFeedback();
        }, 500L);
    }

    private void openFeedback() {
        // Like the other link actions, this hands the possibly null current activity to an
        // EmptyHooks method.
        EmptyHooks.onActivityCreate(getActivity());
    }

    private void onHelpClicked(View clickedView) {
        clickedView.postDelayed(() -> {
            openHelp();
        }, 500L);
    }

    private void openHelp() {
        // Runs after the 500 ms delay started in onHelpClicked.
        showUserGuide();
    }

    /**
     * Adds insets.top to the existing top padding and keeps the other three sides. Example: top
     * padding 16 px with a 24 px status-bar inset becomes 40 px. Nothing happens when the header
     * is missing or the host is not a HostActivity.
     */
    public final void applyHeaderInset() {
        if (headerContainer == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            Rect insets = ((HostActivity) activity).getStatusBarPadding();
            headerContainer.setPadding(
                    headerContainer.getPaddingLeft(),
                    headerContainer.getPaddingTop() + insets.top,
                    headerContainer.getPaddingRight(),
                    headerContainer.getPaddingBottom()
            );
        }
    }

    private void onPolicyClicked(View clickedView) {
        clickedView.postDelayed(() -> {
            openPrivacyPolicy();
        }, 500L);
    }

    private void openPrivacyPolicy() {
        EmptyHooks.onAppCreate(getActivity());
    }

    /**
     * One item_hint_pattern view per HintPattern.getAllPatterns() entry, in array order, each with
     * its pattern and the shared click listener. The container is not cleared, so each call
     * appends another set.
     */
    public final void populateHintPatterns() {
        HintPattern[] patterns = HintPattern.getAllPatterns();
        for (HintPattern pattern : patterns) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            HintPatternView patternView = (HintPatternView) inflater.inflate(R.layout.item_hint_pattern, hintPatternContainer, false);

            hintPatternContainer.addView(patternView);

            patternView.setHintPattern(pattern);

            patternView.setOnClickListener(hintPatternClickListener);
        }
    }

    /**
     * Stores the tapped pattern's id in the repository; the highlight changes only when the view
     * model's hint-pattern LiveData emits.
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
     * The switch has already toggled when this runs, so isChecked() is the new state. It is saved
     * under the setting matching the view id; unknown ids are ignored.
     */
    public View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!(v instanceof SwitchCompat)) {
                return;
            }

            SwitchCompat sw = (SwitchCompat)v;
            switch (sw.getId()) {
                case R.id.hide_complete_switch:
                    viewModel.getSettingsRepository().setHideComplete(sw.isChecked());
                    break;
                case R.id.dialog_setting_sound:
                    viewModel.getSettingsRepository().setSound(sw.isChecked());
                    break;
                case R.id.dialog_setting_vibration:
                    viewModel.getSettingsRepository().setVibration(sw.isChecked());
                    break;
                case R.id.dialog_setting_auto_next:
                    viewModel.getSettingsRepository().setAutoNext(sw.isChecked());
                    break;
                case R.id.dialog_setting_color_splatter_effect:
                    viewModel.getSettingsRepository().setColorSplatter(sw.isChecked());
                    break;
            }
        }
    };

    /**
     * Puts a new UserGuideFragment into the activity's fragment_container and adds the transaction
     * to the back stack, so Back returns to this page. If getActivity() is null, the resulting
     * NullPointerException is caught along with any commit failure, printed, and logged through
     * CrashLogger.
     */
    public void showUserGuide() {
        UserGuideFragment fragment = new UserGuideFragment();

        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashLogger.logError(5, "SettingFragment", "go to user guide failed", ex);
        }
    }
}
