/*
 * Keeps one shared SoundPool and sorts loaded sample ids by scene name, so callers can play a
 * scene and get one of its clips. getInstance builds the shared object on first use from the
 * application context. The constructor creates the pool and registers the built-in clips through
 * addSound. playSound looks up the scene's list and plays one entry.
 */
package app.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zhige.game.chpyszts.mmy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInitializer {

    public static AppInitializer instance;

    /**
     * Capped at one stream, so at most one sound plays at a time.
     */
    public SoundPool soundPool;
    /**
     * Maps a scene name to its sample ids; a scene can hold several, as "color_done" does with two
     * clips.
     */
    public HashMap<String, ArrayList<Integer>> soundIds = new HashMap<>();

    public Context context;

    public AppInitializer(Context context) {
        this.context = context;
        // SoundPool.Builder exists from API 21; older versions use the constructor with the music
        // stream and quality 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1) // 同时播放的最大流数
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // Both clips go under one key, and playSound picks between them at random.
        addSound("color_done", R.raw.color_done_02);
        addSound("color_done", R.raw.color_done_03);
        addSound("color_section_done", R.raw.secion_done);
        addSound("color_hint", R.raw.sound_hint);
    }


    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the shared instance does
            // not hold an Activity.
            instance = new AppInitializer(context.getApplicationContext());
        }
        return instance;
    }

    public void addSound(String type, int soundId) {
        // load returns the sample id that play needs later; the last argument is the load
        // priority.
        int id = soundPool.load(context, soundId, 1);
        ArrayList<Integer> list = soundIds.get(type);
        if (list == null) {
            list = new ArrayList<>();
            soundIds.put(type, list);
        }
        list.add(id);
    }

    public void playSound(String scene) {
        ArrayList<Integer> list = soundIds.get(scene);
        // An unknown scene or an empty list plays nothing.
        if (list != null && list.size() != 0) {
            int choice;
            if (list.size() == 1) {
                choice = list.get(0);
            } else {
                // Math.random is in [0,1), so the index falls in 0..size-1; with size 2 and random
                // 0.7, 1.4 floors to index 1.
                choice = list.get((int) Math.floor(Math.random() * list.size()));
            }
            try {
                // Full left and right volume, priority 1, loop 0 (play once) and rate 1 (normal
                // speed).
                soundPool.play(choice, 1, 1, 1, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
