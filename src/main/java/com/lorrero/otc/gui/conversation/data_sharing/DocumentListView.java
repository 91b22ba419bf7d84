/*
 * Custom layout that inflates the document list view into itself and wires its add button to the
 * main activity's camera and file chooser. The activity is looked up from the on-screen display
 * context on each click, so a click does nothing when no main activity is available.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;

public class DocumentListView extends RelativeLayout {
  private final String LOG_TAG = this.getClass().getSimpleName();
  private final View contentView;
  private final Button addButton;

  public DocumentListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // attachToRoot is true, so the inflated layout becomes children of this view and contentView
    // is this view.
    this.contentView = layoutInflater.inflate(R.layout.document_list_view, this, true);
    this.addButton = (Button) contentView.findViewById(R.id.documentAddButton);

    Activity activity = (Activity) context;
    if (null != activity) {
      this.addButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          MainActivity mainActivity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
          if (null != mainActivity) {
            OLog.getLogger().info(LOG_TAG, "<From GUI> start file picker activity");
            mainActivity.openCameraAndFileChooser();
          }
        }
      });
    }
  }

}
