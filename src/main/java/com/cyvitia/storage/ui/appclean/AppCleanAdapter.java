/*
 * Shows a RecyclerView list of mixed models: download entries, installed apps and any other
 * entries, all using one row layout. getItemViewType maps each model's class to a type code,
 * createHolder picks the matching holder subclass, and bindViewHolder casts the model back to that
 * class before binding. Holders fill in an icon, a name and a formatted size, and a tap on the
 * row's card goes to the listener method for that kind of row. setItems only replaces the list
 * reference and does not notify, so refreshing the list is up to the caller.
 */
package com.cyvitia.storage.ui.appclean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.scanner.SizeFormatter;
import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DownLoadModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.util.GlideWrapper;

import java.util.ArrayList;

public class AppCleanAdapter extends RecyclerView.Adapter {

    private Context context;

    private ArrayList<MainModel> models;

    private AppCleanListener listener;


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns only BaseViewHolder subclasses.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    public AppCleanAdapter(Context context, AppCleanListener listener) {
        this.context = context;
        this.listener = listener;
        models = new ArrayList<>();
    }

    public void setItems(ArrayList<MainModel> items) {
        this.models = items;
    }


    // 1: download entries, 2: installed apps, 0: anything else
    @Override
    public int getItemViewType(int position) {
        MainModel model = models.get(position);
        // The DownLoadModel test runs first, so a model that matches both classes is shown as a
        // download.
        if (model instanceof DownLoadModel) {
            return 1;
        } else if (model instanceof AppsModel) {
            return 2;
        }

        return 0;
    }


    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_appclean_layout, viewGroup, false);

        switch (type) {
            case 0:
                return new DefaultViewHolder(view);
            case 1:
                return new DownloadViewHolder(view);
            case 2:
                return new AppsViewHolder(view);

        }

        return new DefaultViewHolder(view);
    }


    public void bindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {

        MainModel model = models.get(i);
        // The holder's type came from getItemViewType for a model of the same class, which keeps
        // these casts in line with the model at this position.
        switch (baseViewHolder.getItemViewType()) {
            case 0:
                ((DefaultViewHolder) baseViewHolder).bind(i, model);
                break;
            case 1:
                DownLoadModel downLoadModel = (DownLoadModel) model;
                ((DownloadViewHolder) baseViewHolder).bind(i, downLoadModel);
                break;
            case 2:
                AppsModel appsModel = (AppsModel) model;
                ((AppsViewHolder) baseViewHolder).bind(i, appsModel);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }


    /**
     * Base row: it finds its views and sets one click listener at construction. Each bind stores
     * the row's model and position for bindContent and for click handling, because RecyclerView
     * reuses holders for different rows.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        private CardView card;

        ImageView iconView;

        TextView nameText;

        TextView sizeText;

        int position;

        View root;

        MainModel model;

        public BaseViewHolder(View view) {
            super(view);
            root = view;
            bindViews(root);
            // Runs once per holder. The listener reads model and position at click time, so it
            // follows later rebinds.
            setupClick();
        }

        private void bindViews(View view) {
            card = view.findViewById(R.id.containerItem);
            iconView = view.findViewById(R.id.imageItem);
            nameText = view.findViewById(R.id.itemName);
            sizeText = view.findViewById(R.id.itemSize);
        }


        /**
         * The fields are set before bindContent because subclasses read this.model there.
         */
        public void bind(int i, MainModel model) {


            this.model = model;
            this.position = i;
            bindContent();

        }

        public abstract void bindContent();


        private void setupClick() {
            card.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View view) {
            onItemClick();
        }

        /**
         * A tap goes to onItemClicked by default. The app and download holders override this; the
         * default holder does not.
         */
        public void onItemClick() {
            listener.onItemClicked(position, model);
        }
    }


    class AppsViewHolder extends BaseViewHolder {

        private AppsModel appsModel;

        public AppsViewHolder(View view) {
            super(view);
        }

        public void bind(int i, AppsModel appsModel) {
            super.bind(i, appsModel);
            // bindContent has already run inside super.bind by this point, which is why it reads
            // the base model field.
            this.appsModel = appsModel;
        }

        public void bindContent() {

            AppsModel model = (AppsModel) this.model;
            String name = model.getAppData().getAppInfo().getLabel();

            // The placeholder is the installed app's icon, looked up by package name through
            // loadIcon.
            GlideWrapper.with(context)
                    .load("")
                    .placeholder(loadIcon(model.getAppData().getAppInfo().getPackageName()))
                    .into(iconView);

            if (name != null) nameText.setText(name);
            sizeText.setText(SizeFormatter.format(model.getSize()));

        }

        @Override
        public void onItemClick() {

            listener.onAppClicked(position, (AppsModel) model);
        }


        /**
         * Looks up the package with no extra flags and asks the package manager for its icon. If
         * the package is not installed, the exception is printed and null is returned.
         */
        private Drawable loadIcon(String pkg){
            try {
                ApplicationInfo appInfo = App.getInstance()
                        .getPackageManager().getApplicationInfo(pkg, 0);
                return  App.getInstance()
                        .getPackageManager().getApplicationIcon(appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    class DownloadViewHolder extends BaseViewHolder {

        public DownloadViewHolder(View view) {
            super(view);
        }

        public void bind(int i, DownLoadModel downloadModel) {
            super.bind(i, downloadModel);
        }

        public void bindContent() {
            // SRC_ATOP paints the brush colour only over the icon's opaque pixels, tinting it
            // while keeping its shape.
            iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_folder_closed));
            iconView.getDrawable()
                    .setColorFilter(ContextCompat.getColor(context, R.color.brush_color_dark)
                            , PorterDuff.Mode.SRC_ATOP);

            nameText.setText(model.getName());
            sizeText.setText(SizeFormatter.format(model.getSize()));
        }

        @Override
        public void onItemClick() {

            // A download tap goes to onDownloadClicked with the base model, not to onItemClicked.
            listener.onDownloadClicked(position, model);
        }
    }

    /**
     * Fallback for models that are neither downloads nor apps. It looks like a download row but
     * keeps the base tap handler.
     */
    class DefaultViewHolder extends BaseViewHolder {
        public DefaultViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindContent() {
            iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_folder_closed));
            iconView.getDrawable()
                    .setColorFilter(ContextCompat.getColor(context, R.color.brush_color_dark)
                            , PorterDuff.Mode.SRC_ATOP);

            nameText.setText(model.getName());
            sizeText.setText(SizeFormatter.format(model.getSize()));
        }
    }
}
