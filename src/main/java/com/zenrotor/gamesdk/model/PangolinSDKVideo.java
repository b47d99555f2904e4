package com.zenrotor.gamesdk.model;

/** Settings of a video ad SDK (the init methods taking it do nothing). */
public class PangolinSDKVideo {
}
