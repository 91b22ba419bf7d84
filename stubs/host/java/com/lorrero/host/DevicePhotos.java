/*
 * Stands for the device's photo apps, as the host plays them for the intents the app starts for
 * a result: the gallery (ACTION_GET_CONTENT of an image, in a chooser) picks its picture
 * (device/gallery.jpg) and returns its uri; the camera (ACTION_IMAGE_CAPTURE) takes its picture
 * (device/camera.jpg) into EXTRA_OUTPUT; the crop app (com.android.camera.action.CROP) cuts the
 * picture of the intent's data to the asked aspect (aspectX:aspectY), centred, into EXTRA_OUTPUT.
 * The media store (HostRingtones) keeps a file the camera's EXTRA_OUTPUT names under its own uri,
 * so the camera writes to the file itself.
 */
package com.lorrero.host;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;


public final class DevicePhotos {

    private DevicePhotos() {
    }

    /** The result data the photo app that takes this intent gives back, or null when none takes it. */
    public static Intent answer(Context context, Intent intent) throws IOException {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        if (intent == null) {
            return null;
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && "image/*".equals(intent.getType())) {
            File picture = new File(context.getExternalFilesDir(null).getParentFile(), "DCIM/gallery.jpg");
            copy("/device/gallery.jpg", picture);
            return new Intent().setData(Uri.fromFile(picture));
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && output != null) {
            copy("/device/camera.jpg", new File(output.getPath()));
            return new Intent();
        }
        if ("com.android.camera.action.CROP".equals(intent.getAction()) && output != null) {
            Bitmap picture = BitmapFactory.decodeFile(intent.getData().getPath());
            int aspectX = intent.getIntExtra("aspectX", picture.getWidth());
            int aspectY = intent.getIntExtra("aspectY", picture.getHeight());
            int width = Math.min(picture.getWidth(), picture.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
            try (OutputStream out = new FileOutputStream(output.getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return new Intent().setData(output);
        }
        return null;
    }

    private static void copy(String resource, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = DevicePhotos.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
