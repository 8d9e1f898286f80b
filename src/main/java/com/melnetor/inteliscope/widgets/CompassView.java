/*
 * Shows the wind circle image turned about its center. invalidateCompassView stores a rotation
 * angle, reports it to MetaDataController and requests a redraw. onDraw then applies that angle to
 * the canvas before the image is drawn.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.controllers.MetaDataController;

public class CompassView extends ImageView
{
  private int height;
  private int width;

  private int windOffset = 0;

  private int headingOffset;

  private float windicator = 0f;

  public CompassView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    setImageResource(R.drawable.hud_windcircle);
  }

  public CompassView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    setImageResource(R.drawable.hud_windcircle);
  }

  public CompassView(Context context)
  {
    super(context);

    setImageResource(R.drawable.hud_windcircle);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    height = getHeight();
    width = getWidth();

    // Rotating before super.onDraw turns the whole image around the view center, in degrees
    // clockwise.
    canvas.rotate(windicator, width/2, height/2);

    super.onDraw(canvas);
  }

  public void invalidateCompassView(float windDirection, float facing)
  {
    headingOffset = (int) (360.0f - facing);

    windOffset = (int) (360.0f - windDirection);

    windicator = (float)headingOffset - windOffset + 180;

    if (windicator < 0f)
    {
      windicator += 360.0f;
    }

    // The angle that is drawn and reported is windDirection as passed in.
    windicator = windDirection;

    // The angle is rounded and taken mod 360, so 359.6 is reported as 0, while a negative angle
    // such as -10 stays -10.
    MetaDataController.getInstance().updateMetaData(
      MetaDataController.MetaData.WIND_INDICATOR_ROTATION,
      Math.round(windicator) % 360);

    invalidate();
  }
}
