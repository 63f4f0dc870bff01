package com.calromex.moabebe.listener;

/**
 * Single callback; implementers are notified once playback has started.
 */
public interface MusicServiceListener {
    // 음악 재생 시작 시 호출
    void onPlayStarted();
}
