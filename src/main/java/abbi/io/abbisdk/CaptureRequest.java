package abbi.io.abbisdk;

import java.util.List;

/**
 * A snapshot of a walkthrough in preview or edit for the power-mode panels: its steps and their
 * edit states, the current step, the campaign and where it was linked from.
 */
public class CaptureRequest {
    private final PromotionFlow flow;
    private final boolean hidden;
    private final boolean showSteps;
    private final boolean missing;

    /**
     * @param hidden    the overlay is hidden
     * @param showSteps the step panel is shown
     * @param missing   the current step's target was not found
     */
    public CaptureRequest(PromotionFlow flow, boolean hidden, boolean showSteps, boolean missing) {
        this.flow = flow;
        this.hidden = hidden;
        this.showSteps = showSteps;
        this.missing = missing;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isShowSteps() {
        return showSteps;
    }

    public boolean isMissing() {
        return missing;
    }

    public int getStepCount() {
        return flow.getStepCount();
    }

    public int getCurrentStep() {
        return flow.getStepIndex();
    }

    public int getStepIndex() {
        return flow.getStepIndex();
    }

    public List<PromotionStep> getSteps() {
        return flow.getSteps();
    }

    public PromotionStep getStep() {
        return flow.getCurrentStep();
    }

    /**
     * 1 while the walkthrough has edits (edit colours), else 0.
     */
    public int getColorScheme() {
        return flow.countEditedSteps() > 0 ? 1 : 0;
    }

    public String getCampaignName() {
        return flow.getName();
    }

    public PromotionEnums.PromotionSource getSource() {
        return flow.getPromotionEventsData().getPromotionSource();
    }

    /**
     * The campaign that linked to this one.
     */
    public long getSourceId() {
        return flow.getPromotionEventsData().getTriggeringPromotionId();
    }
}
