/*
 * Draws the reticle image, shifted by the selected ammunition's offsets and a ballistic drop
 * offset, and turned by a low-passed pitch angle from a ReticleController. invalidateReticle()
 * pulls the latest pitch, recomputes the rotation and reports it to MetaDataController.
 * invalidateReticle(distance, position) instead refreshes the ballistic offset from
 * BallisticCalculator. Both request a redraw, and onDraw recomputes the rotation, moves the view
 * and rotates the canvas.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melnetor.inteliscope.Ammo;
import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.controllers.ReticleController;
import com.melnetor.inteliscope.util.BallisticCalculator;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

public class CrosshairImageView extends ImageView
{
  private static final float SIGHT_HEIGHT_CONSTANT = 3.05f;

  private static final String TAG = Utils.createTag(CrosshairImageView.class);

  float centerCoordX;
  float centerCoordY;

  public boolean isMainReticle = false;

  private DataBaseAdapter mDataBaseAdapter;

  private Ammo currentAmmo;

  private Context context;

  private float rotation;

  /**
   * Degrees added to the pitch-derived rotation; setCalibrationOffset stores it and redraws at
   * once.
   */
  private int calibrationOffset = 0;

  private ReticleController mReticleController;
  private float pitchLowPassed = 0f;
  /**
   * Base position captured on the first draw. Offsets are added to it rather than to the current
   * position, so repeated draws do not drift.
   */
  private float xPositionCrosshair = 0f;
  private float yPositionCrosshair = 0f;

  private float mReticleBallisticsOffset = 0f;

  public CrosshairImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // context must be set before init(), which uses it for the database adapter and the display
    // lookup.
    this.context = context;
    init();
  }

  public CrosshairImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    init();
  }

  public CrosshairImageView(Context context)
  {
    super(context);
    this.context = context;
    init();
  }

  private void init()
  {
    mReticleController = new ReticleController(this);
    mDataBaseAdapter = new DataBaseAdapter(context);
    // The ammo is read only here, so it reflects the weapon selected when the view was built.
    currentAmmo = mDataBaseAdapter.getCurrentAmmo(Preferences.getValue(Preferences.KEY_WEAPON_SELECTED));

    getScreenSize();
  }

  public void registerSensorEventListener()
  {
    mReticleController.registerSensorEventListener();
  }

  public void release()
  {
    mReticleController.release();
  }

  private boolean isWidthLessThanScreenWidth()
  {
    // Compares the view's horizontal midpoint with the screen width; once the midpoint is past the
    // right edge, onDraw stops moving the view horizontally.
    return (getX() + getWidth() / 2.0f <= screenSize.x);
  }

  private boolean isHeightLessThanScreenHeight()
  {
    return (getY() + getHeight() / 2.0f <= screenSize.y);
  }

  public void setCalibrationOffset(int offset)
  {
    calibrationOffset = offset;
    invalidateReticle();
  }

  public int getCalibrationOffset()
  {
    return calibrationOffset;
  }

  @Override
  public float getRotation()
  {
    return rotation;
  }

  @Override
  public void setRotation(float rotation)
  {
    this.rotation = rotation;
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    calcRotationReticle();

    // Both coordinates at zero are read as a base position that has not been captured yet.
    if (xPositionCrosshair == 0.0f && yPositionCrosshair == 0.0f)
    {
      xPositionCrosshair = getX();
      yPositionCrosshair = getY();
    }

    if (isWidthLessThanScreenWidth())
    {
      setX(xPositionCrosshair + (currentAmmo.getXOffset()));
    }

    if (isHeightLessThanScreenHeight())
    {
      setY(yPositionCrosshair + currentAmmo.getYOffset() + mReticleBallisticsOffset);
    }

    canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);

    super.onDraw(canvas);
  }

  private void calcRotationReticle()
  {
    if (Preferences.getValue(Preferences.KEY_RETICLE_ROTATION))
    {
      // Java's % keeps the dividend's sign, hence the loop. Pitch 30 with offset 5 gives 335,
      // while pitch 400 gives -40, which the loop raises to 320.
      rotation = (360.0f - pitchLowPassed + calibrationOffset) % 360;

      while (rotation < 0.0f)
      {
        rotation += 360.0f;
      }
    }
    else
    {
      rotation = 0.0f;
    }
  }

  public void invalidateReticle()
  {
    pitchLowPassed = mReticleController.getPitchLowPassed();

    invalidate();

    // The rotation is recomputed here as well as in onDraw, so the reported value already matches
    // the new pitch before the redraw runs.
    calcRotationReticle();

    MetaDataController.getInstance().updateMetaData(
      MetaDataController.MetaData.RETICLE_ROTATION,
      Math.round(rotation) % 360);
  }

  private void calculateBallisticsOffset(int distance, int position)
  {
    Log.d("Ballistic result", "Coef: " + currentAmmo.getBallisticCoefficient() +
      " Vel: " + currentAmmo.getInitialVelocity() +
      " Angle: " + mReticleController.getShootingAngle() +
      " distance: " + distance);

    // The fixed sight height and the controller's shooting angle join the ammo's coefficient,
    // velocity and zero range; distance is only logged.
    double[] result = BallisticCalculator.calculate (currentAmmo.getBallisticCoefficient(),
                                                          (double) currentAmmo.getInitialVelocity(),
                                                                       (double) SIGHT_HEIGHT_CONSTANT,
                                                          (double) mReticleController.getShootingAngle(),
                                                                       currentAmmo.getZeroRange());

    for (double i : result)
    {
      Log.d(TAG, "Result: " + i);
    }

    // position picks one entry of the result array, and an index past its end throws
    // ArrayIndexOutOfBoundsException.
    mReticleBallisticsOffset = (float) result[position];
  }

  public void invalidateReticle(int distance, int position)
  {
    calculateBallisticsOffset(distance, position);
    invalidate();
  }

  /**
   * Filled by getScreenSize() during init(), before any draw reads it.
   */
  private Point screenSize;

  private void getScreenSize()
  {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    screenSize = new Point();
    display.getSize(screenSize);
  }
}
