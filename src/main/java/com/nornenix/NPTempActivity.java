/*
 * Runs a pick-then-crop flow for the shared handler from ImageHandlerRegistry. onCreate attaches
 * this activity to the handler and starts a permission check and pick. The outcomes come back
 * through onRequestPermissionsResult and onActivityResult, which pass them to the handler or close
 * the screen.
 */
package com.nornenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

public final class NPTempActivity extends AppCompatActivity {

    private ImagePicker imageHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result closes this screen before the request code is even looked
        // at.
        if (resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == UCrop.REQUEST_CROP) {
            imageHelper.onImageCropped(imageHelper.createOutputUri());
        } else if (requestCode == 200) {
            // For request 200 the image comes from the result data when there is any, otherwise
            // from the handler's output Uri. Either way, cropping starts next.
            Uri image = null;
            if (data != null) {
                image = data.getData();
            } else {
                image = imageHelper.createOutputUri();
            }
            imageHelper.setImageUri(image);
            imageHelper.startCrop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.imageHelper = ImageHandlerRegistry.COMPANION.getInstance().getHandler();
        // Attached first, so the handler has this activity before the pick starts.
        imageHelper.setActivity(this);
        imageHelper.checkPermissionAndPick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 201 is passed on with its grant results. Any other code finishes the
        // activity.
        if (requestCode == 201) {
            imageHelper.onPermissionResult(grantResults);
            return;
        }
        finish();
    }
}
