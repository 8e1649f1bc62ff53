/*
 * Drives the editor's actions that send the current clip elsewhere: copies into the public music,
 * download, ringtone, notification and alarm folders, system default sounds, a share chooser, an
 * HTTP upload and contact ringtones. Each test opens song.wav through Clips.song, presses a button
 * and answers its question through confirm, then compares bytes against e.filePath.
 * AppConfig.ringtoneRestricted is a static switch that some tests turn on to check the refusal
 * toast, and restore turns it off after each test so the next one starts unrestricted.
 */
package com.alredex.audiocutter.ui.ringedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import config.AppConfig;
import upload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class HandOnTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        AppConfig.ringtoneRestricted = false;
    }

    /** Presses the button, then the confirm button of its question, which it returns. */
    private CharSequence confirm(AudioEditActivity e, View button) {
        button.performClick();
        // Idling the main looper lets the question dialog appear before getLatestAlertDialog looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clips.settle runs before returning so callers can check the action's effects right after
        // confirm.
        Clips.settle(e);
        return shadowOf(question).getMessage();
    }

    /**
     * Asserts the public folder holds exactly one file, byte-identical to the current clip, and
     * returns it; a second copy into the same folder within one test would fail the count.
     */
    private File copyIn(String folderName, AudioEditActivity e) throws Exception {
        File[] files = Environment.getExternalStoragePublicDirectory(folderName).listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(Files.readAllBytes(new File(e.filePath).toPath()), Files.readAllBytes(files[0].toPath()));
        return files[0];
    }

    /**
     * Reads the custom ringtone value that Clips.Rows.updates recorded under the contact id.
     */
    private String ringtoneOf(String contactId) {
        return Clips.Rows.updates.get(contactId).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
    }

    /**
     * String.valueOf turns a missing default into the text "null", which the test compares against
     * before any default is set.
     */
    private String defaultSound(AudioEditActivity e, int type) {
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(e, type));
    }

    @Test
    public void copiesGoToTheirFoldersAndBecomeTheDefaults() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        confirm(e, e.saveAsButton);
        copyIn(Environment.DIRECTORY_MUSIC, e);
        confirm(e, e.exportButton);
        copyIn(Environment.DIRECTORY_DOWNLOADS, e);
        // Set-as-ringtone only copies into Ringtones; the default ringtone stays unset until the
        // phone-ringtone button below.
        confirm(e, e.setAsRingtoneButton);
        copyIn(Environment.DIRECTORY_RINGTONES, e);
        assertEquals("null", defaultSound(e, RingtoneManager.TYPE_RINGTONE));
        confirm(e, e.setAsPhoneRingtoneButton);
        assertTrue(defaultSound(e, RingtoneManager.TYPE_RINGTONE).startsWith("content://media/"));
        confirm(e, e.setAsNotificationButton);
        copyIn(Environment.DIRECTORY_NOTIFICATIONS, e);
        assertTrue(defaultSound(e, RingtoneManager.TYPE_NOTIFICATION).startsWith("content://media/"));
        // The alarm button asks no question, so it is clicked and settled directly instead of
        // going through confirm.
        e.setAsAlarmButton.performClick();
        Clips.settle(e);
        copyIn(Environment.DIRECTORY_ALARMS, e);

        AppConfig.ringtoneRestricted = true;
        confirm(e, e.setAsNotificationButton);
        assertEquals("Setting sounds is not allowed here.", ShadowToast.getTextOfLatestToast());
        // Clearing the toast log makes the next assertion prove that the alarm button raised its
        // own refusal toast.
        ShadowToast.reset();
        e.setAsAlarmButton.performClick();
        assertEquals("Setting sounds is not allowed here.", ShadowToast.getTextOfLatestToast());

        // Renaming adds one version to history, and its bytes match the file before the rename.
        String first = e.filePath;
        confirm(e, e.editNameButton);
        assertEquals(1, e.history.size());
        assertArrayEquals(Files.readAllBytes(new File(first).toPath()), Files.readAllBytes(new File(e.filePath).toPath()));
    }

    @Test
    public void shareOffersAReadableCopy() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        confirm(e, e.shareButton);
        // The editor starts a chooser wrapping an ACTION_SEND intent; the stream URI it carries
        // must open through the content resolver and yield exactly the clip's bytes.
        Intent chooser = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = e.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(new File(e.filePath).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void uploadPostsTheCopyOrReportsTheFailure() throws Exception {
        AudioEditActivity e = Clips.song(folder.getRoot());
        File received = folder.newFolder("received");
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build AppConfig.uploadUrl.
        HttpServer server = UploadServer.start(0, received);
        AppConfig.uploadUrl = "http://localhost:" + server.getAddress().getPort() + "/upload";
        confirm(e, e.uploadButton);
        // Stopping the server after the first upload makes the second upload below fail, which
        // must show the failure toast.
        server.stop(0);
        assertArrayEquals(Files.readAllBytes(new File(e.filePath).toPath()),
            Files.readAllBytes(received.listFiles()[0].toPath()));
        confirm(e, e.uploadButton);
        assertEquals("That did not work.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsGetTheClipAsTheirRingtone() throws Exception {
        // Clips.Rows stands in for the contacts provider with contacts 1 and 2; its static fields
        // carry over between tests, so updates is cleared first.
        Clips.Rows.columns = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Clips.Rows.rows = new Object[][]{{1L, "Ada"}, {2L, "Bob"}};
        Clips.Rows.updates.clear();
        Robolectric.setupContentProvider(Clips.Rows.class, ContactsContract.AUTHORITY);
        AudioEditActivity e = Clips.song(folder.getRoot());
        assertEquals("Use song.wav as a contact's ringtone?", confirm(e, e.assignContactButton));
        // Item 0 is Ada, id 1; the contact picker below opens its list with no question, and item
        // 1 there is Bob, id 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Clips.settle(e);
        assertTrue(ringtoneOf("1").startsWith("content://media/"));

        e.contactPickerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Clips.settle(e);
        assertTrue(ringtoneOf("2").startsWith("content://media/"));

        AppConfig.ringtoneRestricted = true;
        confirm(e, e.assignContactButton);
        assertEquals("Setting sounds is not allowed here.", ShadowToast.getTextOfLatestToast());
    }
}
