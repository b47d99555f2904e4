/*
 * Tests SurveyActivity with the SDK that ScreenTestBase initialised. Each test builds the screen,
 * then waits in loaded until the question list has six children, which is taken to mean the
 * server's two questions have arrived. It then reads the list by position and by the questionN
 * tags: child 0 is the first question's text, child 4 the numbered review heading and child 5 the
 * upload button. The cases cover opening by intent action, the extra field behind the last option,
 * restored answers, a configuration change, and a picked image that has no file path.
 */
package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrotor.sdkmaster.ui.activity.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The survey screen, started by its intent, lists the server's questions. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends ScreenTestBase {
    @Test
    public void listsTheQuestionsAndOtherShowsATextField() throws Exception {
        Intent open = new Intent("com.yl.survey").setPackage(game.getPackageName());
        // setPackage limits resolution to this app, so this checks that the manifest maps the
        // action to SurveyActivity.
        assertEquals(SurveyActivity.class.getName(), game.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
        LinearLayout list = loaded(survey);
        assertEquals("您是从哪里知道这款游戏的？", ((TextView) list.getChildAt(0)).getText().toString());
        RadioGroup first = list.findViewWithTag("question0");
        // There are four options and no field yet. The field at index 4 exists only after the
        // fourth option is clicked, and picking another option hides it as GONE rather than
        // removing it.
        assertEquals(4, first.getChildCount());
        ((RadioButton) first.getChildAt(3)).performClick();
        assertEquals(View.VISIBLE, first.getChildAt(4).getVisibility());
        ((RadioButton) first.getChildAt(0)).performClick();
        assertEquals(View.GONE, first.getChildAt(4).getVisibility());
        // Two questions come before the review, so its heading carries the number 3.
        assertEquals("3、请对游戏做出评价", ((TextView) list.getChildAt(4)).getText().toString());
    }

    @Test
    public void aRestoredScreenNumbersTheReviewAfterItsOwnQuestionsAndKeepsItsAnswers() throws Exception {
        android.os.Bundle saved = new android.os.Bundle();
        // The saved answer for question 1 must come back as its second option ticked, and the
        // saved index 2 must not change the heading's number.
        saved.putInt("currentQuestionIndex", 2);
        saved.putString("answer_1", "玩法");
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup(saved).get();
        LinearLayout list = loaded(survey);
        assertEquals("3、请对游戏做出评价", ((TextView) list.getChildAt(4)).getText().toString());
        assertTrue(((RadioButton) ((RadioGroup) list.findViewWithTag("question1")).getChildAt(1)).isChecked());
    }

    @Test
    public void aPickedImageWithoutAFilePathIsShownAsSuch() throws Exception {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        LinearLayout list = loaded(survey);
        // The permission is granted before the click, and the click is expected to start a picker
        // for a result.
        shadowOf(survey.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Button upload = (Button) list.getChildAt(5);
        upload.performClick();
        Intent pick = shadowOf(survey).getNextStartedActivityForResult().intent;
        // Registers Photos under the authority of the URI below, so resolving the picked image
        // reaches a cursor with only a display name.
        Robolectric.buildContentProvider(Photos.class).create("com.example.photos");
        Uri image = Uri.parse("content://com.example.photos/1");
        shadowOf(survey).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("已选择: 未指定路径", upload.getText().toString());
    }

    @Test
    public void aRotatedSurveyKeepsItsTickedAnswers() throws Exception {
        ActivityController<SurveyActivity> c = Robolectric.buildActivity(SurveyActivity.class).setup();
        ((RadioButton) ((RadioGroup) loaded(c.get()).findViewWithTag("question0")).getChildAt(1)).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange applies the landscape qualifier and recreates the activity unless
        // its manifest entry handles the change. Either way, the tick must still be there.
        c.configurationChange();
        LinearLayout after = loaded(c.get());
        assertTrue(((RadioButton) ((RadioGroup) after.findViewWithTag("question0")).getChildAt(1)).isChecked());
    }

    /** The survey's question list, once the server's two questions are on it. */
    private LinearLayout loaded(SurveyActivity survey) throws InterruptedException {
        // The list's id is looked up by name at run time from the app's resources.
        LinearLayout list = survey.findViewById(survey.getResources().getIdentifier("surveyLLayout", "id", survey.getPackageName()));
        waitFor(() -> list.getChildCount() == 6);
        return list;
    }

    /** A photo provider whose rows have a name but no file path. */
    public static class Photos extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the projection and every filter: each query gets one row with only
         * _display_name, so there is never a path column.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_display_name"});
            rows.addRow(new Object[]{"shot.png"});
            return rows;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
