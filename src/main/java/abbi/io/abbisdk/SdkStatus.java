package abbi.io.abbisdk;

import java.util.Random;

/**
 * The SDK's mode flags: restricted (this device is sampled out, so campaigns are not triggered by
 * key), active, and the power-mode preview, edit and goal-simulation modes.
 */
public class SdkStatus {

    private static SdkStatus instance;
    private final double sample = new Random().nextDouble();
    private boolean restricted;
    private boolean active;
    private boolean previewMode;
    private boolean editMode;
    private boolean goalSimulation;

    public static synchronized SdkStatus getInstance() {
        if (instance == null) {
            instance = new SdkStatus();
        }
        return instance;
    }

    /**
     * The device takes part when its random sample falls under the rate (0 to 1) the app
     * definition gives; outside it the SDK runs restricted.
     */
    public void applySamplingRate(double rate) {
        restricted = sample >= rate;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isGoalSimulationEnabled() {
        return goalSimulation;
    }

    public void setGoalSimulationEnabled(boolean enabled) {
        goalSimulation = enabled;
    }
}
