package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to make the clip the phone's ringtone. */
public class SetAsDialog extends BaseDialog {
    public SetAsDialog(Activity activity) {
        super(activity, R.string.confirm_phone_ringtone);
    }
}
