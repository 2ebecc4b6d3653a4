/*
 * Drives the edit session of a walkthrough (PromotionFlow) while it runs on the app's screens. The
 * three-argument constructor collects the walkthrough's links, has PromotionManager present it
 * from the given step and registers this presenter as the walkthrough listener. Listener callbacks
 * then send capture requests and true/false flags on the event bus. When a screen is shown the
 * edit menu opens, and its choices switch to a step capture presenter, to an ActionRequest that
 * saves, or to a dialog that saves or discards. The walkthrough field is shared by all these
 * paths, while the step index is read from PromotionManager's last promotion.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Presents the edit menu and the edit dialogs of a walkthrough that is being edited.
 **/
public class PromotionEditPresenter extends BasePresenter implements WalkthroughController.WalkthroughListener, ScreenListener {

    /**
     * Counts onStepShown calls. It starts at 0 and is only incremented, so the can't-find-step
     * dialog appears once, on the 20th call.
     */
    private int failedAttempts;
    private PromotionManager manager;
    /**
     * Stays null when only the one-argument constructor runs; saving then fails with a logged
     * error, and onStart sends no capture request.
     */
    private PromotionFlow walkthrough = null;


    public PromotionEditPresenter(PresenterContext context) {
        super(context);
        this.failedAttempts = 0;
        this.manager = PromotionManager.getInstance();
    }

    /**
     * Links are collected before the step is presented, then this presenter listens to the walkthrough.
     */
    public PromotionEditPresenter(PresenterContext context, PromotionFlow promotion, int promotionIndex) {
        this(context);

        this.walkthrough = promotion;

        notifyPromotionChanged(promotion);
        registerStep(promotion, promotionIndex);
    }

    private void registerStep(PromotionFlow currentWalkthrough, int currentIndex) {
        PromotionManager.getInstance().presentPromotion(currentWalkthrough, currentIndex);
        PromotionManager.getInstance().registerListener(this);
    }

    /**
     * The set starts with the changed promotion's id and is shared by both collect calls. Nothing
     * is collected while the registry has no campaign data.
     */
    private void notifyPromotionChanged(WMPromotionObject changed) {
        Set<Long> processedPromotions = new HashSet<>();
        processedPromotions.add(changed.getPromotionId());
        if (PromotionRegistry.getInstance().getCampaignData() != null) {
            PromotionRegistry.getInstance().getCampaignData().collectLinks(changed, processedPromotions);
            PromotionRegistry.getInstance().getCampaignData().collectActionLinks(changed, processedPromotions);
        }
    }

    /**
     * The last promotion must be a PromotionFlow; otherwise the cast throws, the error is
     * logged and no menu appears.
     */
    private void showEditMenu(final Context context) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

            // The step index is read once when the menu is built, so every choice uses the step
            // shown at that moment. At index 2 (shown as 3/N), recapture and add-before pass 2 and
            // 2, and add-after passes 2 and 3.
            final int stepIndex = ((PromotionFlow) manager.getLastPromotion()).getStepIndex();

