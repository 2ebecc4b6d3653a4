/*
 * Dialog that shows a fixed explanation string with one button that dismisses it.
 */
package com.cyvitia.storage.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.dialog.BaseDialog;

import me.grantland.widget.AutofitTextView;

public class ExplainPermissionDialog extends BaseDialog {

    private AutofitTextView messageText;
    private Button dismissButton;
    /**
     * -1 is only the initial value; the constructor always replaces it with the explanation string
     * resource.
     */
    private int messageResId = -1;

    public ExplainPermissionDialog(@NonNull Activity activity) {
        super(activity);
        messageResId = R.string.explain_system_permission;
    }

    @Override
    protected void initViews() {
        messageText = getDialog().findViewById(R.id.explainNeed);
        dismissButton = getDialog().findViewById(R.id.dismissDialog);
    }

    private void onDismissClicked(View view) {
        dismiss();
    }

    @Override
    protected void initData() {
        // dismissButton is assigned in initViews, which must have run before this.
        dismissButton.setOnClickListener(view -> onDismissClicked(view));
    }

    @Override
    protected void setupListeners() {
        // setText with an int takes a string resource id, so the message is read from resources.
        messageText.setText(messageResId);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_system_permission_explanation;
    }
}
