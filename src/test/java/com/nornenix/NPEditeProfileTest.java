/*
 * Drives the agent profile screen end to end under Robolectric against the back end that
 * BackEndTest provides as server, then checks what that back end stored. Each test enters from the
 * home page's KYC tile and waits for the agent's details to load before touching the form. The KYC
 * dialog's four image slots are filled through NPTempActivity, which starts a gallery pick or a
 * camera capture and then a crop; the tests answer each of those by hand with a real image and
 * forward the crop's result. Saved images are decoded from the server's records so their sizes
 * show that scaling happened. Storage permissions and a mounted external card are set up before
 * every test.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.nornenix.model.AppConfig;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NPEditeProfileTest extends BackEndTest {
    /**
     * Runs before each test. Permissions are granted on the application's shadow, so every
     * activity the test starts later sees them as granted.
     */
    @Before
    public void prepareStorage() throws Exception {
        // The device's storage: granted, mounted, and with Pictures inside it as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder is created under Robolectric's temporary directory, so no real device path is
        // touched.
        Path storage = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Pointing the public directories at the same root makes folders such as Pictures resolve
        // beneath the created sdcard folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    /** Home → KYC tile → the profile screen, waited on until NPWA_GetAgentInfo has filled it. */
    private static NPEditeProfile openProfile(NPHomePage home) {
        // Tapping the tile by its label makes the home activity start the profile screen; next
        // then takes that started activity as an NPEditeProfile.
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "KYC");
        NPEditeProfile profile = TestHost.next(home, NPEditeProfile.class);
        // The first-name field stays empty until the agent-info call answers, so any text there
        // shows the form is filled. Asserting on the fields before this would race the load.
        TestHost.waitFor(() -> TestHost.text(profile.findViewById(R.id.npeditpro_fname)).length() > 0);
        return profile;
    }

    /**
     * Taps a slot of the KYC dialog and chooses Image; the gallery hands back a real w×h PNG,
     * which goes through NPTempActivity and the crop stand-in into the slot.
     */
    private static void pickFromGallery(Dialog kyc, NPEditeProfile profile, int slot, int w, int h)
            throws IOException {
        kyc.findViewById(slot).performClick();
        // Item 1 of the option list is the gallery; the camera test uses item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        NPTempActivity temp = TestHost.next(profile, NPTempActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(temp).getNextStartedActivityForResult();
        // NPTempActivity starts a chooser, so the real pick intent is the chooser's EXTRA_INTENT.
        // The next two checks pin it to an image-only gallery pick.
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        // The size is part of the file name, so each slot in the main test gets its own file in
        // the cache directory and no pick overwrites another.
        File png = new File(profile.getCacheDir(), "picked" + w + "x" + h + ".png");
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid fill gives the PNG real pixels. PNG is lossless, so the quality value of 100 has
        // no effect.
        image.eraseColor(Color.rgb(30, 120, 200));
        try (OutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers NPTempActivity's own request with the file URI as result data, as a gallery app
        // would.
        shadowOf(temp).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        UCropActivity crop = TestHost.next(temp, UCropActivity.class);
        // Whatever result code and intent the crop activity set are passed back to NPTempActivity
        // unchanged, as the system does when that activity finishes.
        shadowOf(temp).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        // NPTempActivity is expected to finish once the crop result arrives.
        assertTrue(temp.isFinishing());
    }

    /**
     * Returns {width, height}. BitmapFactory returns null for bytes it can't decode, and a missing
     * key gives a null array, so either case fails here with a NullPointerException.
     */
    private static int[] size(byte[] jpeg) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return new int[]{b.getWidth(), b.getHeight()};
    }

    @Test
    public void updateSendsTheEditedProfileWithTheFourGalleryImagesAndKycDoneLocksTheForm() throws Exception {
        NPHomePage home = TestHost.launchHome(server);
        NPEditeProfile profile = openProfile(home);
        assertEquals("Sharma Telecom", TestHost.text(profile.findViewById(R.id.npeditpro_fname)));
        assertEquals("12 Station Road", TestHost.text(profile.findViewById(R.id.npeditpro_address1)));
        assertEquals("Maharashtra", ((Spinner) profile.findViewById(R.id.sp_npState)).getSelectedItem());
        // Before any edit, the dialog shows the server's KYC status text, and the KYC button is
        // visible because KYC isn't done yet.
        assertEquals(server.agent().get("KYCSTMSG"), TestHost.dialogMessage());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.npbtn_kyc).getVisibility());

        ((EditText) profile.findViewById(R.id.npeditpro_address1)).setText("7 MG Road");
        ((EditText) profile.findViewById(R.id.edt_nppancard)).setText("ABCDE1234F");
        ((EditText) profile.findViewById(R.id.edt_npaadharno)).setText("123412341234");
        // The KYC dialog is the latest dialog right after this click, so it is taken straight
        // away.
        profile.findViewById(R.id.npbtn_kyc).performClick();
        Dialog kyc = ShadowDialog.getLatestDialog();
        // Each slot gets its own shape, so the server's images show which slot each came from.
        pickFromGallery(kyc, profile, R.id.proof_nppancard_image, 800, 400);
        pickFromGallery(kyc, profile, R.id.proof_npaadhaarcard_image, 900, 300);
        pickFromGallery(kyc, profile, R.id.proof_npaadhaarcardback_image, 300, 600);
        pickFromGallery(kyc, profile, R.id.proof_npshop2_image, 500, 500);
        // The test expects each picture scaled so its longer side is 400 with the ratio kept. For
        // example, the 900×300 front becomes 400×133 (300×400/900 = 133.3, truncated), while its
        // view is laid out 350 wide.
        ImageView front = kyc.findViewById(R.id.proof_npaadhaarcard_image);
        Bitmap shown = ((BitmapDrawable) front.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(133, shown.getHeight());
        assertEquals(350, front.getLayoutParams().width);
        // Only the profile update below is checked against the server. Its alert text reports both
        // the saved profile and the completed KYC.
        kyc.findViewById(R.id.btn_sumbit).performClick();

        assertEquals("Profile updated. KYC completed",
                TestHost.alertAfter(() -> profile.findViewById(R.id.btn_npeditpro).performClick()));
        // The confirmation is captured now, because reopening the profile later shows other
        // dialogs that would replace the latest one.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("7 MG Road", server.agent().get("ADD"));
        assertEquals("ABCDE1234F", server.agent().get("PANNO"));
        assertEquals("123412341234", server.agent().get("ADRNO"));
        assertEquals("21", server.agent().get("STTID"));
        // KYCST becomes 1 once all four images are sent. The camera test, which sends only the
        // shop image, sees 0.
        assertEquals("1", server.agent().get("KYCST"));
        // Sizes read back follow the same rule: 800×400 becomes 400×200 (PANIF), 900×300 becomes
        // 400×133, 300×600 becomes 200×400 and 500×500 becomes 400×400. Each key therefore proves
        // which slot its image came from.
        assertEquals(400, size(server.kycImages().get("PANIF"))[0]);
        assertEquals(200, size(server.kycImages().get("PANIF"))[1]);
        assertEquals(133, size(server.kycImages().get("ADRFRTIF"))[1]);
        assertEquals(200, size(server.kycImages().get("ADRBCKIF"))[0]);
        assertEquals(400, size(server.kycImages().get("SHPIF"))[1]);

        // Confirming the alert finishes the profile screen and starts the home page again, which
        // next then picks up for a second visit.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(profile::isFinishing);
        NPEditeProfile locked = openProfile(TestHost.next(profile, NPHomePage.class));
        // With KYC done, the reopened form shows the new status, hides both action buttons and
        // disables its fields, while still showing the saved address.
        assertEquals("KYC completed", TestHost.dialogMessage());
        assertEquals(View.GONE, locked.findViewById(R.id.npbtn_kyc).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.btn_npeditpro).getVisibility());
        assertFalse(locked.findViewById(R.id.npeditpro_address1).isEnabled());
        assertFalse(locked.findViewById(R.id.sp_npState).isEnabled());
        assertEquals("7 MG Road", TestHost.text(locked.findViewById(R.id.npeditpro_address1)));
    }

    @Test
    public void updateNeedsFirstNameThenAddress() {
        NPEditeProfile profile = openProfile(TestHost.launchHome(server));
        ((EditText) profile.findViewById(R.id.npeditpro_fname)).setText("");
        ((EditText) profile.findViewById(R.id.npeditpro_address1)).setText("");
        // First name is checked before address. With both cleared, only the first-name alert
        // appears and focus moves to that field.
        assertEquals(profile.getString(R.string.plsenterfname),
                TestHost.alertAfter(() -> profile.findViewById(R.id.btn_npeditpro).performClick()));
        assertTrue(profile.findViewById(R.id.npeditpro_fname).isFocused());

        ((EditText) profile.findViewById(R.id.npeditpro_fname)).setText("Sharma Telecom");
        assertEquals(profile.getString(R.string.plsenteradres),
                TestHost.alertAfter(() -> profile.findViewById(R.id.btn_npeditpro).performClick()));
        assertTrue(profile.findViewById(R.id.npeditpro_address1).isFocused());
        // The stored address is unchanged and no image arrived, so neither failed validation sent
        // a request.
        assertEquals("12 Station Road", server.agent().get("ADD"));
        assertTrue(server.kycImages().isEmpty());
    }

    @Test
    public void cameraPictureGoesThroughTheFileProviderAndTheCropIntoTheSlot() throws Exception {
        NPEditeProfile profile = openProfile(TestHost.launchHome(server));
        // With CAMERA granted up front, item 0 starts the capture directly instead of asking for
        // the permission, as the last test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.npbtn_kyc).performClick();
        Dialog kyc = ShadowDialog.getLatestDialog();
        kyc.findViewById(R.id.proof_npshop2_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        NPTempActivity temp = TestHost.next(profile, NPTempActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(temp).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture must target a URI under the app's FileProvider authority, because the camera
        // writes the picture there instead of returning it.
        assertEquals("com.nornenix.provider", output.getAuthority());

        // The camera app writes its picture through the granted FileProvider URI and returns no data.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null result data means the screen has to read the picture back from the output URI it
        // created.
        shadowOf(temp).receiveResult(capture.intent, Activity.RESULT_OK, null);
        UCropActivity crop = TestHost.next(temp, UCropActivity.class);
        shadowOf(temp).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) kyc.findViewById(R.id.proof_npshop2_image))
                .getDrawable()).getBitmap();
        // Scaling 1600×1200 so the longer side is 400 gives 400×300 (1200×400/1600 = 300).
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());

        profile.findViewById(R.id.btn_npeditpro).performClick();
        // Any alert ends the wait, so the real checks are on what the server stored.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(300, size(server.kycImages().get("SHPIF"))[1]);
        // Only one of the four images was sent, so KYC isn't marked complete.
        assertEquals("0", server.agent().get("KYCST"));
    }

    @Test
    public void permissionAnswerRefreshesTheLocationFromTheLastKnownOne() {
        NPEditeProfile profile = openProfile(TestHost.launchHome(server));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(19.076);
        fix.setLongitude(72.8777);
        fix.setAccuracy(25f);
        LocationManager locations = (LocationManager) profile.getSystemService(Activity.LOCATION_SERVICE);
        // The same fix is set as the last known location of every provider, so the result holds
        // whichever provider the screen reads.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, fix);
        }

        // Camera without the CAMERA permission asks for it; the user's answer lands in the screen.
        profile.findViewById(R.id.npbtn_kyc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.proof_nppancard_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing camera without CAMERA granted makes the screen request it. The shadow records
        // the request so its code can be passed back.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. Even a denial leads the screen to refresh the
        // location from the last known fix.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals("19.076", AppConfig.getLatitude());
        assertEquals("72.8777", AppConfig.getLongitude());
        // AppConfig keeps these as strings, so the float accuracy 25f is read back as "25.0".
        assertEquals("25.0", AppConfig.getGeoLocation());
    }
}
