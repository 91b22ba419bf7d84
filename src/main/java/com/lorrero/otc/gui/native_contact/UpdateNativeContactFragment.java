/*
 * Shows a contact's locally stored photo in a dialog and, when the button is clicked, writes that
 * photo into the device's native contact record. setContact must be called before the view is
 * created, because onCreateView reads the contact at once to load the photo. The photo is read
 * from a file path, downsampled, then cropped to 504x504. The resulting photoBitmap is shared by
 * the preview and by the later update. The update is a single content-provider batch against the
 * photo data row matching the contact's lookup key, after which the dialog closes.
 */
package com.lorrero.otc.gui.native_contact;

import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.utils.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UpdateNativeContactFragment extends DialogFragment {

    private static final String TAG = UpdateNativeContactFragment.class.getSimpleName();

    private Contact contact;

    private Button updatePhotoButton;
    private ImageView remotePhotoView;

    private Bitmap photoBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        OLog.getLogger().verbose(TAG, "<lc> onCreateView()");

        // The bitmap is decoded before inflating; it is null when the path is null, empty or
        // unreadable, and the preview then shows no image.
        photoBitmap = loadScaledBitmap(contact.getOtLocalPhotoUri());

        View view = inflater.inflate(R.layout.update_native_contact, container, false);

        remotePhotoView = (ImageView) view.findViewById(R.id.ot_remote_photo);
        updatePhotoButton = (Button) view.findViewById(R.id.update_photo_button);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        remotePhotoView.setImageBitmap(photoBitmap);

        updatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OLog.getLogger().info(TAG, "<From GUI> Update Native Contact Photo");
                updateNativeContactPhoto();
                // The update runs synchronously on the click, so the dialog closes only after
                // applyBatch has returned or its error has been logged.
                UpdateNativeContactFragment.this.dismiss();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    public void setContact(Contact contact){this.contact = contact;}

    private void updateNativeContactPhoto() {
        OLog.getLogger().verbose(TAG, "updateNativeContactPhoto: update native contact with OT server photo");
        byte[] photoBuffer = null;

        // With no loaded bitmap, photoBuffer stays null and the update below writes null into the
        // PHOTO column.
        if (photoBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 is the JPEG maximum; the format argument decides the encoding, not the
            // source file's type.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            photoBuffer = stream.toByteArray();
        }

        // The order must match the two placeholders in the selection below: lookup key first, then
        // the photo MIME type.
        String[] whereParams = new String[]{String.valueOf(contact.getNativeLookupKey()),
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // An update only changes existing rows, so a contact with no photo data row is left
        // unchanged; no row is inserted.
        operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.LOOKUP_KEY + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?", whereParams)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBuffer)
                .build());

        // Both failure kinds are only logged; the caller still dismisses the dialog, so the user
        // sees no error.
        try {
            getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            OLog.getLogger().error(TAG, "updateNativeContact:" + e.toString());
        } catch (OperationApplicationException e) {
            OLog.getLogger().error(TAG, "updateNativeContact:" + e.toString());
        }
    }

    /**
     * The whole file is buffered in memory so it can be decoded twice, once for bounds and once
     * for pixels, since a stream can be consumed only once.
     */
    private Bitmap loadScaledBitmap(String localPhotoUri) {
        Bitmap bitmapFromDisk = null;
        if (localPhotoUri != null && !localPhotoUri.isEmpty()) {
            FileInputStream inputStreamFile = null;
            try {
                //read input stream
                inputStreamFile = new FileInputStream(localPhotoUri);
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 4196;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                while ((len = inputStreamFile.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }

                byte[] content = byteBuffer.toByteArray();

                //calculate scale
                BitmapFactory.Options options = new BitmapFactory.Options();
                // In bounds-only mode the decode fills outWidth and outHeight without allocating
                // pixel memory.
                options.inJustDecodeBounds = true;

                // Load only the image size
                BitmapFactory.decodeStream(new ByteArrayInputStream(content), null, options);

                // The sample size is chosen from the measured bounds for a 504x504 target, so
                // large photos are decoded at reduced resolution.
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 504, 504);
                options.inJustDecodeBounds = false;

                Bitmap pictureBit = BitmapFactory.decodeStream(new ByteArrayInputStream(content), null, options);
                OLog.getLogger().debug(TAG, "getBitmapFromDisk from file : " + localPhotoUri);

                inputStreamFile.close();
                // extractThumbnail scales and center-crops to exactly 504x504, so a non-square
                // photo loses its edges.
                return ThumbnailUtils.extractThumbnail(pictureBit,
                        504,
                        504);

            } catch (IOException ex) {
                // On a read error the method falls through and returns null.
                OLog.getLogger().error(TAG, "getBitmapFromDisk no file name: " + localPhotoUri + " " + ex.toString());
            } finally {
                // Closes the stream when reading failed partway; close errors here are ignored.
                if (inputStreamFile != null) {
                    try {
                        inputStreamFile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return bitmapFromDisk;
    }
}
