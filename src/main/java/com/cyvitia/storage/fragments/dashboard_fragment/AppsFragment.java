/*
 * Shows the media and app categories of a storage scan as a three-column grid and opens a detail
 * screen when an entry is tapped. When the view is ready it reuses an apps collector held by the
 * activity's presenter, else a scan result held by the activity, and only when neither exists asks
 * AppsPresenter for a full storage scan. AppsPresenter reports back through the AppsView methods,
 * and the fragment hands each collector and scan result to the activity so a later visit can skip
 * scanning. The working callbacks and click handlers first check isAdded, so results arriving
 * after the fragment is detached change nothing.
 */
package com.cyvitia.storage.fragments.dashboard_fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.ui.appclean.AppCleanAdapter;
import com.cyvitia.storage.ui.appclean.AppCleanListener;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.fragments.media_fragment.key.MediaKey;
import com.cyvitia.storage.fragments.sub_categories_fragment.key.SubsKey;
import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.result.ScanResult;

public class AppsFragment extends BaseFragment
        implements AppCleanListener,
        AppsView
{

    /**
     * Application singleton, used here for screen and event tracking and for the timer that
     * showLoading and hideLoading drive.
     */
    private App app = App.getInstance();

    private RecyclerView recyclerView;

    private AppsPresenter presenter;

    public AppsFragment() {}

    @Override
    protected int getLayoutId() {
        return R.layout.apps_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupViews() {
        // showAdapter writes to this list, so it must be found before any presenter result
        // arrives.
        recyclerView = rootView.findViewById(R.id.appsList);

    }

    @Override
    protected void setupListeners() {

    }

    @Override
    protected void setupTransitions() {

    }


    @Override
    public void createPresenter() {
        // The presenter keeps this fragment as its AppsView, and the adapter gets this fragment as
        // its AppCleanListener; setAdapter must come before any call to the presenter's
        // showScanResult, which calls adapter.setItems.
        presenter = new AppsPresenter(this);
        presenter.setAdapter(new AppCleanAdapter(rootView.getContext(), this));
    }

    @Override
    protected void cancelPending() {

    }

    @Override
    protected void onViewReady() {
        // Tracking runs only while attached, but loading starts either way; loadScanResult itself
        // checks isAdded through its has-methods.
        if(isAdded()) app.trackScreen(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster));
        loadScanResult();
    }

    @Override
    protected void resetPresenter() {
        // Stops the running scan once the screen is destroyed.
        if (presenter != null)
            presenter.reset();
    }

    @Override
    protected void clearPresenter() {

    }

    @Override
    protected boolean shouldReleaseResources() {
        return false;
    }

    /**
     * Preference order is collector, then cached scan result, then a full load, so a stored
     * collector wins even when a scan result is also stored and its apps model is rescanned for
     * media categories.
     */
    private void loadScanResult() {
        if(hasAppsCollector()) {
            presenter.loadAppsCollector(MainActivity.from(rootView.getContext()).getPresenter().getAppsCollector());
        } else {
            loadJunkResult();
        }
    }

    /**
     * A cached scan result is shown at once with no background work; otherwise loadAppsData runs
     * the storage report and then the media scan.
     */
    private void loadJunkResult() {
        if(hasScanResult()) {
            presenter.showScanResult(MainActivity.from(rootView.getContext()).getScanResult());
        } else {
            presenter.loadAppsData();
        }
    }

    @Override
    public void showAppsCollector(AppsCollector collector) {
        // Stored on the activity presenter so that hasAppsCollector finds it next time.
        if(isAdded())
            MainActivity.from(rootView.getContext()).getPresenter().setAppsCollector(collector);
    }

    @Override
    public void showScanResult(ScanResult scanResult) {
        // The presenter passes a clone here when cloning works, so the activity keeps a copy
        // rather than the presenter's own object.
        if(isAdded())
            MainActivity.from(rootView.getContext()).getPresenter().setScanResult(scanResult);
    }

    @Override
    public void showAdapter(AppCleanAdapter adapter) {
        if(isAdded()) {
            // A new three-column grid manager is set on every call, replacing any earlier one.
            recyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), 3));
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void showError(int id) {

    }

    @Override
    public void onItemClicked(int position, MainModel item) {
        // The tapped model is rebuilt as a new DirModel with the same name and children, which
        // goes under "SubsKey" with the adapter position under "ClearAppPos"; the cast below needs
        // item to be a DirModel.
        if(isAdded()) {
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster),
                    rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                    rootView.getContext().getResources().getString(R.string.ga_user_action_click_media_booster_action) + " " + item.getName(),
                    null);
            SubsKey key = SubsKey.create();
            DirModel dirObject = new DirModel(item.getName());
            DirModel dir = (DirModel) item;
            dirObject.setChildren(dir.getChildren());
            Bundle args = new Bundle();
            args.putInt("ClearAppPos", position);
            args.putParcelable("SubsKey", dirObject);
            key.getOrCreateCache().setArguments(args);
            MainActivity.from(rootView.getContext()).goTo(key);
        }
    }

    @Override
    public void onDownloadClicked(int position, MainModel model) {
        // The download model is passed as is, and "ClearAppPosSub" is -1, where onAppClicked
        // passes 0 for a single item.
        if(isAdded()) {
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster),
                    rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                    rootView.getContext().getResources().getString(R.string.ga_user_action_click_media_booster_action) + " " + model.getName(),
                    null);
            MediaKey key = MediaKey.create();
            Bundle args = new Bundle();
            args.putInt("ClearAppPos", position);
            args.putInt("ClearAppPosSub", -1);
            args.putParcelable("SubsKey", model);
            key.createFragment().setArguments(args);
            MainActivity.from(rootView.getContext()).goTo(key);
        }
    }

    @Override
    public void onAppClicked(int position, AppsModel model) {
        if(isAdded()) {
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster),
                    rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                    rootView.getContext().getResources().getString(R.string.ga_user_action_click_media_booster_action) + " " + model.getName(),
                    null);
            // An app with more than one item opens the sub-category list; with exactly one item
            // the media screen opens straight on that item at sub position 0; with no items
            // nothing opens, though the click is still tracked.
            if(model.getItems().size() > 1) {
                SubsKey key = SubsKey.create();
                Bundle args = new Bundle();
                args.putInt("ClearAppPos", position);
                args.putParcelable("SubsKey", model);
                key.getOrCreateCache().setArguments(args);
                MainActivity.from(rootView.getContext()).goTo(key);
            } else {
                if(!model.getItems().isEmpty()) {
                    MediaKey key = MediaKey.create();
                    Bundle args = new Bundle();
                    args.putInt("ClearAppPos", position);
                    args.putInt("ClearAppPosSub", 0 );
                    args.putParcelable("SubsKey", model.getItems().get(0));
                    key.createFragment().setArguments(args);
                    MainActivity.from(rootView.getContext()).goTo(key);
                }
            }
        }
    }


    /**
     * False while detached, so loadJunkResult then falls through to loadAppsData.
     */
    private boolean hasScanResult() {
        return isAdded() && MainActivity.from(rootView.getContext()).getScanResult() != null;
    }

    private boolean hasAppsCollector() {
        // The activity presenter is checked for null before its collector is read.
        return isAdded() && MainActivity.from(rootView.getContext()).getPresenter() != null
                && MainActivity.from(rootView.getContext()).getPresenter().getAppsCollector() != null;
    }

    @Override
    public void showLoading() {
        // The loading state is shown only by starting the app timer; hideLoading stops it.
        if(isAdded()) app.startTimer();
    }

    @Override
    public void hideLoading() {
        if(isAdded()) app.stopTimer();
    }
}
