package com.alredex.audiocutter.ui.ringedit;

import app.effect.EffectDialog;
import popup.LoadingDialog;
import app.effect.RecordingDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.alredex.audiocutter.ui.base.BaseActivity;
import com.alredex.audiocutter.ui.widget.waveform.MarkerView;
import com.alredex.audiocutter.ui.widget.waveform.WaveformView;

import audio.AudioMetadata;
import audio.WavEncoder;

import ringtone.EditActivityListener;
import ringtone.RingtoneActions;

import config.AppConfig;

import sound.SoundFile;

import model.ContactInfo;

import util.AdLoader;
import util.AppLog;
import util.DecimalInputFilter;
import util.FileNames;

import dialog.BaseDialog;
import dialog.ConfirmDialog;
import dialog.InfoDialog;

import actions.ActionSheetDialog;
import actions.DeleteDialog;
import actions.EditInfoDialog;
import actions.RenameDialog;
import actions.RingtoneDialog;
import actions.SaveAsDialog;
import actions.SetAsDialog;
import actions.ShareDialog;
import actions.UploadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The editor window.  Keeps track of the waveform display, current
 * horizontal offset, marker handles, start / end text boxes, and handles
 * all of the buttons and controls.
 */
public class AudioEditActivity extends BaseActivity
    implements MarkerView.MarkerListener,
               WaveformView.WaveformListener, EditActivityListener {
    public boolean wasGetContentIntent;
    public WaveformView waveformView;
    public MarkerView startMarker;
    public MarkerView endMarker;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView setStartHereView;
    public TextView setEndHereView;
    public TextView infoView;
    public String errorMessage;
    public ImageButton playPauseButton;
    public ImageButton rewindButton;
    public ImageButton forwardButton;
    public ImageButton resetStartButton;
    public ImageButton resetEndButton;
    public boolean markerKeyDown;
    public String infoText = "";
    public int viewWidth;
    /**
     * Positions below are waveform pixels at the current zoom, from 0 to maxPos.
     */
    public int maxPos;
    public int startPos;
    public int endPos;
    public boolean startMarkerShown;
    public boolean endMarkerShown;
    public int lastStartPos;
    public int lastEndPos;
    /**
     * scrollPos is the left edge of the view and targetScrollPos is where easing heads.
     * scrollVelocity is the fling speed, decayed in updateDisplay.
     */
    public int scrollPos;
    public int targetScrollPos;
    public int scrollVelocity;
    public int playStartMs;
    /**
     * Player position 0 corresponds to playOffsetMs of file time. playStartMs and playEndMs are
     * file times.
     */
    public int playOffsetMs;
    public int playEndMs;
    public Handler handler;
    public boolean isPlaying;
    public MediaPlayer mediaPlayer;
    public boolean soundReady;
    public boolean isDragging;
    public float dragStartX;
    public int dragStartScrollPos;
    public int dragStartStartMarker;
    public int dragStartEndMarker;
    public long dragStartTimeMs;
    public float density;
    public int startMarkerXOffset;
    public int endMarkerXOffset;
    public int markerTopOffset;
    public int markerBottomOffset;
    public Button playAllButton;
    public Button playSelectionButton;
    public Button recordButton;
    public Button saveButton;
    public ImageButton startMinusButton;
    public ImageButton startPlusButton;
    public ImageButton endMinusButton;
    public ImageButton endPlusButton;
    public ImageButton clearHistoryButton;
    public ImageButton zoomOutButton;
    public ImageButton zoomInButton;
    public ImageButton previousItemButton;
    public ImageButton nextItemButton;
    public Button saveAsButton;
    public Button editNameButton;
    public Button assignContactButton;
    public Button setAsRingtoneButton;
    public Button contactPickerButton;
    public Button setAsNotificationButton;
    public Button shareButton;
    public Button setAsPhoneRingtoneButton;
    public Button uploadButton;
    public Button exportButton;
    public Button trimButton;
    public Button setAsAlarmButton;
    public boolean playSelectionOnly = false;
    public WavEncoder wavEncoder;
    public Thread recordThread;
    public Thread recordEncodeThread;
    public Thread saveThread;
    public Thread loadThread;
    public Thread prepareThread;
    /**
     * Filled by the record listener and read by the encoder thread.
     */
    public volatile LinkedList<byte[]> chunkList = new LinkedList<byte[]>();
    public boolean isRecordMode = false;
    public String fileTypeKey = "";
    /**
     * Holds edited versions after the initial file, in order. The initial file itself is not
     * stored here.
     */
    public List<String> history = new ArrayList<String>();
    public String initialFilePath = "";
    /**
     * One random WAV name per activity instance, used as the recording target.
     */
    public String tempFileName = FileNames.concat(UUID.randomUUID().toString(), ".wav");
    public RingtoneActions<EditActivityListener> ringtoneActions;
    public InterstitialAd interstitialAd;
    public long loadStartedMs;
    public long lastProgressMs;
    public boolean keepLoading;
    public long lastUpdateMs;
    public boolean isRecording;
    public double recordedSeconds;
    public boolean recordCancelled;
    public LoadingDialog progressDialog;
    public RecordingDialog recordingDialog;
    public SoundFile soundFile;
    public File audioFile;
    public String filePath;
    public String outputPath;
    public String artist;
    public String album;
    public String genre;
    public String title;
    public int year;

    /** 文件扩展名（例如 ".mp3"），加载时设置 */
    public String fileExtension;
    public String originalPath;
    public int songType;
    public Uri originalUri;

    public static void startForResult(Fragment fragment, String path, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.setClass(fragment.getContext(), AudioEditActivity.class);
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            AppLog.INSTANCE.log("\u65e0\u6cd5\u542f\u52a8\u6b4c\u66f2\u526a\u8f91\u9875");
        }
    }

    public static void startForResultWithType(Fragment fragment, String path, String fileType, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
            intent.putExtra("file_type_key", fileType);
            intent.setClass(fragment.getContext(), AudioEditActivity.class);
            fragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            AppLog.INSTANCE.log("\u65e0\u6cd5\u542f\u52a8\u6b4c\u66f2\u526a\u8f91\u9875");
        }
    }

    @Override
    public void onMarkerMoveLeft(MarkerView marker, int pixelOffset) {
        markerKeyDown = true;

        if (marker == startMarker) {
            int oldPos = startPos;
            // The start marker carries the selection: end moves by the distance start actually
            // moved after clamping, so a clamp at 0 keeps the width. Start 10, end 100 and offset
            // 30 give start 0, end 90.
            startPos = clampToRange(startPos - pixelOffset);
            endPos = clampToRange(endPos - (oldPos - startPos));

            centerOnStartMarker();
        }

        if (marker == endMarker) {
            // With a zero-length selection both markers move together and stay equal.
            if (endPos == startPos) {
                startPos = clampToRange(startPos - pixelOffset);
                endPos = startPos;
            } else {
                endPos = clampToRange(endPos - pixelOffset);
            }

            centerOnEndMarker();
        }

        updateDisplay();
    }

    @Override
    public void onMarkerMoveRight(MarkerView marker, int pixelOffset) {
        markerKeyDown = true;

        if (marker == startMarker) {
            int oldPos = startPos;
            startPos += pixelOffset;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += (startPos - oldPos);
            if (endPos > maxPos) {
                endPos = maxPos;
            }

            centerOnStartMarker();
        }

        if (marker == endMarker) {
            endPos += pixelOffset;
            if (endPos > maxPos) {
                endPos = maxPos;
            }

            centerOnEndMarker();
        }

        updateDisplay();
    }

    // A d-pad key on a marker was released.
    @Override
    public void onMarkerKeyUp() {
        markerKeyDown = false;
        updateDisplay();
    }

    @Override
    public void onMarkerReleased(MarkerView marker) {
        isDragging = false;
        if (marker == startMarker) {
            centerOnStartMarker();
        } else {
            centerOnEndMarker();
        }
    }

    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        // Positions at touch-down are kept so each move applies the total finger travel to them,
        // not a running sum.
        isDragging = true;
        dragStartX = x;
        dragStartStartMarker = startPos;
        dragStartEndMarker = endPos;
    }

    @Override
    public void onMarkerTouchMove(MarkerView marker, float x) {
        float delta = x - dragStartX;

        if (marker == startMarker) {
            // Each end is clamped on its own, so pushing the selection past an edge narrows it.
            // maxPos 1000 and selection 900..980 with delta +50 give 950..1000.
            startPos = clampToRange((int) (dragStartStartMarker + delta));
            endPos = clampToRange((int) (dragStartEndMarker + delta));
        } else {
            endPos = clampToRange((int) (dragStartEndMarker + delta));
            // The end marker can never pass the start.
            if (endPos < startPos) {
                endPos = startPos;
            }
        }

        updateDisplay();
    }

    @Override
    public void onMarkerEnter(MarkerView marker) {
    }

    @Override
    public void onMarkerDrawn() {
    }

    // 在中心偏移 startmarker
    public final void centerOnStartMarker() {
        setScrollAndRefresh(startPos - (viewWidth / 2));
    }
    // 移动偏移量
    public final void prepareStartScroll() {
        setScrollTargetClamped(startPos - (viewWidth / 2));
    }
    // 在中心偏移 endmarker
    public final void centerOnEndMarker() {
        setScrollAndRefresh(endPos - (viewWidth / 2));
    }
    // 移动偏移量
    public final void prepareEndScroll() {
        setScrollTargetClamped(endPos - (viewWidth / 2));
    }
    // 设置新的偏移量并且刷新
    public final void setScrollAndRefresh(int offset) {
        setScrollTargetClamped(offset);
        updateDisplay();
    }

    /**
     * Ignored during a drag so the finger alone controls the scroll.
     */
    public final void setScrollTargetClamped(int desiredOffset) {
        if (isDragging) {
            return;
        }
        targetScrollPos = desiredOffset;
        // Scrolling stops once the view centre reaches maxPos, so the target lies in 0..maxPos -
        // viewWidth/2. With viewWidth 1080 and maxPos 3000 the maximum is 2460. The lower clamp
        // runs last, so a file shorter than half the view gives 0.
        if (targetScrollPos + (viewWidth / 2) > maxPos) {
            targetScrollPos = maxPos - (viewWidth / 2);
        }
        if (targetScrollPos < 0) {
            targetScrollPos = 0;
        }
    }

    @Override
    public void onScrollStart(float xStart) {
        isDragging = true;
        dragStartX = xStart;
        dragStartScrollPos = scrollPos;
        scrollVelocity = 0;
        dragStartTimeMs = System.currentTimeMillis();
    }

    public final int clampToRange(int pos) {
        if (pos < 0) {
            return 0;
        }
        if (pos > maxPos) {
            return maxPos;
        }
        return pos;
    }

    @Override
    public void onScrollDrag(float x) {
        // Content follows the finger, so moving right lowers scrollPos. Unlike the other scroll
        // paths, this one clamps to 0..maxPos.
        scrollPos = clampToRange((int) (dragStartScrollPos + (dragStartX - x)));
        updateDisplay();
    }

    @Override
    public void onScrollEnd() {
        isDragging = false;
        targetScrollPos = scrollPos;

        long clockTotalTimeSpent =
            System.currentTimeMillis() - dragStartTimeMs;
        // A touch released within 300 ms counts as a tap rather than a scroll.
        if (clockTotalTimeSpent < 300) {
            if (isPlaying) {
                // dragStartX + scrollPos is the absolute waveform pixel under the tap.
                int seekMs =
                    waveformView.pixelsToMs((int) (dragStartX + scrollPos));
                if (seekMs >= playStartMs &&
                    seekMs < playEndMs) {
                    // Player position is file time minus playOffsetMs, because a subset may be
                    // loaded. A tap outside the current play range stops playback instead.
                    mediaPlayer.seekTo(seekMs - playOffsetMs);
                } else {
                    stopPlayback();
                }
            } else {
                // When stopped, a tap starts playback from the tapped pixel.
                startPlaybackAt((int) (dragStartX + scrollPos));
            }
        }
    }

    @Override
    public void onFling(float velocity) {
        isDragging = false;
        targetScrollPos = scrollPos;
        // Fling velocity is negated to match the scroll direction and decays in updateDisplay.
        scrollVelocity = (int) -velocity;
        updateDisplay();
    }

    @Override
    public void onWaveformDrawn() {
        viewWidth = waveformView.getMeasuredWidth();
        // Redraws only while something is moving: scroll easing while no marker key is held,
        // playback, or a fling.
        if (targetScrollPos != scrollPos && !markerKeyDown) {
            updateDisplay();
        } else if (isPlaying) {
            updateDisplay();
        } else if (scrollVelocity != 0) {
            updateDisplay();
        }
    }

    @Override
    public void onZoomOut() {
        // Zoom changes the pixel scale, so all pixel positions are read back from the view instead
        // of kept.
        waveformView.zoomOut();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.getMaxPos();
        scrollPos = waveformView.getOffset();
        targetScrollPos = scrollPos;
        updateZoomButtons();
        updateDisplay();
    }

    @Override
    public void onZoomIn() {
        waveformView.zoomIn();
        startPos = waveformView.getStart();
        endPos = waveformView.getEnd();
        maxPos = waveformView.getMaxPos();
        scrollPos = waveformView.getOffset();
        targetScrollPos = scrollPos;
        updateZoomButtons();
        updateDisplay();
    }

    /**
     * Synchronized on the activity, as are stopPlayback and startPlaybackAt.
     */
    public final synchronized void updateDisplay() {
        if (isPlaying) {
            // Player time plus playOffsetMs gives the absolute position in the file. The scroll
            // target is set so the playback cursor sits in the middle of the view.
            int now = mediaPlayer.getCurrentPosition() + playOffsetMs;
            int playbackPos = waveformView.msToPixels(now);
            waveformView.setPlayback(playbackPos);
            setScrollTargetClamped(playbackPos - (viewWidth / 2));
            // playEndMs, not the end of the file, ends playback, because a subset load always runs
            // to the end of the file.
            if (now >= playEndMs) {
                stopPlayback();
            }
        }
        // 判断是否正在拖动
        if (!isDragging) {
            // 如果滑动速度不为0
            if (scrollVelocity != 0) {
                // 修改速度
                int offset = scrollPos + (scrollVelocity / 30);
                if (scrollVelocity > 80) {
                    scrollVelocity -= 80;
                } else if (scrollVelocity < -80) {
                    scrollVelocity += 80;
                } else {
                    scrollVelocity = 0;
                }
                // Reaching either scroll limit ends the fling at once.
                if (offset + (viewWidth / 2) > maxPos) {
                    offset = maxPos - (viewWidth / 2);
                    scrollVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    scrollVelocity = 0;
                }
                scrollPos = offset;
                targetScrollPos = scrollPos;
            } else {
                int delta = targetScrollPos - scrollPos;
                // Without a fling the view eases toward targetScrollPos by a tenth of the
                // remaining distance, never less than 1 pixel, so it lands exactly. A gap of 250
                // moves 25, and a gap of 7 moves 1.
                int step = (delta > 10) ? (delta / 10) :
                              (delta > 0) ? (1) :
                                  (delta < -10) ? (delta / 10) :
                                      (delta < 0) ? (-1) : (0);
                scrollPos += step;
            }
        }

        waveformView.setParameters(startPos, endPos, scrollPos);
        waveformView.invalidate();
        // View x of the start marker is the selection pixel minus the scroll offset, shifted by
        // the density-scaled marker offset.
        int startX = startPos - scrollPos - startMarkerXOffset;
        // A marker scrolled fully off the left edge is hidden and pinned at x 0. It becomes
        // visible again through a posted runnable, which also sets the shown flag.
        if (startX + startMarker.getWidth() >= 0) {
            if (!startMarkerShown) {
                Runnable r = new Runnable() {
                        public void run() {
                            startMarkerShown = true;
                            startMarker.setAlpha(1.0f);
                        }
                    };
                handler.postDelayed(r, 0);
            }
        } else {
            if (startMarkerShown) {
                startMarker.setAlpha(0.0f);
                startMarkerShown = false;
            }
            startX = 0;
        }
        // The end marker is placed by its right side: endPos minus its width, plus
        // endMarkerXOffset.
        int endX = endPos - scrollPos - endMarker.getWidth() + endMarkerXOffset;
        if (endX + endMarker.getWidth() >= 0) {
            if (!endMarkerShown) {
                Runnable r = new Runnable() {
                        public void run() {
                            endMarkerShown = true;
                            endMarker.setAlpha(1.0f);
                        }
                    };
                handler.postDelayed(r, 0);
            }
        } else {
            if (endMarkerShown) {
                endMarker.setAlpha(0.0f);
                endMarkerShown = false;
            }
            endX = 0;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
            startX,
            markerTopOffset,
            -startMarker.getWidth(),
            -startMarker.getHeight());
        startMarker.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(
            endX,
            waveformView.getMeasuredHeight()
            - endMarker.getHeight()
            - markerBottomOffset,
            -startMarker.getWidth(),
            -startMarker.getHeight());
        endMarker.setLayoutParams(params);
        updateZoomButtons();
    }

    public final void showResultResource(Exception e, int messageResourceId) {
        showResult(e, getResources().getText(messageResourceId));
    }

    /**
     * The error path logs and sets RESULT_CANCELED. Either way the dialog can only be left through
     * its button, which finishes the activity.
     */
    public final void showResult(Exception e, CharSequence message) {
        CharSequence dialogTitle;
        if (e != null) {
            AppLog.INSTANCE.error("Ringdroid", "Error: " + message);
            AppLog.INSTANCE.error("Ringdroid", stackTraceToString(e));
            dialogTitle = getResources().getText(2131755056);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            AppLog.INSTANCE.info("Ringdroid", "Success: " + message);
            dialogTitle = getResources().getText(2131755057);
        }
        new AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setMessage(message)
            .setPositiveButton(
                2131755055,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
            .setCancelable(false)
            .show();
    }

    public final String formatTime(int pixels) {
        // Returns an empty string until the waveform has a sound file, so the time boxes stay
        // blank while loading.
        if (waveformView != null && waveformView.isInitialized()) {
            return formatSeconds(waveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Rounds to hundredths with a carry into seconds. 3.996 gives 3 and 100 hundredths, carried to
     * "4.00", while 2.05 gives "2.05" and 1.5 gives "1.50".
     */
    public final String formatSeconds(double time) {
        int seconds = (int) time;
        int remainderCents = (int) ((time - seconds) * 100 + 0.5);
        // The rounded remainder never exceeds 100, so after the carry it is 0 here.
        if (remainderCents >= 100) {
            ++seconds;
            remainderCents -= 100;
            if (remainderCents < 10) {
                remainderCents *= 10;
            }
        }
        if (remainderCents < 10) {
            return seconds + ".0" + remainderCents;
        }
        return seconds + "." + remainderCents;
    }

    public final void showLoadError(CharSequence shortError, CharSequence message, Exception e) {
        showText(message.toString());
    }

    public final String stackTraceToString(Exception e) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        e.printStackTrace(new PrintWriter(stream, true));
        return stream.toString();
    }

    /** 从 URI 获取文件路径 */
    public final String getPathFromUri(Uri uri) {
        // Returns null when the URI matches no row. A missing "_data" column throws.
        Cursor cursor = managedQuery(uri, null, "", null, null);
        if (cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
    }

    public final long currentMillis() {
        // Monotonic milliseconds, so measured intervals are not affected by wall-clock changes.
        return System.nanoTime() / 1000000L;
    }

    public final void joinThread(Thread thread) {
        // Blocks the caller until the thread ends. An interrupt ends the wait early and is
        // swallowed.
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** 保存完成后返回结果；输出文件过小则删除并提示 */
    public final void finishWithResult(String outPath, File file) {
        // Output of 512 bytes or less counts as a failed save: it is deleted, the user is told,
        // and the activity stays open.
        if (file.length() <= 512L) {
            file.delete();
            new AlertDialog.Builder(this)
                .setTitle(2131755056)
                .setMessage(2131755757)
                .setPositiveButton(2131755055, null)
                .setCancelable(false)
                .show();
            return;
        }
        // The result name is the last path segment ("/a/b/song.mp3" gives "song.mp3"), or the
        // whole path when it has no "/". Recordings get a fixed name ending in ".wav".
        String fileName = outPath.substring(outPath.lastIndexOf("/") + 1);
        String resultName = isRecordMode ? getString(2131755054) + ".wav" : fileName;
        Intent intent = new Intent();
        intent.putExtra("result_edit_name", resultName);
        intent.putExtra("result_edit_outpath", outPath);
        intent.putExtra("result_edit_songtype", songType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onEditFinished() {
        // Ignored while ringtoneActions is busy. The result is the current version in filePath.
        if (ringtoneActions.isBusy()) {
            return;
        }
        finishWithResult(filePath, new File(filePath));
    }

    @Override
    public void onActionFailed() {
        showToast(2131755354);
    }

    /**
     * 选择文件后的回调：记录路径并加载。
     */
    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A cancelled pick or missing data closes the editor.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        if (dataIntent == null) {
            finish();
            return;
        }
        Uri uri = dataIntent.getData();

        originalUri = uri;
        filePath = originalPath = getPathFromUri(uri);
        loadSoundFile();
    }

    @Override
    public void onBackPressed() {
        // Back never closes directly. super is not called, so only confirming the dialog finishes.
        InfoDialog infoDialog = InfoDialog.newInstance();
        infoDialog.setMessageText(2131755085);
        infoDialog.setOnConfirmListener(new InfoDialog.InfoListener() {
            @Override
            public void onConfirmed() {
                finish();
            }
        });
        infoDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * 属性更改的时候触发
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Zoom level is read before anything else runs, because initViews resets maxPos and marker
        // state. Zoom and density are reapplied 500 ms later, and the view then recentres on the
        // start marker.
        final int saveZoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);

        initViews();
        updateZoomButtons();

        handler.postDelayed(new Runnable() {
            public void run() {
                startMarker.requestFocus();
                onMarkerFocus(startMarker);
                waveformView.setZoomLevel(saveZoomLevel);
                waveformView.applyDensity(density);
                updateDisplay();
            }
        }, 500);
    }

    /** 布局资源 ID */
    @Override
    public int getLayoutId() {
        return 2131492897;
    }

    @Override
    public void initServices() {
        // ringtoneActions is filled in by inject, so injection must come first.
        getActivityComponent().inject(this);
        ringtoneActions.attachView(this);
        ringtoneActions.init();
        loadInterstitialAd();
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onDestroy() {
        AppLog.INSTANCE.info("Ringdroid", "EditActivity OnDestroy");
        // These flags are cleared first so the load and record progress listeners return false.
        // Those threads then end, and the joins below do not wait for a whole decode or recording.
        keepLoading = false;
        isRecording = false;

        joinThread(recordThread);
        joinThread(recordEncodeThread);
        joinThread(saveThread);
        joinThread(loadThread);
        joinThread(prepareThread);

        // 清理线程引用
        recordThread = null;
        recordEncodeThread = null;
        saveThread = null;
        loadThread = null;
        prepareThread = null;

        // Removes any pending posts of Runnables or messages for this Handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;

        if (originalPath != null) {
            try {
                File originalFile = new File(originalPath);
                originalFile.delete();
                getContentResolver().delete(originalUri, null, null);
            } catch (SecurityException e) {
                // no delete permission
            }
        }
        ringtoneActions.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // 空格键从起始标记开始播放
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            // Space toggles, because startPlaybackAt stops playback when already playing.
            startPlaybackAt(startPos);
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 8888 matches the RECORD_AUDIO request made from the record dialog. Any result other than
        // PERMISSION_GRANTED shows a tip.
        if (requestCode == 8888) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showTip(2131755547);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The screen stays on while the editor is open, including long recordings and decodes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        originalPath = null;
        originalUri = null;
        mediaPlayer = null;
        isPlaying = false;

        final Intent intent = getIntent();

        wasGetContentIntent = intent.getBooleanExtra(
            "was_get_content_intent", false);

        filePath =
            intent.getData().toString()
            .replaceFirst("file://", "")
            .replaceAll("%20", " ");  // Deal with spaces in filename

        if (intent.getExtras() != null) {
            fileTypeKey = intent.getExtras().getString("file_type_key", "");
        }

        // Baseline for history navigation and for the save button state.
        initialFilePath = filePath;

        soundFile = null;
        markerKeyDown = false;

        handler = new Handler();
        initViews();

        // timeBoxUpdater starts once the views exist and then reposts itself.
        handler.postDelayed(timeBoxUpdater, 100);

        // The path "record" selects record mode. Nothing is loaded until permission is granted and
        // a recording finishes.
        if (!filePath.equals("record")) {
            loadSoundFile();
            recordButton.setVisibility(View.GONE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            isRecordMode = true;

            InfoDialog infoDialog = InfoDialog.newInstance();
            infoDialog.setMessageText(2131755710);
            infoDialog.setNegativeText(2131755126);
            infoDialog.setPositiveText(2131755195);
            infoDialog.setCancelable(false);
            infoDialog.setCancelOnTouchOutside(false);
            infoDialog.setButtonListener(new InfoDialog.PermissionListener() {
                @Override
                public void onPositive() {
                    // Without permission the dialog stays open after the request, so the user can
                    // confirm again once it is granted.
                    if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        startRecordingSession();
                        infoDialog.close();
                    } else {
                        requestPermission(new String[]{Manifest.permission.RECORD_AUDIO},
                                8888);
                    }
                }

                @Override
                public void onNegative() {
                    finish();
                }
            });
            infoDialog.showDialog(getSupportFragmentManager());
        }

        updateSaveButton();
    }

    /** 初始化按钮事件和样式 */
    public final void initViews() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Sizes are in dp. At density 3 the four offsets are 108, 72, 99 and 102 pixels.
        markerTopOffset = (int) (36 * density);
        markerBottomOffset = (int) (24 * density);

        startMarkerXOffset = (int) (33 * density);
        endMarkerXOffset = (int) (34 * density);

        startTimeView = findViewById(2131296830);
        startTimeView.addTextChangedListener(timeTextWatcher);
        startTimeView.setFilters(new InputFilter[]{new DecimalInputFilter(2)});

        endTimeView = findViewById(2131296509);
        endTimeView.addTextChangedListener(timeTextWatcher);
        endTimeView.setFilters(new InputFilter[]{new DecimalInputFilter(2)});

        playPauseButton = findViewById(2131296655);
        playPauseButton.setOnClickListener(playFromStartListener);

        rewindButton = findViewById(2131296703);
        rewindButton.setOnClickListener(rewindListener);

        forwardButton = findViewById(2131296515);
        forwardButton.setOnClickListener(forwardListener);

        setStartHereView = findViewById(2131296618);
        setStartHereView.setOnClickListener(setStartHereListener);

        setEndHereView = findViewById(2131296617);
        setEndHereView.setOnClickListener(setEndHereListener);

        updatePlayButtons();

        waveformView = findViewById(2131297025);
        waveformView.setListener(this);

        infoView = findViewById(com.google.android.gms.auth.api.R.id.info);
        infoView.setText(infoText);

        // -1 forces timeBoxUpdater to rewrite both time boxes. maxPos is read again from the view
        // whenever there is a sound file, also when the view kept it (a configuration change).
        maxPos = 0;
        lastStartPos = -1;
        lastEndPos = -1;

        if (soundFile != null && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile);
            waveformView.applyDensity(density);
        }
        if (soundFile != null) {
            maxPos = waveformView.getMaxPos();
        }

        startMarker = findViewById(2131296829);
        startMarker.setListener(this);
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerShown = true;

        endMarker = findViewById(2131296508);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerShown = true;

        playAllButton = findViewById(2131296408);
        playSelectionButton = findViewById(2131296409);
        recordButton = findViewById(2131296373);
        saveButton = findViewById(2131296376);

        playAllButton.setOnClickListener(playAllListener);
        playSelectionButton.setOnClickListener(playSelectionListener);

        startMinusButton = findViewById(2131296403);
        startMinusButton.setOnClickListener(buttonClickListener);

        startPlusButton = findViewById(2131296402);
        startPlusButton.setOnClickListener(buttonClickListener);

        endMinusButton = findViewById(2131296380);
        endMinusButton.setOnClickListener(buttonClickListener);

        endPlusButton = findViewById(2131296379);

        resetStartButton = findViewById(2131296545);
        resetStartButton.setOnClickListener(buttonClickListener);

        resetEndButton = findViewById(2131296546);
        resetEndButton.setOnClickListener(buttonClickListener);

        clearHistoryButton = findViewById(2131296548);
        zoomOutButton = findViewById(2131296550);
        zoomInButton = findViewById(2131296551);

        previousItemButton = findViewById(2131296549);
        nextItemButton = findViewById(2131296547);
        saveAsButton = findViewById(2131296367);
        editNameButton = findViewById(2131296377);
        assignContactButton = findViewById(2131296370);
        setAsRingtoneButton = findViewById(2131296364);
        contactPickerButton = findViewById(2131296365);
        setAsNotificationButton = findViewById(2131296368);
        shareButton = findViewById(2131296378);
        setAsPhoneRingtoneButton = findViewById(2131296372);
        uploadButton = findViewById(2131296371);
        exportButton = findViewById(2131296375);
        trimButton = findViewById(2131296374);
        setAsAlarmButton = findViewById(2131296369);

        endPlusButton.setOnClickListener(buttonClickListener);
        recordButton.setOnClickListener(buttonClickListener);
        clearHistoryButton.setOnClickListener(buttonClickListener);
        zoomOutButton.setOnClickListener(buttonClickListener);
        zoomInButton.setOnClickListener(buttonClickListener);
        previousItemButton.setOnClickListener(buttonClickListener);
        nextItemButton.setOnClickListener(buttonClickListener);
        saveButton.setOnClickListener(buttonClickListener);
        saveAsButton.setOnClickListener(buttonClickListener);
        editNameButton.setOnClickListener(buttonClickListener);
        assignContactButton.setOnClickListener(buttonClickListener);
        setAsRingtoneButton.setOnClickListener(buttonClickListener);
        contactPickerButton.setOnClickListener(buttonClickListener);
        setAsNotificationButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);
        setAsPhoneRingtoneButton.setOnClickListener(buttonClickListener);
        uploadButton.setOnClickListener(buttonClickListener);
        exportButton.setOnClickListener(buttonClickListener);
        trimButton.setOnClickListener(buttonClickListener);
        setAsAlarmButton.setOnClickListener(buttonClickListener);

        updateDisplay();
    }

    public final String getFileExtensionOf(String path) {
        // The extension keeps the dot, so "/x/a.mp3" gives ".mp3". A path with no '.' gives "",
        // and a dot only in a folder name returns everything from that dot.
        final int start = path.lastIndexOf('.');
        if (start < 0) {
            return "";
        }
        return path.substring(start);
    }

    /** 加载音频文件，并在后台线程准备播放器和解码。 */
    public final void loadSoundFile() {
        // Two threads start: one prepares the MediaPlayer for playback, the other decodes for the
        // waveform. They run at the same time.
        audioFile = new File(filePath);

        fileExtension = getFileExtensionOf(filePath);

        AudioMetadata metadata = new AudioMetadata(this, filePath);
        title = metadata.title;
        artist = metadata.artist;
        album = metadata.album;
        year = metadata.year;
        genre = metadata.genre;

        String titleLabel = title;
        // The window title is "title - artist", or the title alone when artist is empty.
        if (artist != null && artist.length() > 0) {
            titleLabel += " - " + artist;
        }
        setTitle(titleLabel);

        loadStartedMs = System.currentTimeMillis();
        lastProgressMs = System.currentTimeMillis();

        keepLoading = true;

        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                keepLoading = false;
            }
        });
        progressDialog.display();

        final SoundFile.ProgressListener listener =
            new SoundFile.ProgressListener() {
                @Override
                public boolean onProgress(double fractionComplete) {
                    long now = System.currentTimeMillis();
                    // Progress is pushed at most every 100 ms. Returning keepLoading lets a
                    // cancelled dialog stop the decode.
                    if(now - lastProgressMs > 100) {
                        progressDialog.updateProgress((int)(progressDialog.getProgressMax() *
                            fractionComplete));
                        lastProgressMs = now;
                    }
                    return keepLoading;
                }

                @Override
                public boolean onChunk(byte[] chunk) {
                    return false;
                }
            };

        soundReady = true;

        prepareThread = new Thread() {
            @Override
            public void run() {
                try {
                    final MediaPlayer player = new MediaPlayer();
                    player.setDataSource(audioFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    // Assigned only after prepare succeeds, so startPlaybackAt returns early until
                    // then. The player of the previous load is released, under the lock that
                    // playback takes.
                    synchronized (AudioEditActivity.this) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = player;
                    }
                } catch (final IOException e) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showLoadError("ReadError", getResources().getText(2131755620), e);
                        }
                    };
                    handler.post(runnable);
                }
            }
        };
        prepareThread.start();

        loadThread = new Thread() {
            private void updateErrorText() {
                infoView.setText(errorMessage);
            }

            @Override
            public void run() {
                try {
                    soundFile = SoundFile.create(
                        audioFile.getAbsolutePath(),
                        listener);

                    // A null result means an unsupported type. The message names the last
                    // dot-separated part of the lower-cased file name ("clip.M4A" gives "m4a"), or
                    // is a generic one when there is no dot.
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        String fileType;
                        String[] extFields = audioFile.getName().toLowerCase().split("\\.");
                        if (extFields.length < 2) {
                            fileType = getResources().getString(2131755445);
                        } else {
                            fileType = getResources().getString(2131755112)
                                + " " + extFields[extFields.length - 1];
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showLoadError("UnsupportedExtension", fileType, new Exception());
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    errorMessage = e.toString();
                    runOnUiThread(() -> updateErrorText());
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showLoadError("ReadError", getResources().getText(2131755620), e);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                progressDialog.dismiss();
                // A decode that finished after the dialog was cancelled closes the activity
                // instead of showing the file.
                if (keepLoading) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            applySoundFileToView();
                        }
                    };
                    handler.post(runnable);
                } else {
                    finish();
                }
            }
        };
        loadThread.start();
    }

    /** 将 soundFile 数据应用到 UI（波形、标记、时间、信息文本） */
    public final void applySoundFileToView() {
        waveformView.setSoundFile(soundFile);
        waveformView.applyDensity(density);
        // Zoom must be set before maxPos is read, since maxPos is in pixels at the current zoom.
        if (soundFile.getFrameCount() > 1000) {
            waveformView.setZoomLevel(2);
        }
        maxPos = waveformView.getMaxPos();
        lastStartPos = -1;
        lastEndPos = -1;

        isDragging = false;

        scrollPos = 0;
        targetScrollPos = 0;
        scrollVelocity = 0;
        // The selection starts at 0..15 s, clamped for shorter files. In record mode it covers the
        // whole recording.
        resetSelection();
        if (endPos > maxPos) {
            endPos = maxPos;
        }
        if (isRecordMode) {
            endPos = maxPos;
        }

        // A type passed in by the caller replaces the decoded file type in the info line.
        if (!TextUtils.isEmpty(fileTypeKey)) {
            infoText = fileTypeKey + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getChannelCount()
                + " channel, " + soundFile.getBitrateKbps() + " kbps, " + formatTime(maxPos) + " "
                + getResources().getString(2131755736);
            infoView.setText(infoText);
        } else {
            infoText = soundFile.getFileType() + ", " + soundFile.getSampleRate() + " Hz, "
                + soundFile.getChannelCount() + " channel, " + soundFile.getBitrateKbps() + " kbps, "
                + formatTime(maxPos) + " " + getResources().getString(2131755736);
            infoView.setText(infoText);
        }

        updateDisplay();
    }

    /** 选区重置为 0 到 15 秒 */
    public final void resetSelection() {
        // These are pixel values at the current zoom, so zoom must already be applied.
        startPos = waveformView.secondsToPixels(0.0);
        endPos = waveformView.secondsToPixels(15.0);
    }

    @Override
    public void onPathChanged(String newPath) {
        // Adding a version after stepping back first drops every later version, like redo history.
        // With [a, b, c] and filePath a, b and c are removed and the list becomes [a, new].
        int nextFileIndex = history.indexOf(filePath) + 1;
        // While the initial file is shown, filePath is not in history, so indexOf gives -1 and
        // nextFileIndex is 0. The whole list is then cleared before the new path is added.
        if (nextFileIndex > -1 && nextFileIndex < history.size()) {
            history.subList(nextFileIndex, history.size()).clear();
        }
        filePath = newPath;
        history.add(newPath);

        refreshAfterListChange();
        loadSoundFile();
    }

    /** 切换历史版本后刷新按钮状态与波形 */
    public final void refreshAfterListChange() {
        if (isPlaying) {
            stopPlayback();
        }
        updatePlayButtons();
        updateNextButton();
        updatePreviousButton();
        updateClearHistoryButton();
        updateSaveButton();

        maxPos = 0;
        lastStartPos = -1;
        lastEndPos = -1;

        // When the view already has a sound file, maxPos stays 0 here until the following load
        // applies the new file.
        if (soundFile != null && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile);
            waveformView.applyDensity(density);
            maxPos = waveformView.getMaxPos();
        }

        startMarkerShown = true;
        endMarkerShown = true;

        updateDisplay();
    }

    // View.OnClickListener --- 停止播放并保存选区
    public View.OnClickListener stopAndSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            stopAndSaveSelection();
        }
    };

    // View.OnClickListener --- 从起始位置播放
    public View.OnClickListener playFromStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            // The interstitial, if one is loaded, is shown before playback starts.
            showInterstitialAd();
            startPlaybackAt(startPos);
        }
    };

    // View.OnClickListener --- 快退按钮
    public View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            // While stopped, these buttons scroll to a marker instead of seeking.
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + playOffsetMs - 5000;
                if (newPos < playStartMs) {
                    newPos = playStartMs;
                }
                mediaPlayer.seekTo(newPos - playOffsetMs);
            } else {
                startMarker.requestFocus();
                onMarkerFocus(startMarker);
            }
        }
    };

    // View.OnClickListener --- 快进按钮
    public View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + playOffsetMs + 5000;
                if (newPos > playEndMs) {
                    newPos = playEndMs;
                }
                mediaPlayer.seekTo(newPos - playOffsetMs);
            } else {
                endMarker.requestFocus();
                onMarkerFocus(endMarker);
            }
        }
    };

    // View.OnClickListener --- 设置起始标记到当前播放位置
    public View.OnClickListener setStartHereListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                startMarker.requestFocus();
                // Player time plus playOffsetMs is file time, converted to pixels at the current
                // zoom. This only acts while playing.
                startPos = waveformView.msToPixels(
                    mediaPlayer.getCurrentPosition() + playOffsetMs);
                updateDisplay();
            }
        }
    };

    // View.OnClickListener --- 设置结束标记到当前播放位置
    public View.OnClickListener setEndHereListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            if (isPlaying) {
                endMarker.requestFocus();
                endPos = waveformView.msToPixels(
                    mediaPlayer.getCurrentPosition() + playOffsetMs);
                updateDisplay();
                stopPlayback();
            }
        }
    };

    // View.OnClickListener --- 播放全部（非选区模式）
    public View.OnClickListener playAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            playSelectionOnly = false;
            stopAndSaveSelection();
        }
    };

    // View.OnClickListener --- 播放选区模式
    public View.OnClickListener playSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            playSelectionOnly = true;
            stopAndSaveSelection();
        }
    };

    // View.OnClickListener --- 重置选区按钮
    public View.OnClickListener resetSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
            resetSelection();
            targetScrollPos = 0;
            updateDisplay();
        }
    };

    // TextWatcher --- 时间文本编辑框
    public TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Only the focused box drives a marker, so text that timeBoxUpdater writes into an
            // unfocused box does not feed back. Unparseable text such as "" or "." is ignored.
            if (startTimeView.hasFocus()) {
                try {
                    startPos = waveformView.secondsToPixels(
                        Double.parseDouble(startTimeView.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endTimeView.hasFocus()) {
                try {
                    endPos = waveformView.secondsToPixels(
                        Double.parseDouble(endTimeView.getText().toString()));
                    // The end is clamped to the file length, but the start value is not.
                    if (endPos > waveformView.getMaxPos()) {
                        endPos = waveformView.getMaxPos();
                    }
                    updateDisplay();
                    playEndMs = waveformView.pixelsToMs(endPos);
                } catch (NumberFormatException e) {
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    // View.OnClickListener --- 主按钮点击监听器（录音/保存/设铃声/增减/重置/历史/放大缩小）
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        private void onRecordConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            startRecordingSession();
        }

        private void onSaveAsConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            // The output name is the current epoch milliseconds joined with the loaded file's
            // extension.
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.saveAs(filePath, outPath);
        }

        private void onExportConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.export(filePath, outPath);
        }

        private void onEditNameConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.editName(filePath, outPath);
        }

        private void onSetAsRingtoneConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.setAsRingtone(filePath, outPath);
        }

        private void onAssignContactConfirmed() {
            // Contact, notification and alarm targets are refused while ringtone setting is
            // restricted.
            if (AppConfig.ringtoneRestricted) {
                showTip(2131755470);
                return;
            }

            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.assignToContact(filePath, outPath);
        }

        private void onContactPicked(ContactInfo info) {
            if (AppConfig.ringtoneRestricted) {
                showTip(2131755470);
                return;
            }

            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.assignToPickedContact(filePath, outPath, info);
        }

        private void onNotificationConfirmed() {
            if (AppConfig.ringtoneRestricted) {
                showTip(2131755470);
                return;
            }

            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.setAsNotification(filePath, outPath);
        }

        private void onShareConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.share(filePath, outPath);
        }

        private void onPhoneRingtoneConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.setAsPhoneRingtone(filePath, outPath);
        }

        private void onUploadConfirmed() {
            if (isPlaying) {
                stopPlayback();
            }
            String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                    fileExtension);
            ringtoneActions.upload(filePath, outPath);
        }

        @Override
        public void onClick(View sender) {
            switch (sender.getId()) {
            case 2131296402:
                try {
                    // Steps are 0.1 s from the typed value, not from startPos. The box is
                    // rewritten from the new pixel, so it snaps to pixel resolution.
                    startPos = waveformView.secondsToPixels(
                            Double.parseDouble(startTimeView.getText().toString()) + 0.1);
                    updateDisplay();
                    startTimeView.setText(formatTime(startPos));
                } catch (NumberFormatException e) {
                }
                break;
            case 2131296403:
                try {
                    // Returning exits onClick, so start minus does nothing once the start value is
                    // 0 or less.
                    if (Double.parseDouble(startTimeView.getText().toString()) <= 0) {
                        return;
                    }
                    startPos = waveformView.secondsToPixels(
                            Double.parseDouble(startTimeView.getText().toString()) - 0.1);
                    updateDisplay();
                    startTimeView.setText(formatTime(startPos));
                } catch (NumberFormatException e) {
                }
                break;
            case 2131296379:
                try {
                    endPos = waveformView.secondsToPixels(
                            Double.parseDouble(endTimeView.getText().toString()) + 0.1);
                    updateDisplay();
                    endTimeView.setText(formatTime(endPos));
                } catch (NumberFormatException e) {
                }
                break;
            case 2131296380:
                try {
                    // End minus does nothing once the end value is at or below the start value.
                    if (Double.parseDouble(endTimeView.getText().toString()) <=
                            Double.parseDouble(startTimeView.getText().toString())) {
                        return;
                    }
                    endPos = waveformView.secondsToPixels(
                            Double.parseDouble(endTimeView.getText().toString()) - 0.1);
                    updateDisplay();
                    endTimeView.setText(formatTime(endPos));
                    playEndMs = waveformView.pixelsToMs(endPos);
                } catch (NumberFormatException e) {
                }
                break;
            case 2131296545:
                startPos = 0;
                updateDisplay();
                startTimeView.setText(formatTime(startPos));
                break;
            case 2131296546:
                endPos = maxPos;
                updateDisplay();
                endTimeView.setText(formatTime(endPos));
                playEndMs = waveformView.pixelsToMs(endPos);
                break;
            case 2131296548:
                // 清除历史记录
                if (history.size() > 0) {
                    ConfirmDialog clearDialog = ConfirmDialog.newInstance();
                    clearDialog.setTitleText(2131755639);
                    clearDialog.setMessageText(2131755638);
                    clearDialog.setNegativeText(2131755126);
                    clearDialog.setPositiveText(2131755195);
                    clearDialog.setCancelable(false);
                    clearDialog.setMessageGravity(Gravity.CENTER);
                    clearDialog.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {

                        @Override
                        public void onConfirmed() {
                            // Clearing history returns to the initial file and reloads it.
                            filePath = initialFilePath;
                            history.clear();
                            refreshAfterListChange();
                            loadSoundFile();
                        }
                    });
                    clearDialog.showDialog(getSupportFragmentManager());
                } else {
                    showToast(2131755769);
                }
                break;
            case 2131296550:
                // At a zoom limit a toast is shown, but the zoom call still runs and re-reads
                // positions.
                if (!waveformView.canZoomOut()) {
                    showToast(2131755772);
                }
                onZoomOut();
                break;
            case 2131296551:
                if (!waveformView.canZoomIn()) {
                    showToast(2131755773);
                }
                onZoomIn();
                break;
            case 2131296549:
                // 上一条历史版本
                if (history.contains(filePath)) {
                    int currentIndex = history.indexOf(filePath);
                    if (currentIndex > 0) {
                        filePath = history.get(currentIndex - 1);
                    } else {
                        filePath = initialFilePath;
                    }
                    refreshAfterListChange();
                    loadSoundFile();
                } else {
                    showToast(2131755771);
                }
                break;
            case 2131296547:
                // 下一条历史版本
                if (history.size() > 0 && history.indexOf(filePath) < (history.size() - 1)) {
                    int currentIndex = history.indexOf(filePath);
                    filePath = history.get(currentIndex + 1);

                    refreshAfterListChange();
                    loadSoundFile();
                } else {
                    showToast(2131755768);
                }
                break;
            case 2131296374: // 裁剪
                if (isPlaying) {
                    stopPlayback();
                }
                String trimPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                        fileExtension);
                ringtoneActions.trim(filePath, trimPath);
                break;
            case 2131296375:
                BaseDialog exportDialog = new UploadDialog(AudioEditActivity.this);
                exportDialog.showDialog(true);
                exportDialog.setOnConfirmListener(() -> onExportConfirmed());
                break;
            case 2131296371:
                BaseDialog uploadDialog = new RenameDialog(AudioEditActivity.this);
                uploadDialog.showDialog(true);
                uploadDialog.setOnConfirmListener(() -> onUploadConfirmed());
                break;
            case 2131296365: // 选择联系人
                EffectDialog effectDialog = EffectDialog.newInstance();
                effectDialog.setListener((info) -> onContactPicked(info));
                effectDialog.showDialog(getSupportFragmentManager());
                break;
            case 2131296368:
                BaseDialog notificationDialog = new DeleteDialog(AudioEditActivity.this);
                notificationDialog.showDialog(true);
                notificationDialog.setOnConfirmListener(() -> onNotificationConfirmed());
                break;
            case 2131296378:
                BaseDialog shareDialog = new ShareDialog(AudioEditActivity.this);
                shareDialog.showDialog(true);
                shareDialog.setOnConfirmListener(() -> onShareConfirmed());
                break;
            case 2131296370:
                ActionSheetDialog addContact = new ActionSheetDialog(AudioEditActivity.this);
                addContact.showForFile(true, filePath);
                addContact.setOnConfirmListener(() -> onAssignContactConfirmed());
                break;
            case 2131296369:
                if (AppConfig.ringtoneRestricted) {
                    showTip(2131755470);
                    return;
                }

                if (isPlaying) {
                    stopPlayback();
                }
                String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
                        fileExtension);
                ringtoneActions.setAsAlarm(filePath, outPath);
                break;
            case 2131296364:
                BaseDialog ringtoneDialog = new RingtoneDialog(AudioEditActivity.this);
                ringtoneDialog.setOnConfirmListener(() -> onSetAsRingtoneConfirmed());
                ringtoneDialog.showDialog(true);
                break;
            case 2131296367: // 另存为
                BaseDialog saveAsDialog = new SaveAsDialog(AudioEditActivity.this, true);
                saveAsDialog.setOnConfirmListener(() -> onSaveAsConfirmed());
                saveAsDialog.showDialog(true);
                break;
            case 2131296376:
                // There is nothing to save while the initial file is shown, unless it is a
                // recording.
                if (filePath.equals(initialFilePath) &&
                    !isRecordMode) {
                    showToast(2131755767);
                    return;
                }
                ringtoneActions.save();
                break;
            case 2131296373: // 录音按钮
                ConfirmDialog recordDialog = ConfirmDialog.newInstance();
                recordDialog.setTitleText(2131755619);
                recordDialog.setMessageText(2131755618);
                recordDialog.setCancelable(false);
                recordDialog.setNegativeText(2131755126);
                recordDialog.setPositiveText(2131755195);
                recordDialog.setOnConfirmListener(() -> onRecordConfirmed());
                recordDialog.showDialog(getSupportFragmentManager());
                break;
            case 2131296372:
                BaseDialog phoneRingtoneDialog = new SetAsDialog(AudioEditActivity.this);
                phoneRingtoneDialog.showDialog(true);
                phoneRingtoneDialog.setOnConfirmListener(() -> onPhoneRingtoneConfirmed());
                break;
            case 2131296377:
                BaseDialog editInfoDialog = new EditInfoDialog(AudioEditActivity.this);
                editInfoDialog.setOnConfirmListener(() -> onEditNameConfirmed());
                editInfoDialog.showDialog(true);
                break;
            default:
                break;
            }
        }
    };

    // 修改保存按钮的图标和文字颜色
    public final void updateSaveButton() {
        // This is the same condition under which the save button refuses to save.
        if (filePath.equals(initialFilePath) && !isRecordMode) {
            final Drawable topDrawable = getResources().getDrawable(2131623975);
            topDrawable.setBounds(0, 0,
                    topDrawable.getMinimumWidth(),
                    topDrawable.getMinimumHeight());

            saveButton.setCompoundDrawables(null, topDrawable, null, null);
            saveButton.setTextColor(getResources().getColor(2131099746));
        } else {
            final Drawable topDrawable = getResources().getDrawable(2131623974);
            topDrawable.setBounds(0, 0,
                    topDrawable.getMinimumWidth(),
                    topDrawable.getMinimumHeight());

            saveButton.setCompoundDrawables(null, topDrawable, null, null);
            saveButton.setTextColor(getResources().getColor(2131099745));
        }
    }

    public final void updatePreviousButton() {
        if (filePath.equals(initialFilePath)) {
            previousItemButton.setImageResource(2131623978);
        } else {
            previousItemButton.setImageResource(2131623977);
        }
    }

    public final void updateClearHistoryButton() {
        if (history.size() > 0) {
            clearHistoryButton.setImageResource(2131623970);
        } else {
            clearHistoryButton.setImageResource(2131623971);
        }
    }

    public final void updateNextButton() {
        if (history.size() > 0 && history.indexOf(filePath) < (history.size() - 1)) {
            nextItemButton.setImageResource(2131623964);
        } else {
            nextItemButton.setImageResource(2131623965);
        }
    }

    // 更新放大缩小按钮
    public final void updateZoomButtons() {
        if (!waveformView.canZoomIn()) {
            zoomInButton.setImageResource(2131623983);
        } else {
            zoomInButton.setImageResource(2131623982);
        }
        if (!waveformView.canZoomOut()) {
            zoomOutButton.setImageResource(2131623981);
        } else {
            zoomOutButton.setImageResource(2131623980);
        }
    }

    // 更新播放按钮
    public final void updatePlayButtons() {
        if (isPlaying) {
            playPauseButton.setImageResource(2131624022);
            playPauseButton.setContentDescription(getResources().getText(2131755712));

            final Drawable startDrawable = getResources().getDrawable(2131624031);
            startDrawable.setBounds(0, 0,
                    startDrawable.getMinimumWidth(),
                    startDrawable.getMinimumHeight());

            setStartHereView.setCompoundDrawables(startDrawable,
                    null, null, null);

            final Drawable endDrawable = getResources().getDrawable(2131624029);
            endDrawable.setBounds(0, 0,
                    endDrawable.getMinimumWidth(),
                    endDrawable.getMinimumHeight());

            setEndHereView.setCompoundDrawables(endDrawable,
                    null, null, null);
        } else {
            playPauseButton.setImageResource(2131624023);
            playPauseButton.setContentDescription(getResources().getText(2131755537));

            final Drawable startDrawable = getResources().getDrawable(2131624032);
            startDrawable.setBounds(0, 0,
                    startDrawable.getMinimumWidth(),
                    startDrawable.getMinimumHeight());

            setStartHereView.setCompoundDrawables(startDrawable,
                    null, null, null);

            final Drawable endDrawable = getResources().getDrawable(2131624030);
            endDrawable.setBounds(0, 0,
                    endDrawable.getMinimumWidth(),
                    endDrawable.getMinimumHeight());

            setEndHereView.setCompoundDrawables(endDrawable,
                    null, null, null);
        }
    }

    // 定时同步起止时间文本框
    public Runnable timeBoxUpdater = new Runnable() {
        @Override
        public void run() {
            // lastStartPos changes only when the box is written, so a box edited while focused is
            // refreshed once focus leaves. playEndMs follows the end marker here as well.
            if (startPos != lastStartPos) {
                if (!startTimeView.hasFocus()) {
                    startTimeView.setText(
                        formatTime(startPos));
                    lastStartPos = startPos;
                }
            }

            if (endPos != lastEndPos) {
                if (!endTimeView.hasFocus()) {
                    endTimeView.setText(
                        formatTime(endPos));
                    playEndMs = waveformView.pixelsToMs(endPos);
                    lastEndPos = endPos;
                }
            }

            handler.postDelayed(timeBoxUpdater, 100);
        }
    };

    public void showInterstitialAd() {
        // Does nothing until an ad has loaded, or when ads are off. The reference is cleared after
        // dismissal or a failed show, so a loaded ad is shown at most once.
        if (interstitialAd == null || !AppConfig.showAds) {
            return;
        }

        interstitialAd.show(this);

        showToast(2131755544);
    }

    public final void loadInterstitialAd() {
        if (AppConfig.showAds) {
            AdLoader.loadInterstitial(new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError error) {
                            interstitialAd = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    interstitialAd = null;
                }
            });
        }
    }

    public final synchronized void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // pause rather than stop keeps the player prepared for the next start, and -1
                // removes the cursor.
                mediaPlayer.pause();
            }
        }
        waveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButtons();
    }

    public final synchronized void startPlaybackAt(int startPosition) {
        // Calling this while playing only stops playback, so every caller (space key, play button,
        // tap) acts as a toggle.
        if (isPlaying) {
            stopPlayback();
            return;
        }
        // mediaPlayer is set by the prepare thread only after prepare() succeeds, and until then a
        // play request does nothing.
        if (mediaPlayer == null) {
            // we were not prepared yet
            return;
        }
        try {
            playStartMs = waveformView.pixelsToMs(startPosition);

            // Where playback starts decides where it ends. Before the start marker it stops at the
            // start marker, past the end marker it runs to the end of the file, and otherwise it
            // stops at the end marker. With a selection of 100..500 px, starting at 50 plays to
            // 100, at 600 to maxPos, and at 200 to 500.
            if (startPosition < startPos) {
                playEndMs = waveformView.pixelsToMs(startPos);
            } else if (startPosition > endPos) {
                playEndMs = waveformView.pixelsToMs(maxPos);
            } else {
                playEndMs = waveformView.pixelsToMs(endPos);
            }

            playOffsetMs = 0;

            final double startTime = playStartMs * 0.001;
            final double endTime = waveformView.pixelsToMs(maxPos) * 0.001;
            final int startFrame = waveformView.secondsToFrames(startTime);
            final int endFrame = waveformView.secondsToFrames(endTime);
            // These are the byte offsets of the start frame and of the last frame of the file. A
            // subset always runs to the end of the file, and playEndMs is what stops it earlier.
            final int startByte = soundFile.getByteOffset(startFrame);
            final int endByte = soundFile.getByteOffset(endFrame);
            // A negative offset or soundReady false skips the reload. The player keeps its
            // previously prepared source and is seeked to playStartMs below.
            if (soundReady && startByte >= 0 && endByte >= 0) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    FileInputStream subsetInputStream = new FileInputStream(
                        audioFile.getAbsolutePath());
                    mediaPlayer.setDataSource(
                        subsetInputStream.getFD(), startByte, endByte - startByte);
                    subsetInputStream.close();
                    mediaPlayer.prepare();
                    // The player now holds only the bytes from playStartMs onward, so its position
                    // 0 is playStartMs. Every conversion of getCurrentPosition() to file time adds
                    // playOffsetMs.
                    playOffsetMs = playStartMs;
                } catch (final Exception e) {
                    // If the player cannot start from a mid-file byte offset, the whole file is
                    // loaded again with offset 0, and the seek below moves it to playStartMs.
                    System.out.println("Exception trying to play file subset");
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    playOffsetMs = 0;
                }
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer player) {
                    stopPlayback();
                }
            });
            isPlaying = true;

            // Offset 0 means the player holds the whole file, or the subset starts at 0 ms, so the
            // start must be reached by seeking.
            if (playOffsetMs == 0) {
                mediaPlayer.seekTo(playStartMs);
            }
            mediaPlayer.start();
            updateDisplay();
            updatePlayButtons();
        } catch (final Exception e) {
            // showResult sets RESULT_CANCELED and its only button finishes the activity, so a
            // playback failure closes the editor.
            showResultResource(e, 2131755539);
            return;
        }
    }

    /**
     * Stops any playback, then saves the selection.
     */
    public final void stopAndSaveSelection() {
        if (isPlaying) {
            stopPlayback();
        }
        saveSelection();
    }

    public final void startRecordingSession() {
        audioFile = null;
        title = getString(2131755054);
        artist = null;
        // isRecording is the stop flag. The progress listener returns it, so clearing it ends
        // SoundFile.record.
        isRecording = true;
        recordCancelled = false;

        recordingDialog = new RecordingDialog(this);
        recordingDialog.setListener(new RecordingDialog.DialogListener() {

            @Override
            public void onPositive() {
                isRecording = false;
                if (wavEncoder != null) {
                    wavEncoder.stop();
                }
            }

            @Override
            public void onNegative() {
                // Cancel also sets recordCancelled, so the activity finishes once the record
                // thread returns.
                isRecording = false;
                if (wavEncoder != null) {
                    wavEncoder.stop();
                }
                recordCancelled = true;
            }

            @Override
            public void onProgressUpdate(float seconds) {

            }
        }, -1.0F);

        recordingDialog.setTitleText(2131755604);
        recordingDialog.setButtonText(2131755608);
        recordingDialog.show();

        final SoundFile.ProgressListener progressListener =
            new SoundFile.ProgressListener() {
                @Override
                public boolean onProgress(double elapsedSeconds) {
                    long now = currentMillis();
                    // Time updates are throttled to one every 5 ms. 125.3 s shows as 2 min 5.3 s.
                    if (now - lastUpdateMs > 5) {
                        recordedSeconds = elapsedSeconds;
                        runOnUiThread(new Runnable() {
                                public void run() {
                                    int min =
                                        (int) (recordedSeconds / 60.0);
                                    float sec =
                                        (float) (recordedSeconds -
                                                 60 * min);
                                    recordingDialog.updateTime(min, sec);
                                }
                            });
                        lastUpdateMs = now;
                    }
                    return isRecording;
                }

                @Override
                public boolean onChunk(byte[] chunk) {
                    // Raw chunks are queued for the WAV encoder thread through the shared
                    // chunkList, locked as the encoder locks it.
                    synchronized (chunkList) {
                        chunkList.add(chunk);
                    }
                    return false;
                }
            };
        // The encoder runs alongside recording only when encodeWhileRecording is set. Otherwise
        // chunks still accumulate in chunkList.
        if (AppConfig.encodeWhileRecording) {
            startWavEncoder();
        }

        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    soundFile =
                        SoundFile.record(
                                tempFileName, progressListener);
                    if (soundFile == null) {
                        recordingDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(new Exception(),
                                    getResources().getText(2131755623));
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    recordingDialog.dismiss();
                    e.printStackTrace();
                    errorMessage = e.toString();
                    runOnUiThread(new Runnable() {
                            public void run() {
                                infoView.setText(errorMessage);
                            }
                        });
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(e,
                                getResources().getText(2131755623));
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                recordingDialog.dismiss();

                if (recordCancelled) {
                    finish();
                } else {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // The recording becomes both the current and the initial file.
                            // initialFilePath is set after loadSoundFile, which has already
                            // started loading on its own threads.
                            filePath = tempFileName;
                            loadSoundFile();
                            initialFilePath = filePath;
                        }
                    };
                    handler.post(runnable);
                }
            }
        };

        recordThread.start();
    }

    /** 在后台线程把录音数据写成 WAV */
    public final void startWavEncoder() {
        recordEncodeThread = new Thread() {
            @Override
            public void run() {
                // wavEncoder is assigned on the encoder thread, so the dialog callbacks check it
                // for null.
                wavEncoder = new WavEncoder();
                wavEncoder.encode(chunkList);
            }
        };
        recordEncodeThread.start();
    }

    public final void saveSelection() {
        String outPath = FileNames.concat(String.valueOf(System.currentTimeMillis()),
          fileExtension);
        // A null output name aborts with an error dialog, which closes the activity on OK.
        if (outPath == null) {
            showResultResource(new Exception(), 2131755451);
            return;
        }
        outputPath = outPath;

        // The pixel selection goes through seconds to frames, so the saved range does not depend
        // on zoom.
        double startTime = waveformView.pixelsToSeconds(startPos);
        double endTime = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTime);
        final int endFrame = waveformView.secondsToFrames(endTime);

        // Save the sound file in a background thread
        showLoading(2131755607);

        saveThread = new SaveThread(this, outPath, startFrame, endFrame);
        saveThread.start();
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
        markerKeyDown = false;
        if (marker == startMarker) {
            // The scroll target is set now and the redraw runs 100 ms later, starting the easing
            // toward the marker.
            prepareStartScroll();
        } else {
            prepareEndScroll();
        }
        handler.postDelayed(new Runnable() {
                public void run() {
                    updateDisplay();
                }
            }, 100);
    }
}
