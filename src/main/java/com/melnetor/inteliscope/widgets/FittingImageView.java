/*
 * Sizes itself to the height it is given and a width that keeps the drawable's aspect ratio.
 * Without a drawable it takes both sizes from the specs.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FittingImageView extends ImageView {

  public FittingImageView(Context context) {
    this(context, null);
  }

  public FittingImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (getDrawable() != null) {
      int height = View.MeasureSpec.getSize(heightMeasureSpec);
      // Uses integer arithmetic: a 200x100 drawable at height 300 gets width 600.
      int width = (getDrawable().getIntrinsicWidth() * height) / getDrawable().getIntrinsicHeight();
      setMeasuredDimension(width, height);

    } else {
      setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));

    }
  }

}
