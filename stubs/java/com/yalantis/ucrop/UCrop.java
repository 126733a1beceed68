// Stand-in for uCrop's UCrop (com.yalantis:ucrop, not served by any reachable registry), with the
// members ImagePicker calls, under the names it calls them by. d(Activity) opens the stand-in
// UCropActivity, which writes the source image, scaled down, to the destination.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** Called before the options; the stand-in always keeps the whole image, so it changes nothing. */
    public UCrop f() {
        return this;
    }

    /**
     * This stub ignores the options, unlike uCrop, where withOptions applies them to the crop
     * screen it opens.
     */
    public UCrop withOptions(Options options) {
        return this;
    }

    /** Opens the crop activity; its result comes back to activity with request code 69. */
    public void d(Activity activity) {
        cropIntent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * The crop screen's settings. The stand-in shows no crop screen, so there is nothing for
     * them to change.
     */
    public static class Options {
        public void c(boolean enabled) {
        }

        public void e(int color) {
        }

        public void d(int color) {
        }

        public void b(int color) {
        }
    }
}
