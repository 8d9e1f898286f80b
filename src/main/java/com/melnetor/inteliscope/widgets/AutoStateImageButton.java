/*
 * Darkens the button's image according to its drawable state: on each state change the image gets
 * a grey multiply filter when disabled, a lighter one when pressed, and no filter otherwise. Both
 * filters are built once and shared by every instance.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AutoStateImageButton extends ImageButton
{
  private static final ColorFilter DISABLED_COLOR_FILTER = createColorFilter(0.3f);
  private static final ColorFilter PRESSED_COLOR_FILTER = createColorFilter(0.7f);

  /**
   * Multiplies each RGB channel by colorComp/255 and adds nothing. For 0.3, colorComp is 76 (76.5
   * truncated), so a channel of 200 draws as about 59.
   */
  private static ColorFilter createColorFilter(float multiplier)
  {
    final int colorComp = (int) (255 * multiplier);

    final int greyColor = Color.rgb(colorComp, colorComp, colorComp);

    final ColorFilter greyFilter = new LightingColorFilter(greyColor, 0);

    return greyFilter;
  }

  public AutoStateImageButton(Context context)
  {
    super(context);
  }

  public AutoStateImageButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public AutoStateImageButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  protected void drawableStateChanged()
  {
    super.drawableStateChanged();

    final Drawable drawable = getDrawable();

    if (drawable != null)
    {
      final int[] states = getDrawableState();

      boolean isEnabled = false;
      boolean isPressed = false;
      for (int state : states)
      {
        if (state == android.R.attr.state_enabled)
        {
          isEnabled = true;
        }
        else if (state == android.R.attr.state_pressed)
        {
          isPressed = true;
        }
      }

      ColorFilter colorFilter = null;

      // Disabled wins over pressed, and when neither applies the null filter clears any earlier
      // tint.
      if (!isEnabled)
      {
        colorFilter = DISABLED_COLOR_FILTER;
      }
      else if (isPressed)
      {
        colorFilter = PRESSED_COLOR_FILTER;
      }

      // mutate() keeps the filter from reaching other views that share the same drawable state.
      drawable.mutate().setColorFilter(colorFilter);
    }
  }
}
