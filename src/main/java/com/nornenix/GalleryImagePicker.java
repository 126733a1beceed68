/*
 * Lets the user pick an existing image from the device's external image store through a chooser
 * over a pick intent, and keeps the chosen image's uri so the base picker's crop step can use it.
 */
package com.nornenix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public final class GalleryImagePicker extends ImagePicker {
    public GalleryImagePicker(Activity activity) {
        super(activity);
    }

    @Override
    protected void launchPicker() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        // The outcome comes back to this activity's onActivityResult with request code 200.
        activity.startActivityForResult(Intent.createChooser(pickPhoto, "Select avatar..."), 200);
    }

    @Override
    public void setImageUri(Uri uri) {
        this.imageUri = uri;
    }
}
