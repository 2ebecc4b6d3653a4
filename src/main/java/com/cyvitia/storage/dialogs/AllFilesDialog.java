/*
 * Dialog listing the files of a CleanDataModel, with a header whose icon and text depend on the
 * model's type. Close and Confirm both dismiss it; only Confirm sets the confirmed flag. When a
 * file is checked in the list, a full-screen preview opens and Glide loads the file into it as a
 * bitmap. If loading fails, a tinted image or video icon is shown instead. A file click writes the
 * file back into the list at its index.
 */
package com.cyvitia.storage.dialogs;

import android.app.Activity;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.dialog.BaseDialog;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.models.data_models.JunkItem;
import com.cyvitia.storage.ui.list.file.FileListAdapter;
import com.cyvitia.storage.ui.listeners.file.FileActionListener;
import com.cyvitia.storage.util.DialogUtils;
import com.cyvitia.storage.util.GlideWrapper;
import com.santalu.aspectratioimageview.AspectRatioImageView;

import java.util.ArrayList;

public class AllFilesDialog extends BaseDialog implements FileActionListener {

    private ArrayList<MyFile> files;
    private FileListAdapter adapter;
    private Activity activity;
    private RecyclerView recyclerView;
    private ImageView closeButton, headerImage;
    private TextView headerText;
    private Button confirmButton;
    private boolean confirmed = false;
    private CleanDataModel model;

    public AllFilesDialog(@NonNull Activity activity, CleanDataModel model) {
        super(activity);
        this.activity = activity;
        this.adapter = new FileListAdapter(this);
        this.model = model;
        // The list taken from the model; onFileClicked writes into it by index.
        files = model.getFiles();
    }

    @Override
    protected void initViews() {
        // These views come from the dialog's inflated layout, so initData and setupListeners,
        // which use them, must run after this.
        recyclerView = getDialog().findViewById(R.id.allFilesRec);
        closeButton = getDialog().findViewById(R.id.closeDialgo);
        headerImage = getDialog().findViewById(R.id.fatherItemImg);
        headerText = getDialog().findViewById(R.id.fatherItemTxt);
        confirmButton = getDialog().findViewById(R.id.confirmBtn);
    }

    @Override
    protected void initData() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Confirm sets this; the close button dismisses and leaves it false.
                confirmed = true;
                dismiss();
            }
        });
    }

    @Override
    protected void setupListeners() {
        populateHeader();
        setupAdapter();
    }

    private void populateHeader() {
        // AppDataModel is tested first, then JunkItem; any other model gets the tinted
        // closed-folder icon and fixed text.
        if (model instanceof AppDataModel) {
            headerImage.setImageDrawable(((AppDataModel) model).getAppInfo().getIcon());
            headerText.setText(((AppDataModel) model).getAppInfo().getName());
        } else if (model instanceof JunkItem) {
            headerImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_delete));
            // SRC_ATOP paints the malibu color only over the icon's opaque pixels, so the icon
            // keeps its shape.
            headerImage.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.malibu), PorterDuff.Mode.SRC_ATOP);
            headerText.setText(activity.getResources().getString(((JunkItem) model).getTitleRes()));
        } else {
            headerImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_folder_closed));
            headerImage.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.malibu), PorterDuff.Mode.SRC_ATOP);
            headerText.setText("test");
        }
    }

    private void setupAdapter() {
        // The adapter gets the files before it is attached, so the first layout already shows
        // them.
        adapter.setFiles(files);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_all_files;
    }

    @Override
    public void onFileChecked(MyFile file, boolean isImageFile) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.full_screen_dialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, because the built dialog supplies the window.
        View dialogView = inflater.inflate(R.layout.child_adapter_file_image_long_click, null);
        dialogBuilder.setView(dialogView);
        // Dismissal goes through DialogUtils with the same "showImageDialog" tag used to show the
        // preview.
        dialogBuilder.setOnDismissListener(di -> onPreviewDismissed(di));
        AspectRatioImageView imageView = dialogView.findViewById(R.id.imageView);
        AlertDialog alertDialog = dialogBuilder.create();
        // The preview is shown before the bitmap loads; the image view is filled when Glide
        // finishes.
        DialogUtils.showDialog(activity, alertDialog, "showImageDialog", null);
        GlideWrapper.with(activity)
                .asBitmap()
                .load(Uri.fromFile(file.getFile()))
                .into(new BitmapImageViewTarget(imageView) {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                // Sets the bitmap directly and ignores the transition argument.
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The fallback follows the caller's flag: true gives the image icon, false the
                // video icon, and both are tinted malibu below.
                if (isImageFile) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_image));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_video));
                }
                DrawableCompat.setTint(imageView.getDrawable(), ContextCompat.getColor(App.getApp(), R.color.malibu));
            }
        });
    }

    private void onPreviewDismissed(DialogInterface di) {
        DialogUtils.dismissDialog(activity, di, "showImageDialog", null);
    }

    @Override
    public void onFileClicked(int index, MyFile file) {
        // Replaces the entry at index with the given file; an index outside the list makes
        // ArrayList.set throw IndexOutOfBoundsException.
        files.set(index, file);
    }
}
