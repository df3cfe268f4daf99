/*
 * Loads one fixed coloring-page asset into a ColorFiller, shows it in the ColorSurface from the
 * layout, and wires the buttons to calls on the surface and the filler. Progress is kept in the
 * app's external "test" directory. loadSavedFills reads <fileKey>.json before the filler is built,
 * and the listener's onData rewrites that file and <fileKey>.jpg, so loadFiller must set fileKey
 * before any save arrives. The surface pauses and resumes with the activity, the filler is
 * scheduled for destruction in onDestroy, and the immersive flags are set again whenever the
 * window regains focus.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.ColorFiller;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerException;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerListener;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerListenerAdapter;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerLoader;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.surface.ColorSurface;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SVGParseException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import com.zhige.game.chpyszts.mmy.R;

public class SurfaceTestActivity extends AppCompatActivity {

    /**
     * Base name of the asset, the text before the first dot. It names both the saved-fills JSON
     * and the preview JPEG in the test directory, and it stays null until loadFiller runs.
     */
    public String fileKey;

    public ColorSurface surface;

    public ColorFiller filler;
    /**
     * Index passed to scheduleSave. Both save buttons post-increment it, so the first save gets 0,
     * the next gets 1, and so on.
     */
    public int saveIndex= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullscreen();
        setContentView(R.layout.activity_surface);

        surface = findViewById(R.id.surface);
        // loadFiller returns null on any load error; the button handlers null-check the filler,
        // and onAnimationFinished runs only as the filler's own callback.
        filler = loadFiller();

        // When loading failed this passes null, and the button handlers below check for that.
        surface.setDrawable(filler);

        findViewById(R.id.btn_fit).setOnClickListener(this::onFitClick);
        findViewById(R.id.btn_select_cur).setOnClickListener(this::onSelectCurrentClick);

        findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.btn_reset).setOnClickListener(this::onResetClick);

        findViewById(R.id.btn_anim).setOnClickListener(this::onAnimateClick);
        findViewById(R.id.btn_replay_stop).setOnClickListener(this::onStopReplayClick);
        findViewById(R.id.btn_replay_play).setOnClickListener(this::onPlayClick);

        findViewById(R.id.btn_save_release).setOnClickListener(this::onSaveAndReleaseClick);
        findViewById(R.id.btn_change_theme).setOnClickListener(this::onThemeClick);
    }

    private void onFitClick(View v) {
        surface.fitContent(true);
    }

    private void onSelectCurrentClick(View v) {
        if (filler != null) {
            filler.selectCurrentNumberAsync();
        }
    }

    private void onThemeClick(View v) {
        // Same pair as the fill and stroke colors of the circle_blue preset in FillPattern.
        int light =Color.parseColor("#D9EAF3");
        int dark =Color.parseColor("#BFD7F3");
        if (filler != null) filler.setOverlayColors(light,dark);
    }

    private void onSaveClick(View v) {
        if (filler != null) {
            filler.scheduleSave(saveIndex++);
        }
    }

    private void onResetClick(View v) {
        if (filler != null) {
            filler.resetAsync();
        }
    }

    /**
     * Runs after the view-box animation: paints the background opaque yellow (ARGB ff, ff, ff,
     * 00), then starts a replay.
     */
    private void onAnimationFinished() {
        surface.setBgColor(0xffffff00);
        filler.startReplayAsync();
    }

    private void onAnimateClick(View v) {
        if (filler != null) {
            // Target box from (100,100) to (800,1000), so 700 wide and 900 tall;
            // onAnimationFinished is passed as a callback.
            RectF rect = new RectF(100, 100, 800, 1000);
            filler.animateViewBoxAsync(rect, 800, null, this::onAnimationFinished);
        }
    }

    private void onStopReplayClick(View v) {
        if (filler != null) {
            filler.stopReplayAsync();
        }
    }

    private void onPlayClick(View v) {
        if (filler != null) {
            filler.startPlaybackAsync();
        }
    }

    /**
     * Only onSaveAndReleaseClick posts this, and only after its own null check, so filler is set
     * when this runs.
     */
    private void releaseFiller() {
        filler.scheduleDestroy();
    }

    private void onSaveAndReleaseClick(View v) {
        if (filler != null) {
            filler.scheduleSave(saveIndex++);
            // The destroy is posted 100 ms later on the main looper, so it is scheduled after the
            // save request just made.
            new Handler(Looper.getMainLooper()).postDelayed(this::releaseFiller, 100);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if (filler != null) {
            filler.scheduleDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surface != null) {
            // The surface is paused and resumed in step with the activity.
            surface.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surface != null) {
            surface.resume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be cleared while the window is unfocused, so they are set again each
        // time focus returns.
        if (hasFocus) {
            hideSystemUi(getWindow());
        }
    }

    /**
     * Static so any window can use it. A null window or decor view makes it return with no change;
     * otherwise it picks flags by API level in three bands.
     */
    public static void hideSystemUi(Window window) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        // API 22 and up: hides navigation, lays content out behind the bars and asks for dark
        // status-bar icons. The status bar stays shown, with a fully transparent background (color
        // 0).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int visibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(visibility);
        }else{
            // Older levels: only the status bar is hidden.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public final File getTestDir() {
        return getExternalFilesDir("test");
    }

    public final ColorFiller loadFiller() {
        try {
            // Fixed path inside the app's assets; FillerLoader derives its unmasking key from the
            // same base name.
            String fName= "build-in/6259584036ba365c13427dd1.zip";
            // Takes the name after the last slash and cuts it at the first dot, so
            // "build-in/page.v2.zip" gives "page", the same as FillerLoader.getKey.
            fileKey = new File(fName).getName().split("\\.")[0];
            // Saved fills are read first so the filler is built with them; null is passed when
            // none could be read.
            ColorFiller f =  FillerLoader.loadAsset(this,fName,loadSavedFills(fileKey));

            f.setListener(fillerListener);
            return f;
        } catch (IOException | SVGParseException | FillerException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void applyFullscreen() {
        hideSystemUi(getWindow());
    }

    /**
     * Returns null when the json file is missing, unreadable or not a list, and the loader receives
     * that null as its existing fills.
     */
    public final ArrayList<String> loadSavedFills(String f) {
        String fileName = f;
        try {
            Type listType = new TypeToken<ArrayList<String>>() {}.getType();
            Gson gson = new Gson();
            // Same path that onData writes: <test dir>/<fileKey>.json.
            File file = new File(getTestDir(), fileName + ".json");
            try (FileReader reader = new FileReader(file)) {
                // An empty file also yields null, since Gson returns null at end of input.
                return gson.fromJson(reader, listType);
            }
        } catch (IOException | JsonParseException e) {
            e.getCause();
        }
        return null;
    }

    public final void performHaptic() {
        if (surface == null) {
            return;
        }
        // FLAG_IGNORE_GLOBAL_SETTING makes the long-press haptic play even when the user has
        // turned haptic feedback off.
        surface.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Created with the activity, before onCreate, so it is non-null when loadFiller attaches it.
     */
    public final FillerListener fillerListener = new FillerListenerAdapter() {
        @Override
        public void onData(int saveType, ArrayList<String> savedData, Bitmap preview, float progress) {
            if (preview != null) {
                try {
                    File previewFile = new File(getTestDir(), fileKey + ".jpg");
                    // Quality 100 is the highest JPEG setting. The stream is closed on failure too.
                    try (FileOutputStream fos = new FileOutputStream(previewFile)) {
                        preview.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                } catch (IOException e) {
                    Log.w("SurfaceTestActivity", "save preview failed", e);
                }
            }
            if (savedData != null) {
                try {
                    Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                    Gson gson = new Gson();
                    // Written as a JSON array of strings, the shape loadSavedFills reads back.
                    String json = gson.toJson(savedData, listType);

                    File file = new File(getTestDir(), fileKey + ".json");
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.write(json);
                    }
                } catch (IOException e) {
                    Log.w("SurfaceTestActivity", "save fills failed", e);
                }
            }
        }

        @Override
        public void onAllDone() {
            // Completion and a wrong fill both trigger the same long-press haptic.
            performHaptic();
        }
        @Override
        public void onWrongFill(int number) {
            performHaptic();
        }
    };
}
