/*
 * Custom RelativeLayout that fills itself from the ot_login_widget layout when it is created from
 * XML.
 */
package com.lorrero.otc.gui.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;

public class OtLoginWidget extends RelativeLayout
{
  public OtLoginWidget(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as the root adds the layout's views as children of this widget.
    inflater.inflate(R.layout.ot_login_widget, this);
  }
}
