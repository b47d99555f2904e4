package com.zenrotor.sdkmaster.event;

/** Posted on EventBus by InnerSdkManager.reload(): the game should reload after the logout. */
public class ReloadEvent {
}
