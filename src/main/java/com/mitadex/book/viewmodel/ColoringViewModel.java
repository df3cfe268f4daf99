/*
 * Backs the coloring screen. It tracks the screen State and resolves download status, ratio and
 * zip URL for the current pageId. It also reads and writes the page's fill records: loadTasks
 * reads a JSON list of fill strings and falls back to converting the older FillTask format, while
 * save writes the fill list, a preview PNG and the rounded progress on the IO scheduler. setPageId
 * must come before any page-specific call, since each one reads pageId.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitadex.book.filler.FillTask;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.repository.DownloadManager;
import com.mitadex.book.repository.EventStatsRepository;
import com.mitadex.book.repository.PageRepository;
import com.mitadex.book.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import io.reactivex.Single;

import data.BillingManager;
import com.mitadex.book.repository.SettingsRepository;

import app.common.ColorRemindCounter;
import app.common.CrashLogger;
import app.common.SchedulerProvider;
import app.common.AppInitializer;

/**
 * 处理上色页面交互，存储数据变更
 */
public class ColoringViewModel extends AndroidViewModel {

    private static final String TAG = ColoringViewModel.class.getSimpleName();
    /**
     * Starts at LOADING; updateState uses setValue, so it must be called on the main thread.
     */
    public MutableLiveData<State> state = new MutableLiveData<>(State.LOADING);
    public MutableLiveData<Integer> hintNumber =
            new MutableLiveData<>(ColorRemindCounter.getRemindNumber(getApplication()));
    public PageRepository dataRepository;
    public BillingManager billingRepository;
    public SettingsRepository settingsRepository;
    public EventStatsRepository eventStatsRepository;
    public Context context;
    /**
     * Null until setPageId is called; used to look up the page item and to name the tasks and
     * preview files.
     */
    public String pageId;

    /**
     * 是否已点击继续
     */
    public boolean isContinueClicked = false;

    /**
     * 是否展示过评价弹窗
     */
    public boolean isRateShowed = false;
    /**
     * 是否展示过奖励广告
     */
    public boolean isAnyRewardShowed = false;

    public ColoringViewModel(Application application) {
        super(application);
        context = application.getApplicationContext();
        dataRepository = PageRepository.getInstance(application.getApplicationContext());
        settingsRepository = SettingsRepository.getInstance(application.getApplicationContext());
        billingRepository = BillingManager.getInstance(application.getApplicationContext());
        eventStatsRepository = EventStatsRepository.getInstance(application.getApplicationContext());
        AppInitializer.getInstance(context);
    }

    public boolean checkColorResource(String id) {
        return dataRepository.isDownloaded(id);
    }

    public void download(String id) {
        dataRepository.enqueueDownloadById(id);
    }

    public BillingManager getBillingRepository() {
        return billingRepository;
    }

    /**
     * 获取下载进度LiveData
     * @return LiveData 对象
     */
    public LiveData<DownloadManager.TaskState> getDownloadStatusLiveData(String id) {
        return dataRepository.observeDownload(id);
    }

    /**
     * Returns two colors of the hint pattern named in settings: the pattern color first, then its
     * background color.
     */
    public int[] getHintPatternColor() {
        com.mitadex.book.filler.HintPattern pattern = com.mitadex.book.filler.HintPattern.fromName(
                settingsRepository.getHintPatternLiveData().getValue());
        return new int[]{pattern.getPatternColor(), pattern.getBackgroundColor()};
    }

    public float getPageRatio() {
        RemotePageItem pageItem = dataRepository.findPageItem(pageId);
        // An unknown page falls back to a ratio of 1.
        return pageItem == null ? 1f : pageItem.getRatio();
    }

    public SettingsRepository getSettingsRepository(){return settingsRepository;}

    public EventStatsRepository getEventStatsRepository() {
        return eventStatsRepository;
    }

    public String getZipDownloadUrl() {
        RemotePageItem pageItem = dataRepository.findPageItem(pageId);
        String zip = pageItem == null ? null : pageItem.getZip();
        // Both /v2/number/ and /v2/number_special/ segments become /v2/number_v2/; an empty zip is
        // returned unchanged, and a missing page returns null.
        if (!TextUtils.isEmpty(zip)) {
            // zip链接需修改成 number_v2
            zip = zip.replace("/v2/number/", "/v2/number_v2/")
                    .replace("/v2/number_special/", "/v2/number_v2/");
        }
        return zip;
    }

    public boolean isBuiltIn() {
        RemotePageItem pageItem = dataRepository.findPageItem(pageId);
        return pageItem != null && pageItem.isBuildIn();
    }

