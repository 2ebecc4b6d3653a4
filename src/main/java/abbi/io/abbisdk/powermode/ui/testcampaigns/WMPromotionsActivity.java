/*
 * Builds one list screen from a state number in the intent, keeping labels and actions aligned by
 * position: the adapter shows the labels, and a tap runs the action at that row's position. In
 * states 1 and 2 a tap toggles an id into chosenPromotions or chosenGoals, and onDestroy posts
 * those ids together. In state 5 a tap posts that screen or element at once and finishes. The
 * chosen flag, set on either path, tells onDestroy not to post the list-gone event.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.ActivityState;
import abbi.io.abbisdk.ElementItem;
import abbi.io.abbisdk.ElementStore;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PowerModeMenuAdapter;
import abbi.io.abbisdk.PowerModeMenuHandler;
import abbi.io.abbisdk.ScreenItem;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Power mode's lists, by "activity_state": 1 campaigns to preview, 2 campaigns and goals to
 * simulate (checked, then Done), 3 app info, 5 captured screens and elements (those found on the
 * current screen checked). A choice is posted on the bus; leaving without one posts the list gone.
 */
public class WMPromotionsActivity extends Activity {

    /**
     * Indexed by list position, in step with labels; a null entry makes that row do nothing when
     * tapped.
     */
    private final List<Runnable> actions = new ArrayList<>();
    private final ArrayList<Long> chosenPromotions = new ArrayList<>();
    private final ArrayList<Long> chosenGoals = new ArrayList<>();
    private int state;
    /**
     * Set once a choice has been posted, so onDestroy skips the gone event.
     */
    private boolean chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to state 1.
        state = getIntent().getIntExtra("activity_state", 1);
        final ListView list = new ListView(this);
        if (state == 3) {
            setContentView(list);
            ArrayList<Pair<String, String>> rows = new ArrayList<>();
            rows.add(new Pair<>("App", ActivityState.getInstance().getAppName()));
            rows.add(new Pair<>("App version", ActivityState.getInstance().getAppVersion()));
            rows.add(new Pair<>("SDK version", ActivityState.getInstance().getSdkVersion()));
            rows.add(new Pair<>("WalkMe Logs", "Send the SDK's log to the console"));
            rows.add(new Pair<>("Sync app", "Send the app icon and fonts"));
            list.setAdapter(new PowerModeMenuAdapter(this, rows, new PowerModeMenuHandler()));
            // State 3 sets no actions or click listener here, and its chosen lists stay empty, so
            // leaving this state always posts the gone event.
            return;
        }
        List<String> labels = new ArrayList<>();
        // Positions to pre-check in state 5; each is taken as labels.size() just before the row's
        // label is added, which is that row's index.
        final List<Integer> checked = new ArrayList<>();
        if (state == 1 || state == 2) {
            for (final WMPromotionObject promotion : ElementStore.getInstance().getPromotions()) {
                labels.add(promotion.getName());
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Tapping a row twice removes its id again, so only rows left selected are
                        // reported.
                        toggle(chosenPromotions, promotion.getPromotionId());
                    }
                });
            }
        }
        // In state 2 the promotion rows come first and the goal rows follow them.
        if (state == 2) {
            for (final ScreenItem goal : ElementStore.getInstance().getGoals()) {
                labels.add("Goal: " + goal.getName());
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        toggle(chosenGoals, Long.parseLong(goal.getId()));
                    }
                });
            }
        }
        if (state == 5) {
            for (final ScreenItem screen : ElementStore.getInstance().getScreens()) {
                if (screen.isHighlighted()) {
                    checked.add(labels.size());
                }
                labels.add("Screen: " + screen.getName());
                actions.add(post("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", "screen", screen.getName()));
            }
            for (final ElementItem element : ElementStore.getInstance().getElements()) {
                if (element.isChecked()) {
                    checked.add(labels.size());
                }
                labels.add(element.getName());
                // An element without a payload gets a null action, which keeps labels and actions
                // aligned but makes the row do nothing.
                actions.add(element.getPayload() == null ? null
                        : post("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", "element", element.getId()));
            }
        }
        // State 1 rows carry no check marks; a tap there runs the action and finishes.
        list.setChoiceMode(state == 1 ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, state == 1 ? android.R.layout.simple_list_item_1
                : state == 2 ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_checked, labels));
        for (int position : checked) {
            list.setItemChecked(position, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Runnable action = actions.get(position);
                // In multiple-choice mode the tap has already flipped the mark, so it is set back
                // to whether the row is in checked.
                if (state == 5) {
                    // The marks tell what was found; a tap does not change them.
                    list.setItemChecked(position, checked.contains(position));
                }
                if (action == null) {
                    return;
                }
                action.run();
                // State 2 stays open after a tap so several rows can be toggled; state 5 actions
                // finish on their own.
                if (state == 1) {
                    finish();
                }
            }
        });
        if (state != 2) {
            setContentView(list);
            return;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the list all the space the Done button does not take.
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        page.addView(done);
        setContentView(page);
    }

    private static void toggle(List<Long> ids, long id) {
        // Because id is a long, this calls remove(Object) on the boxed value, not remove(int
        // index); it returns false when the id is absent, and the id is then added.
        if (!ids.remove(id)) {
            ids.add(id);
        }
    }

    private Runnable post(final String key, final String name, final String value) {
        return new Runnable() {
            @Override
            public void run() {
                // Set before finish so the later onDestroy does not also post the gone event.
                chosen = true;
                Bundle args = new Bundle();
                args.putString(name, value);
                EventBus.getInstance().post(key, args);
                finish();
            }
        };
    }

    /**
     * Leaving the campaign lists reports the choice (state 1 and 2).
     */
    @Override
    protected void onDestroy() {
        // Toggling an id on and then off again leaves both lists empty, which counts as no choice,
        // so the gone event is posted instead.
        if ((state == 1 || state == 2) && !(chosenPromotions.isEmpty() && chosenGoals.isEmpty())) {
            chosen = true;
            Bundle args = new Bundle();
            args.putLongArray("promotions", toArray(chosenPromotions));
            args.putLongArray("goals", toArray(chosenGoals));
            args.putInt("state", state);
            EventBus.getInstance().post("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", args);
        }
        if (!chosen) {
            EventBus.getInstance().post("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", null);
        }
        super.onDestroy();
    }

    private static long[] toArray(List<Long> ids) {
        long[] out = new long[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }
}
