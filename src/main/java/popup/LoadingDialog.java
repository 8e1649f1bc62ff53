package popup;

import android.app.Activity;
import android.app.ProgressDialog;

/** A progress dialog; it may be updated and dismissed from any thread. */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Activity activity) {
        super(activity);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
    }

    public void display() {
        show();
    }

    public void updateProgress(int progress) {
        setProgress(progress);
    }

    public int getProgressMax() {
        return getMax();
    }
}
