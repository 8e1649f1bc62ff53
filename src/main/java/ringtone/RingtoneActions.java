package ringtone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import app.effect.EffectDialog;
import config.AppConfig;
import model.ContactInfo;
import sound.SoundFile;
import util.AppLog;

/**
 * What the editor does with a version of the clip. Each action runs in turn on a worker thread
 * between init() and release(); results and failures reach the view on the main thread.
 * src is the current version, out a new path whose file name the copy takes.
 */
public class RingtoneActions<V extends EditActivityListener> {
    /** Frames whose level stays under this (1% of full scale) count as silence for trim. */
    private static final int SILENCE_LEVEL = 328;

    private final FragmentActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger pending = new AtomicInteger();
    private HandlerThread worker;
    private Handler workHandler;
    private V view;

    public RingtoneActions(FragmentActivity activity) {
        this.activity = activity;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void init() {
        worker = new HandlerThread("ringtone-actions");
        worker.start();
        workHandler = new Handler(worker.getLooper());
    }

    public void release() {
        worker.quitSafely();
    }

    /** True while an action is queued or running. */
    public boolean isBusy() {
        return pending.get() > 0;
    }

    private interface Action {
        void run() throws Exception;
    }

    private void submit(Action action) {
        pending.incrementAndGet();
        workHandler.post(() -> {
            try {
                action.run();
            } catch (Exception e) {
                AppLog.INSTANCE.error("RingtoneActions", String.valueOf(e));
                mainHandler.post(() -> view.onActionFailed());
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Reports onEditFinished once the actions queued before it are done. */
    public void save() {
        submit(() -> mainHandler.post(() -> view.onEditFinished()));
    }

    /** Writes src without its leading and trailing silence to out, the next version. */
    public void trim(String src, String out) {
        submit(() -> {
            SoundFile sound = SoundFile.create(src, null);
            int[] gains = sound.getFrameGains();
            int first = 0;
            int last = gains.length - 1;
            while (first <= last && gains[first] < SILENCE_LEVEL) {
                first++;
            }
            while (last >= first && gains[last] < SILENCE_LEVEL) {
                last--;
            }
            sound.writeFile(new File(out), first, last - first + 1);
            mainHandler.post(() -> view.onPathChanged(out));
        });
    }

    public void saveAs(String src, String out) {
        submit(() -> register(copyTo(src, out, Environment.DIRECTORY_MUSIC),
            MediaStore.Audio.Media.IS_MUSIC));
    }

    public void export(String src, String out) {
        submit(() -> copyTo(src, out, Environment.DIRECTORY_DOWNLOADS));
    }

    /** The current version under the new name becomes the next version. */
    public void editName(String src, String out) {
        submit(() -> {
            copy(src, new File(out));
            mainHandler.post(() -> view.onPathChanged(out));
        });
    }

    public void setAsRingtone(String src, String out) {
        submit(() -> addRingtone(src, out));
    }

    public void setAsPhoneRingtone(String src, String out) {
        setDefault(src, out, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE,
            RingtoneManager.TYPE_RINGTONE);
    }

    public void setAsNotification(String src, String out) {
        setDefault(src, out, Environment.DIRECTORY_NOTIFICATIONS,
            MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION);
    }

    public void setAsAlarm(String src, String out) {
        setDefault(src, out, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM,
            RingtoneManager.TYPE_ALARM);
    }

    /** Offers a copy at out to the app that the user chooses. */
    public void share(String src, String out) {
        submit(() -> {
            File file = copy(src, new File(out));
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType(URLConnection.guessContentTypeFromName(file.getName()))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mainHandler.post(() -> activity.startActivity(Intent.createChooser(send, null)));
        });
    }

    /** POSTs a copy at out to AppConfig.uploadUrl; any answer but 2xx is a failure. */
    public void upload(String src, String out) {
        submit(() -> {
            File file = copy(src, new File(out));
            HttpURLConnection connection =
                (HttpURLConnection) new URL(AppConfig.uploadUrl).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                    URLConnection.guessContentTypeFromName(file.getName()));
                connection.setRequestProperty("X-File-Name", file.getName());
                try (OutputStream body = connection.getOutputStream()) {
                    Files.copy(file.toPath(), body);
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("upload answered " + code);
                }
            } finally {
                connection.disconnect();
            }
        });
    }

    /** Adds the clip to the ringtones, then lets the user choose the contact that gets it. */
    public void assignToContact(String src, String out) {
        submit(() -> {
            Uri ringtone = addRingtone(src, out);
            mainHandler.post(() -> {
                EffectDialog contacts = EffectDialog.newInstance();
                contacts.setListener(info -> submit(() -> setContactRingtone(info, ringtone)));
                contacts.showDialog(activity.getSupportFragmentManager());
            });
        });
    }

    public void assignToPickedContact(String src, String out, ContactInfo info) {
        submit(() -> setContactRingtone(info, addRingtone(src, out)));
    }

    private void setDefault(String src, String out, String folder, String kind, int type) {
        submit(() -> RingtoneManager.setActualDefaultRingtoneUri(activity, type,
            register(copyTo(src, out, folder), kind)));
    }

    private Uri addRingtone(String src, String out) throws IOException {
        return register(copyTo(src, out, Environment.DIRECTORY_RINGTONES),
            MediaStore.Audio.Media.IS_RINGTONE);
    }

    private void setContactRingtone(ContactInfo info, Uri ringtone) throws IOException {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone.toString());
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, info.id);
        if (activity.getContentResolver().update(contact, values, null, null) < 1) {
            throw new IOException("no contact " + info.name);
        }
    }

    /** Copies src into a public folder under the file name of out. */
    private static File copyTo(String src, String out, String folder) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        return copy(src, new File(dir, new File(out).getName()));
    }

    private static File copy(String src, File target) throws IOException {
        Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** Adds the file, in a public folder, to the media store, marked with the kind column (IS_RINGTONE, ...). */
    private Uri register(File file, String kind) throws IOException {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParentFile().getName() + "/");
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(kind, true);
        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("media store refused " + name);
        }
        return uri;
    }
}
