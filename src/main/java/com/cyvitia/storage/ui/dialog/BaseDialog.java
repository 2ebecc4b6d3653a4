/*
 * Base for full-screen dialogs. onCreate inflates the subclass layout and stretches the window to
 * match its parent. It then calls the three subclass hooks in a fixed order: views first, then
 * data, then listeners, so each step can rely on the one before it.
 */
package com.cyvitia.storage.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.cyvitia.storage.R;

public abstract class BaseDialog extends Dialog {
    private Dialog dialog;
    private Activity activity;

    public BaseDialog(@NonNull Activity context) {
        super(context, R.style.full_screen_dialog);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // getDialog returns null until onCreate has run.
        this.dialog = this;
        initViews();
        initData();
        setupListeners();
    }

    public Dialog getDialog(){
        return dialog;
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void setupListeners();
}
