// Stand-in for the speed-dial library (com.leinardi.android.speeddial), written for this project.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

/** One action of a {@link SpeedDialView}: an id, an icon, an optional label and a colour. */
public class SpeedDialActionItem {
  private static final int NOT_SET = 0;

  private final int id;
  private final int fabImageResource;
  private final int labelRes;
  private final int fabBackgroundColor;

  private SpeedDialActionItem(Builder builder) {
    this.id = builder.id;
    this.fabImageResource = builder.fabImageResource;
    this.labelRes = builder.labelRes;
    this.fabBackgroundColor = builder.fabBackgroundColor;
  }

  public int getId() {
    return id;
  }

  /** The label text, or null when the item has none. */
  public String getLabel(Context context) {
    return labelRes != NOT_SET ? context.getString(labelRes) : null;
  }

  public Drawable getFabImageDrawable(Context context) {
    return fabImageResource != NOT_SET ? ContextCompat.getDrawable(context, fabImageResource) : null;
  }

  public int getFabBackgroundColor() {
    return fabBackgroundColor;
  }

  public static class Builder {
    private final int id;
    private final int fabImageResource;
    private int labelRes = NOT_SET;
    /**
     * An item with no background colour set is white in this stub, whereas the library leaves the
     * colour unset so that its view falls back to the theme's accent colour.
     */
    private int fabBackgroundColor = Color.WHITE;

    public Builder(@IdRes int id, @DrawableRes int fabImageResource) {
      this.id = id;
      this.fabImageResource = fabImageResource;
    }

    public Builder setLabel(@StringRes int labelRes) {
      this.labelRes = labelRes;
      return this;
    }

    public Builder setFabBackgroundColor(@ColorInt int color) {
      this.fabBackgroundColor = color;
      return this;
    }

    public SpeedDialActionItem create() {
      return new SpeedDialActionItem(this);
    }
  }
}
