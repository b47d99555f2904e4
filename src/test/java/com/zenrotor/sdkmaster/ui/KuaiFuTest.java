/*
 * Exercises the file chooser that FloatMenuWebActivity's WebChromeClient gives a page. Each test
 * opens the activity on a url and fires onShowFileChooser with a callback that appends to answers.
 * It then clicks a dialog item, 0 for the gallery or 1 for the camera, and feeds back an activity
 * or permission result. Every path is checked against one rule: each chooser opened gets exactly
 * one answer, either a Uri array or null.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrotor.sdkmaster.ui.activity.FloatMenuWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** KuaiFu answers a web page's file chooser in FloatMenuWebActivity. */
@RunWith(RobolectricTestRunner.class)
public class KuaiFuTest {
    private FloatMenuWebActivity activity;
    private WebView web;
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(FloatMenuWebActivity.class,
                new Intent().putExtra("url", "https://kf.example/chat")).setup().get();
        // The WebView is looked up as the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://kf.example/chat", shadowOf(web).getLastLoadedUrl());
        // Every test starts with one chooser already open.
        openChooser();
    }

    private void openChooser() {
        // answers::add serves as the ValueCallback, so each answer becomes one list entry. The
        // file chooser params are null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // Idling the main looper lets the item dialog appear before choose reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the item click started no activity for result, for example while a permission
        // request or explanation is showing instead.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    @Test
    public void galleryPickAnswersTheChooserWithTheImage() throws Exception {
        // With the permission already granted, item 0 goes straight to ACTION_PICK rather than
        // asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent pick = choose(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File img = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The returned Uri names a file that exists, so it is handed to the page as a one-element
        // answer.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{Uri.fromFile(img)}, answers.get(0));
    }

    @Test
    public void cameraPhotoAnswersTheChooserThoughTheCameraReturnsNoData() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver for image capture lets the camera path find an app. Without one,
        // item 1 opens a store page, as the last test shows.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = choose(1);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the provider authority. The activity created the target file
        // in the pictures directory before the capture started, so exactly one file is there.
        assertEquals("com.zenrotor.gamesdk.provider", out.getAuthority());
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        // The camera returns no data intent, yet the answer is the file created before the
        // capture, as a file Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photos[0])}, answers.get(0));
    }

    @Test
    public void deniedPermissionAnswersNullAndOpensSettings() {
        // No permission has been granted, so item 0 requests it under code 1001, the code this
        // call passes back.
        choose(0);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        // After the denial the activity answers null and opens the app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void everyOtherEndOfTheChooserAnswersItOnceWithNull() {
        // a cancelled pick, then another cancelled result forwarded by the page
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA);
        // A cancelled pick answers null. A second cancelled result under request code 7 arrives
        // after that answer and must not add another.
        shadowOf(activity).receiveResult(choose(0), Activity.RESULT_CANCELED, null);
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
        // a picked file that is gone
        openChooser();
        // RESULT_OK naming a file that does not exist still answers null.
        shadowOf(activity).receiveResult(choose(0), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        // no camera app on the device
        openChooser();
        // No camera resolver is registered here, so the camera item opens a store page and the
        // chooser is answered null.
        assertEquals(Intent.ACTION_VIEW, choose(1).getAction()); // the store page instead
        // the permission explanation dismissed with back
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With a rationale due, the activity shows an explanation dialog first. Cancelling it with
        // back answers null.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        openChooser();
        choose(0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Four choosers were opened, so there are four answers, all null. The extra result under
        // code 7 added none.
        assertEquals(4, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
    }
}
