/*
 * Shows the start screen with a scan button and, on Lollipop and later, makes sure the app holds
 * usage access before moving on to the storage screen. A click runs startScanWithPermission, or
 * startCleaning directly on older versions. Without access a RequestPermissionDialog appears;
 * confirming it opens the system usage-access settings, and onActivityResult checks access again
 * to either start cleaning or show ExplainPermissionDialog. startCleaning logs an analytics event,
 * sets the firstTimeScan preference to false, replaces the navigation history with a StorageKey
 * and marks cleaning as started on App. Each step that reads rootView or the activity first checks
 * isAdded, so nothing runs against a detached fragment.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.dialogs.ExplainPermissionDialog;
import com.cyvitia.storage.dialogs.RequestPermissionDialog;
import com.cyvitia.storage.fragments.storage_fragment.key.StorageKey;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.util.prefs.Prefs;

public class StartCleanerFragment extends BaseFragment implements StartCleanerView {

    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the return from the usage-access settings.
     */
    private static final int REQUEST_USAGE_STATS_SETTINGS = 33445;

    private StartCleanerPresenter presenter;

    private ImageView logoImage;
    private Button scanButton;
    private App app = App.getInstance();

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews() {
        logoImage = rootView.findViewById(R.id.logoImg);
        scanButton = rootView.findViewById(R.id.scanBtn);
    }

    @Override public void createPresenter() {
        presenter = new StartCleanerPresenter(this);
    }

    @Override
    protected void setupListeners() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    // The usage-access settings screen exists only from Lollipop, so older devices
                    // skip the permission check and start cleaning at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startScanWithPermission();
                    } else {
                        startCleaning();
                    }
                }
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Tracking happens only while attached, because the screen name is read from rootView's
        // resources.
        if (isAdded())
            app.trackScreen(rootView.getContext().getResources().getString(R.string.ga_screen_initial));
        
    }

    @Override
    protected void cancelPending() {
        // Presenter or worker may be null after clearPresenter or reset. Both are checked before
        // pending callbacks are cancelled.
        if (presenter != null && presenter.getWorker() != null) {
            presenter.getWorker().cancelCallbacks();
        }
    }

    @Override
    protected void resetPresenter() {
        // The presenter is null after clearPresenter. reset also clears its worker.
        if (presenter != null) {
            presenter.reset();
        }
    }

    @Override
    protected void clearPresenter() {
        presenter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.start_fragment;
    }

    // SYSTEM PERMISSION USAGE ACCESS
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScanWithPermission() {

        if (app.hasUsageAccess()) {
            startCleaning();
        } else {
            // The event is logged before the dialog opens, each time the scan is started without
            // access.
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_initial), rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action), rootView.getContext().getResources().getString(R.string.ga_category_unselect_request_system_permission), null);
            showDialogIfAdded();
        }
    }

    private void showDialogIfAdded() {
        if (isAdded()) {
            showPermissionDialog();
        }
    }

    private void showPermissionDialog() {
        final RequestPermissionDialog dialog = new RequestPermissionDialog((MainActivity) rootView.getContext());
        dialog.show();
        // The listener fires on every dismissal, including back or outside taps; only a dialog
        // marked confirmed leads on to the settings screen.
        dialog.setOnDismissListener(dialogInterface -> onPermissionDialogDismissed(dialog, dialogInterface));
    }

    private void onPermissionDialogDismissed(RequestPermissionDialog dialog, DialogInterface dialogInterface) {
        if (dialog.isConfirmed()) {
            openUsageSettings();
        }
    }

    private void openUsageSettings() {
        if (isAdded()) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The return arrives in onActivityResult, which logs resultCode but does not use it
            // and instead asks App again whether access is granted.
            startActivityForResult(intent, REQUEST_USAGE_STATS_SETTINGS);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("MainActivity", "resultCode " + resultCode);
        if (requestCode == REQUEST_USAGE_STATS_SETTINGS) {
            Logger.info("TEST", "confirmed");
            // If access is still missing, only the explanation dialog is shown; the user has to
            // press scan again to retry.
            if (app.hasUsageAccess()) {
                startCleaning();
            } else {
                showPermissionRequiredDialog();
            }
        }
    }

    private void showPermissionRequiredDialog() {
        if (isAdded()) {
            new ExplainPermissionDialog((MainActivity) rootView.getContext()).show();
        }
    }

    private void startCleaning() {
        if (isAdded()) {
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_initial), rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action), rootView.getContext().getResources().getString(R.string.ga_user_action_click_clean_junk), null);
            // Setting firstTimeScan to false happens before navigation, so the flag is stored even
            // if the screen change fails.
            Prefs.putBoolean("firstTimeScan", false);
            MainActivity.from(rootView.getContext()).replaceHistory(StorageKey.createKey());
            // App is told cleaning has started only after navigation to the storage screen has
            // been requested.
            app.setCleaningStarted(true);
        }
    }

    @Override
    protected boolean shouldReleaseResources() {
        return true;
    }

    @Override
    protected void setupTransitions() {

    }
}
