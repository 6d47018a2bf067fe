/*
 * Tracks the audio items currently playing so that starting one stops the others. Items enter only
 * through addPlayingAndStopOthers, which first stops everything listed and then adds the new one;
 * removePlaying drops an item without stopping it, while stopPlaying stops it and then removes it.
 */
package com.evdedex.infra.controller

import com.evdedex.infra.log.LPMobileLog

class PlayingAudioManager {
    private val TAG = "PlayingAudioManager"

    /**
     * A HashSet, so adding the same item twice keeps one entry.
     */
    val mCurrentlyPlayingList: MutableSet<AudioPlayable> = HashSet()

    private fun addPlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "addPlaying: adding $audioPlayable")
        mCurrentlyPlayingList.add(audioPlayable)
        LPMobileLog.d(TAG, "" + this)
    }

    /**
     * Stopping comes before adding, so the new item is not stopped along with the others.
     */
    fun addPlayingAndStopOthers(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "addPlayingAndStopOthers: adding $audioPlayable")
        stopAllCurrentlyPlaying()
        addPlaying(audioPlayable)
    }

    fun removePlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "removePlaying: removing $audioPlayable")
        mCurrentlyPlayingList.remove(audioPlayable)
        LPMobileLog.d(TAG, "" + this)
    }

    fun stopPlaying(audioPlayable: AudioPlayable) {
        LPMobileLog.d(TAG, "stopPlaying: stopping and removing $audioPlayable")
        audioPlayable.stopPlaying()
        removePlaying(audioPlayable)
    }

    fun stopAllCurrentlyPlaying() {
        for (audioPlayable in mCurrentlyPlayingList) {
            stopPlaying(audioPlayable)
        }
        LPMobileLog.d(TAG, "" + this)
    }

    override fun toString(): String {
        return "Currently in list ${mCurrentlyPlayingList.size} items. $mCurrentlyPlayingList"
    }
}
