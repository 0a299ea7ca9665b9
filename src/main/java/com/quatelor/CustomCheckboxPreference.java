/*
 * Checkbox preference whose title may wrap onto several lines: after the standard binding it finds
 * the view with the platform id android.R.id.title and turns off single-line mode, and its
 * constructors only pass through to CheckBoxPreference.
 */
package com.quatelor;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
  
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    // The null check covers row layouts without a view of that id, which are then bound unchanged.
    TextView titleView = (TextView)holder.findViewById(android.R.id.title);
    if (titleView != null)
      titleView.setSingleLine(false);
  }
}
