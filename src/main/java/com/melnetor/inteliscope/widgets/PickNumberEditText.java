/*
 * Horizontal number picker made of an up button, a read-only text field and a down button.
 * setValue clamps to the minimum and maximum, writes the formatted number into the field and
 * notifies the listener. The buttons read the field back, add or subtract the step and call
 * setValue again. The field text is the only store of the value, so getValue parses it on each
 * call.
 */
package com.melnetor.inteliscope.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnetor.inteliscope.R;

import java.text.NumberFormat;
import java.util.Locale;

public class PickNumberEditText extends LinearLayout {
  private EditText mEditText;

  protected ImageButton mBtnUp;
  protected ImageButton mBtnDown;

  private OnValueChangedListener mListener = null;

  /**
   * All three default to zero, and with both bounds at zero every value clamps to 0, so the bounds
   * must be set before setValue is useful.
   */
  private float mStep = 0.0f;
  private float mMinValue = 0.0f;
  private float mMaxValue = 0.0f;

  protected NumberFormat formatter;



  public PickNumberEditText(Context context) {
    super(context);
    initViews(context);
  }

  public PickNumberEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public void setListener(OnValueChangedListener listener) {
    mListener = listener;
  }

  public void setStep(float mStep) {
    this.mStep = mStep;
  }

  public float getStep() {
    return mStep;
  }

  public float getMinValue() {
    return mMinValue;
  }

  public void setMinValue(float mMinValue) {
    this.mMinValue = mMinValue;
  }

  public float getMaxValue() {
    return mMaxValue;
  }

  public void setMaxValue(float mMaxValue) {
    this.mMaxValue = mMaxValue;
  }

  public void setValue(float value) {
    // Clamping happens before formatting and notifying, so the listener sees the clamped value:
    // with bounds 0 to 10, 12.5 becomes 10.
    if (value < mMinValue) {
      value = mMinValue;
    } else if (value > mMaxValue) {
      value = mMaxValue;
    }

    // At most two decimals are shown, so 1.236 is written as 1.24 and getValue then returns 1.24.
    mEditText.setText(this.formatter.format(value));

    if (mListener != null) {
      mListener.onValueChanged(value);
    }
  }

  public Float getValue() {
    // Returns null only for empty text, which is the state before the first setValue.
    return mEditText.getText().toString().isEmpty() ? null : Float.parseFloat(mEditText.getText().toString());
  }

  private void initViews(Context context) {
    this.setOrientation(HORIZONTAL);

    // Grouping is off and the locale fixed to a decimal point, so Float.parseFloat can read the
    // text back. At most two decimals are shown.
    formatter = NumberFormat.getNumberInstance(Locale.US);
    formatter.setGroupingUsed(false);
    formatter.setMaximumFractionDigits(2);

    mBtnUp = new ImageButton(context);
    LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mBtnUp.setLayoutParams(paramsUp);
    mBtnUp.setBackgroundResource(R.drawable.button_up_selector);
    mBtnUp.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mBtnUp.setAdjustViewBounds(true);

    mBtnUp.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Parses the field directly, so a click before any setValue meets empty text and
        // Float.parseFloat throws NumberFormatException.
        setValue(Float.parseFloat(mEditText.getText().toString()) + mStep);
      }
    });
    addView(mBtnUp);

    mEditText = new EditText(context);
    LinearLayout.LayoutParams paramsEt = new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // Zero width with weight 1 lets the field take whatever width the two buttons leave.
    paramsEt.weight = 1.0f;
    mEditText.setLayoutParams(paramsEt);
    mEditText.setBackgroundResource(R.drawable.is_field_background);
    mEditText.setGravity(Gravity.CENTER);
    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The field is neither focusable nor enabled, so the user cannot type and the text changes
    // only through setValue.
    mEditText.setFocusable(false);
    mEditText.setEnabled(false);
    mEditText.setTextColor(context.getResources().getColor(R.color.green));
    addView(mEditText);

    mBtnDown = new ImageButton(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mBtnDown.setLayoutParams( params);
    mBtnDown.setBackgroundResource(R.drawable.button_down_selector);
    mBtnDown.setScaleType(ImageView.ScaleType.FIT_CENTER);

    mBtnDown.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setValue(Float.parseFloat(mEditText.getText().toString()) - mStep);
      }
    });

    addView(mBtnDown);
  }

  /**
   * Called from setValue with the clamped value, even when that value is unchanged.
   */
  public interface OnValueChangedListener {
    public abstract void onValueChanged(float value);
  }
}
