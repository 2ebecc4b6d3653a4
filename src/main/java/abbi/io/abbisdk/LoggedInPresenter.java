package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Power mode after a restart with a simulation in place: the campaigns chosen to simulate are the
 * ones the SDK plays, for this user as the restart left it (new, or with the past activity), and
 * the goals chosen are announced when reached. The power user can stop simulating.
 */
public class LoggedInPresenter extends BasePresenter implements ScreenListener {

    private static final String STORE = "WalkMeUser";
    private final List<String> goalNames = new ArrayList<>();
    private JSONArray campaigns;
    private CampaignData simulated;
    private boolean applying;

    public LoggedInPresenter(PresenterContext context) {
        super(context);
    }

    @Override
    protected void onStart() {
        final List<String> promotionIds = ids("POWER_MODE_SIMULATE_PROMOTIONS");
        final List<String> goalIds = ids("POWER_MODE_SIMULATE_GOALS_IDS");
        SdkStatus.getInstance().setGoalSimulationEnabled(!goalIds.isEmpty());
        context.getEvents().register(this);
        EventBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED");
        PromotionService service = new PromotionService();
        String appId = context.getSession().getAppId();
        String token = context.getSession().getAuthToken();
        if (!promotionIds.isEmpty()) {
            service.getPromotions(null, appId, token, new PromotionService.PromotionsCallback() {
                @Override
                public void onSuccess(ArrayList<WMPromotionObject> list) {
                    JSONArray chosen = new JSONArray();
                    for (WMPromotionObject promotion : list) {
                        if (promotionIds.contains(String.valueOf(promotion.getPromotionId()))) {
                            chosen.put(promotion.getJson());
                        }
                    }
                    campaigns = chosen;
                    simulate();
                }

                @Override
                public void onFailure() {
                    sendEvent(BusEvent.create(false, "Couldn't load the campaigns to simulate", false));
                }
            });
        }
        if (!goalIds.isEmpty()) {
            service.getGoals(appId, token, new PromotionService.GoalsCallback() {
                @Override
                public void onGoalsLoaded(List<GoalObject> goals) {
                    for (GoalObject goal : goals) {
                        if (goalIds.contains(goal.getId())) {
                            goalNames.add(goal.getName());
                        }
                    }
                }

                @Override
                public void onGoalsFailed() {
                    sendEvent(BusEvent.create(false, "Couldn't load the goals to simulate", false));
                }
            });
        }
        showMenu();
    }

    /**
     * The stored "12,34," list.
     */
    private static List<String> ids(String key) {
        String stored = KeyValueStore.getInstance().getString(STORE, key);
        List<String> ids = new ArrayList<>();
        if (stored != null) {
            for (String id : stored.split(",")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The app's definition with the chosen campaigns in place of its own; until the definition
     * has come, its arrival (DATA_FETCHED) brings this again.
     */
    private synchronized void simulate() {
        AppDefinition definition = ConfigManager.getInstance().getConfig();
        if (campaigns == null || definition == null || applying) {
            return;
        }
        try {
            applying = true;
            PromotionRegistry.getInstance().load(withCampaigns(definition, campaigns), false);
            simulated = PromotionRegistry.getInstance().getCampaignData();
        } catch (Exception e) {
            SdkLog.error("Simulation failed: " + e.getMessage());
        } finally {
            applying = false;
        }
    }

    /**
     * The app's definition with the given campaigns in place of its own.
     */
    static JSONObject withCampaigns(AppDefinition definition, JSONArray campaigns) throws JSONException {
        JSONObject json = new JSONObject(definition.getJson().toString());
        json.put("*", campaigns);
        return json;
    }

    /**
     * Campaigns are simulated: the app's definition then comes in with none of its own
     * (ConfigManager), and only the chosen ones play once simulate() puts them in.
     */
    static boolean simulatesCampaigns() {
        return !ids("POWER_MODE_SIMULATE_PROMOTIONS").isEmpty();
    }

    private void showMenu() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        dismissDialogs();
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

    /**
     * The choices are dropped and the app's own campaigns come back.
     */
    void stopSimulation() {
        boolean ownCampaignsOut = simulatesCampaigns();
        KeyValueStore store = KeyValueStore.getInstance();
        store.remove(STORE, "POWER_MODE_SIMULATE_PROMOTIONS");
        store.remove(STORE, "POWER_MODE_SIMULATE_GOALS_IDS");
        store.commit();
        SdkStatus.getInstance().setGoalSimulationEnabled(false);
        campaigns = null;
        AppDefinition definition = ConfigManager.getInstance().getConfig();
        if (ownCampaignsOut && definition != null) {
            PromotionRegistry.getInstance().load(definition.getJson(), false);
        }
        switchTo(new PowerModeMenu(context));
    }

    @Override
    public void onBusEvent(String key, Bundle args) {
        super.onBusEvent(key, args);
        if ("walkme.sdk.DATA_FETCHED".equals(key) && PromotionRegistry.getInstance().getCampaignData() != simulated) {
            simulate();
        }
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(key) && args != null && activity != null
                && goalNames.contains(args.getString("goalName"))) {
            final String text = "Goal reached: " + args.getString("goalName");
            context.onMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ConfigManager.getInstance().getCurrentActivity(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onScreenShown() {
        showMenu();
    }

    @Override
    public void onScreenHidden() {
    }
}
