// Stand-in for the aspect-ratio-imageview library (com.santalu.aspectratioimageview), written for this project.
package com.santalu.aspectratioimageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the drawable's aspect ratio (or whose width
 * follows a fixed height when only the height is fixed).
 */
public class AspectRatioImageView extends ImageView {

  public AspectRatioImageView(Context context) {
    super(context);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Drawable drawable = getDrawable();
    if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return;
    }
    // In this stub the ratio comes from the drawable's intrinsic height over width, and attributes
    // are ignored; the library instead takes its ratio from the view's XML attributes.
    float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    boolean heightFixed = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY;
    boolean widthFixed = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY;
    if (heightFixed && !widthFixed) {
      int contentHeight = getMeasuredHeight() - verticalPadding;
      int width = Math.round(contentHeight / ratio) + horizontalPadding;
      setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
    } else if (!heightFixed) {
      int contentWidth = getMeasuredWidth() - horizontalPadding;
      int height = Math.round(contentWidth * ratio) + verticalPadding;
      setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
    }
  }
}
