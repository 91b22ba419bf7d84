package com.lorrero.otc.gui.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.lorrero.otc.R;

/**
 * Alert dialogs of the application, built with its alert dialog theme.
 */
public class OtcAlertDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context, R.style.OTCPurpleAlertDialogTheme);
        }
    }
}
