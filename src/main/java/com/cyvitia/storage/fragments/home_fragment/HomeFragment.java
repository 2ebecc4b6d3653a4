/*
 * Home screen that shows disk usage per category as text, as proportional bars and as labels, and
 * shows a used and free RAM pie above a list of apps. setupViews must find the views before
 * createPresenter wires the RecyclerView to the adapter it shares with HomePresenter. onViewReady
 * either starts a storage scan or republishes the collector cached in MainActivity's presenter,
 * then draws the memory pie. HomePresenter fills the screen through the HomeView methods, and
 * showStorage writes the collector back to MainActivity so later instances can skip the scan. The
 * memory button starts the presenter's app load and clean chain, which ends in onMemoryCleaned
 * redrawing the pie.
 */
package com.cyvitia.storage.fragments.home_fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.ui.storage.StorageAdapter;
import com.cyvitia.storage.ui.storage.StorageToggleListener;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.fragments.storage_fragment.key.StorageKey;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.scan.internal.StorageUsage;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

/**
 * Is handed to StorageAdapter as its StorageToggleListener and to HomePresenter as its HomeView.
 */
public class HomeFragment extends BaseFragment implements StorageToggleListener, HomeView {

    /**
     * Application singleton, used here for analytics events and for the app-wide loaders.
     */
    private App app = App.getInstance();

