/*
 * Splash screen that, on creation, has its presenter load installed apps and request a Firebase
 * instance token. Whatever the token outcome, it waits briefly and then asks for read and write
 * external storage permissions. If both are granted, it opens MainActivity and finishes. Any
 * denial shows a non-cancelable dialog that either asks again or closes the splash. On destroy it
 * cancels delayed work and token listener callbacks, then resets and drops the presenter.
 */
package com.cyvitia.storage.activities.splash_activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.base.BaseActivity;
import com.cyvitia.storage.util.Logger;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.EmptyPermissionRequestErrorListener;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SplashActivity extends BaseActivity implements SplashView {

    private static final String TAG = SplashActivity.class.getName();

    /**
     * Assigned by createPresenter from inside BaseActivity.onCreate and set to null by
     * clearPresenter during onDestroy.
     */
    private SplashPresenter presenter;
    private TextView versionText;
    /**
     * Created with the activity on the main thread, so the delayed start runs on the main looper.
     */
    private Handler startHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // BaseActivity's onCreate calls createPresenter, so presenter is already set when start is
        // called below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        App app = App.getInstance();
        app.prepare();
        app.getPackageManager();

        // Starts the installed-app tracker and the token request; either onAuthSuccess or
        // onAuthFailure later schedules the permission check.
        presenter.start();
        App.getInstance().trackScreen(getResources().getString(R.string.ga_screen_splash));
        versionText = findViewById(R.id.version);
        versionText.setText("1.0.4");
    }

    @Override
    public void createPresenter() {
        presenter = new SplashPresenter(this);
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected boolean shouldReleaseResources() {
        // Returning false makes BaseActivity skip releasing the shared resource manager when the
        // splash is destroyed.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void cancelPending() {
        // A null token removes every queued runnable, so a delayed permission request that has not
        // run yet is dropped with the splash.
        startHandler.removeCallbacksAndMessages(null);
        // The presenter is null after clearPresenter, and its token listener is null after reset,
        // hence both checks.
        if (presenter != null) {
            if (presenter.getTokenListener() != null) {
                presenter.getTokenListener().cancelCallbacks();
            }
        }
    }

    @Override
    protected void resetPresenter() {
        if (presenter != null) {
            // Sets the presenter's token listener to null, so a token result that arrives after
            // destroy is ignored.
            presenter.reset();
        }
    }

    @Override
    protected void clearPresenter() {
        presenter = null;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setupListeners() {

    }

    /**
     * Waits 1000 ms on the main looper before asking for storage access, then opens the main
     * screen or the explanation dialog; cancelPending drops the wait when the splash is destroyed.
     */
    private void scheduleStart() {
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPermissions();
            }
        }, 1000);
    }

    private void requestPermissions() {
        // Both storage permissions are asked for together, and a single report covers the pair.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Only a full grant leads on; a permanent denial and an ordinary denial both open
                // the same explanation dialog.
                if (report.areAllPermissionsGranted()) {
                    openMain();
                } else if (report.isAnyPermissionPermanentlyDenied()) {
                    showPermissionDialog();
                } else {
                    showPermissionDialog();
                }
            }


            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // Goes straight on to the system prompt without showing a rationale of its own
                // first.
                permissionToken.continuePermissionRequest();
            }
        }).onSameThread().withErrorListener(new EmptyPermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                super.onError(error);
            }
        }).check();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash, so going back from the main screen does not return here.
        finish();
    }

    private void showPermissionDialog() {
        AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this).create();
        dialog.setMessage(getResources().getString(R.string.explain_runtime_permission_request));

        // Allow dismisses the dialog and asks again, so the prompt and this dialog can repeat as
        // often as the user keeps denying.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.explain_runtime_permission_allow_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPermissions();
            }
        });

        // Refuse closes the splash without opening the main screen.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.explain_runtime_permission_rufuse_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        // Neither back nor an outside touch closes it, so the dialog ends only through one of its
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    @Override
    public void onAuthSuccess() {
        // A token has arrived; continue to the delayed permission step.
        scheduleStart();
    }

    @Override
    public void onAuthFailure() {
        // A failed sign-in is only logged, and the permission step is scheduled exactly as on
        // success.
        Logger.error(TAG, "couldnt sign to FireBase");
        scheduleStart();
    }
}
