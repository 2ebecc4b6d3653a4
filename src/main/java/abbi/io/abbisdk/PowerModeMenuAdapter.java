/*
 * Feeds a list menu from key/value string pairs, building each row in code as a padded
 * RelativeLayout with a title stacked over a value. getView makes a fresh row when none is
 * recycled, otherwise finds the row's two text views again by id, then fills them from the pair at
 * that position. A row whose key is the logs key or "Sync app" also gets a right-aligned button
 * that forwards clicks to the listener. titleView and valueView are shared fields that each
 * getView call points at the current row before filling it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PowerModeMenuAdapter extends BaseAdapter {


    /**
     * Callbacks for the two action buttons; each click handler calls one of these only while the
     * adapter's listener field is non-null.
     */
    public interface MenuActionListener {
        void onSendLogsClicked();
        void onSyncClicked();
    }

    private Context context;
    // -> will be pairs <key,value>
    private ArrayList<Pair<String,String>> items;
    /**
     * Refers to the title of whichever row createRowView last built or getView last recycled, not
     * to one fixed row, so it is only valid right after getView re-points it.
     */
    private TextView titleView;
    private TextView valueView;
    private RelativeLayout rowLayout;
    private MenuActionListener listener;



    /**
     * The list is stored by reference without copying, so getCount and getView read whatever it
     * holds at call time. The handler argument must be assignable to MenuActionListener, since it
     * lands in that field.
     */
    public PowerModeMenuAdapter(Context context, ArrayList<Pair<String,String>> items, PowerModeMenuHandler listener){

        this.context = context;
        this.items = items;
        this.listener = listener;
    }


    /**
     * Besides returning the row, this overwrites the shared titleView and valueView fields with
     * the new row's text views. Both get fixed ids so a recycled row can be searched for them
     * later; the placeholder texts are always replaced in getView.
     */
    private RelativeLayout createRowView(){

        int dp5 = ViewUtils.dpToPx(5);
        int dp8 = ViewUtils.dpToPx(8);

        rowLayout = new RelativeLayout(context);
        // Keeps focus on the row itself, so its text views and any action button added later do
        // not take focus away from the list item.
        rowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        rowLayout.setPadding( dp8, dp5, dp8, dp5);

        LinearLayout rowInnerLayout = new LinearLayout(context);
        ViewGroup.LayoutParams rowInnerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowInnerLayout.setOrientation(LinearLayout.VERTICAL);
        rowInnerLayout.setPadding(dp5, dp5, dp5, dp5);
        rowInnerLayout.setLayoutParams(rowInnerLayoutParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("App Info title");
        // Forces left-to-right layout for the title only; if the compat call throws, the error is
        // logged and the row is still built.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);

        }catch (Throwable e){
            SdkLog.error(e.getMessage());
        }

        // The style is applied before color and size, so the two later calls override whatever the
        // style sets.
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        titleView.setTextColor(Color.parseColor(Defaults.MENU_TITLE_COLOR));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(titleParams);

        rowInnerLayout.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Integer division rounds an odd pixel count down, e.g. a dp5 of 13 px gives a top padding
        // of 6 px.
        valueView.setPadding(0,dp5/2,0,0);
        valueView.setText("App Info value");
        valueView.setTextColor(Color.parseColor(Defaults.MENU_VALUE_COLOR));
        valueView.setTextSize(12);

        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        valueView.setLayoutParams(valueParams);

        rowInnerLayout.addView(valueView);

        rowLayout.addView(rowInnerLayout);

        return rowLayout;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports the same id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Both branches leave titleView and valueView pointing into the row being returned, which
        // the fill step below relies on.
        if (view == null){
            view = createRowView();
        } else{
            titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            valueView = view.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);

        }


        // The pair's first value is the title and its second the value line.
        Pair<String,String> item = items.get(position);
        titleView.setText(item.first);
        valueView.setText(item.second);

        // add view for logs and sync

        Button actionButton = null;
        View.OnClickListener clickListener = null;
        RelativeLayout.LayoutParams params = null;
        // A null key throws a NullPointerException here. Both button branches use a RelativeLayout
        // rule and a cast to RelativeLayout, which holds for rows from createRowView.
        if (item.first.equals("WalkMe Logs")){

            // check if exitst
            View existingButton = view.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
            // A recycled row that already carries this button is returned as is. Its click handler
            // reads the adapter's listener field at click time, so it still reaches the current
            // listener.
            if (existingButton != null){
                return view;
            }
            // A recycled row that last showed the sync key would otherwise keep the sync button
            // beside the new one.
            removeButton(view, R.id.abbi_walk_power_mode_sync_button);
            actionButton = new Button(context);
            actionButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
            actionButton.setBackgroundColor(Color.TRANSPARENT);
            actionButton.setTextColor(Color.parseColor(Defaults.ACTION_TEXT));
            actionButton.setText("Send Logs");

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PowerModeMenuAdapter.this.listener != null)
                        PowerModeMenuAdapter.this.listener.onSendLogsClicked();
                }
            };

            // Wrap-content size aligned to the row's right edge, so the button sits over the right
            // end of the title and value.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else if (item.first.equals("Sync app")) {
            // check if exitst
            View existingButton = view.findViewById(R.id.abbi_walk_power_mode_sync_button);
            if (existingButton != null){
                return view;
            }
            // Mirror of the logs branch: a recycled logs row loses its logs button before the sync
            // button is added.
            removeButton(view, R.id.abbi_walk_power_mode_send_logs_button);
            actionButton = new Button(context);
            actionButton.setId(R.id.abbi_walk_power_mode_sync_button);
            actionButton.setBackgroundColor(Color.TRANSPARENT);
            actionButton.setTextColor(Color.parseColor(Defaults.ACTION_TEXT));
            actionButton.setText("Sync");

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PowerModeMenuAdapter.this.listener != null)
                        PowerModeMenuAdapter.this.listener.onSyncClicked();
                }
            };

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // clear if exits
            removeButton(view, R.id.abbi_walk_power_mode_send_logs_button);
            removeButton(view, R.id.abbi_walk_power_mode_sync_button);

            return view;
        }

        // add button
        actionButton.setOnClickListener(clickListener);
        ((RelativeLayout)view).addView(actionButton, params);
        return view;
    }

    /**
     * A recycled row drops the other row kind's button.
     */
    private static void removeButton(View row, int id) {
        // findViewById searches the whole row, and removal goes through the button's actual
        // parent. When no button with that id exists, nothing happens.
        View button = row.findViewById(id);
        if (button != null){
            ((ViewGroup)(button.getParent())).removeView(button);
        }
    }
}