    /**
     * Built once in createPresenter and nulled in clearPresenter; onViewReady and onMemoryCleaned
     * call it without a null check, so they need it set.
     */
    private HomePresenter presenter;
    private PieChart pieChart;
    private Button storageButton;
    private Button memoryButton;
    private TextView internalButton;
    private TextView externalButton;
    private View internalLine;
    private View externalLine;
    private RelativeLayout imagesContainer;
    private RelativeLayout musicContainer;
    private RelativeLayout videosContainer;
    private RelativeLayout appsContainer;
    private RelativeLayout docsContainer;
    private RelativeLayout othersContainer;
    private TextView imagesSizeText;
    private TextView musicSizeText;
    private TextView videosSizeText;
    private TextView appsSizeText;
    private TextView docsSizeText;
    private TextView othersSizeText;
    private LinearLayout storageGraphLayout;
    private TextView totalStorageText;
    private TextView freeStorageText;
    private TextView junkStorageText;
    private View imagesGraph;
    private View musicGraph;
    private View videosGraph;
    private View appsGraph;
    private View documentsGraph;
    private View othersGraph;
    private RecyclerView memoryRecyclerView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_fragment;
    }

    /**
     * The null check means repeated calls keep the same presenter, adapter and task runner. It
     * reads memoryRecyclerView and rootView, so setupViews must already have run or
     * setLayoutManager throws. The adapter is given to the presenter first, because publishStorage
     * writes the app models into it.
     */
    @Override
    public void createPresenter() {
        if(presenter == null) {
            presenter = new HomePresenter(this);
            StorageAdapter adapter = new StorageAdapter(this, true);
            presenter.setAdapter(adapter);
            memoryRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            memoryRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemToggled(int position, AppDataModel item) {

    }

    @Override
    protected boolean shouldReleaseResources() {
        return true;
    }

    /**
     * Each lookup runs once per view creation. A layout without one of these ids leaves that field
     * null, and the later show methods then fail on it.
     */
    @Override
    protected void setupViews() {
        this.internalButton = rootView.findViewById(R.id.internalBtn);
        this.externalButton = rootView.findViewById(R.id.externalBtn);

        this.internalLine = rootView.findViewById(R.id.internalLine);
        this.externalLine = rootView.findViewById(R.id.externalLine);

        this.imagesContainer = rootView.findViewById(R.id.containerImages);
        this.musicContainer = rootView.findViewById(R.id.containerMusic);
        this.videosContainer = rootView.findViewById(R.id.containerVideos);
        this.appsContainer = rootView.findViewById(R.id.containerApps);
        this.docsContainer = rootView.findViewById(R.id.containerDoc);
        this.othersContainer = rootView.findViewById(R.id.containerOthers);

        this.imagesSizeText = rootView.findViewById(R.id.imagesSize);
        this.musicSizeText = rootView.findViewById(R.id.musicSize);
        this.videosSizeText = rootView.findViewById(R.id.videosSize);
        this.appsSizeText = rootView.findViewById(R.id.appsSize);
        this.docsSizeText = rootView.findViewById(R.id.docsSize);
        this.othersSizeText = rootView.findViewById(R.id.othersSize);

        this.totalStorageText = rootView.findViewById(R.id.tottalStorage);
        this.freeStorageText = rootView.findViewById(R.id.freeStorage);
        this.junkStorageText = rootView.findViewById(R.id.junkStorage);

        this.storageGraphLayout = rootView.findViewById(R.id.storageInfoGraphLl);

        this.storageButton = rootView.findViewById(R.id.btnStorage);
        this.memoryButton = rootView.findViewById(R.id.btnMemory);

        this.imagesGraph = rootView.findViewById(R.id.storageInfoGraphImages);
        this.musicGraph = rootView.findViewById(R.id.storageInfoGraphMusic);
        this.videosGraph = rootView.findViewById(R.id.storageInfoGraphVideos);
        this.appsGraph = rootView.findViewById(R.id.storageInfoGraphApps);
        this.documentsGraph = rootView.findViewById(R.id.storageInfoGraphDocuments);
        this.othersGraph = rootView.findViewById(R.id.storageInfoGraphOthers);

        this.memoryRecyclerView = rootView.findViewById(R.id.memoryRecView);

        this.pieChart = rootView.findViewById(R.id.pieChart);

    }

    @Override
    protected void setupListeners() {
        this.storageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resource lookups and MainActivity.from both need the fragment attached, so taps
                // after detaching do nothing.
                if (isAdded()) {
                    app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_main),
                            rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                            rootView.getContext().getResources().getString(R.string.ga_user_action_click_mainscreen), null);
                    // Navigation goes through MainActivity with a new StorageKey.
                    MainActivity.from(rootView.getContext()).goTo(StorageKey.createKey());
                }
            }
        });

        this.memoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps once detached or after clearPresenter has dropped the presenter.
                if(!isAdded() || presenter == null) return;

                app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_main),
                        rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                        rootView.getContext().getResources().getString(R.string.ga_user_action_click_clean_memeroy), null);
                // Starts the chain of loadApps, the clean in refreshMemory and then
                // onMemoryCleaned, which redraws the pie with the new free memory.
                presenter.loadApps();
            }
        });

    }

    @Override
    protected void setupTransitions() {

    }

    @Override
    protected void onViewReady() {

        if (isAdded())
            app.trackScreen(rootView.getContext().getResources().getString(R.string.ga_screen_main));


        // The external tab is hidden each time the view is ready.
        hideExternalButtons();

        // A collector already held by MainActivity's presenter comes from an earlier showStorage.
        // Republishing it avoids a second scan and its loader.
        if (MainActivity.from(rootView.getContext()).getPresenter().getStorage() == null)
            this.presenter.loadStorage();
        else {
            this.presenter.setStorage(MainActivity.from(rootView.getContext()).getPresenter().getStorage());
            this.presenter.publishStorage();
        }

        // Runs even before any clean, so the pie is set up and drawn with current RAM figures on
        // first display.
        this.onMemoryCleaned();
    }


    /**
     * Acts only while either view is visible, so repeated calls change nothing. Both views go GONE
     * together and the button stops taking clicks.
     */
    public void hideExternalButtons() {
        if (externalButton.getVisibility() == View.VISIBLE || externalLine.getVisibility() == View.VISIBLE) {
            externalButton.setVisibility(View.GONE);
            externalLine.setVisibility(View.GONE);
            externalButton.setClickable(false);
        }
    }

    /**
     * Called from publishStorage. It sets the tab colours, saves the collector to MainActivity,
     * then writes one text from the stats into each size field.
     */
    @Override
    public void showStorage(StorageUsage storage) {
        highlightTab();

        saveStorageData();

        imagesSizeText.setText(storage.getCacheText());
        musicSizeText.setText(storage.getDocumentText());
        videosSizeText.setText(storage.getMediaText());
        appsSizeText.setText(storage.getUnknownText());
        docsSizeText.setText(storage.getAudioText());
        othersSizeText.setText(storage.getFreeText());
    }

    /**
     * MainActivity's presenter outlives this fragment, so a later instance finds this collector in
     * onViewReady and calls publishStorage instead of loadStorage. Skipped when detached, because
     * MainActivity.from needs the view's context.
     */
    private void saveStorageData() {
        if (isAdded())
            MainActivity.from(rootView.getContext()).getPresenter().setStorage(this.presenter.getStorage());
    }

    /**
     * The row's weight sum is the total space and each bar's weight is its byte count, so each
     * bar's share of the space the row hands out is bytes divided by total. For example, a total
     * of 64 and a category of 16 gives that bar a quarter. Each bar's layout params must be
     * LinearLayout params, or the cast throws.
     */
    @Override
    public void showGraphWeights(StorageUsage storage) {

        storageGraphLayout.setWeightSum(storage.getTotalSpace());

        LinearLayout.LayoutParams imagesParams = (LinearLayout.LayoutParams) imagesGraph.getLayoutParams();
        imagesParams.weight = storage.getCacheBytes();
        imagesGraph.setLayoutParams(imagesParams);

        LinearLayout.LayoutParams musicParams = (LinearLayout.LayoutParams) musicGraph.getLayoutParams();
        musicParams.weight = storage.getDocumentBytes();
        musicGraph.setLayoutParams(musicParams);

        LinearLayout.LayoutParams videosParams = (LinearLayout.LayoutParams) videosGraph.getLayoutParams();
        videosParams.weight = storage.getMediaBytes();
        videosGraph.setLayoutParams(videosParams);

        LinearLayout.LayoutParams appsParams = (LinearLayout.LayoutParams) appsGraph.getLayoutParams();
        appsParams.weight = storage.getUnknownBytes();
        appsGraph.setLayoutParams(appsParams);

        LinearLayout.LayoutParams documentsParams = (LinearLayout.LayoutParams) documentsGraph.getLayoutParams();
        documentsParams.weight = storage.getAudioBytes();
        documentsGraph.setLayoutParams(documentsParams);

        LinearLayout.LayoutParams othersParams = (LinearLayout.LayoutParams) othersGraph.getLayoutParams();
        othersParams.weight = storage.getFreeBytes();
        othersGraph.setLayoutParams(othersParams);
    }

    @Override
    public void showStorageLabels(StorageUsage storage) {

        // Three text labels are filled from the same stats object used by showStorage.
        totalStorageText.setText(storage.getTotalText());
        freeStorageText.setText(storage.getAvailableText());
        junkStorageText.setText(storage.getTotalBytesText());

    }
    /**
     * Once the presenter reports storage loaded, the internal tab and its line get the dark brush
     * colour and the external tab is reset to black with a transparent line. Otherwise the colours
     * are swapped. The context is cast to MainActivity, so the fragment must be hosted there.
     */
    private void highlightTab() {
        if (isAdded()) {
            if (presenter.isStorageLoaded()) {
                internalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
                internalLine.setBackgroundColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));

                externalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.black));
                externalLine.setBackgroundColor(Color.TRANSPARENT);
            } else {
                externalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
                externalLine.setBackgroundColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));

                internalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.black));
                internalLine.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void showPieChart(PieData data) {

        pieChart.setData(data);
        // Clears any selected slice, so the new data is drawn without a highlight.
        pieChart.highlightValue(null);
        pieChart.getLegend().setEnabled(false);
        pieChart.setDescription("");

        // invalidate makes the chart redraw with the data set above.
        pieChart.invalidate();
    }

    @Override
    public void showMemoryLoading() {
        // Checked against isAdded so no loader is shown for a detached fragment.
        if (isAdded())
            app.showMemoryLoader();
    }

    @Override
    public void hideMemoryLoading() {
        // No isAdded check here, so the loader is still hidden when a result arrives after the
        // fragment has detached.
        app.hideMemoryLoader();
    }

    /**
     * Reached from onViewReady and from the presenter after a clean. It turns off percentages, the
     * centre hole and all touch handling so the pie is display-only, then has the presenter
     * rebuild the pie data from current memory.
     */
    @Override
    public void onMemoryCleaned() {

        pieChart.setUsePercentValues(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setClickable(false);
        pieChart.setTouchEnabled(false);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);

        presenter.showMemoryPie();
    }

    @Override
    public void showCleanStart() {
        // Shown when the storage scan is subscribed; showCleanEnd hides it on either success or
        // error.
        if (isAdded())
            app.showLoader();
    }

    @Override
    public void showCleanEnd() {
        if (isAdded())
            app.hideLoader();
    }

    @Override
    protected void cancelPending() {
        // The task runner is null after resetPresenter, and the presenter is null after
        // clearPresenter.
        if (this.presenter != null && this.presenter.getTaskRunner() != null)
            this.presenter.getTaskRunner().cancelCallbacks();
    }

    @Override
    protected void resetPresenter() {
        // Drops the task runner and stops the latest load. The presenter object stays until
        // clearPresenter.
        if (this.presenter != null)
            this.presenter.reset();
    }

    @Override
    protected void clearPresenter() {
        // After this, cancelPending and resetPresenter do nothing, the memory button ignores taps,
        // and the next createPresenter call builds a new presenter.
        this.presenter = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
