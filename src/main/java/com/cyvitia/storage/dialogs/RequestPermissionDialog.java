/*
 * Dialog asking for a permission, with an explanation GIF loaded by Glide. Confirm and Refuse both
 * dismiss it, and isConfirmed tells the caller afterwards whether Confirm was pressed.
 */
package com.cyvitia.storage.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.dialog.BaseDialog;
import com.cyvitia.storage.util.GlideWrapper;

import me.grantland.widget.AutofitTextView;

public class RequestPermissionDialog extends BaseDialog {

    private AutofitTextView messageText;
    private Button confirmButton, refuseButton;
    private ImageView gifView;
    /**
     * Never reset, so a reused instance stays confirmed after the first Confirm.
     */
    private boolean confirmed = false;
    public Activity activity;

    public RequestPermissionDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void initViews() {
        messageText = getDialog().findViewById(R.id.askPermissionTxt);
        confirmButton = getDialog().findViewById(R.id.btnConfirm);
        refuseButton = getDialog().findViewById(R.id.btnRefuse);
        gifView = getDialog().findViewById(R.id.explainGif);
    }

    @Override
    public void initData() {
        confirmButton.setOnClickListener(view -> onConfirmClicked(view));
        refuseButton.setOnClickListener(view -> onRefuseClicked(view));
    }

    private void onConfirmClicked(View view) {
        // Set before dismiss, so the value is already true once the dialog closes.
        confirmed = true;
        dismiss();
    }

    private void onRefuseClicked(View view) {
        dismiss();
    }

    @Override
    protected void setupListeners() {
        // Integer.valueOf selects Glide's resource-id load, and asGif plays the drawable as an
        // animated GIF in the image view.
        GlideWrapper.with(activity).asGif().load(Integer.valueOf(R.drawable.explanation)).into(gifView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_request_sys_perm;
    }

    /**
     * False when Refuse, or any close other than Confirm, ended the dialog.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
