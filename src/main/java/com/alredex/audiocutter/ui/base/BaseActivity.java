package com.alredex.audiocutter.ui.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import popup.LoadingDialog;

/**
 * Base of the app's screens: sets the content view from getLayoutId(), then starts the screen in
 * three steps, and holds the small helpers that every screen uses.
 */
public abstract class BaseActivity extends FragmentActivity {
    private LoadingDialog loadingDialog;

    public abstract int getLayoutId();

    /** Services the screen needs (injection first). */
    public abstract void initServices();

    public abstract void setupListeners();

    public abstract void loadData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initServices();
        setupListeners();
        loadData();
    }

    public ActivityComponent getActivityComponent() {
        return new ActivityComponent();
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    /** A hint that stays a while: why something was refused. */
    public void showTip(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    public void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows a spinner with the message until hideLoading(). */
    public void showLoading(int messageId) {
        hideLoading();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setMessage(getText(messageId));
        loadingDialog.setCancelable(false);
        loadingDialog.display();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
