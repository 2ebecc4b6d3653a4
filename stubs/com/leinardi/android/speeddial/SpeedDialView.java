// Stand-in for the speed-dial library (com.leinardi.android.speeddial), written for this project.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A round main button with a menu of action items above it. Clicking the main button (or this
 * view) asks the OnChangeListener first; unless it handles the click, the menu opens or closes.
 * While open, each action is a clickable label; clicking one asks the OnActionSelectedListener and
 * closes the menu unless the listener returns true.
 */
public class SpeedDialView extends LinearLayout {

  public interface OnChangeListener {
    /** Return true when the click was handled and the menu must not toggle. */
    boolean onMainActionSelected();

    void onToggleChanged(boolean isOpen);
  }

  public interface OnActionSelectedListener {
    /** Return true to keep the menu open. */
    boolean onActionSelected(SpeedDialActionItem actionItem);
  }

  private final List<SpeedDialActionItem> actionItems = new ArrayList<>();
  private final LinearLayout menu;
  private final ImageButton mainButton;
  private boolean open;
  private OnChangeListener onChangeListener;
  private OnActionSelectedListener onActionSelectedListener;

  public SpeedDialView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.END | Gravity.BOTTOM);

    menu = new LinearLayout(context);
    menu.setOrientation(VERTICAL);
    menu.setGravity(Gravity.END);
    menu.setVisibility(GONE);
    addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    mainButton = new ImageButton(context);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(accentColor(context));
    mainButton.setBackground(circle);
    mainButton.setImageResource(android.R.drawable.ic_input_add);
    mainButton.setContentDescription("main action");
    mainButton.setOnClickListener(v -> onMainButtonClicked());
    int size = dp(56);
    LayoutParams buttonParams = new LayoutParams(size, size);
    buttonParams.gravity = Gravity.END;
    buttonParams.topMargin = dp(8);
    addView(mainButton, buttonParams);

    // A click on the view itself (e.g. found by its id) acts as a click on the main button.
    setOnClickListener(v -> mainButton.performClick());
  }

  public void setOnChangeListener(OnChangeListener listener) {
    this.onChangeListener = listener;
  }

  public void setOnActionSelectedListener(OnActionSelectedListener listener) {
    this.onActionSelectedListener = listener;
  }

  public void addActionItem(SpeedDialActionItem actionItem) {
    actionItems.add(actionItem);
    rebuildMenu();
  }

  /** Puts newItem in place of the item at position. */
  public void replaceActionItem(SpeedDialActionItem newItem, int position) {
    actionItems.set(position, newItem);
    rebuildMenu();
  }

  public boolean isOpen() {
    return open;
  }

  public void open() {
    setOpen(true);
  }

  public void close() {
    setOpen(false);
  }

  private void setOpen(boolean open) {
    if (this.open == open) {
      return;
    }
    this.open = open;
    menu.setVisibility(open ? VISIBLE : GONE);
    mainButton.setRotation(open ? 45f : 0f);
    if (onChangeListener != null) {
      onChangeListener.onToggleChanged(open);
    }
  }

  private void onMainButtonClicked() {
    if (onChangeListener != null && onChangeListener.onMainActionSelected()) {
      return;
    }
    setOpen(!open);
  }

  private void onActionClicked(SpeedDialActionItem item) {
    boolean keepOpen = onActionSelectedListener != null && onActionSelectedListener.onActionSelected(item);
    if (!keepOpen) {
      close();
    }
  }

  private void rebuildMenu() {
    menu.removeAllViews();
    Context context = getContext();
    for (final SpeedDialActionItem item : actionItems) {
      TextView view = new TextView(context);
      view.setId(item.getId());
      String label = item.getLabel(context);
      view.setText(label != null ? label : "");
      view.setTextColor(Color.BLACK);
      view.setGravity(Gravity.CENTER_VERTICAL);
      view.setPadding(dp(12), dp(8), dp(12), dp(8));
      view.setCompoundDrawablePadding(dp(8));
      Drawable icon = item.getFabImageDrawable(context);
      view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(dp(20));
      background.setColor(item.getFabBackgroundColor());
      view.setBackground(background);
      view.setClickable(true);
      view.setOnClickListener(v -> onActionClicked(item));
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.END;
      params.topMargin = dp(8);
      menu.addView(view, params);
    }
  }

  private static int accentColor(Context context) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
        && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    return Color.rgb(0x21, 0x96, 0xF3);
  }

  private int dp(float value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getResources().getDisplayMetrics()));
  }
}