            builder.setItems(new String[]{
                    "Recapture step",
                    "Add step before",
                    "Add step after",
                    "Save all edits",
                    "Discard all edits"
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // 1 = recapture, 2 = insert before, 3 = insert after
                    switch (item) {
                        case 0:
                            SdkLog.debug("Recapture step");
                            switchTo(new StepCapturePresenter(PromotionEditPresenter.this.context, walkthrough, stepIndex, stepIndex, 1));
                            break;

                        case 1:
                            SdkLog.debug("Add step before");
                            switchTo(new StepCapturePresenter(PromotionEditPresenter.this.context, walkthrough, stepIndex, stepIndex, 2));
                            break;

                        case 2:
                            SdkLog.debug("Add step after");
                            switchTo(new StepCapturePresenter(PromotionEditPresenter.this.context, walkthrough, stepIndex, stepIndex + 1, 3));
                            break;

                        case 3:
                            SdkLog.debug("Save all edits");
                            saveEdits();
                            closeMenu();
                            break;

                        case 4:
                            SdkLog.debug("Discard all edits");
                            closeMenu();
                            showUnsavedEditsDialog();
                            break;
                    }
                    // Every choice, including recapture and insert, dismisses the dialog and
                    // closes the menu after its own action.
                    dialog.dismiss();
                    closeMenu();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


            // Posting to the main looper lets the dialog be shown when this runs from a non-UI
            // callback; the message line comes from describeStep.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(builder, "Edit", describeStep(walkthrough));
                }
            });

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * Returns the quoted name and 1-based position: name Intro at index 1 of 4 gives "Intro" (2/4)
     * with a trailing space. A non-walkthrough, or a null object whose exception is logged, yields
     * only the opening quote.
     */
    private String describeStep(WMPromotionObject promotionObject) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\"");
        try {
            if (promotionObject.isWalkthrough()) {
                PromotionFlow promotion = (PromotionFlow) promotionObject;

                stringBuilder.append(promotion.getName());
                stringBuilder.append("\"");

                stringBuilder.append(" (");
                stringBuilder.append((promotion.getStepIndex() + 1));
                stringBuilder.append("/");
                stringBuilder.append(promotion.getStepCount());
                stringBuilder.append(") ");
            }

        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * A null walkthrough throws here; the error is only logged.
     */
    private void saveEdits() {
        try {
            ActionRequest request = new ActionRequest(context, walkthrough.getName(), walkthrough.getPromotionId(), walkthrough);
            switchTo(request);
        } catch (Exception e) {
            SdkLog.error("Failed to save edits: %s", e.getMessage());
        }
    }

    private void showEditMenuForCurrentScreen() {
        showEditMenu(ConfigManager.getInstance().getContext());
    }

    private void showCantFindStep() {
        final Context context = ConfigManager.getInstance().getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Both the title and the message cast the last promotion to PromotionFlow, so this dialog
        // expects a walkthrough to be the last promotion. The title shows the step number 1-based.
        builder.setTitle("Can't Find Step - " + (((PromotionFlow) manager.getLastPromotion()).getStepIndex() + 1));
        PromotionStep currentStep = ((PromotionFlow) manager.getLastPromotion()).getCurrentStep();

        if (currentStep != null) {
            // When a step is present, its element must be non-null, since its label is read
            // without a check.
            builder.setMessage("Screen: " + currentStep.getFilterView() + "\nText: " + currentStep.getElement().getLabel());
        }

        // Edit Walk-thru opens the edit menu, whose own dialog is posted to the main thread. The
        // other button only closes the dialog.
        builder.setPositiveButton("Edit Walk-thru", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showEditMenu(context);
            }
        });
        builder.setNegativeButton("ok, got it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Unlike the edit and unsaved-edits dialogs, this one is shown directly rather than posted
        // to the main looper.
        showDialog(builder);
    }

    private void showUnsavedEditsDialog() {
        final Activity context = ConfigManager.getInstance().getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");

        // Saving goes through ActionRequest. Discarding drops the edits by switching to
        // PowerModePresenter with the same walkthrough.
        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveEdits();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switchTo(new PowerModePresenter(PromotionEditPresenter.this.context, walkthrough));
                dialog.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isActive()) {
            context.getEvents().register(this);

            final Activity activity = ConfigManager.getInstance().getContext();
            // Capture is requested only for an edit session, and not while the promotions list
            // activity is in front. A last promotion that is not a walkthrough sends a null
            // payload, and a null last promotion throws here without being caught.
            if (PromotionEditPresenter.this.walkthrough != null &&
                    !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject lastPromotion = PromotionManager.getInstance().getLastPromotion();
                sendEvent(BusEvent.create(lastPromotion.isWalkthrough() ?
                        new CaptureRequest((PromotionFlow) lastPromotion, false, true, false) : null));
            }
        }
    }

    @Override
    public void onWalkthroughStarted(PromotionFlow promotion) {

    }

    @Override
    public void onStepShown(PromotionFlow promotion, PromotionStep step) {
        // The count rises even while inactive. The first 19 shown steps send true, the 20th sends
        // false and shows the can't-find-step dialog, and later calls send nothing.
        failedAttempts++;
        if (isActive()) {
            if (failedAttempts < 20) {
                sendEvent(BusEvent.create(true));
            } else if (failedAttempts == 20) {
                sendEvent(BusEvent.create(false));
                showCantFindStep();
            }
        }
    }

    @Override
    public void onWalkthroughStopped(PromotionFlow promotion) {

    }

    @Override
    public void onStepChanged(PromotionFlow promotion, PromotionStep lastStep, PromotionStep currentStep, CaptureTarget captureTarget) {
        // Each step change and each index change answers with a bus event: false here, and a fresh
        // capture request for the walkthrough below.
        sendEvent(BusEvent.create(false));
    }

    @Override
    public void onStepIndexChanged(PromotionFlow promotion, int promotionIndex) {
        sendEvent(BusEvent.create(new CaptureRequest(promotion, false, true, false)));
    }

    @Override
    public void onScreenShown() {
        showEditMenuForCurrentScreen();
    }

    @Override
    public void onWalkthroughFinished(PromotionFlow promotion) {
        try {
            // Campaign actions are scheduled only for a walkthrough finished without edited steps,
            // and for the manager's last promotion rather than the promotion passed in; any error
            // is logged.
            if (promotion.countEditedSteps() == 0) {
                PromotionManager.getInstance().scheduleCampaignActions(this.manager.getLastPromotion());
            }
        } catch (Exception ex) {
            SdkLog.error("Failed to handle post actions: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onWalkthroughFailed(PromotionFlow promotion) {

    }

    @Override
    public void onScreenHidden() {
        // When the screen hides, a walkthrough gets a capture request with different flags than in
        // onStepIndexChanged. A null last promotion throws here.
        WMPromotionObject lastPromotion = PromotionManager.getInstance().getLastPromotion();
        if (lastPromotion.isWalkthrough()) {
            PromotionFlow promotion = (PromotionFlow) lastPromotion;
            sendEvent(BusEvent.create(new CaptureRequest(promotion, true, false, false)));
        }
    }

    @Override
    public void onBusEvent(String event, Bundle data) {
        super.onBusEvent(event, data);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
