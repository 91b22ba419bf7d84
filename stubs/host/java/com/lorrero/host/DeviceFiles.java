/*
 * Stands for the device's files app, as the host plays it for the intents the app starts for a
 * result: a file chooser (ACTION_GET_CONTENT of any type, in a chooser) picks the document the host
 * put in the device's Documents folder (device/Agenda.pdf) and returns its uri.
 */
package com.lorrero.host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class DeviceFiles {

    /** The document on the device that the files app picks. */
    static final String DOCUMENT = "Agenda.pdf";

    private DeviceFiles() {
    }

    /** The result data the files app gives back to this intent, or null when it does not take it. */
    public static Intent answer(Context context, Intent intent) throws IOException {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        if (intent == null || !Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || !"*/*".equals(intent.getType())) {
            return null;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), DOCUMENT);
        file.getParentFile().mkdirs();
        try (InputStream in = DeviceFiles.class.getResourceAsStream("/device/" + DOCUMENT)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new Intent().setData(Uri.fromFile(file));
    }
}
