package com.zenrotor.sdkmaster.model;

/** The survey screen's model type. */
public class SurveyModel {
}
