/*
 * Lists AppDataModel entries in a RecyclerView, one storage_item_layout row each, showing the app
 * icon, a direction-wrapped label and a toggle. Tapping the toggle flips the model's checked flag,
 * then reports the position and model to StorageToggleListener. When hideActions is set in the
 * constructor, the toggle is hidden on every row. setItems only replaces the list reference, so
 * refreshing the view is up to the caller.
 */
package com.cyvitia.storage.ui.storage;

import android.support.annotation.NonNull;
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
import com.cyvitia.storage.util.LocaleHelper;
import com.cyvitia.storage.models.data_models.AppDataModel;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

public class StorageAdapter extends RecyclerView.Adapter {

    private ArrayList<AppDataModel> items;

    /**
     * Fixed at construction and applied to every row in updateVisibility.
     */
    private boolean hideActions = false;

    private StorageToggleListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((StorageViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public StorageAdapter(StorageToggleListener listener, boolean hideActions) {
        items = new ArrayList<>();

        this.listener = listener;
        this.hideActions = hideActions;
    }

    public void setItems(ArrayList<AppDataModel> items) {
        this.items = items;
    }


    @NonNull
    public StorageViewHolder createHolder(@NonNull ViewGroup viewGroup, int type) {
        View view  = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.storage_item_layout, viewGroup, false);
        return new StorageViewHolder(view);
    }


    public void bindViewHolder(@NonNull StorageViewHolder storageViewHolder, int i) {

        // The holder keeps this position, and the toggle callback later reports it.
        storageViewHolder.bind(items.get(i), i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class StorageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;

        ImageView iconView;

        TextView nameText;

        RecyclerView innerList;


        ExpandableLayout expandableLayout;

        ToggleButton checkBox;

        private AppDataModel model;

        private int position;

        public StorageViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View v) {

            container = v.findViewById(R.id.containerItem);
            iconView = v.findViewById(R.id.itemIcon);
            nameText = v.findViewById(R.id.itemName);

            checkBox = v.findViewById(R.id.checkBox);
            expandableLayout = v.findViewById(R.id.expandableLayout);
            innerList = v.findViewById(R.id.contaienrInnerItems);
        }


        /**
         * Everything is rebound on each call because holders are reused; a row keeps no state from
         * the model it showed before.
         */
        public void bind(AppDataModel model, int position) {
            this.model = model;
            this.position = position;

            bindName();
            bindCheckBox();
            setupClick();

            updateVisibility();
        }


        private void bindName() {
            iconView.setImageDrawable(model.getAppInfo().getIcon());

            // Wrap the name in direction marks so it renders correctly in either layout direction
            String direction = LocaleHelper.isRightToLeft() ?
                    App.getContext().getResources().getString(R.string.rtl_symbol) :
                            App.getContext().getResources().getString(R.string.ltr_symbol);

            nameText.setText(direction + model.getAppInfo().getLabel() + direction);
        }

        private void bindCheckBox() {
            // Sets the toggle from the model so a reused holder does not show another row's state.
            // setChecked does not fire the click listener.
            if (model.isChecked()) checkBox.setChecked(true);
            else checkBox.setChecked(false);
        }


        /**
         * A fresh listener is set on every bind. It reads the holder's current model and position,
         * so it reports the row last bound here.
         */
        private void setupClick() {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ToggleButton has already flipped itself on this click, and flipping the
                    // model too keeps both in step. bindCheckBox makes them start equal, so a
                    // checked row becomes unchecked in both.
                    if (model.isChecked()) {
                        model.setChecked(false);

                    } else {
                        model.setChecked(true);

                    }

                    listener.onItemToggled(position, model);
                }
            });
        }


        private void updateVisibility() {
            // GONE also removes the toggle's space from the row layout.
            if (hideActions) checkBox.setVisibility(View.GONE);
            else checkBox.setVisibility(View.VISIBLE);

        }

    }
}
