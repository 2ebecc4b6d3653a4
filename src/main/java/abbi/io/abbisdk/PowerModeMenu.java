/*
 * Runs the power mode main menu and routes each choice to a capture presenter, the promotions
 * activity, the captured items list or exit. Preview and Simulate first load promotions from
 * PromotionService into ElementStore. Simulate also loads goals before opening the promotions
 * activity, and both then switch to PowerModePresenter. Server callbacks post their UI work to the
 * main looper. The class also listens on the event bus for requests to upload the log file or to
 * rerun app integration. It shows the main menu whenever a screen appears outside the promotions
 * activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeMenu extends BasePresenter implements EventBus.BusListener, ScreenListener {

  public PowerModeMenu(PresenterContext context) {
    super(context);
  }

  /**
   * Choices 0 to 5 follow the item array. Preview and Simulate differ only in the state passed to
   * loadCampaigns, which decides what runs once promotions have loaded.
   */
  private void showMainMenu(final Context context) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setTitle("What would you like to do?");
      builder.setItems(new String[]{"Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"}, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichOne) {
          switch(whichOne) {
            case 0:
              SdkLog.debug("showSelectAdminActionDialog - Capture");
              showCaptureMenu(context);
              break;
            case 1:
              SdkLog.debug("showSelectAdminActionDialog - preview");
              loadCampaigns(1);
              break;
            case 2:
              SdkLog.debug("showSelectAdminActionDialog - Simulate");
              loadCampaigns(2);
              break;
            case 3:
              SdkLog.debug("showSelectAdminActionDialog - Captured Items");
              showElements();
              break;
            case 4:
              try {
                SdkLog.debug("showSelectAdminActionDialog - App Info");
                // App Info opens the promotions activity directly in state 3, with nothing loaded
                // first, and does not switch presenters.
                Intent intent = new Intent(context, WMPromotionsActivity.class);
                intent.putExtra("activity_state", 3);
                context.startActivity(intent);
              } catch (Exception e){
                SdkLog.error(e.getMessage());
              }
              break;
            case 5:
              SdkLog.debug("showSelectAdminActionDialog - Exit Power Mode");
              exitPowerMode();
              break;
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      showDialog(builder);
    } catch (Exception e) {
      SdkLog.error(e.toString());
    }
  }

  /**
   * A title-only alert with an OK button; every load failure in this class reports through it.
   */
  private void showMessage(String msg){
    Activity activity = ConfigManager.getInstance().getCurrentActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setTitle(msg);
    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    showDialog(builder);
  }

  private void showElementList(List<ActionPayload> campaigns, List<ScreenObject> screens){
    switchTo(new CampaignListPresenter(presenterContext, campaigns,screens));
  }

  /**
   * State 2 means Simulate, and any other value means Preview. Promotions are stored in
   * ElementStore before the activity opens, so it can read them. For example, state 1 stores them
   * and opens the activity in state 1, while state 2 stores them, fetches goals and then opens it
   * in state 2. Without a presenterContext, nothing is requested.
   */
  private void loadCampaigns(final int state) {
    if (presenterContext == null) {
      return;
    }
    PromotionService promotionService = new PromotionService();
    promotionService.getPromotions(null, presenterContext.getSession().getAppId(), presenterContext.getSession().getAuthToken(), new PromotionService.PromotionsCallback() {
      @Override
      public void onSuccess(ArrayList<WMPromotionObject> promotions) {
        ElementStore.getInstance().setPromotions(promotions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (state == 2) {
              showSimulate();
            } else {
              openPromotions(1);
            }
          }
        });
      }

      @Override
      public void onFailure() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (state == 2) {
              showMessage("Failed to get campaigns and goals list");
            } else {
              showMessage("Failed to get campaigns");
            }
          }
        });
      }
    });
  }

  /**
   * Each choice dismisses the dialog first; with no presenterContext the choice is dropped after
   * the dismiss.
   */
  private void showCaptureMenu(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setTitle("Capture");
    builder.setItems(new String[]{"Capture Screen", "Capture Element", "Capture Walk-Thru"}, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int whichOne) {
        try {
          dialogInterface.dismiss();
          if (presenterContext == null){
            return;
          }
          switch (whichOne) {
            case 0:
              switchTo(new ActionRequest(presenterContext, null, null , 2, null));
              break;
            case 1:
              switchTo(new ElementCapturePresenter(presenterContext));
              break;
            case 2:
              switchTo(new WalkthruCapturePresenter(presenterContext));
              break;
          }
        } catch (Exception e) {
          SdkLog.error(e.getMessage());
        }
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    showDialog(builder);
  }

  /**
   * Starts the promotions activity with state in the activity_state extra, using the current
   * activity as its context, then switches this flow to PowerModePresenter. Every caller here
   * posts it to the main looper.
   */
  private void openPromotions(final int state) {
    Context context = ConfigManager.getInstance().getCurrentActivity();
    Intent intent = new Intent(context, WMPromotionsActivity.class);
    intent.putExtra("activity_state", state);
    context.startActivity(intent);
    switchTo(new PowerModePresenter(presenterContext));
  }

  /**
   * Fetches segmentations and hands both lists to CampaignListPresenter; a failure shows a message
   * and leaves the menu presenter in place.
   */
  private void showElements(){
    if (presenterContext == null) {
      return;
    }
    PromotionService promotionService = new PromotionService();
    promotionService.getSegmentations(presenterContext.getSession().getAppId(), presenterContext.getSession().getAuthToken(), new PromotionService.SegmentationCallback() {
      @Override
      public void onSegmentationsLoaded(final List<ActionPayload> payloadList, final List<ScreenObject> screenObjectList) {
        // The list checks the app's views, so it is built on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            showElementList(payloadList, screenObjectList);
          }
        });
      }

      @Override
      public void onSegmentationsFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            showMessage("Failed to get elements and screens list");
          }
        });
      }
    });
  }

  /**
   * Goals are converted to ScreenItems and stored in ElementStore before the activity opens in
   * state 2.
   */
  private void showSimulate(){
    if (presenterContext == null) {
      return;
    }
    PromotionService promotionService = new PromotionService();
    promotionService.getGoals(presenterContext.getSession().getAppId(), presenterContext.getSession().getAuthToken(), new PromotionService.GoalsCallback() {
      @Override
      public void onGoalsLoaded(List<GoalObject> goalObjectList) {
        List<ScreenItem> screenItems = ScreenItem.fromGoals(goalObjectList);
        ElementStore.getInstance().setGoals(screenItems);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            openPromotions(2);
          }
        });
      }
      @Override
      public void onGoalsFailed() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            showMessage("Failed to start Simulate");
          }
        });
      }
    });
  }

  /**
   * Returns before registering if inactive. Clearing the stored promotions means the store holds
   * none until Preview or Simulate loads them again.
   */
  @Override
  public void start() {
    super.start();
    try {
      if (!isActive()) {
        return;
      }
      presenterContext.getEvents().register(this);
      sendEvent(BusEvent.menu());
      ElementStore.getInstance().setPromotions((ArrayList) null);
    } catch (Exception e){
      SdkLog.error(e.getMessage());
    }
  }

  @Override
  public void onBusEvent(String eventType, Bundle bundle) {
    super.onBusEvent(eventType, bundle);
    switch (eventType) {
      case "walkme.sdk.KEY_SEND_LOGS":
        try {
          // Without an app URL there is nowhere to upload, so the event is dropped after logging.
          String appUrl = presenterContext.getSession().getAppUrl();
          if (appUrl == null) {
            SdkLog.error("No appUrl!");
            return;
          }
          // The ${ROUTE} placeholder becomes logs, and the auth token is the first query
          // parameter; e.g. an appUrl ending in /${ROUTE} yields one ending in /logs?auth=TOKEN.
          String url = String.format("%s?auth=%s", appUrl.replace("${ROUTE}", "logs"), presenterContext.getSession().getAuthToken());
          StringBuilder sb = new StringBuilder(url);
          JSONObject jsonObject = ActivityState.getInstance().createBaseEvent();
          // Each field of the base event is appended as &key=value, with the value URL-encoded as
          // UTF-8, so those fields travel with the uploaded log file.
          Iterator<String> iterator = jsonObject.keys();
          while (iterator.hasNext()) {
            String key = iterator.next();
            sb.append(String.format("&%s=%s", key,URLEncoder.encode(jsonObject.get(key).toString(),"utf-8")));
          }
          url = sb.toString();
          PromotionService promotionService = new PromotionService();
          promotionService.uploadFile(url, SdkLog.getLogFile());
        } catch (Exception e){
          SdkLog.error("Error on sending logs " + e.getMessage());
        }
        break;
      case "walkme.sdk.KEY_SYNC_APP":
        try {
          // After 1000 ms the flow switches to IntegrationDialog with a null config, so cancelling
          // its error dialog leads back to PowerModeMenu.
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              switchTo(new IntegrationDialog(presenterContext, presenterContext.getSession().getAppKey(), null));
            }
          }, 1000);
        } catch (Exception e) {
          SdkLog.error(e.getMessage());
        }
        break;
    }
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void onScreenHidden() {
  }

  @Override
  public void onScreenShown() {
    // While the promotions activity is in front, the menu stays hidden so it does not cover that
    // activity.
    Activity activity = ConfigManager.getInstance().getCurrentActivity();
    if (!(activity instanceof WMPromotionsActivity)) {
      showMainMenu(activity);
    }
  }
}