    /**
     * 加载上色记录
     * @return 数据
     */
    public ArrayList<String> loadTasks() {
        String path = FileUtils.buildPath(
                context, "Documents", "tasks", pageId);
        // Null is returned both when no path can be built and when no record file exists.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            Gson gson = new Gson();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                // The current format is a JSON array of strings. Any exception while parsing it
                // sends the same file to loadTasksOldFormat, and the finally block still closes
                // this first reader.
                ArrayList<String> tempList =
                        gson.fromJson(fileReader,
                                new TypeToken<ArrayList<String>>() {
                                }.getType());
                return tempList;
                
            } catch (Exception e) {
                return loadTasksOldFormat(file, gson);
                
            }finally {
                try {
                    if(fileReader != null)
                        fileReader.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 读取旧格式的 fillTasks 文件并转换为字符串列表
     * @param file 文件
     * @param gson gson
     * @return 修改后的 fillTasks 字符串列表
     */
    private ArrayList<String> loadTasksOldFormat(File file, Gson gson) {
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            ArrayList<FillTask> tasks = gson.fromJson(fileReader,
                    new TypeToken<ArrayList<FillTask>>() {
                    }.getType());
            ArrayList<String> newTasks = new ArrayList<>();
            if (tasks != null) {
                int size = tasks.size();
                for (int i = 0 ; i < size ; i++) {
                    FillTask task = tasks.get(i);
                    // 重新排列字节顺序后转为long码
                    int areaIndex = task.areaIndex;
                    // Bytes 0 and 2 of areaIndex trade places while bytes 1 and 3 stay, then 2^32
                    // is added in long arithmetic; 0x00123456 becomes 0x00563412 (5649426), stored
                    // as the string 4300616722.
                    int reverseAreaIndex =
                            (areaIndex & 0xFF) << 16 |
                                    ((areaIndex >> 24) & 0xFF) << 24 |
                                    ((areaIndex >> 8) & 0xFF) << 8 |
                                    ((areaIndex >> 16) & 0xFF);
                    long reversePixelValue = reverseAreaIndex;
                    reversePixelValue += 4294967296L;
                    newTasks.add(String.valueOf(reversePixelValue));
                }
            }
            // A file that parses to null still yields an empty list, while a failure in this
            // format as well returns null.
            return newTasks;
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fileReader != null){
                    fileReader.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void save(final ArrayList<String> fillTasks, final Bitmap bitmap,
                     final float percentage) {
        // A page with zero progress is not saved at all.
        if (percentage == 0f) {
            return;
        }
        Single.create((subscriber) -> {
            String filePath = String
                    .format("%s/%s.png", FileUtils.getPreviewDir(context), pageId);
            File playFile = new File(filePath);
            // Order matters: saveTasks throws on a null or empty list, which skips the preview and
            // progress writes and goes to the error handler, which logs the failure.
            saveTasks(fillTasks);
            FileUtils.saveBitmap(bitmap, playFile.getAbsolutePath());
            // Progress is percentage times 100, floored, so 0.555 gives 55 and 0.004 gives 0,
            // which the next check raises to 1.
            int work = (int) Math.floor(percentage * 100f);
            // 防止存储图片进度 取整变成0
            if (work == 0 && percentage > 0) {
                work = 1;
            }
            // The Single succeeds only when the repository calls back from updateProgress, and the
            // success handler does nothing further.
            updateWork(work, result -> subscriber.onSuccess(true));
        }).subscribeOn(SchedulerProvider.getIoScheduler())
                .subscribe((isSuccess) -> {
                    
                },
                        (e) -> {
                    
                    CrashLogger.logError(6,TAG,"save fail:"+pageId,e);
                });

    }

    /**
     * Serializes the list as a JSON string array and overwrites the page's tasks file; a write
     * error is rethrown after the writer is closed.
     */
    private void saveTasks(ArrayList<String> list) throws Exception {
        if (list == null || list.size() == 0) {
            throw new IllegalArgumentException("task is null");
        }
        String filePath = FileUtils.getTasksPath(context,pageId);
        Gson gson = new Gson();
        String s = gson.toJson(list,
                new TypeToken<ArrayList<String>>() {
                }.getType());
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(filePath);
            fileWriter.write(s);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (fileWriter != null){
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void updateState(State newState) {
        this.state.setValue(newState);
    }

    public void updateWork(int progress, PageRepository.Callback callback) {
        // Progress is stored under the current pageId, and callback gets the repository's result.
        dataRepository.getWorkStorage().updateProgress(pageId, progress, callback);
    }

    public enum State {
        /** 数据加载中，此时可以弹出进度条 */
        LOADING,
        /** 上色中 */
        COLORING,
        /** 上色完成，显示保存 播片按钮等 */
        COLOR_DONE,
        /** 等待退出，加载数据不丢弃，弹出dialog */
        PENDING_EXIT,
    }
}
