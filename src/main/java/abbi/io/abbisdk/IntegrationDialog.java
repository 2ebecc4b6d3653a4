/*
 * Connects the app to the console and shows the progress in a dialog. start() sends the loading
 * event and, on the main looper, clears any dialogs and the screen before startIntegration shows a
 * progress dialog and runs the request on a new thread. The result returns to the main looper
 * after a fixed delay. Success updates the text, then dismisses the dialog and continues with the
 * stored config, while failure offers a retry or a return to a power mode presenter chosen by
 * whether config is null.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class IntegrationDialog extends BasePresenter {

  private String appKey;
  /**
   * The spinner and status text are created once with the activity current at construction and are
   * reused by every attempt, including retries.
   */
  private ProgressBar spinner;
  private TextView statusText;
  private JSONObject config;

  public IntegrationDialog(PresenterContext context, String appKey, JSONObject config) {
    super(context);
    this.spinner = new ProgressBar(ConfigManager.getInstance().getCurrentActivity(),null, android.R.attr.progressBarStyleSmall);
    this.statusText = new TextView(ConfigManager.getInstance().getCurrentActivity());
    this.config = config;
    this.appKey = appKey;
  }

  /**
   * The dialog cannot be dismissed by touching outside it, so only the delayed result handlers
   * close it. It is handed to setDialog so the base class can track it.
   */
  private void startIntegration() {
    try {
      statusText.setText("Integrating App...");
      AlertDialog.Builder builder = DialogUtils.progressDialog(statusText, spinner);
      final AlertDialog dialog = builder.create();
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      gradientDrawable.setCornerRadius(50);
      gradientDrawable.setColor(Color.WHITE);
      dialog.getWindow().setBackgroundDrawable(gradientDrawable);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
      setDialog(dialog);
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // If appKey is null or empty, the thread posts nothing and the progress dialog stays
          // open.
          if (!TextUtils.isEmpty(appKey)) {
            final boolean didSucceed = SessionTracker.getInstance().apiClient.integrateSdk(SessionTracker.getInstance().apiClient.getDtapiUrl() + "private/apps/" + appKey + "/icon?qsrc=sdk");
            // The outcome is shown 4000 ms after the request returns; on success the dialog closes
            // 3000 ms after that, about seven seconds after the reply.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                if (didSucceed) {
                  spinner.setVisibility(View.GONE);
                  statusText.setText("App successfully integrated");
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      dialog.dismiss();
                      onIntegrationSuccess();
                    }
                  }, 3000);
                } else {
                  dialog.dismiss();
                  showIntegrationError();
                }
              }
            }, 4000);
          }
        }
      });
      thread.start();
    } catch (Exception e) {
      SdkLog.error(e.getMessage());
    }
  }

  /**
   * Passes config on through continueWith; config may be null when this dialog was opened from the
   * power mode menu.
   */
  private void onIntegrationSuccess(){
    continueWith(config);
  }

  private void showIntegrationError() {
    AlertDialog.Builder builder = new AlertDialog.Builder(ConfigManager.getInstance().getCurrentActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Try Again reruns the whole flow on the same spinner and text views, resetting the text
        // first.
        startIntegration();
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          dialog.dismiss();
          // A null config, which is what PowerModeMenu passes when it syncs the app, returns to
          // PowerModeMenu; any other config goes to PowerModeScreen.
          BasePresenter presenter = config == null ? new PowerModeMenu(presenterContext) : new PowerModeScreen(presenterContext);
          switchTo(presenter);
        } catch (Exception e) {
          SdkLog.error(e.getMessage());
        }
      }
    });
    showStyledDialog(builder, "Oops! something went wrong.", "Guidely couldn't connect your app to the console. \nPlease check your app settings and internet connection.", Color.parseColor("#f0a7c0"));
  }

  @Override
  public void start() {
    super.start();
    sendEvent(BusEvent.loading());
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          dismissDialogs();
          resetScreen();
          startIntegration();
        } catch (Exception e) {
          SdkLog.error(e.getMessage());
        }
      }
    });
  }

  @Override
  public void stop() {
    super.stop();
  }

}
