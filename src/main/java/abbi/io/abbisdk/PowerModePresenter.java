/*
 * Runs the preview side of power mode. It shows a chosen promotion as the app would, follows a
 * walkthrough's progress, and offers menus to edit, refresh, stop, exit or simulate. A
 * PROMOTION_CHOSEN bus event either picks one promotion to preview or stores promotion and goal
 * ids for simulation. showPromotion turns on preview mode, registers this presenter for
 * walkthrough callbacks, sends a capture request and asks PromotionManager to decide. Step
 * callbacks count shows in failureCount, which a step change resets; the 20th show opens a
 * not-found dialog. Editing hands off to StepCapturePresenter, and simulation stores state in
 * KeyValueStore before restarting the process.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PowerModePresenter extends BasePresenter implements WalkthroughController.WalkthroughListener, EventBus.BusListener, ScreenListener {
    /**
     * The promotion being previewed. The constructors set it, and refreshCampaign or a
     * single-promotion PROMOTION_CHOSEN event may replace it. refreshCampaign and
     * describePromotion dereference it, so they need it non-null.
     */
    private WMPromotionObject promotion = null;
    private PromotionManager promotionManager = PromotionManager.getInstance();
    /**
     * Counts onStepShown calls since the last showPromotion or onStepChanged; the not-found dialog
     * opens when it reaches 20.
     */
    private int failureCount;

    public PowerModePresenter(PresenterContext context) {
        super(context);
    }

    /**
     * Previews a flow afresh. The UI is hidden first, then the campaign is refetched at once,
     * which stops any running preview and ends in showPromotion with pushMissing set.
     */
    public PowerModePresenter(PresenterContext context, PromotionFlow promotion ) {
        super(context);
        this.promotion = promotion;

        sendEvent(BusEvent.createHidden());
        refreshCampaign();
    }

    /**
     * Resumes a flow at a given step without refetching. StepCapturePresenter returns here when
     * its screen is hidden with no steps edited.
     */
    public PowerModePresenter(PresenterContext context, PromotionFlow promotion, int stepIndex) {
        this(context);

        this.promotion = promotion;
        notifyPromotionSelected(promotion);
        presentAtStep(promotion, stepIndex);
    }

    /**
     * Builds the menu subtitle. For a walkthrough named Tour at step index 1 of 4 the result is
     * "\"Tour\" (2/4) ", with the step shown 1-based and a trailing space. If reading the flow
     * throws, the error is logged and the text built so far is returned.
     */
    private String describePromotion(WMPromotionObject promotion) {
        StringBuilder text = new StringBuilder();
        text.append("\"").append(promotion.getName()).append("\"");

        try {
            if (promotion.isWalkthrough()) {
                PromotionFlow flow = (PromotionFlow) promotion;
                text.append(" (")
                        .append(flow.getStepIndex() + 1)
                        .append("/")
                        .append(flow.getStepCount())
                        .append(") ");
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        return text.toString();
    }

    private void presentAtStep(PromotionFlow promotion, int stepIndex) {
        PromotionManager.getInstance().presentPromotion(promotion, stepIndex);
    }


    /**
     * failureCount is reset so the not-found count starts over. Preview mode and the preview
     * promotion are set before decide() runs. A walkthrough also registers this presenter for step
     * callbacks, while any other promotion sends a null capture request.
     */
    private void showPromotion(WMPromotionObject promotion, boolean pushMissing) {
        failureCount = 0;
        notifyPromotionSelected(promotion);
        // Shown as the app would show it: the SDK's next pass starts the preview promotion.
        SdkStatus.getInstance().setPreviewMode(true);
        PromotionRegistry.getInstance().setPreviewPromotion(promotion);

        Boolean isDisplayAllowed = PromotionManager.getInstance().isWithinImpressionLimits(promotion, ResetHandler.getInstance().getImpressionStats());
        CaptureRequest captureRequest = null;

        if (promotion.isWalkthrough()) {
            PromotionFlow flow = (PromotionFlow) promotion;
            // When impression limits rule the flow out, it is presented from step 0 directly
            // instead of being left to decide().
            if (!isDisplayAllowed){
                PromotionManager.getInstance().presentPromotion(flow, 0);
            }
            // pushMissing comes from the caller: true after a campaign refresh, false when a
            // promotion was chosen from the list.
            captureRequest = new CaptureRequest(flow, false, true, pushMissing);
            PromotionManager.getInstance().registerListener(this);

        }

        sendEvent(BusEvent.create(captureRequest));
        PromotionManager.getInstance().decide();
    }

    /**
     * Confirming records that the warning was shown, so later edits from editWalkthrough or the
     * not-found dialog go straight to the step edit menu. The dialog is always shown from the main
     * looper.
     */
    private void showEditWarning(final Context context) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialogBuilder.setTitle("Edit with Caution!");
        dialogBuilder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        dialogBuilder.setPositiveButton("Got it", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The flag is set before the edit menu opens, so the warning is not shown
                    // again even if opening the menu fails.
                    PowerModePresenter.this.context.getAppDefinition().setEditWarningShown(true);

                    dialog.dismiss();
                    showStepEditMenu(context);
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder);
            }
        });
    }

    /**
     * Holds the comma-joined id list built in onBusEvent, such as "12,34,"; the simulate menu's
     * Cancel removes it again.
     */
    private void saveSimulatedPromotions(String promotions) {
        KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
    }

    private void notifyPromotionSelected(WMPromotionObject promotion) {
        Set<Long> promotions = new HashSet<>();
        promotions.add(promotion.getPromotionId());

        if (PromotionRegistry.getInstance().getCampaignData() != null) {
            PromotionRegistry.getInstance().getCampaignData().collectLinks(promotion, promotions);
            PromotionRegistry.getInstance().getCampaignData().collectActionLinks(promotion, promotions);
        }
    }

    /**
     * Requires the last promotion to be a PromotionFlow. Both callers reach this only behind an
     * isStepEditable check. The step index is read when the menu is built, not when an item is
     * picked.
     */
    private void showStepEditMenu(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        final int stepIndex = ((PromotionFlow) promotionManager.getLastPromotion()).getStepIndex();

        dialogBuilder.setItems(new String[]{"Recapture step", "Add step before", "Add step after"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int actionType = 0; // 0 - none, 1 - replace, 2 - insert before, 3 - insert after
                    // Example: at step index 2, "Add step after" gives newStepIndex 3 with
                    // actionType 3, while replace and insert-before keep 2. StepCapturePresenter
                    // gets the original index to return to and the new one as the edit position.
                    int newStepIndex = stepIndex;

                    switch (which) {
                        case 0:
                            SdkLog.debug("Recapture step");
                            actionType = 1;
                            break;
                        case 1:
                            SdkLog.debug("Add step before");
                            actionType = 2;
                            break;
                        case 2:
                            SdkLog.debug("Add step after");
                            actionType = 3;
                            newStepIndex++;
                            break;
                    }
                    
                    dialog.dismiss();
                    PowerModePresenter.this.switchTo(new StepCapturePresenter(PowerModePresenter.this.context, (PromotionFlow) PowerModePresenter.this.promotion, stepIndex, newStepIndex, actionType));
                    PowerModePresenter.this.stopPreview();
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(dialogBuilder, "Edit", describePromotion(PowerModePresenter.this.promotion));
            }
        });
    }

    private void saveSimulatedGoalIds(String goalIds) {
        KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS", goalIds);
    }

    /**
     * A step is editable only when the last promotion is a walkthrough whose events data is not
     * locked and which is not active. Any exception during the check counts as not editable.
     */
    private boolean isStepEditable() {
        boolean isEditable = false;

        try{
            WMPromotionObject promotion = promotionManager.getLastPromotion();
            if (promotion != null && promotion.isWalkthrough()) {
                PromotionFlow flow = (PromotionFlow) promotion;
                if (!flow.getPromotionEventsData().isLocked()
                        && !flow.isActive()) {
                    isEditable = true;
                }
            }
        } catch (Exception ex){
            SdkLog.error(ex.getLocalizedMessage());
        }

        return isEditable;
    }

    /**
     * Opens on the current activity and drops the first item when the step cannot be edited. Any
     * failure while building the dialog is logged and no menu appears.
     */
    private void showPreviewMenu() {
        try {
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
            final String[] items = new String[]{"Edit Walk-Thru", "Refresh Campaign", "Stop Preview", "Exit Power Mode"};
            boolean isStepEditable = isStepEditable();

            dialogBuilder.setItems(isStepEditable ? items : Arrays.copyOfRange(items, 1, items.length), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Without the edit item the list is shifted by one
                        if (!isStepEditable) {
                            which++;
                        }

                        // Example: with editing hidden, tapping "Refresh Campaign" at position 0
                        // becomes 1 after the shift and runs refreshCampaign.
                        switch (which) {
                            case 0:
                                editWalkthrough();
                                break;
                            case 1:
                                SdkLog.debug("showSelectAdminActionDialog - Refresh campaign");
                                refreshCampaign();
                                break;
                            // Both of the last two items stop the preview first. Stop Preview then
                            // returns to the power mode menu, while Exit Power Mode leaves power
                            // mode entirely.
                            case 2:
                                SdkLog.debug("Stop preview");
                                stopPreview();
                                switchTo(new PowerModeMenu(context));
                                break;
                            case 3:
                                SdkLog.debug("showSelectAdminActionDialog - Exit Power Mode");
                                stopPreview();
                                exitPowerMode();
                                break;
                        }

                        dialog.dismiss();
                    } catch (Exception e){
                        SdkLog.error(e.getMessage());
                    }
                }
            });

            dialogBuilder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


            showDialog(dialogBuilder, "Preview", describePromotion(promotion));
        } catch (Exception ex){
            SdkLog.error(ex.getMessage());
        }
    }

    /**
     * Refetches the previewed promotion by id, using the session's app id and token, and stops the
     * preview and shows a loading dialog meanwhile. Each callback hides the loading dialog.
     * Failure shows an error dialog. Success replaces the held promotion with the fetched copy of
     * the same id, also saving it to ElementStore; if none matches, the old one is kept. Either
     * way it is then previewed.
     */
    private void refreshCampaign() {
        // With no context there is no session to read the app id and token from, so nothing is
        // fetched.
        if (context == null) {
            return;
        }

        stopPreview();
        PromotionService promotionService = new PromotionService();
        showLoadingDialog();
        promotionService.getPromotions(String.valueOf(promotion.getPromotionId()), context.getSession().getAppId(), context.getSession().getAuthToken(), new PromotionService.PromotionsCallback() {
            @Override
            public void onFailure() {
                hideLoading();
                showCampaignsError();
            }

            @Override
            public void onSuccess(ArrayList<WMPromotionObject> promotions) {
                hideLoading();

                for (WMPromotionObject promotion : promotions) {
                    if (promotion.getPromotionId() == PowerModePresenter.this.promotion.getPromotionId()) {
                        ElementStore.getInstance().save(promotion);
                        PowerModePresenter.this.promotion = promotion;
                        break;
                    }
                }

                // Posted to the main looper, so showPromotion's events and manager calls run there
                // whatever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        showPromotion(PowerModePresenter.this.promotion, true);
                    }
                });
            }
        });
    }

    /**
     * Offers two restarts. As a new user, stored state is wiped except the kept keys and a fresh
     * simulate device id is written. With past activity, the app restarts with stored data
     * untouched. Cancel removes the stored simulated promotion and goal ids and returns to the
     * power mode menu.
     */
    private void showSimulateMenu() {
        try {
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

            dialogBuilder.setItems(new String[]{"Simulate as new user", "Simulate my past activity"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            SdkLog.debug("Simulate as new user");
                            // The store is cleared before the new device id is written. Clearing
                            // afterwards would erase it, as it would the session and the choices,
                            // which are kept.
                            String[] kept = {"POWER_MODE_SESSION", "POWER_MODE_SIMULATE_PROMOTIONS", "POWER_MODE_SIMULATE_GOALS_IDS"};
                            Object[] values = new Object[kept.length];
                            for (int i = 0; i < kept.length; i++) {
                                values[i] = KeyValueStore.getInstance().get("WalkMeUser", kept[i]);
                            }
                            KeyValueStore.getInstance().clear();
                            for (int i = 0; i < kept.length; i++) {
                                KeyValueStore.getInstance().put("WalkMeUser", kept[i], values[i]);
                            }
                            // The trackers and the session handler are reset along with the store
                            // before the restart.
                            CtaTracker.getInstance().clearPreviousSession();
                            GoalTracker.getInstance().reset();
                            SessionHandler.getInstance().clear();

                            // The id is "simulate_" plus a random UUID, so each new-user
                            // simulation gets a distinct id; the installation id is removed as
                            // well.
                            String simulateDeviceId = "simulate_" + UUID.randomUUID().toString();
                            KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID", simulateDeviceId);
                            KeyValueStore.getInstance().remove("WalkMeUser", "installation_id");
                            // The restart waits 150 ms on a handler for the current thread's
                            // looper; restartApp then ends the process.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = ConfigManager.getInstance().getCurrentActivity();
                                    restartApp(activity);
                                }
                            }, 150);
                            break;
                        case 1:
                            SdkLog.debug("Simulate my past activity");
                            restartApp(ConfigManager.getInstance().getCurrentActivity());
                            break;
                    }
                    dialog.dismiss();
                }
            });

            dialogBuilder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KeyValueStore.getInstance().remove("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                    KeyValueStore.getInstance().remove("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                    KeyValueStore.getInstance().commit();

                    dialog.dismiss();
                    PowerModePresenter.this.switchTo(new PowerModeMenu(context));
                }
            });

            showDialog(dialogBuilder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.");
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * With no context the warning is skipped. Otherwise it appears until it has been confirmed
     * once.
     */
    private void editWalkthrough() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();

        if (context == null || context.getAppDefinition().isEditWarningShown()) {
            showStepEditMenu(activity);
        } else {
            showEditWarning(activity);
        }
    }

    /**
     * Opens from onStepShown on the 20th show. The title is 1-based, so step index 4 gives "Can't
     * Find Step - 5". The screen and text lines appear only when the flow has a current step, and
     * the edit button only when isStepEditable holds.
     */
    private void showStepNotFoundDialog() {
        final Context context = ConfigManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialogBuilder.setTitle("Can't Find Step - " + (((PromotionFlow) promotionManager.getLastPromotion()).getStepIndex() + 1));

        PromotionStep step = ((PromotionFlow) promotionManager.getLastPromotion()).getCurrentStep();
        if (step != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Screen: ").append(step.getFilterView()).append("\n");
            sb.append("Text: ").append(step.getElement().getLabel());
            dialogBuilder.setMessage(sb.toString());
        }

        if (isStepEditable()) {
            dialogBuilder.setPositiveButton("Edit Walk-thru", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Follows the same warning-or-menu rule as editWalkthrough, using the current
                    // activity captured above as the dialog context.
                    if (PowerModePresenter.this.context == null || PowerModePresenter.this.context.getAppDefinition().isEditWarningShown()) {
                        showStepEditMenu(context);
                    } else {
                        showEditWarning(context);
                    }
                }
            });
        }

        dialogBuilder.setNegativeButton("ok, got it", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        showDialog(dialogBuilder);
    }

    private void showCampaignsError() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialogBuilder.setTitle("Failed to get campaigns list");

        dialogBuilder.setNegativeButton("OK", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        showDialog(dialogBuilder);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration and the event happen only while active. Outside the promotions list
        // activity, an already-set promotion sends an event with no capture request.
        if (isActive()) {
            context.getEvents().register(this);

            final Activity activity = ConfigManager.getInstance().getCurrentActivity();
            if (promotion != null && !(activity instanceof WMPromotionsActivity)) {
                sendEvent(BusEvent.create(null));
            }
        }
    }

    @Override
    public void onWalkthroughStarted(PromotionFlow promotion) {
    }

    @Override
    public void onStepShown(PromotionFlow promotion, PromotionStep step) {

        // Counted before the active check, so shows while inactive still count toward the limit.
        failureCount++;

        if (!isActive()) {
            return;
        }

        // After 20 attempts the step is reported as not found
        if (failureCount < 20) {
            sendEvent(BusEvent.create(true));
        } else if (failureCount == 20) {
            sendEvent(BusEvent.create(false));
            showStepNotFoundDialog();
        }
    }

    @Override
    public void onStepChanged(PromotionFlow promotion, PromotionStep previous, PromotionStep current, CaptureTarget target) {
        // A step change means the step was found, so the count restarts and the searching state is
        // cleared.
        failureCount = 0;
        sendEvent(BusEvent.create(false));
    }

    /**
     * Schedules a relaunch of the app's launch activity through AlarmManager 100 ms ahead, then
     * finishes the task's activities and exits the process. A null activity, package manager or
     * launch intent returns without restarting. Any other exception is logged and the app keeps
     * running.
     */
    public void restartApp(Activity activity) {
        if (activity == null) return;

        try {
            PackageManager pm = activity.getPackageManager();
            if (pm == null) return;

            Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) return;

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same fixed request
            // code, so only the latest relaunch is scheduled.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity,
                    223344,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            // Schedule a relaunch shortly after the process is killed
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    pendingIntent
            );

            activity.finishAffinity();

            Runtime.getRuntime().exit(0);

        } catch (Exception e) {
            SdkLog.error("Error reset app for simulate: " + e.getMessage());
        }
    }

    @Override
    public void onBusEvent(String eventType, final Bundle data) {
        super.onBusEvent(eventType, data);

        try {
            switch (eventType) {
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    // When the promotions list activity goes away, control returns to the power
                    // mode menu.
                    switchTo(new PowerModeMenu(context));
                    break;
                case "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN":
                    // State 1 previews a single chosen promotion, and state 2 stores the chosen
                    // promotion and goal ids for simulation; any other state is ignored.
                    final long[] promotionIds = data.getLongArray("promotions");
                    final long[] goalIds = data.getLongArray("goals");
                    final int state = data.getInt("state");

                    switch (state) {
                        case 1:
                            if (promotionIds != null) {
                                // A preview starts only for exactly one id with campaign data
                                // loaded. The UI is hidden first, and the lookup and showPromotion
                                // run 500 ms later on the main looper.
                                if (promotionIds.length == 1) {
                                    if (PromotionRegistry.getInstance().getCampaignData() != null) {
                                        sendEvent(BusEvent.createHidden());
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PowerModePresenter.this.promotion = ElementStore.getInstance().getPromotionById(promotionIds[0]);
                                                showPromotion(PowerModePresenter.this.promotion, false);
                                            }
                                        }, 500);
                                    }
                                }
                            }
                            break;
                        case 2: {

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Ids are joined with a trailing comma, so [12, 34] becomes
                                    // "12,34,"; a null array leaves the builder empty.
                                    StringBuilder promotionIdsBuilder = new StringBuilder();
                                    if (promotionIds != null) {
                                        for (long id : promotionIds) {
                                            promotionIdsBuilder.append(id).append(",");
                                        }
                                    }
                                    saveSimulatedPromotions(promotionIdsBuilder.toString());

                                    StringBuilder goalIdsBuilder = new StringBuilder();
                                    if (goalIds != null) {
                                        for (long id : goalIds) {
                                            goalIdsBuilder.append(id).append(",");
                                        }
                                    }
                                    saveSimulatedGoalIds(goalIdsBuilder.toString());

                                    showSimulateMenu();
                                }
                            }, 500);
                            break;
                        }
                    }
                    break;
                case "walkme.sdk.KEY_SHOUTOUT_STARTED": {
                    // A zero id is ignored. A walkthrough gets a capture request and this
                    // presenter as its step listener. Any other promotion, or an id ElementStore
                    // does not find, gets an event without a capture request.
                    long promotionId = data.getLong("walkme.sdk.PROMOTION_ID");

                    if (promotionId != 0) {
                        WMPromotionObject promotion = ElementStore.getInstance().getPromotionById(promotionId);
                        PreviewMessage message = null;

                        if (promotion != null && promotion.isWalkthrough()) {
                            PromotionManager.getInstance().registerListener(this);
                            message = BusEvent.create(new CaptureRequest((PromotionFlow) promotion, false, true, true));
                        } else {
                            message = BusEvent.create(null);
                        }

                        sendEvent(message);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWalkthroughStopped(PromotionFlow promotion) {

    }

    @Override
    public void onWalkthroughFinished(PromotionFlow promotion) {
        try {
            // Campaign follow-up actions are scheduled only for a flow that finished with no
            // edited steps; any failure is logged.
            if (promotion.countEditedSteps() == 0){
                PromotionManager.getInstance().scheduleCampaignActions(promotion);
            }
        } catch (Exception ex){
            SdkLog.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onStepIndexChanged(PromotionFlow promotion, int stepIndex) {
        // The request is built on the calling thread and sent from the main looper.
        final CaptureRequest request = new CaptureRequest(promotion, false, true, false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendEvent(BusEvent.create(request));
            }
        });
    }

    @Override
    public void onWalkthroughFailed(PromotionFlow promotion) {

    }

    @Override
    public void onScreenShown() {
        // Returning to any screen except the promotions list opens the preview menu.
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if (activity instanceof WMPromotionsActivity) {
            return;
        }

        showPreviewMenu();
    }

    @Override
    public void onScreenHidden() {
        // Sends a capture request for the last promotion when it is a walkthrough; any other
        // promotion sends nothing.
        WMPromotionObject promotion = PromotionManager.getInstance().getLastPromotion();
        if (promotion != null && promotion.isWalkthrough()) {
            PromotionFlow flow = (PromotionFlow) promotion;
            sendEvent(BusEvent.create(new CaptureRequest(flow, true, false, false)));
        }
    }

}
