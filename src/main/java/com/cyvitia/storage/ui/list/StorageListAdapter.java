/*
 * Shows scan results as a RecyclerView list in which each entry is a junk group, an installed app
 * with its data, or another item, each drawn by its own holder type on one shared row layout.
 * getItemViewType maps the entry's class to 0, 1 or 2, createHolder builds the matching holder,
 * and bindHolder casts the entry to that holder's model. The holders keep expansion and selection
 * in the shared items list itself, so a recycled row gets them back on bind. After a selection or
 * file change, the app and junk holders pass the whole items list to the DataListener given to the
 * constructor.
 */
package com.cyvitia.storage.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.dialogs.AllFilesDialog;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.models.data_models.JunkItem;
import com.cyvitia.storage.models.data_models.OtherItem;
import com.cyvitia.storage.ui.listeners.DataListener;
import com.cyvitia.storage.ui.listeners.file.FileActionListener;
import com.cyvitia.storage.util.GlideWrapper;
import com.cyvitia.storage.util.LocaleHelper;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scanner.SizeFormatter;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

public class StorageListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Shared by every holder: they read and change entries in it by the position they were bound
     * to, not through their own copies.
     */
    private ArrayList<CleanDataModel> items;
    private DataListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseItemHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * items starts empty, so getItemCount is 0 until setItems is called.
     */
    public StorageListAdapter(Context context, DataListener listener) {
        this.context = context;
        items = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Only the reference is stored, so every setSelected, setExpanded and set call made by the
     * holders changes the caller's list too.
     */
    public void setItems(ArrayList<CleanDataModel> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // JunkItem is tested first, then AppDataModel, and any other CleanDataModel, such as an
        // OtherItem, gets 2. createHolder and bindHolder switch on the same three numbers, so all
        // three must stay in step.
        if (items.get(position) instanceof JunkItem)
            return 0;
        else if (items.get(position) instanceof AppDataModel)
            return 1;

        return 2;
    }

    /**
     * The position argument holds the view type from onCreateViewHolder, not a list index. All
     * three holder types inflate the same storage_item_layout and differ only in how they fill and
     * wire it.
     */
    @NonNull
    public BaseItemHolder createHolder(@NonNull ViewGroup viewGroup, int position) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.storage_item_layout, viewGroup, false);
        switch (position) {
            case 0:
                return new JunkItemHolder(rootView);
            case 1:
                return new AppItemHolder(rootView);

            case 2:
                return new OtherItemHolder(rootView);
        }
        return null;
    }

    public void bindHolder(@NonNull BaseItemHolder holder, int position) {
        // The switch is on the holder's view type, not on the entry, so each cast relies on
        // getItemViewType having given that position the same type when the holder was created.
        switch (holder.getItemViewType()) {
            case 0:
                ((JunkItemHolder) holder).bind((JunkItem) items.get(position), position);
                break;
            case 1:
                ((AppItemHolder) holder).bind((AppDataModel) items.get(position), position);
                break;
            case 2:
                ((OtherItemHolder) holder).bind((OtherItem) items.get(position), position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the shared row views once in the constructor. On bind it restores the expansion and
     * checkbox state from the model and makes a row tap toggle expansion. Subclasses call
     * super.bind first and then add their own content and listeners.
     */
    public class BaseItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        LinearLayout containerLayout;
        ToggleButton checkBox;
        ExpandableLayout expandableLayout;
        RecyclerView innerList;
        /**
         * Index into items for the current bind; a recycled holder overwrites it on every rebind.
         */
        private int position;
        TextView displayAllView;
        private CleanDataModel item;

        public BaseItemHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(@NonNull View view) {
            containerLayout = view.findViewById(R.id.containerItem);
            iconView = view.findViewById(R.id.itemIcon);
            nameView = view.findViewById(R.id.itemName);
            sizeView = view.findViewById(R.id.itemSize);
            checkBox = view.findViewById(R.id.checkBox);
            expandableLayout = view.findViewById(R.id.expandableLayout);
            innerList = view.findViewById(R.id.contaienrInnerItems);
            displayAllView = view.findViewById(R.id.displayAll);
        }

        public void setTexts(String name, String size) {
            nameView.setText(name);
            sizeView.setText(size);
        }

        public void bind(CleanDataModel item, int position) {
            this.item = item;
            this.position = position;

            // These three private methods belong to this class, so a subclass method with the same
            // name does not replace them here.
            updateExpansion();
            updateCheckState();
            setupClick();
        }

        private void updateCheckState() {
            if (item.isSelected())
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }

        private void updateExpansion() {
            // bind uses the calls without animation, so a rebound row goes straight to the stored
            // state and does not animate while the list scrolls.
            if (items.get(position).isExpanded()) {
                expandableLayout.expand();
            } else {
                expandableLayout.collapse();
            }
        }

        private void setupClick() {
            containerLayout.setOnClickListener(v -> {
                onContainerClick(v);
            });
        }

        /**
         * Animates the change and writes the new flag back into items. For example, a collapsed
         * entry opens with animation and is marked expanded, so it stays open when the row is
         * bound again after scrolling.
         */
        private void onContainerClick(View v) {
            if (items.get(position).isExpanded()) {
                expandableLayout.collapse(true);
                items.get(position).setExpanded(false);
            } else {
                expandableLayout.expand(true);
                items.get(position).setExpanded(true);
            }

        }
    }

    /**
     * itemPosition duplicates the base position because the base field is private.
     */
    public class AppItemHolder extends BaseItemHolder implements FileActionListener {
        private AppDataModel appItem;
        private int itemPosition;

        public AppItemHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(CleanDataModel item, int position) {
            // super.bind sets the checkbox from isSelected and gives the container a click for
            // expansion. setupClicks below then replaces that container listener, so in this row a
            // tap selects the entry instead of expanding it.
            super.bind(item, position);
            appItem = (AppDataModel) item;
            itemPosition = position;
            // This calls this class's own private updateCheckState, not the base one, so the
            // checkbox keeps the state set in super.bind.
            updateCheckState();
            showAppInfo();
            bindExtras();
            bindDetails();
            setupClicks();
        }


        @Override
        public void onFileChecked(MyFile file, boolean isVideo) {

        }

        /**
         * position indexes this app's file list, not the outer items list. The file is replaced,
         * the app entry is stored back at itemPosition, and the full list is reported.
         */
        @Override
        public void onFileClicked(int position, MyFile file) {
            Logger.debug("Father App", position + "");
            appItem.getFiles().set(position, file);
            items.set(itemPosition, appItem);
            listener.onDataLoaded(items);
        }

        private void updateCheckState() {

        }

        private void showAppInfo() {
            // The installed app's icon, looked up by package name, is given to Glide as the
            // placeholder. If the package isn't found, getAppIcon returns null.
            GlideWrapper.with(context).load("").placeholder(getAppIcon(appItem.getAppInfo().getPackageName())).into(iconView);
            String mark = directionMark();
            // The app name is wrapped in the same direction mark on both sides, and the byte count
            // is turned into text by SizeFormatter.
            setTexts(mark + appItem.getAppInfo().getName() + mark, SizeFormatter.format(appItem.getSize()));
        }

        // Text direction mark placed around the app name
        private String directionMark() {
            if (LocaleHelper.isRightToLeft())
                return context.getResources().getString(R.string.rtl_symbol);
            return context.getResources().getString(R.string.ltr_symbol);
        }

        private Drawable getAppIcon(String packageName) {
            Drawable icon = null;
            ApplicationInfo applicationInfo = null;
            try {
                // Both calls go through the application-wide PackageManager; flag 0 asks for no
                // extra metadata.
                applicationInfo = App.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
                icon = App.getInstance().getPackageManager().getApplicationIcon(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // On a missing package the trace is printed and icon stays null.
                e.printStackTrace();
            }
            return icon;
        }


        private void bindExtras() {

        }

        private void bindDetails() {

        }

        private void setupClicks() {
            checkBox.setOnClickListener(v -> {
                toggleSelection();
            });

            containerLayout.setOnClickListener(v -> {
                // toggle flips the visible check first. callOnClick then runs the checkbox
                // listener above, so a row tap and a direct checkbox tap both end in a single
                // toggleSelection.
                checkBox.toggle();
                checkBox.callOnClick();
            });
        }

        private void toggleSelection() {
            // The test reads the holder's copy but the write goes through items; both refer to the
            // entry bound at itemPosition. For example, an unselected app becomes selected and the
            // full list goes to onDataLoaded.
            if (appItem.isSelected()) {
                items.get(itemPosition).setSelected(false);
            } else
                items.get(itemPosition).setSelected(true);

            // Re-read from items so appItem refers to whatever entry is now stored at
            // itemPosition.
            appItem = (AppDataModel) items.get(itemPosition);
            listener.onDataLoaded(items);
        }

    }

    public class JunkItemHolder extends BaseItemHolder implements FileActionListener {
        private JunkItem junkItem;
        private int itemPosition;

        public JunkItemHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(CleanDataModel item, int position) {
            // The same override pattern as the app holder: super.bind runs first, then setupClicks
            // replaces the container click so a tap selects the group.
            super.bind(item, position);
            junkItem = (JunkItem) item;
            itemPosition = position;
            updateCheckState();
            showJunkInfo();
            // This is this class's own empty setupClick; the base one already ran inside
            // super.bind.
            setupClick();
            bindExtras();
            setupClicks();
            showDetails();
        }

        @Override
        public void onFileChecked(MyFile file, boolean isVideo) {

        }

        @Override
        public void onFileClicked(int position, MyFile file) {
            // The same flow as in the app holder: the changed file is stored at its index in this
            // junk group's files, the group is put back at itemPosition, and the whole list goes
            // to the listener.
            Logger.debug("Father Junk", position + "");
            junkItem.getFiles().set(position, file);
            items.set(itemPosition, junkItem);
            listener.onDataLoaded(items);
        }

        private void updateCheckState() {

        }

        private void showJunkInfo() {
            // Junk rows always show the delete icon, tinted with brush_color_dark through
            // SRC_ATOP. The title comes from a string resource id, and the size text is already
            // computed by the model.
            iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete));
            iconView.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.brush_color_dark), PorterDuff.Mode.SRC_ATOP);
            setTexts(context.getResources().getString(junkItem.getTitleRes()), junkItem.getSizeText());
        }

        private void setupClick() {

        }

        private void bindExtras() {

        }

        private void setupClicks() {
            checkBox.setOnClickListener(v -> {
                toggleSelection();
            });

            containerLayout.setOnClickListener(v -> {
                checkBox.toggle();
                checkBox.callOnClick();
            });
        }

        /**
         * Flips the selected flag on the entry at itemPosition, re-reads junkItem from items and
         * reports the whole list, just as the app holder does.
         */
        private void toggleSelection() {
            if (junkItem.isSelected()) {
                items.get(itemPosition).setSelected(false);
            } else
                items.get(itemPosition).setSelected(true);

            junkItem = (JunkItem) items.get(itemPosition);
            listener.onDataLoaded(items);
        }

        private void showDetails() {

            displayAllView.setOnClickListener(v -> {
                // The adapter's context is cast to Activity, so this needs the adapter to be built
                // with an Activity. The dialog receives the whole junk group.
                AllFilesDialog dialog = new AllFilesDialog((Activity) context, junkItem);
                dialog.show();

                dialog.setOnDismissListener(dialog1 -> {

                });
            });
        }
    }

    public class OtherItemHolder extends BaseItemHolder implements FileActionListener {
        private OtherItem otherItem;
        private int itemPosition;

        public OtherItemHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(CleanDataModel item, int position) {
            // No setupClicks runs here, so the base container listener stays and a row tap expands
            // or collapses this entry.
            super.bind(item, position);
            otherItem = (OtherItem) item;
            itemPosition = position;
            showName();
            setupClick();
            bindExtras();
            setupCheckBoxClick();
        }

        @Override
        public void onFileChecked(MyFile file, boolean isVideo) {

        }

        @Override
        public void onFileClicked(int position, MyFile file) {
            // Stores the changed file at its index in this item's files, puts the item back at
            // itemPosition and reports the whole list.
            Logger.debug("Father App", position + "");
            otherItem.getFiles().set(position, file);
            items.set(itemPosition, otherItem);
            listener.onDataLoaded(items);
        }

        /**
         * This holder's own showName sets the name text.
         */
        private void showName() {
            // This calls this class's empty updateExpansion; the base one already ran in
            // super.bind. Only the name is set here, and this holder does not set the icon or size
            // views.
            updateExpansion();
            nameView.setText(otherItem.getName());
        }

        private void updateExpansion() {

        }

        private void setupClick() {

        }

        private void bindExtras() {

        }
        private void setupCheckBoxClick(){
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the selected flag of the entry at itemPosition. Unlike in the app and
                    // junk holders, the DataListener is not called here.
                    if (otherItem.isSelected()) {
                        items.get(itemPosition).setSelected(false);
                    } else
                        items.get(itemPosition).setSelected(true);
                }
            });
        }
    }
}
