package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import java.io.File;

import dialog.BaseDialog;

/** Asks to give a contact the file, named in the question, as ringtone. */
public class ActionSheetDialog extends BaseDialog {
    public ActionSheetDialog(Activity activity) {
        super(activity, R.string.confirm_assign_contact);
    }

    public void showForFile(boolean cancelable, String path) {
        show(activity.getString(R.string.confirm_assign_contact, new File(path).getName()), cancelable);
    }
}
