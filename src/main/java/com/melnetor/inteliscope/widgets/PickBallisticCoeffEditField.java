/*
 * Number picker for a ballistic coefficient that shows at least two decimals. It replaces the
 * parent's up and down handlers with ones whose step size depends on the current value, and the
 * two smaller steps come from setStepMin and setStepMid.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PickBallisticCoeffEditField extends PickNumberEditText
{

  public float getStepMin() {
    return mStepMin;
  }

  public void setStepMin(float mStepMin) {
    this.mStepMin = mStepMin;
  }

  public float getStepMid() {
    return mStepMid;
  }

  public void setStepMid(float mStepMid) {
    this.mStepMid = mStepMid;
  }

  private float mStepMid;
  private float mStepMin;

  public PickBallisticCoeffEditField(Context context) {
    super(context);
    
    // Runs after the parent constructor has built the buttons, so these listeners replace the
    // plain step handlers.
    setupButtons();
  }

  public PickBallisticCoeffEditField(Context context, AttributeSet attrs) {
    super(context, attrs);

    setupButtons();
  }

  private void setupButtons() {
    formatter.setMinimumFractionDigits(2);

    mBtnDown.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Down steps by mStepMin at or below 0.15, by mStepMid up to 0.25, and otherwise by
        // getStep(). For example, 0.30 with step 0.05 goes to 0.25.
        if (getValue() <= 0.15f){
          setValue(getValue() - mStepMin);
        }else if (getValue() <= 0.25f) {
          setValue(getValue() - mStepMid);
        }else{
          setValue(getValue() - getStep());
        }
      }
    });

    mBtnUp.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Up adds mStepMid at or below the minimum and mStepMin exactly at 0.2, which the text
        // "0.20" parses back to.
        if (getValue() <= getMinValue()){
          setValue(getValue() + mStepMid);
        }else if (getValue() == 0.2f){
          setValue(getValue() + mStepMin);
        }else{
          setValue(getValue() + getStep());
        }

      }
    });
  }
}
