package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;
import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * PromotionManager handles all of the promotions that appear in the client's application.
 * Using this class, a promotion can be activated, discarded based on its trigger type
 * or additional schema parameters.
 */
public class PromotionManager implements WalkthroughController.WalkthroughListener, EventBus.BusListener, PromotionFragment.PromotionListener {


    public static boolean triggerWhenRestricted;
    private static WalkthroughRunner walkthroughRunner;
    private static PromotionManager instance;
    private final TaskRunner executor;
    // Static screen flag.
    private boolean screenStatic = true;
    private boolean configurationChanged = false;
    private long pendingPromotionId;
    private PromotionEnums.PromotionSource pendingTrigger;
    private String pendingTriggeringCampaignType;
    private long pendingTriggeringPromotionId;
    private boolean launcherShowing;
    private PromotionFragment currentFragment;
    private WalkthroughController walkthroughController;
    private WalkthroughController.WalkthroughListener powerModeListener;
    private WMPromotionObject lastPromotion;
    private long launcherPromotionId;
    private boolean promotionDrawing = false;
    private PromotionFlow pendingCampaign;
    private SpotlightBuilder overlay = null;
    private ABBI.WMCampaignInfoListener campaignInfoListener;
    private boolean dataPending = false;

    public PromotionManager() {
        executor = ResetHandler.getInstance().getTaskRunner();
        launcherShowing = false;
        registerToBusEvents();
        // No data at construction means decideNow waits for DATA_FETCHED.
        dataPending = PromotionRegistry.getInstance().getCampaignData() == null;
        // The runner is static, so each new manager replaces the one the static pause and resume
        // calls act on.
        walkthroughRunner = new WalkthroughRunner();
    }

    /**
     * Get an instance of {@link PromotionManager}
     *
     * @return the shared PromotionManager instance
     */
    public static synchronized PromotionManager getInstance() {
        if (instance == null) {
            instance = new PromotionManager();
        }

        return instance;
    }

