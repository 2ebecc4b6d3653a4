package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Power mode after a restart with a simulation in place: goals reached are announced, and the
 * power user can stop simulating.
 */
public class LoggedInPresenter extends BasePresenter {

    public LoggedInPresenter(PresenterContext context) {
        super(context);
    }

    @Override
    protected void onStart() {
        SdkStatus.getInstance().setGoalSimulationEnabled(
                KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS") != null);
        context.getEvents().register(this);
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        showDialog(new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("Simulating")
                .setMessage("Campaigns and goals are simulated.")
                .setPositiveButton("Stop Simulate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopSimulation();
                    }
                })
                .setNegativeButton("Continue", null));
    }

    void stopSimulation() {
        KeyValueStore store = KeyValueStore.getInstance();
        store.remove("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
        store.remove("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
        store.commit();
        SdkStatus.getInstance().setGoalSimulationEnabled(false);
        switchTo(new PowerModeMenu(context));
    }

    @Override
    public void onBusEvent(String key, Bundle args) {
        super.onBusEvent(key, args);
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(key) && args != null && activity != null) {
            Toast.makeText(activity, "Goal reached: " + args.getString("goalName"), Toast.LENGTH_SHORT).show();
        }
    }
}
