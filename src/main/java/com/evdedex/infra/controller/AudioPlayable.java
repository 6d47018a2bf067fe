package com.evdedex.infra.controller;

/**
 * Something playing audio that PlayingAudioManager can stop. It is kept in a set, so its equals
 * and hashCode must not change while it plays (Object's identity does).
 */
public interface AudioPlayable {
    void stopPlaying();
}
