package com.belvotor.laguslanklengkap;

/**
 * How the player reaches a track; STREAM plays it from its source.
 */
public enum PlayerMode {
    STREAM
}
