/*
 * Plain data holder for a survey with no setters or constructor, so it is filled from outside;
 * questions and reviewTips stay null until set, and each Question pairs its text with its list of
 * answer options.
 */
package com.zenrotor.sdkmaster.model;

import java.util.List;

/** A survey: its questions, each with answer options, and the tips for the closing review. */
public class SurveyInfo {
    private List<Question> questions;
    private String reviewTips;

    public List<Question> getQuestions() {
        return questions;
    }

    public String getReviewTips() {
        return reviewTips;
    }

    public static class Question {
        private String questionText;
        private List<String> answerOptions;

        public String getQuestionText() {
            return questionText;
        }

        public List<String> getAnswerOptions() {
            return answerOptions;
        }
    }
}
