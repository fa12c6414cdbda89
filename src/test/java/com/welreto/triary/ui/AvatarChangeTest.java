/*
 * Drives the avatar change on ProfileActivity under Robolectric, twice. The gallery path answers
 * the chooser with a 400x300 PNG, expects a square crop request for it, writes a 200x200 result at
 * the crop's output, then checks the toast, the stored avatar file and the image behind the stored
 * avatar_url. The camera path ends the process behind the crop screen: state is saved, static URI
 * fields cleared, the activity rebuilt from the bundle, and a 120x120 crop must still be stored
 * and the camera file deleted. Started activities are only recorded, so each result is fed back
 * with receiveResult.
 */
package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.soundcloud.android.crop.CropImageActivity;
import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.util.Utility;
import com.welreto.triary.webctl.UserProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

/** The avatar offers camera or gallery; a gallery picture is cropped square, uploaded and stored. */
@RunWith(RobolectricTestRunner.class)
public class AvatarChangeTest {
    @Test
    public void galleryPictureIsCroppedUploadedAndStored() throws Exception {
        FragmentMainActivity main = ProfileActivityTest.mainScreen();
        // The controller is kept so the same activity can later be paused, saved and stopped.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivityTest.logIn(main, "bo@example.test", "Bo")).setup();
        ProfileActivity profile = c.get();

        profile.findViewById(R.id.profile_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        // Item 1 is the gallery; item 0, used later, is the camera.
        assertEquals("Select from gallery", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser, and the gallery request is wrapped in its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.fromFile(png(new File(profile.getCacheDir(), "beach.png"), 400, 300));
        // The result is answered against the chooser intent, as the system would, with the picked
        // file's URI as data.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        // aspect_x and aspect_y of 1 ask for a square crop.
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        // the crop screen writes the square to the output it was given and answers with it
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop screen is never run, so the square it would write is put at the output path the
        // request named.
        png(new File(cropped.getPath()), 200, 200);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        final String success = profile.getString(R.string.upload_avatar_success);
        Jobs.waitFor("the upload toast", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        // Only the camera's shot is deleted after use: the gallery original must survive, unlike
        // shot at the end.
        assertTrue("the picked picture stays", new File(picked.getPath()).exists());
        Bitmap stored = BitmapFactory.decodeFile(Utility.getAvatarPath(profile));
        assertNotNull("avatar file stored", stored);
        assertEquals(200, stored.getWidth());
        assertEquals(200, stored.getHeight());

        // The URL comes from the stored profile, and fetching it checks that the server holds the
        // uploaded 200x200 image, not only the local copy.
        String url = UserProfileManager.getInstance(profile).read().getJSONObject("user").getString("avatar_url");
        assertTrue(url, url.endsWith(".png"));
        try (InputStream in = new URL(url).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(200, served.getWidth());
            assertEquals(200, served.getHeight());
        }

        // by camera; the system ends the process behind the crop screen, and the profile comes
        // back from its saved state
        profile.findViewById(R.id.profile_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 300);
        // With EXTRA_OUTPUT a camera writes to the given file and may answer with no data, so null
        // is passed.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(shot), crop.getData());
        Bundle saved = new Bundle();
        // Pausing, saving and stopping records what the activity would keep if the system ended
        // the process now.
        c.pause().saveInstanceState(saved).stop();
        // A new process starts with these statics null, so clearing them makes the restored
        // activity depend on the saved bundle alone.
        for (String name : new String[]{"sImageCaptureUri", "sOutputImageUri"}) {
            Field f = ProfileActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        profile = Robolectric.buildActivity(ProfileActivity.class, c.getIntent()).setup(saved).get();
        // A 120x120 result tells the second upload apart from the first 200x200 one.
        png(new File(cropped.getPath()), 120, 120);
        // Without the reset the first upload's toast would satisfy the wait at once.
        ShadowToast.reset();
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        Jobs.waitFor("the second upload toast", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(120, BitmapFactory.decodeFile(Utility.getAvatarPath(profile)).getWidth());
        assertFalse("the camera's file is removed", shot.exists());
    }

    /**
     * Writes a single-color w by h bitmap as PNG to file and returns the file so callers can chain
     * it; PNG is lossless, so the quality argument has no effect.
     */
    private static File png(File file, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
