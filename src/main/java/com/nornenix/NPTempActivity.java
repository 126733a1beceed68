package com.nornenix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public final class NPTempActivity extends AppCompatActivity {

    private ImagePicker imageHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -1) {
            finish();
        } else if (requestCode == 69) {
            ImagePicker imagePicker = this.imageHelper;
            Objects.requireNonNull(imagePicker);
            ImagePicker imagePicker2 = this.imageHelper;
            Objects.requireNonNull(imagePicker2);
            imagePicker.onImageCropped(imagePicker2.createOutputUri());
        } else if (requestCode == 200) {
            Uri image = null;
            if (data != null) {
                image = data.getData();
            } else {
                ImagePicker imagePicker3 = this.imageHelper;
                Objects.requireNonNull(imagePicker3);
                image = imagePicker3.createOutputUri();
            }
            ImagePicker imagePicker4 = this.imageHelper;
            Objects.requireNonNull(imagePicker4);
            imagePicker4.setImageUri(image);
            ImagePicker imagePicker5 = this.imageHelper;
            Objects.requireNonNull(imagePicker5);
            imagePicker5.startCrop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.imageHelper = ImageHandlerRegistry.COMPANION.getInstance().getHandler();
        ImagePicker imagePicker = this.imageHelper;
        Objects.requireNonNull(imagePicker);
        imagePicker.setActivity(this);
        ImagePicker imagePicker2 = this.imageHelper;
        Objects.requireNonNull(imagePicker2);
        imagePicker2.checkPermissionAndPick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            ImagePicker imagePicker = this.imageHelper;
            Objects.requireNonNull(imagePicker);
            imagePicker.onPermissionResult(grantResults);
            return;
        }
        finish();
    }
}
