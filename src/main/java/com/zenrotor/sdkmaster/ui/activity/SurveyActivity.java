/*
 * Builds a questionnaire screen at run time from survey data fetched over the network, and lets
 * the user attach one picture. onCreate starts the fetch, and the success callback stores the data
 * and calls updateQuestion, which appends a title and a tagged RadioGroup per question, then a
 * numbered review heading and an upload button. collectAnswers and setAnswerToQuestion find groups
 * by the "question"+index tag set in createRadioGroup, and the save/restore pair stores answers
 * under "answer_"+index keys. A restore that arrives before the data is stashed in restoredState
 * and replayed once the views exist.
 */
package com.zenrotor.sdkmaster.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrotor.sdkmaster.https.BaseServerCallback;
import com.zenrotor.sdkmaster.https.NetworkApi;
import com.zenrotor.sdkmaster.model.SurveyInfo;
import com.zenrotor.sdkmaster.model.SurveyModel;
import com.zenrotor.sdkmaster.utils.LogX;
import com.zenrotor.sdkmaster.utils.MResource;
import com.zenrotor.sdkmaster.utils.RUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult; it differs from REQUEST_PERMISSION (2), so the two
     * callbacks never take each other's results.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Passed to TextView.setTextSize(float), which reads the value in sp.
     */
    private static final float QUESTION_TEXT_SIZE = 13;
    private static final float OPTION_TEXT_SIZE = 11;
    private static final int TEXT_COLOR = Color.rgb(128, 86, 64);
    private static final int BUTTON_COLOR = Color.rgb(211, 183, 151);

    private TextView textViewQuestion;
    private LinearLayout mainLinearLayout;
    private Button selectBtn;
    private Button buttonNext;

    private Uri selectedImageUri;
    /**
     * Counted up by generateQuestions, so after a build it equals the number of questions;
     * addEvaluationSection adds one to number the review heading.
     */
    private int currentQuestionIndex = 0;


    /**
     * Scans only the direct children of mainLinearLayout and keeps groups that have a checked
     * button, keyed by the index parsed from the tag. Unanswered questions get no entry, so a map
     * smaller than the question list means something is unanswered.
     */
    private Map<Integer, String> collectAnswers() {
        Map<Integer, String> answers = new HashMap<>();
        for (int i = 0; i < mainLinearLayout.getChildCount(); i++) {
            View child = mainLinearLayout.getChildAt(i);
            if (child instanceof RadioGroup) {
                RadioGroup radioGroup = (RadioGroup) child;
                int selectedId = radioGroup.getCheckedRadioButtonId();
                if (selectedId != -1) {  // 检查是否有选中的RadioButton
                    RadioButton selectedRadioButton = radioGroup.findViewById(selectedId);
                    if (selectedRadioButton != null) {
                        Object tag = radioGroup.getTag();
                        if (tag != null) {
                            try {
                                String tagStr = tag.toString();
                                if (tagStr.startsWith("question")) {
                                    // "question" is 8 characters, so substring(8) leaves the
                                    // index; e.g. tag "question12" gives 12.
                                    int questionIndex = Integer.parseInt(tagStr.substring(8));
                                    answers.put(questionIndex, selectedRadioButton.getText().toString());
                                }
                            } catch (NumberFormatException e) {
                                LogX.e("Survey", "Error parsing question index", e);
                            }
                        }
                    }
                }
            }
        }
        return answers;
    }

    /**
     * Finds the group tagged "question"+questionIndex and checks the first option whose text
     * equals the saved answer; if no text matches, nothing is checked.
     */
    private void setAnswerToQuestion(int questionIndex, String answer) {
        for (int i = 0; i < mainLinearLayout.getChildCount(); i++) {
            View child = mainLinearLayout.getChildAt(i);
            if (child instanceof RadioGroup) {
                RadioGroup radioGroup = (RadioGroup) child;
                String tag = (String) radioGroup.getTag();
                if (tag != null && tag.equals("question" + questionIndex)) {
                    for (int j = 0; j < radioGroup.getChildCount(); j++) {
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
                        if (radioButton.getText().toString().equals(answer)) {
                            radioButton.setChecked(true);
                            break;
                        }
                    }
                    // Tags are unique per index, so the scan stops at the first matching group.
                    break;
                }
            }
        }
    }

    private SurveyModel survey;
    private SurveyInfo surveyInfo;
    /** Saved answers that arrived before the survey had loaded. */
    private Bundle restoredState;

    private static final int REQUEST_PERMISSION = 2;

    /**
     * On Android 13 (TIRAMISU) and above, images need READ_MEDIA_IMAGES; below that,
     * READ_EXTERNAL_STORAGE. If the permission is already held the gallery opens at once;
     * otherwise onRequestPermissionsResult continues the flow.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 对于 Android 13 及更高版本
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                        REQUEST_PERMISSION);
            } else {
                openGallery();
            }
        } else {
            // 对于 Android 12 及更低版本
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION);
            } else {
                openGallery();
            }
        }
    }

    /**
     * Applies immersive full-screen mode and reapplies it on every system UI visibility change, so
     * bars revealed by a swipe are hidden again.
     */
    public void fixGameHideNavBar() {
        //设置全屏展示模式
        setNavBarUIHide();
        //监听系统隐藏栏变化，是否隐藏back键
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //系统栏状态变化后重新隐藏
                setNavBarUIHide();
            }
        });
    }

    private void setNavBarUIHide(){
        View decorView = this.getWindow().getDecorView();
        //全屏展示状态
        int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flag);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentQuestionIndex = savedInstanceState.getInt("currentQuestionIndex", 0);
        // 问卷数据尚未加载时，答案在加载完成后恢复
        if (surveyInfo == null || surveyInfo.getQuestions() == null) {
            restoredState = savedInstanceState;
            return;
        }
        // 恢复已回答的问题
        for (int i = 0; i < surveyInfo.getQuestions().size(); i++) {
            String answer = savedInstanceState.getString("answer_" + i);
            if (answer != null) {
                setAnswerToQuestion(i, answer);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentQuestionIndex", currentQuestionIndex);
        // 保存已回答的问题
        Map<Integer, String> answers = collectAnswers();
        for (Map.Entry<Integer, String> entry : answers.entrySet()) {
            outState.putString("answer_" + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Order matters: questions must be built first so currentQuestionIndex holds the question
     * count before the review heading is numbered, and the upload button stays last in the layout.
     */
    private void  updateQuestion() {
        validateSurveyData();
        generateQuestions();
        addEvaluationSection();
        addPicUploadButton();
    }





    private void validateSurveyData() {
        // Stops before any view is added when the fetched data or its question list is absent.
        if (surveyInfo == null || surveyInfo.getQuestions() == null) {
            throw new IllegalStateException("Survey data is not initialized");
        }
    }

    private void generateQuestions() {
        // A count restored by onRestoreInstanceState would number the heading past the questions.
        currentQuestionIndex = 0;
        for (int i = 0; i < surveyInfo.getQuestions().size(); i++) {
            SurveyInfo.Question question = surveyInfo.getQuestions().get(i);
            addQuestionTitle(question, i);
            addQuestionOptions(question, i);
            currentQuestionIndex++;
        }
    }

    private void addQuestionTitle(SurveyInfo.Question question, int questionIndex) {
        TextView questionTitle = createQuestionTextView(question.getQuestionText());
        // The question text is shown as given, with no number prefixed; its RadioGroup is added
        // right after it, so children alternate title then group.
        mainLinearLayout.addView(questionTitle);
    }

    private void addQuestionOptions(SurveyInfo.Question question, int questionIndex) {
        RadioGroup radioGroup = createRadioGroup(questionIndex);
        addOptionsToRadioGroup(radioGroup, question.getAnswerOptions());
        mainLinearLayout.addView(radioGroup);
    }

    private TextView createQuestionTextView(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(QUESTION_TEXT_SIZE);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(TEXT_COLOR);
        return textView;
    }

    private RadioGroup createRadioGroup(int questionIndex) {
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // This tag is the key that collectAnswers and setAnswerToQuestion parse and match.
        radioGroup.setTag("question" + questionIndex);
        // Each group owns one hidden text field, added into the group only when an option labelled
        // "其他" is first chosen.
        TextInputEditText additionalInput = new TextInputEditText(this);
        LinearLayout.LayoutParams additionalInputParams = createLayoutParams(10);
        additionalInput.setLayoutParams(additionalInputParams);
        additionalInput.setVisibility(View.GONE);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LogX.d("onCheckedChanged", "getTag:" + group.getTag());
                LogX.d("onCheckedChanged", "getId:" + group.getId());
                LogX.d("onCheckedChanged", "what touch i:" + checkedId);
                LogX.d("onCheckedChanged", "radioGroup:" + group);
                // Looked up through the activity; generateViewId gave every option a distinct id,
                // so the lookup reaches this group's button.
                RadioButton rb = findViewById(checkedId);
                String selectText = rb.getText().toString();
                LogX.d("onCheckedChanged", "selectText:" + selectText);
                if (selectText.equals("其他")) {
                    // A view can have only one parent and addView throws if it already has one, so
                    // the field is added on the first selection only and just shown or hidden
                    // afterwards.
                    if (additionalInput.getParent() == null) {
                        radioGroup.addView(additionalInput);
                    }
                    additionalInput.setVisibility(View.VISIBLE);
                } else {
                    additionalInput.setVisibility(View.GONE);
                }
            }
        });

        return radioGroup;
    }

    private void addOptionsToRadioGroup(RadioGroup radioGroup, List<String> options) {
        for (int i = 0; i < options.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(options.get(i));
            radioButton.setTextSize(OPTION_TEXT_SIZE);
            // RadioGroup tracks the checked button by id; distinct ids let getCheckedRadioButtonId
            // and the listener identify it.
            radioButton.setId(View.generateViewId());
            radioGroup.addView(radioButton);
        }
    }

    private void addEvaluationSection() {
        // Numbered one past the questions; e.g. with 3 questions the heading reads "4、" followed
        // by the review tips.
        TextView evaluationText = createQuestionTextView((currentQuestionIndex + 1) + "、" + surveyInfo.getReviewTips());
        mainLinearLayout.addView(evaluationText);
    }

    private void addPicUploadButton() {
        LinearLayout.LayoutParams picUploadBtnParams = createLayoutParams(10);
        selectBtn = new Button(this);
        selectBtn.setText("+ 添加截图上传");
        selectBtn.setBackgroundColor(BUTTON_COLOR);
        selectBtn.setLayoutParams(picUploadBtnParams);
        // A click goes through the permission check before the picker opens; the label is later
        // replaced by onActivityResult.
        selectBtn.setOnClickListener(v -> checkPermissions());
        mainLinearLayout.addView(selectBtn);
    }

    private LinearLayout.LayoutParams createLayoutParams(int rightMarginDp) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        // Converts dp to pixels, e.g. 10 dp at density 2.0 gives 20 px.
        int rightMargin = (int) (rightMarginDp * logicalDensity);

        // Full width, content height, with only a right margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, rightMargin, 0);
        return params;
    }

    /**
     * Asks for any image through a system chooser; the result comes back to onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    private String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // Queries only the MediaStore DATA column; returns null when the resolver gives no cursor.
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Reads the file path from the first row of the DATA column; null when the provider has
        // no such column or no row.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful pick from this screen's request that carries a URI; cancelled
        // or empty results leave the button text unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            LogX.d("selectedImageUri", "selectedImageUri:" + selectedImageUri);
            String imagePath = getRealPathFromUri(selectedImageUri);
            LogX.d("selectedImageUri", "selectedImageUri: " + selectedImageUri);
            LogX.d("imagePath", "imagePath: " + imagePath);

            String buttonText;
            // The path is used only for display; when it cannot be resolved, a fallback label
            // still tells the user that a picture was chosen.
            if (imagePath != null) {
                buttonText = "已选择: " + imagePath;
            } else {
                buttonText = "已选择: 未指定路径";
            }
            selectBtn.setText(buttonText);
        }
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only one permission is requested, so the first result decides between opening the
            // gallery and showing the denial message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                Toast.makeText(this, "权限被拒绝，请同意权限后尝试。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void submitSurvey() {
        Map<Integer, String> answers = collectAnswers();
        // Every question must have a checked option; e.g. 2 answers for 3 questions stops here
        // with a prompt.
        if (answers.size() < surveyInfo.getQuestions().size()) {
            Toast.makeText(this, "请回答所有问题", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder surveyResult = new StringBuilder();
        for (Map.Entry<Integer, String> entry : answers.entrySet()) {
            // Question numbers are shown 1-based, e.g. key 0 becomes "问题1".
            surveyResult.append("问题").append(entry.getKey() + 1).append(": ").append(entry.getValue()).append("\n");
        }

        LogX.d("Survey", "Survey results: " + surveyResult.toString());
    }

    private void logAnswers() {
        Map<Integer, String> answers = collectAnswers();
        // Logs how many questions have an answer, then each answer with a 1-based question number.
        LogX.d("Survey", "收集到的答案数量: " + answers.size());
        for (Map.Entry<Integer, String> entry : answers.entrySet()) {
            LogX.d("Survey", String.format("问题%d: %s", entry.getKey() + 1, entry.getValue()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive mode is applied before the content view is set, and mainLinearLayout must be
        // found before the fetch so the callback has a container to fill.
        fixGameHideNavBar();
        // The layout and container are looked up by resource name at run time rather than through
        // generated R fields.
        setContentView(RUtils.layout(this, "activity_survey"));
        mainLinearLayout = findViewById(MResource.getIdByName(this, "id", "surveyLLayout"));
        NetworkApi.getInstance().getSurveyInfo().enqueue(new BaseServerCallback<SurveyInfo>() {
            @Override
            protected void onError(int code, String msg) {
                LogX.d("getSurveyInfo", "code:" + code);
                LogX.d("getSurveyInfo", "msg:" + msg);
                // Logs the failure and then leaves the rest of the handling to the base callback;
                // no survey views are built on this path.
                super.onError(code, msg);
            }

            @Override
            public void onSuccess(SurveyInfo result, String message) {

                LogX.d("getSurveyInfo", "result:" + result);
                LogX.d("getSurveyInfo", "message:" + message);

                surveyInfo = result;

                for (SurveyInfo.Question question : surveyInfo.getQuestions()) {
                    LogX.d("SurveyInfo", "question.getQuestionText:" + question.getQuestionText());
                    for (int i = 0; i < question.getAnswerOptions().size(); i++) {
                        LogX.d("SurveyInfo", "question.options" + i + ":" + question.getAnswerOptions().get(i));
                    }
                }

                updateQuestion();
                // Replayed only after updateQuestion so setAnswerToQuestion finds the built
                // groups; clearing it afterwards stops the same answers from being applied again.
                if (restoredState != null) {
                    onRestoreInstanceState(restoredState);
                    restoredState = null;
                }
            }
        });

    }
}
