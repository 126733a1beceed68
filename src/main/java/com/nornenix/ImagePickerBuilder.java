/*
 * Builds a picker for the chosen source, forwards each setting to it, and on show launches
 * NPTempActivity and registers the picker with ImageHandlerRegistry. Every setter returns the
 * builder so calls can be chained. The picker is fixed at construction, so the source cannot
 * change afterwards.
 */
package com.nornenix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class ImagePickerBuilder {

    private final Activity activity;
    private final ImagePicker picker;

    public ImagePickerBuilder(Activity activity, int source) {
        this.activity = activity;
        // source 0 picks from the gallery, any other value uses the camera
        picker = source == 0 ? new GalleryImagePicker(this.activity) : new CameraCaptureHandler(this.activity);
    }

    public final ImagePickerBuilder setToolbarColor(int color) {
        picker.setToolbarColor(color);
        return this;
    }

    public final ImagePickerBuilder setTitle(String title) {
        picker.setTitle2(title);
        return this;
    }

    public final ImagePickerBuilder setFileName(String name) {
        picker.setFileName(name);
        return this;
    }

    public final ImagePickerBuilder setResultListener(ImageResultListener listener) {
        picker.setResultListener(listener);
        return this;
    }

    public final ImagePickerBuilder setCancelListener(CancelListener listener) {
        picker.setCancelListener(listener);
        return this;
    }

    /**
     * The launch is requested first and the picker is registered second; startActivity returns
     * without waiting for the new activity to run.
     */
    public final void show() {
        Intent intent = new Intent(activity, NPTempActivity.class);
        activity.startActivity(intent);
        ImageHandlerRegistry.COMPANION.getInstance().setHandler(picker);
    }

    /**
     * ImagePicker calls this when storage permission is refused, just before it finishes the
     * activity.
     */
    public interface CancelListener {
        void onCancelled();
    }

    /**
     * ImagePicker calls this from onImageCropped with the uri of the cropped output file.
     */
    public interface ImageResultListener {
        void onImageSelected(Uri uri);
    }
}
