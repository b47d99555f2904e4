package com.zenrotor.sdkmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
        assertEquals(SurveyActivity.class.getName(), game.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
        LinearLayout list = survey.findViewById(survey.getResources().getIdentifier("surveyLLayout", "id", survey.getPackageName()));
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("您是从哪里知道这款游戏的？", ((TextView) list.getChildAt(0)).getText().toString());
        RadioGroup first = list.findViewWithTag("question0");
        assertEquals(4, first.getChildCount());
        ((RadioButton) first.getChildAt(3)).performClick();
        assertEquals(View.VISIBLE, first.getChildAt(4).getVisibility());
        ((RadioButton) first.getChildAt(0)).performClick();
        assertEquals(View.GONE, first.getChildAt(4).getVisibility());
        assertEquals("3、请对游戏做出评价", ((TextView) list.getChildAt(4)).getText().toString());
    }

    @Test
    public void aRestoredScreenNumbersTheReviewAfterItsOwnQuestions() throws Exception {
        android.os.Bundle saved = new android.os.Bundle();
        saved.putInt("currentQuestionIndex", 2);
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup(saved).get();
        LinearLayout list = survey.findViewById(survey.getResources().getIdentifier("surveyLLayout", "id", survey.getPackageName()));
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("3、请对游戏做出评价", ((TextView) list.getChildAt(4)).getText().toString());
    }

    @Test
    public void aRotatedSurveyKeepsItsTickedAnswers() throws Exception {
        ActivityController<SurveyActivity> c = Robolectric.buildActivity(SurveyActivity.class).setup();
        LinearLayout list = c.get().findViewById(c.get().getResources().getIdentifier("surveyLLayout", "id", c.get().getPackageName()));
        waitFor(() -> list.getChildCount() == 6);
        ((RadioButton) ((RadioGroup) list.findViewWithTag("question0")).getChildAt(1)).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        LinearLayout after = c.get().findViewById(list.getId());
        waitFor(() -> after.getChildCount() == 6);
        assertTrue(((RadioButton) ((RadioGroup) after.findViewWithTag("question0")).getChildAt(1)).isChecked());
    }
}
