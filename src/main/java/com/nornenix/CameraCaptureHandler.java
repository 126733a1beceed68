/*
 * Opens the system camera so the photo is saved to a new JPEG in a subfolder of the public
 * Pictures directory, named by AppConfig.getAppName(). The file's content URI is kept in the
 * inherited imageUri field.
 */
package com.nornenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.nornenix.model.AppConfig;

import java.io.File;

public class CameraCaptureHandler extends ImagePicker {

   public CameraCaptureHandler( Activity activity) {
        super(activity);
    }

    @Override
   protected void launchPicker() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus ".jpg", so each launch points the
        // camera at a new file.
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + AppConfig.getAppName(), String.valueOf(System.currentTimeMillis()) + ".jpg");
        // Creates the app subfolder so the camera can write into it. The boolean result of mkdirs
        // is ignored.
        imageFile.getParentFile().mkdirs();
        // The authority is the package name plus ".provider". FileProvider.getUriForFile throws
        // IllegalArgumentException when no provider with that authority covers the file's path.
        this.imageUri = FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider", imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result of this request comes back under request code 200.
        this.activity.startActivityForResult(intent, 200);
    }
}
