/*
 * Lets the user pick an image, crops it with UCrop, reports the result to listeners and finishes
 * the host activity. A caller configures it through the chained setters and then calls
 * checkPermissionAndPick. That call either requests storage read permission with request code 201
 * or goes straight to the subclass's launchPicker. The permission outcome must be passed back
 * through onPermissionResult. Once imageUri is set, startCrop crops into a fixed output file, and
 * onImageCropped ends the flow.
 */
package com.nornenix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nornenix.model.AppConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public abstract class ImagePicker extends MainActivity {
    private UCrop uCropper;
    protected Activity activity;
    private String fileName;
    protected ImagePickerBuilder.CancelListener cancelListener;
    protected Uri imageUri;
    protected ImagePickerBuilder.ImageResultListener resultListener;
    private int toolbarColor;

    /**
     * The default toolbar colour is the resource id R.color.colorPrimary, not a resolved colour
     * int, and startCrop suppresses the ResourceAsColor lint check that flags passing such ids as
     * colours. The file name defaults to the app name string.
     */
    public ImagePicker(Activity activity) {
        toolbarColor = R.color.colorPrimary;
        this.activity = activity;
        fileName = activity.getString(R.string.app_name);
    }

    /**
     * The file name is always fileName plus ".jpg", so every crop overwrites the previous one.
     * Storage falls back to the data directory when external storage is not mounted, and mkdir
     * creates only the last folder level.
     */
    protected Uri createOutputUri() {
        File storageDir = isExternalStorageMounted() ? Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) : Environment.getDataDirectory();
        File imageDir = new File(storageDir.getAbsoluteFile()
                + "/" + AppConfig.getAppName());
        File imageFolder = new File(imageDir.getPath());
        if (!imageFolder.exists()) {
            imageFolder.mkdir();
        }
        String imageFileName = fileName + ".jpg";
        File imageFile = new File(imageFolder, imageFileName);
        return Uri.fromFile(imageFile);
    }

    /**
     * The listener, if one is set, receives the cropped uri before finish is called on the
     * activity.
     */
    public void onImageCropped(Uri uri) {
        if (resultListener != null) {
            resultListener.onImageSelected(uri);
        }
        activity.finish();
    }

    /**
     * An empty array, which means the request was interrupted, counts as
     * a denial: the cancel listener is notified and the activity finishes.
     */
    public void onPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchPicker();
        } else {
            if (cancelListener != null) {
                cancelListener.onCancelled();
            }
            activity.finish();
        }
    }

    /**
     * When permission is missing, the result arrives at the activity with request code 201 and
     * does not reach this object on its own. It must be passed to onPermissionResult for picking
     * to continue.
     */
    public void checkPermissionAndPick() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    201);
        } else {
            launchPicker();
        }
    }

    protected abstract void launchPicker();

    public ImagePicker setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public ImagePicker setToolbarColor(int color) {
        toolbarColor = color;
        return this;
    }

    public ImagePicker setTitle2(String title) {
        return this;
    }

    public ImagePicker setFileName(String name) {
        fileName = name;
        return this;
    }

    public ImagePicker setResultListener(ImagePickerBuilder.ImageResultListener listener) {
        resultListener = listener;
        return this;
    }

    public ImagePicker setCancelListener(ImagePickerBuilder.CancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public void setImageUri(Uri uri) {
    }

    @SuppressLint({"ResourceAsColor"})
    public void startCrop() {
        // The cropper is built only once, from imageUri as it stands at the first call. Later
        // calls reuse it, so imageUri must be set before the first startCrop, and later changes to
        // imageUri are not picked up.
        if (uCropper == null) {
            uCropper = UCrop.of(imageUri, createOutputUri());
            uCropper.f();
            UCrop.Options options = new UCrop.Options();
            options.c(true);
            options.e(toolbarColor);
            options.d(toolbarColor);
            options.b(toolbarColor);
            uCropper.withOptions(options);
        }
        uCropper.d(activity);
    }
}
