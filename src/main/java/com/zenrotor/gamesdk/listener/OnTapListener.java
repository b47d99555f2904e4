package com.zenrotor.gamesdk.listener;

/** Registered by the game through addTapLoginListener; the SDK calls nothing on it yet. */
public interface OnTapListener {
}