    /**
     * @param promotion   A Walkthrough object
     * @param checkInput  whether a step that contains an input also matches
     * @return A single relevant step in the walkthrough, if one exists
     */
    private Integer findMatchingStepIndex(PromotionFlow promotion, boolean checkInput) {
        try {
            String currentView = SessionTracker.getInstance().getCurrentView();
            for (int index = 0; index < promotion.getStepCount(); index++) {
                PromotionStep promotionStep = promotion.getStep(index);

                boolean hasInput = false;

                if (null != promotionStep) {
                    hasInput = null != promotionStep.getElement() && promotionStep.getElement().isInput();
                }

                // A step matches when it lies on the current screen, or, with checkInput, when its
                // element is an input field. In both cases its target orientation must equal the
                // device's. Only the first matching index is returned.
                if (promotionStep != null && ((checkInput && hasInput) || (promotionStep.getFilterView() != null && promotionStep.getFilterView().equals(currentView))) && ViewUtils.getOrientation() == promotionStep.getElement().getData().getOrientation()) {
                    return index;
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

        // Null, not -1, means no step matched. Callers test for null.
        return null;

    }

    private void prepareAndShow(final PromotionFlow promotion, ElementCheck result) {
        try {
            View targetView = result.getView();
            ViewGroup wrapperView = result.getWrapperView();
            ViewGroup scrolledContainer = result.getScrolledContainer();
            int scrollOffset = result.getScrollOffset();
            CaptureTarget holder = result.getCaptureTarget();
            final Activity currentActivity = ConfigManager.getInstance().getCurrentActivity();

            // Set the triggers relevant view as the promotions observed view.
            promotion.setHost(new ViewHighlight(currentActivity, targetView));

            promotion.setScrollParent(wrapperView);
            promotion.setOffset(scrollOffset);
            promotion.setStepData(holder);
            promotion.setScrollView(scrolledContainer);

            if (!promotion.getCurrentStep().isHighlight()) {
                // Show promotion right away if obscuring is not needed.
                showPromotion(promotion);
            } else {
                //Put a layer on the promotion's view, so no interaction will be possible.
                //Once the user touches it - show the promotion.
                watchOverlay(promotion, result.getView());
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    private void showStepWithElement(final PromotionFlow promotion, CaptureTarget target) {
        try {
            final Activity currentActivity = ConfigManager.getInstance().getCurrentActivity();

            promotion.setStepData(target);
            ElementInfo elementInfo = target.getElementInfo();
            promotion.setHost(new ViewHighlight(currentActivity, target.getElementCheck().getView(), elementInfo.getFrame()));

            showPromotion(promotion);

        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    /**
     * Sets a listener for click that will show the promotion on any down-touch event
     *
     * @param promotion  The promotion
     * @param dataView Spotlighted View
     */
    private void watchOverlay(final PromotionFlow promotion, View dataView) {
        // Only one overlay exists at a time. The previous one is removed before a new one is
        // built.
        if (null != overlay) {
            overlay.removeOverlay();
        }

        // set the overlay of promotion campaign
        overlay = new SpotlightBuilder(promotion, dataView, new SpotlightBuilder.SpotlightListener() {
            @Override
            public void onTargetClicked() {
                try {
                    StepElement stepElement = promotion.getCurrentStep().getElement();
                    // A touch on the overlay counts as the current step's own action. The fragment
                    // is null because none is shown yet.
                    onPromotionAction(null, promotion, stepElement.getCta(), stepElement.getCtaId());

                    if (overlay != null) {
                        overlay.removeOverlay();
                        overlay = null;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onTooltipDismissed() {
                if (null != walkthroughController) {
                    walkthroughController.playCurrentStep();
                }
                if (overlay != null) {
                    overlay.removeOverlay();
                    overlay = null;
                }
            }

            @Override
            public void onViewRemoved() {
                if (null != overlay) {
                    overlay.removeOverlay();
                    overlay = null;
                }
            }
        });
    }

    /**
     * Sets up dependencies for the promotion fragment and attaches it.
     */
    private void attachFragment(PromotionFragment fragment) {
        // The launcher fragment is never stored as currentFragment, so dismissFragment and
        // dismissAll leave it open. Every fragment still reports to this manager.
        if (!fragment.getTag().equals(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER)) {
            currentFragment = fragment;
        }
        fragment.setListener(this);
    }

    /**
     * Determines which state should the promotion be started in, and if it is even possible to run it.
     *
     * @param impressionStats limitations to check against.
     */
    @WorkerThread
    private synchronized void decideNow(ResetHandler.ImpressionStats impressionStats) {

        // Nothing is evaluated until DATA_FETCHED clears this flag. The flag starts true when the
        // registry had no data at construction.
        if (dataPending) {
            SdkLog.verbose("decide() stopped. data wasn't fetched yet.");
            return;
        }

        handleLaunchers();

        // A parked campaign is retried on every pass before the walkthrough and static-screen
        // checks. It is cleared only once a step matches the current screen, and the pass ends
        // either way.
        if(!PromotionFragment.isRunning() && hasPendingCampaign()) {
            if (tryShowStep(pendingCampaign)) {
                pendingCampaign = null;
            }
            return;
        }

        if(isWalkthroughRunning()) {
            SdkLog.verbose("decide() stopped. walkthrough running.");
            return;
        }

        if (!screenStatic) {
            SdkLog.verbose("decide() stopped. screen is not static.");
            return;
        }

        // The pending id is cleared only when the start succeeds. Otherwise it is retried on the
        // next pass, unless showPendingPromotion threw and reset it.
        if (!PromotionFragment.isRunning() && hasPendingPromotion() && showPendingPromotion()) {
            pendingPromotionId = 0;
            return;
        }

        // clean up the stored promotions after a configuration change
        if (configurationChanged) {
            PromotionRegistry.getInstance().cleanUp();
            configurationChanged = false;
        }

        // Short-circuit order: a dynamic promotion is tried only when no fragment runs and no
        // static promotion was started.
        if (!PromotionFragment.isRunning() && !tryPresentStatic() && tryPresentDynamic(impressionStats)) {
            SdkLog.verbose("Dynamic promotion shown");
        }
    }

    /**
     * Checks that enough time passed since both given times.
     *
     * @param screenStartTime    - time of the current screen.
     * @param previousScreenTime - time of the previous screen.
     * @return true if both times are set and at least 1.5 units lie between each of them and now - otherwise false.
     */
    private boolean hasEnoughTimeElapsed(long screenStartTime, long previousScreenTime) {
        long currentTime = ViewUtils.getCurrentTime();
        // The long differences are compared with the double 1.5, so in practice each gap must be
        // at least 2 units. With now 10, previous 8 and screen start 9, the first gap is 2 and
        // passes, but the second is 1 and fails. A zero in either argument means "not set" and
        // always gives false.
        return (0 != previousScreenTime) && (0 != screenStartTime) && (((currentTime - previousScreenTime) >= 1.5 && ((currentTime - screenStartTime) >= 1.5)));
    }

    /**
     * Checks the promotion against the impression limits of the session.
     * If it exceeds them - it should not be shown.
     *
     * @param promotion the promotion to decide on
     * @return true if conditions are ok, false otherwise.
     */
    boolean isWithinImpressionLimits(WMPromotionObject promotion, ResetHandler.ImpressionStats impressionStats) {
        WMPromotionObject.TriggerType triggerType = promotion.getTrigger();
        PromotionEnums.PromotionSource promotionSource = promotion.getPromotionEventsData().getPromotionSource();

        long count = 0;
        boolean withinLimits = true;
        try {

            if (triggerType == WMPromotionObject.TriggerType.STATIC) {
                count = impressionStats.getStaticImpressions();
            } else if (triggerType == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                count = impressionStats.getHappyMomentImpressions();
            }

            // The containsKey check keeps a missing id from unboxing a null Integer. An absent id
            // counts as 0.
            int promotionImpressionsInSession = impressionStats.getPromotionImpressions().containsKey(promotion.getPromotionId()) ? impressionStats.getPromotionImpressions().get(promotion.getPromotionId()) : 0;

            JSONObject entireConfig = ConfigManager.getInstance().getConfig().getJson();

            // Triggers other than STATIC and HAPPY_MOMENT keep count 0 against a max of 1, so they
            // always pass the type limit.
            long maxImpressions = 1; //the most generic case
            long apiTriggerMaxValue = 1; //the none-api case.
            if (promotionSource == PromotionEnums.PromotionSource.TRIGGER_API) {
                //special case for API triggers.
                apiTriggerMaxValue = entireConfig.optInt("max_session_api_imps", 100000);
            }

            if (triggerType == WMPromotionObject.TriggerType.STATIC) {
                maxImpressions = entireConfig.optInt("max_session_static_imps", 3);
            } else if (triggerType == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
                maxImpressions = entireConfig.optInt("max_session_happy_moment_imps", 1);
            }

            // Both limits are strict. With the static default of 3, counts 0 to 2 pass and 3
            // fails. Outside the API source the per-promotion cap is 1, so only a promotion not yet
            // shown this session passes.
            withinLimits = count < maxImpressions && promotionImpressionsInSession < apiTriggerMaxValue;

        } catch (Exception e) {
            SdkLog.error("error for promotion type: %s. error: %s", promotion.getCls(), e.getMessage());
        }

        // This stays true when the body throws, so a missing config or stats error does not block
        // the promotion. The source lookup above runs outside the try and can still throw to the
        // caller.
        return withinLimits;
    }

    private boolean hasLauncherFragment(Activity activity) {
        return (null != activity && activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_LAUNCHER) != null);
    }

    /**
     * Helper method that makes sure that the promotion is ready before its shown to the user.
     *
     * @param promotion the promotion to show
     */
    private void showPromotion(WMPromotionObject promotion) {
        ABPromotionLoader.showPromotionIfPossible(promotion, new ABPromotionLoader.LoaderCallback() {
            @Override
            public void onLoadFailed() {
                promotionDrawing = false;
            }

            @Override
            public void onPromotionReady(PromotionFragment fragment, WMPromotionObject promotion) {
                attachFragment(fragment);
                if (null != promotion) {
                    // Forced promotions are not marked seen.
                    if (!promotion.getPromotionEventsData().isForced()) {
                        PromotionRegistry.getInstance().getCampaignData().removePromotion(promotion.getPromotionId());
                    }

                    // notify listeners that the promotion started.
                    Bundle b = new Bundle();
                    b.putLong("walkme.sdk.PROMOTION_ID", promotion.getPromotionId());
                    EventBus.getInstance().post("walkme.sdk.KEY_SHOUTOUT_STARTED", b);

                    // Walkthrough impressions are sent from onWalkthroughStarted instead.
                    if (!promotion.isWalkthrough()) {
                        // Send promotion impression
                        sendImpression(promotion);
                    }

                    // Keep track on when was this promotion seen by the user
                    saveSeenTimestamp(promotion);
                }
            }
        });
    }

    /**
     * Performs dynamic campaign checking
     *
     * @param impressionStats limitations to check against.
     */
    private boolean tryPresentDynamic(ResetHandler.ImpressionStats impressionStats) {
        try {
            if (isPromotionFragmentShown()) {
                SdkLog.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning()");
                return false;
            }

            WMPromotionObject promotion = PromotionRegistry.getInstance().getBestPromotion();
            if (promotion == null) {
                return false;
            }

            if (!isWithinImpressionLimits(promotion, impressionStats)) {
                SdkLog.verbose("tryPresentingDynamicCampaigns() stopped. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                return false;
            }

            boolean hadActivity = hasEnoughTimeElapsed(impressionStats.getScreenStartTime(), impressionStats.getPreviousScreenTime());

            if (!hadActivity) {
                SdkLog.verbose("tryPresentingDynamicCampaigns() stopped. hadNoActivityAtAll=%s.", hadActivity);
                return false;
            }

            int viewRootCount = ConfigManager.getInstance().getViewRootCount();
            //if a popup is on, don't present another one
            if (viewRootCount > 1) {
                SdkLog.verbose("tryPresentingDynamicCampaigns() stopped. viewRootCount=%s. max allowed is %s", viewRootCount, 1);
                return false;
            }

            //in order to show we need to get a token - let's see
            boolean successfullyGettingToken = ImpressionLimiter.getInstance().tryAcquire(promotion.getPromotionId());
            if (!successfullyGettingToken) {
                SdkLog.verbose("tryPresentingDynamicCampaigns() stopped. unsuccessful result.");
                return false;
            }

            // the user must have spent enough time in the app, unless the algorithm is bypassed
            boolean didUserSpentEnoughTimeInApp = ActivityState.getInstance().getTimeInApp() > ResetHandler.minTimeInApp;
            if (!didUserSpentEnoughTimeInApp && !ResetHandler.getInstance().shouldBypassAlgo()) {
                SdkLog.debug("startSampling() stopped before sampling. didUserSpentEnoughTimeInApp='false' && mShouldBypassAlgo='false'.");
                return false;
            }

            //Do not show popup if keyboard is open.
            if (ConfigManager.getInstance().isKeyboardVisible()) {
                return false;
            }

            // Dynamic promotions are always started with the HAPPY_MOMENT source.
            startPromotion(promotion, PromotionEnums.PromotionSource.HAPPY_MOMENT);
            return true;
        } catch (Exception e) {
            SdkLog.error("tryPresentingDynamicCampaigns() error: " + e.getMessage());
        }
        return false;
    }

    private boolean hasPendingPromotion() {
        return pendingPromotionId != 0;
    }

    private boolean hasPendingCampaign() {
        return null != pendingCampaign;
    }

    private boolean showPendingPromotion() {
        try {
            //a promotion was requested and needs to be presented now.
            if (pendingPromotionId != 0) {
                WMPromotionObject promotion = PromotionRegistry.getInstance().getPromotionById(pendingPromotionId);
                // In preview mode the promotion comes from ElementStore instead of the registry.
                if(SdkStatus.getInstance().isPreviewMode()) {
                    promotion = ElementStore.getInstance().getPromotionById(pendingPromotionId);
                }
                promotion.getPromotionEventsData().setTriggeringPromotionId(pendingTriggeringPromotionId);
                promotion.getPromotionEventsData().setTriggeringCampaignType(pendingTriggeringCampaignType);
                return startPromotion(promotion, pendingTrigger);
            }

        } catch (Exception e) {
            // A null lookup or other failure lands here. The pending id and drawing flag are reset
            // so the same request is not retried forever.
            SdkLog.error("Error: " + e.getMessage());
            pendingPromotionId = 0;
            promotionDrawing = false;
        }

        return false;
    }

    private boolean tryPresentStatic() {
        try {
            //let's try to find matches among the static campaigns
            List<WMPromotionObject> promotions = PromotionRegistry.getInstance().getCampaignData().getStaticPromotions();
            if (promotions.isEmpty()) {
                return false;
            }

            for (int i = 0; i < promotions.size(); i++) {
                //find a matching promotion.
                WMPromotionObject promotion = promotions.get(i);

                ResetHandler.ImpressionStats stats = ResetHandler.getInstance().getImpressionStats();
                boolean entityMatchesRequiredScenarios = isWithinImpressionLimits(promotion, stats);

                if (!entityMatchesRequiredScenarios) {
                    SdkLog.verbose("tryPresentingStaticCampaigns() skip promotion. isLessThenMaxPromotionsAllowedInSession()='false'. pass conditions but exceeded position decide limit.");
                    continue;
                }
                //could an impression actually happen?
                boolean hasImpressionTimeSlotNow = ImpressionLimiter.getInstance().tryAcquire(promotion.getPromotionId());
                if (!hasImpressionTimeSlotNow) {
                    SdkLog.debug("tryPresentingStaticCampaigns() stopped. unsuccessful result.");
                    continue;
                }
                //We can't show promotion if there's an active fragment or a keyboard is visible
                boolean isKeyboardVisible = ConfigManager.getInstance().isKeyboardVisible();
                if (isPromotionFragmentShown() || isKeyboardVisible || promotionDrawing) {
                    SdkLog.debug("decide() stopped. %s is set to true.", "ABPromotionFragment.isRunning() || " +
                            "mIsKeyboardVisible = " +  isKeyboardVisible +  " || " +
                            "mIsInProcessOfDrawingPromotion = " + promotionDrawing);
                    return false;
                }

                if (!promotion.isWalkthrough()) {
                    // This stays true until the load fails, an action arrives, dismissAll runs or
                    // showing a pending promotion throws. While set, no other static promotion is
                    // started.
                    promotionDrawing = true;
                    startPromotion(promotion, PromotionEnums.PromotionSource.STATIC);
                    return true;
                }

                PromotionFlow promotionFlow = (PromotionFlow) promotion;
                if (promotionFlow.getStepCount() > 0) {
                    Integer step = findMatchingStepIndex(promotionFlow, false);
                    if (step != null && tryShowStep(promotionFlow)) {
                        // The loop returns right after removing, so the index shift cannot skip an
                        // element. The walkthrough leaves the list the registry returned for this
                        // pass.
                        promotions.remove(i);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("tryPresentingStaticCampaigns() error: " + e.getMessage());
        }

        return false;
    }

    private void handleLaunchers() {
        try {
            List<WMPromotionObject> greetings = PromotionRegistry.getInstance().getCampaignData().getLauncherPromotions();
            // Without launchers this returns early, except in preview mode, where a preview
            // promotion may still be shown.
            if (greetings.isEmpty() && !SdkStatus.getInstance().isPreviewMode()) {
                return;
            }

            Activity appActivity = ConfigManager.getInstance().getCurrentActivity();
            // The flag is recomputed from the fragment manager on every pass. It is not trusted
            // from earlier passes.
            launcherShowing = hasLauncherFragment(appActivity);

            if (!launcherShowing) {

                // A preview promotion takes precedence over regular launchers and is started once,
                // with its own stored source; then it plays as the app would.
                if (hasPreviewPromotion()) {
                    WMPromotionObject promotion = PromotionRegistry.getInstance().getPreviewPromotion();
                    if (startPromotion(promotion, promotion.getPromotionEventsData().getPromotionSource())) {
                        PromotionRegistry.getInstance().setPreviewPromotion(null);
                    }
                    return;
                }

                //show the first launcher that may be shown
                for (int i = 0; i < greetings.size(); i++) {
                    WMPromotionObject greeting = greetings.get(i);
                    // The first launcher granted a limiter token is shown. The rest wait for a
                    // later pass.
                    boolean hasResources = ImpressionLimiter.getInstance().tryAcquire(greeting.getPromotionId());
                    if (hasResources) {
                        launcherPromotionId = greeting.getPromotionId();
                        startPromotion(greeting, PromotionEnums.PromotionSource.STATIC);
                        launcherShowing = true;
                        return;
                    }
                }
            } else {
                //dismiss the shown launcher if it may no longer be shown
                if (!hasPreviewPromotion()) {
                    // The shown launcher must keep getting a token on each pass. A refusal marks
                    // it dismissed and asks for its destruction over the bus.
                    boolean hasResources = ImpressionLimiter.getInstance().tryAcquire(launcherPromotionId);
                    if (!hasResources) {
                        launcherShowing = false;
                        PromotionRegistry.getInstance().setLauncherDismissed(true);

                        Bundle bundle = new Bundle();
                        // This bundle uses the key "PROMOTION_ID", unlike the
                        // "walkme.sdk.PROMOTION_ID" key of the start event.
                        bundle.putLong("PROMOTION_ID", launcherPromotionId);
                        EventBus.getInstance().post("walkme.sdk.DESTROY_LAUNCHER_PROMOTION", bundle);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean hasPreviewPromotion() {
        return null != PromotionRegistry.getInstance().getPreviewPromotion() && SdkStatus.getInstance().isPreviewMode();
    }

    private boolean isWalkthroughRunning() {
        return null != walkthroughController;
    }

    private boolean isPromotionFragmentShown() {
        Activity appActivity = ConfigManager.getInstance().getCurrentActivity();
        // Callers run this inside try blocks. A null current activity throws there and ends the
        // attempt with false.
        return appActivity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH) != null;
    }

    // ---------------------------------------- Public Interface  ----------------------------------

    public void schedulePromotion(long promotionId, PromotionEnums.PromotionSource trigger, long triggeringPromotionId, String triggeringCampaignType) {
        // An id of 0 means nothing is pending, so 0 cannot be scheduled.
        pendingPromotionId = promotionId;
        pendingTrigger = trigger;
        pendingTriggeringPromotionId = triggeringPromotionId;
        pendingTriggeringCampaignType = triggeringCampaignType;

        // Close previous promotion if it was sent from Trigger API
        if (pendingTrigger == PromotionEnums.PromotionSource.TRIGGER_API && (null != lastPromotion) && !lastPromotion.isWalkthrough()) {
            EventTracker.trackCtaClick(lastPromotion, -1L, "abbi://close");
        }

        //dismiss everything that's running
        dismissAll();
        // the pending promotion is shown by the next pass, this one unless the screen is in transition
        decide();
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener listener) {
        campaignInfoListener = listener;
    }

    /**
     * @param listener Add a listener to walkthrough
     */
    public void addListener(WalkthroughController.WalkthroughListener listener) {
        if (walkthroughController != null) {
            walkthroughController.addListener(listener);
        }
    }

    /**
     * A power-mode presenter follows the walkthrough that runs and those started after it (null
     * ends that).
     */
    public void registerListener(WalkthroughController.WalkthroughListener listener) {
        powerModeListener = listener;
        addListener(listener);
    }

    @Override
    public void onWalkthroughStarted(PromotionFlow promotion) {
        sendImpression(promotion);
    }

    @Override
    public void onStepShown(PromotionFlow promotion, PromotionStep promotionStep) {

    }

    @Override
    public void onStepChanged(final PromotionFlow promotion, PromotionStep lastStep, final PromotionStep stepToBeChangedTo, final CaptureTarget target) {
        if (target != null) {
            // Targets that need a delay are shown 300 ms later on the main thread. Others are
            // shown right away if an element check exists.
            if (target.needsDelay()) {

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showStepWithElement(promotion, target);
                    }

                }, 300);
            } else {
                if (target.getElementCheck() != null) {
                    prepareAndShow(promotion, target.getElementCheck());
                } else {
                    SdkLog.error("onMoveFromStepToStepWithElement(): failed to play step !!!");
                }

            }

            // The display count and step-change tracking run for any non-null target, even when
            // the step could not be shown.
            stepToBeChangedTo.getPromotionEventsData().setDisplayCount(stepToBeChangedTo.getPromotionEventsData().getDisplayCount() + 1);
            EventTracker.trackStepImpression(promotion, stepToBeChangedTo, lastStep);
        }
    }

    @Override
    public void onPromotionShown(PromotionFragment promotion, WMPromotionObject promotionFlow) {

    }

    @Override
    public void onPromotionAction(final PromotionFragment fragment, final WMPromotionObject promotion, final String action, final long ctaId) {
        // The fragment reference and drawing flag are cleared before the click is handled, so a
        // follow-up promotion is not blocked.
        currentFragment = null;
        promotionDrawing = false;
        PromotionActions.handleClick(ctaId, action, promotion, new PromotionActions.PromotionCallback() {
            @Override
            public void onWalkthroughStep() {
                if (promotion.isWalkthrough()) {
                    try {
                        PromotionFlow promotionFlow = (PromotionFlow) promotion;
                        PromotionStep promotionStep = walkthroughController.getCurrentStep();
                        // A tracking failure is ignored so that the walkthrough still advances to
                        // the next step.
                        int stepUpdated = promotionStep.getPromotionEventsData().isUpdated() ? 1 : 0;
                        EventTracker.trackStepClick(promotionFlow, promotionStep, walkthroughController.getPreviousStep(), stepUpdated);
                    } catch (Exception e) {
                    }
                    if (walkthroughController != null) {

                        walkthroughController.nextStep();
                    }
                }
            }

            @Override
            public void onPromotionLink(String clickType) {
                EventTracker.trackCtaClick(promotion, ctaId, clickType);
            }

            @Override
            public void onAction(String link) {
                if (promotion.isWalkthrough()) {
                    // A link action from a walkthrough ends the whole walkthrough before it is
                    // tracked.
                    dismissAll();
                }
                EventTracker.trackCtaClick(promotion, ctaId, link);
                // A popup, dialog or survey ends with its action; its post actions follow.
                if (!promotion.isWalkthrough() && !promotion.isLauncher() && !SdkStatus.getInstance().isPreviewMode()) {
                    scheduleCampaignActions(promotion);
                }
            }
        });
    }

    /**
     * Check if the campaign has a post action and call it
     *
     * @param promotion The campaign
     */
    public void scheduleCampaignActions(final WMPromotionObject promotion) {

        // Run the post actions after a short delay
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one. The post actions run 500 ms later.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (promotion != null) {
                        boolean isSafeStart = false;
                        for (int i = 0; i < promotion.getActions().size(); i++) {
                            PromotionAction action = promotion.getActions().get(i);
                            // Only actions in the "post_action" group are handled. Other groups
                            // are ignored.
                            if (action.getGroup().equals("post_action")) {
                                long promotionId = promotion.getPromotionId();
                                if (action.getType().equals("SAFE_START")) {
                                    String link = action.getValue();
                                    if (PromotionActions.isPromotionLink(link)) {
                                        dismissAll();
                                        PromotionActions.handleLinkedPromotion(link, PromotionEnums.PromotionSource.CONNECT_TO_CAMPAIGN, promotionId, promotion.getCls().getName());
                                    } else if (PromotionActions.isSafeStartLink(link)) {
                                        dismissAll();
                                        PromotionActions.handleSafeStart(link, PromotionEnums.PromotionSource.CONNECT_TO_CAMPAIGN, promotionId, promotion.getCls().getName());
                                    }
                                    // This is set for any SAFE_START action, even when its value
                                    // is neither a linked promotion nor a safe start.
                                    isSafeStart = true;
                                } else if (action.getType().equals("CLIENT_CALLBACK")) {
                                    if (null != campaignInfoListener) {
                                        // The attribute maps are copied into new HashMaps, so the
                                        // listener gets its own maps.
                                        WMCampaignInfo campaignData = new WMCampaignInfo(ActivityState.getInstance().getSessionId(), promotion.getLastCta(),
                                                String.valueOf(promotion.getLastCtaId()), String.valueOf(promotionId), new HashMap<>(ActivityState.getInstance().getUserData().getStrings()), new HashMap<>(ActivityState.getInstance().getUserData().getInts()));
                                        campaignInfoListener.onCampaignDismissed(campaignData);
                                    }
                                }
                            }
                        }

                        //forget the finished walkthrough unless a safe start action was handled
                        if (!isSafeStart && walkthroughController != null && promotion.isWalkthrough() && promotion.getPromotionId() == walkthroughController.getPromotionId()) {
                            walkthroughController = null;
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error(e.getMessage());
                }
            }
        }, 500);

    }

    @Override
    public void onBusEvent(final String key, Bundle b) {
        // Bus work runs on the task runner, not on the posting thread. The handlers and decideNow
        // therefore share that runner.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SdkLog.debug("onBroadcastEvent() run() = called with key: %s", key);
                switch (key) {
                    case "walkme.sdk.WALKTHROUGH_CALL_DISMISS":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_WALKTHROUGH_CALL_DISMISS");
                        dismissAll();
                        break;
                    case "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED":
                        // wait with decide() until the current transition is done
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_SAFE_START_URL_EXECUTED");
                        // decideNow stops at the static-screen check until FINISHED_TRANSITION sets
                        // this back.
                        screenStatic = false;
                        break;

                    case "walkme.sdk.BUS_KEY_FINISHED_TRANSITION":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_FINISHED_TRANSITION");
                        screenStatic = true;
                        if (null != walkthroughRunner) {
                            walkthroughRunner.resume();
                        }
                        break;

                    case "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_CONFIGURATION_CHANGE");
                        // decideNow consumes this flag by cleaning up the registry once.
                        configurationChanged = true;

                        if (walkthroughController != null) {
                            walkthroughController.playCurrentStep();
                        } else {
                            PromotionRegistry.getInstance().refresh();
                        }

                        break;
                    case "walkme.sdk.ACTIVITY_PAUSED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_ACTIVITY_PAUSED");
                        // The next decide pass recomputes this from the fragment manager anyway.
                        launcherShowing = false;
                        break;
                    case "walkme.sdk.UI_CHANGED":
                        SdkLog.debug("onBroadcastEvent() called with event: Events.BUS_KEY_UI_CHANGED");
                        // The screen settled after a change: it may suit a campaign now.
                        decideNow(ResetHandler.getInstance().getImpressionStats());
                        break;

                    case "walkme.sdk.DESTROY_ALL_CAMPAIGNS":
                        try {
                            // This waits 100 ms on the runner thread before removing the overlay.
                            java.lang.Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }

                        // There is no break here, so after the overlay is removed execution falls
                        // into the PROMOTION_DESTROYED case, which ends the switch. The overlay
                        // field is not nulled here.
                        if(null != overlay) {
                            overlay.removeOverlay();
                        }

                    case "walkme.sdk.PROMOTION_DESTROYED":
                        // A linked campaign takes over only while it plays: its end lets the
                        // others come again.
                        if (b != null && lastPromotion != null && lastPromotion.getPromotionId() == b.getLong("promotion_id")) {
                            PromotionRegistry.getInstance().setActive(true);
                        }
                        break;

                    case "walkme.sdk.DATA_FETCHED":
                        dataPending = false;
                        break;
                    // Any key without its own case starts a decision pass with fresh impression
                    // stats.
                    default:
                        SdkLog.debug("onBroadcastEvent() called with event: Events.DEFAULT");
                        decideNow(ResetHandler.getInstance().getImpressionStats());
                        break;
                }
            }
        });
    }

    /**
     * Closes the current promotion fragment and forgets it
     */
    public void dismissFragment(boolean fragmentBack) {
        if (null != currentFragment) {
            currentFragment.dismiss(fragmentBack);
            currentFragment = null;
        }
    }

    public boolean presentPromotion(PromotionFlow promotionFlow, int startStep) {
        //can't show if a fragment is running already
        if (PromotionFragment.isRunning()) {
            dismissAll();
            pendingCampaign = promotionFlow;
            return false;
        }

        // Only one walkthrough controller exists at a time. A second request while one runs
        // returns false and is dropped.
        if (walkthroughController == null) {
            walkthroughController = new WalkthroughController(this);
            walkthroughController.addListener(powerModeListener);
            walkthroughController.startWalkThrough(promotionFlow, startStep);
            lastPromotion = promotionFlow;
            return true;
        }

        return false;
    }

    public boolean startPromotion(WMPromotionObject promotion, PromotionEnums.PromotionSource promotionOrigin) {

        // Save the source in the promotion object.
        promotion.getPromotionEventsData().setPromotionSource(promotionOrigin);

        if (promotion.isWalkthrough()) {
            PromotionFlow promotionFlow = (PromotionFlow) promotion;
            boolean result = tryShowStep(promotionFlow);
            // A forced walkthrough with no step matching the current screen still starts, from
            // step 0.
            if (!result && promotion.getPromotionEventsData().isForced()) {
                result = presentPromotion(promotionFlow, 0);
            }
            return result;
        } else if (promotion.isLauncher()) {
            PromotionRegistry.getInstance().setLauncher(promotion);
        } else {
            PromotionRegistry.getInstance().setActivePromotion(promotion);
            lastPromotion = promotion;
        }

        showPromotion(promotion);
        return true;
    }

    private boolean tryShowStep(PromotionFlow promotion) {
        // Find the step that matches the current screen
        Integer step = findMatchingStepIndex(promotion, true);
        if (step != null) {
            PromotionStep promotionStep = promotion.getStep(step);
            // Starting past the first step marks the event state RELEVANT. Step 0 keeps DEFAULT.
            promotionStep.getPromotionEventsData().setEventState((step > 0) ? PromotionEnums.EventState.RELEVANT : PromotionEnums.EventState.DEFAULT);
            presentPromotion(promotion, step);
            // This is true whenever a step matched, whatever presentPromotion returned.
            return true;
        }
        return false;
    }

    /**
     * Runs {@link #decideNow(ResetHandler.ImpressionStats)} on the task runner
     * with the current impression stats.
     */
    public void decide() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // decideNow is synchronized, so passes from here and from bus events never overlap.
                decideNow(ResetHandler.getInstance().getImpressionStats());
            }
        });
    }

    /**
     * @param promotion The walkthrough
     */
    @Override
    public void onWalkthroughStopped(PromotionFlow promotion) {
        EventTracker.trackPromotionClick(promotion, "DISMISS_602");
    }

    /**
     * @param promotion the walkthrough
     * @param index     the index of the step
     */
    @Override
    public void onStepIndexChanged(PromotionFlow promotion, int index) {
        SdkLog.info("WT onTryPlayingStep");
    }

    @Override
    public void onPromotionRemoved(PromotionFragment promotionFragment, WMPromotionObject promotion) {
        dismissFragment(true);
        if (walkthroughController != null)
            walkthroughController.playCurrentStep();
    }

    public void resumeWalkthroughRunner() {
        if (null != walkthroughRunner) {
            walkthroughRunner.resume();
        }
    }

    /**
     * @param walkthrough the walkthrough that has failed
     */
    @Override
    public void onWalkthroughFailed(PromotionFlow walkthrough) {
        // In preview mode a failed walkthrough stays on screen. Its end is tracked either way, once:
        // outside preview mode by the stop that dismissAll makes (onWalkthroughStopped).
        if (!SdkStatus.getInstance().isPreviewMode()) {
            dismissAll();
        } else {
            EventTracker.trackPromotionClick(walkthrough, "DISMISS_602");
        }
    }

    /**
     * Clears the walkthrough view and nullifies the current promotion
     */
    public void dismissAll() {
        // This does not touch the overlay or the launcher fragment.
        dismissFragment(true);
        lastPromotion = null;
        promotionDrawing = false;
        if (null != walkthroughController) {
            walkthroughController.stopWalkThrough();
            walkthroughController = null;
        }
    }

    /**
     * @param walkthrough The walkthrough that as just finished
     */
    @Override
    public void onWalkthroughFinished(PromotionFlow walkthrough) {
        try {
            // Post actions run only outside preview mode.
            if (!SdkStatus.getInstance().isPreviewMode()) {
                scheduleCampaignActions(walkthrough);
            }

        } catch (Exception e) {
            SdkLog.error("Failed to handle post actions: " + e.getLocalizedMessage());
        }

        EventTracker.trackPromotionClick(walkthrough, "abbi://ok");
    }

    /**
     * Sends the impression of the promotion and counts it
     */
    private void sendImpression(WMPromotionObject promotionObject) {
        try {
            if (SdkStatus.getInstance().isPreviewMode()) {
                return;
            }

            // walkthroughs and launchers send their impression only once
            if (promotionObject.isWalkthrough() || promotionObject.isLauncher()) {
                if (promotionObject.wasImpressionSent()) {
                    return;
                }
                promotionObject.setImpressionSent();
            }

            EventTracker.trackPromotionImpression(promotionObject);

            // Forced promotions, launchers and safe starts are tracked but not counted toward
            // display counts or session limits.
            if (!promotionObject.getPromotionEventsData().isForced() &&
                    !promotionObject.isLauncher() && promotionObject.getPromotionEventsData().getPromotionSource() != PromotionEnums.PromotionSource.SAFE_START) {

                long promotionId = promotionObject.getPromotionId();

                SdkLog.debug("sendPromotionImp: increment display count for promotion id = %s", promotionId);
                KeyValueStore.getInstance().incrementDisplayCount(promotionId);

                ResetHandler.getInstance().recordImpression(promotionId, promotionObject.getTrigger());

                PromotionRegistry.getInstance().incrementImpressions(promotionId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores the time at which the promotion was seen
     *
     * @param promotion promotion object to be saved
     */
    private void saveSeenTimestamp(WMPromotionObject promotion) {
        long seenTimestamp = System.currentTimeMillis();
        // The time is stored in milliseconds, keyed by the promotion id as a string.
        KeyValueStore.getInstance().put("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promotion.getPromotionId()), seenTimestamp);
    }

    static void pauseRunner() {
        if (null != walkthroughRunner) {
            walkthroughRunner.pause();
        }
    }

    static void resumeRunner() {
        if (null != walkthroughRunner) {
            walkthroughRunner.resume();
        }
    }

    private void registerToBusEvents() {
        EventBus.getInstance().register(this, "walkme.sdk.UI_CHANGED",
                "walkme.sdk.WALKTHROUGH_CALL_DISMISS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED",
                "walkme.sdk.BUS_KEY_FINISHED_TRANSITION",
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.ACTIVITY_PAUSED",
                "walkme.sdk.DESTROY_ALL_CAMPAIGNS",
                "walkme.sdk.PROMOTION_DESTROYED");
    }

    public WMPromotionObject getLastPromotion() {
        return lastPromotion;
    }
 }
