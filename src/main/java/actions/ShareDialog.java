/*
 * A BaseDialog that asks the confirm_share question; its confirm button calls whatever
 * OnConfirmListener was set.
 */
package actions;

import android.app.Activity;

import com.alredex.audiocutter.R;

import dialog.BaseDialog;

/** Asks to share the clip. */
public class ShareDialog extends BaseDialog {
    public ShareDialog(Activity activity) {
        super(activity, R.string.confirm_share);
    }
}
