/*
 * Lists files in a RecyclerView, one cell per MyFile, each with an icon or thumbnail chosen by
 * file type, the name, the formatted size, the modification date and a selection toggle. A
 * selection change is written into the files list and reported, with the file's index, to the
 * FileActionListener passed to the constructor. The holders in StorageListAdapter implement that
 * interface by storing the file back into their item's file list. A long press on an image or
 * video cell reports the file through onFileChecked, with a flag set for video. The Context used
 * for icons and Glide is taken from the parent view each time a holder is created.
 */
package com.cyvitia.storage.ui.list.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.ui.listeners.file.FileActionListener;
import com.cyvitia.storage.util.GlideWrapper;
import com.cyvitia.storage.scanner.SizeFormatter;
import com.cyvitia.storage.scanner.StorageScanner;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount is 0 before setFiles is called.
     */
    private ArrayList<MyFile> files = new ArrayList<>();
    private FileActionListener callback;
    /**
     * Stays null until createHolder runs. loadIcon uses it, which works because RecyclerView
     * creates a holder before binding it.
     */
    private Context context;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FileItemHolder) viewHolder, i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public FileListAdapter(FileActionListener callback) {
        this.callback = callback;
    }

    /**
     * Only the reference is kept, so selection toggles change the caller's MyFile objects in
     * place.
     */
    public void setFiles(ArrayList<MyFile> files) {
        this.files = files;
    }

    @NonNull
    public FileItemHolder createHolder(@NonNull ViewGroup viewGroup, int position) {
        context = viewGroup.getContext();
        View rootView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.all_child_item, viewGroup, false);
        return new FileItemHolder(rootView);
    }

    public void bindHolder(@NonNull final FileItemHolder fileItemHolder, int position) {
        fileItemHolder.bind(files.get(position), position);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class FileItemHolder extends RecyclerView.ViewHolder {
        private MyFile file;
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private TextView dateView;
        private ToggleButton checkBox;
        private ConstraintLayout cellView;
        /**
         * Index into files; it is passed back to the callback so the receiver can replace the file
         * at that index.
         */
        private int position;

        public FileItemHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        public void bind(MyFile file, int position) {
            this.file = file;
            this.position = position;

            loadIcon();
            bindTexts();
            updateCheckState();
            setupClicks();
        }

        private void bindViews(@NonNull View itemView) {
            iconView = itemView.findViewById(R.id.itemIcon);
            nameView = itemView.findViewById(R.id.itemName);
            sizeView = itemView.findViewById(R.id.itemSize);
            dateView = itemView.findViewById(R.id.itemDate);
            checkBox = itemView.findViewById(R.id.checkBox);
            cellView = itemView.findViewById(R.id.allCellView);
        }

        /**
         * Checks run in order: directory, then audio, video and image by lookup of the file
         * extension. The first match wins. A long-click listener is set in every branch; otherwise a
         * recycled cell would keep the previous file's listener.
         */
        private void loadIcon() {
            // A thumbnail load still running for this recycled cell's previous file is dropped.
            GlideWrapper.with(context).clear(iconView);
            // Load icon depending on type
            if (file.getFile().isDirectory()) {
                // Directory cells get a tinted folder icon and the long-press listener that
                // returns false, so the press isn't consumed.
                iconView.setImageDrawable(ContextCompat.
                        getDrawable(App.getInstance(),R.drawable.ic_action_folder_closed));
                DrawableCompat.setTint(iconView.getDrawable(),
                        ContextCompat.getColor(App.getContext(), R.color.brush_color_bright));
                cellView.setOnLongClickListener(emptyLongClickListener());
            } else if (StorageScanner.audioTypes.get(file.getExtension()) != null) {
                // A file counts as audio when its extension has a non-null entry in audioTypes. A
                // file with no matching key falls through to the video, image and generic checks
                // in turn.
                iconView.setImageDrawable(ContextCompat.
                        getDrawable(App.getInstance(),R.drawable.ic_music_note));
                DrawableCompat.setTint(iconView.getDrawable(),
                        ContextCompat.getColor(App.getContext(), R.color.brush_color_bright));
                cellView.setOnLongClickListener(emptyLongClickListener());
            } else if (StorageScanner.videoTypes.get(file.getExtension()) != null) {
                // Load a thumbnail of the file asynchronously into the image view.
                GlideWrapper.with(context).asBitmap().load(Uri.fromFile(file.getFile())).into(new BitmapImageViewTarget(iconView) {
                    @Override
                    public void onLoadFailed(@Nullable Drawable placeholder) {
                        iconView.setImageDrawable(ContextCompat.
                                getDrawable(context,R.drawable.ic_image));
                        DrawableCompat.setTint(iconView.getDrawable(),
                                ContextCompat.getColor(App.getContext(), R.color.brush_color_bright));
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                  @Nullable Transition<? super Bitmap> transition) {
                        // The cell switches to CENTER_CROP only when a thumbnail arrives, so the
                        // bitmap fills the icon view.
                        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iconView.setImageBitmap(resource);
                    }
                });
                // Consumes the long press and reports the file with isVideo set to true.
                cellView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        callback.onFileChecked(file, true);
                        return true;
                    }
                });

            } else if (StorageScanner.imageTypes.get(file.getExtension()) != null) {
                // Load a thumbnail of the file asynchronously into the image view.
                GlideWrapper.with(context).asBitmap().load(Uri.fromFile(file.getFile())).into(new BitmapImageViewTarget(iconView) {
                    @Override
                    public void onLoadFailed(@Nullable Drawable placeholder) {
                        iconView.setImageDrawable(ContextCompat.
                                getDrawable(context,R.drawable.ic_image));
                        DrawableCompat.setTint(iconView.getDrawable(),
                                ContextCompat.getColor(App.getContext(), R.color.brush_color_bright));
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                  @Nullable Transition<? super Bitmap> transition) {
                        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iconView.setImageBitmap(resource);
                    }
                });
                cellView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Images are reported the same way as videos, but with isVideo false.
                        callback.onFileChecked(file, false);
                        return true;
                    }
                });

            } else {
                // Any file that matches none of the type tables gets the generic file icon.
                iconView.setImageDrawable(ContextCompat.
                        getDrawable(App.getInstance(),R.drawable.ic_insert_drive_file));
                DrawableCompat.setTint(iconView.getDrawable(),
                        ContextCompat.getColor(App.getContext(), R.color.brush_color_bright));
                cellView.setOnLongClickListener(emptyLongClickListener());
            }
        }

        private void bindTexts() {
            nameView.setText(file.getName());
            sizeView.setText(SizeFormatter.format(file.getSize()));
            // lastModified gives milliseconds since the epoch; java.io.File returns 0 when the
            // file can't be read, which is then shown as the epoch date.
            dateView.setText(formatDate(file.getFile().lastModified()));
        }

        /**
         * The date is shown as day, month and year in the device's default time zone. For example,
         * 86400000 ms in UTC gives 02-01-1970. Locale.ENGLISH only sets the calendar's locale.
         */
        private String formatDate(long timestamp) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(timestamp);
            return DateFormat.format("dd-MM-yyyy", calendar).toString();
        }

        private void updateCheckState() {
            if (file.isSelected()) {
                checkBox.setChecked(true);
            } else
                checkBox.setChecked(false);
        }

        private void setupClicks() {
            // When a check is pressed
            checkBox.setOnClickListener(v -> {
                toggleSelection();
            });

            // When user selected a whole cell
            cellView.setOnClickListener(v -> {
                // toggle flips the visible check, and then toggleSelection is called directly
                // instead of through callOnClick, which has the same effect as tapping the
                // checkbox itself.
                checkBox.toggle();
                toggleSelection();
            });
        }

        private void toggleSelection() {
            // After bind, file is the same object as files.get(position), so the test and the
            // write agree. For example, an unselected file becomes selected, and the callback gets
            // its index and the updated object.
            if (file.isSelected()) {
                files.get(position).setSelected(false);
            } else
                files.get(position).setSelected(true);
            callback.onFileClicked(position, file);
        }
    }

    /**
     * Builds a new listener on each call. Returning false leaves the long press unconsumed, so the
     * view's default long-press handling goes on.
     */
    private View.OnLongClickListener emptyLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Do nothing
                return false;
            }
        };
    }
}
