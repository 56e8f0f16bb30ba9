// Stand-in for the push SDK's native audio volume filter; see the class comment.
package com.bokecc.sdk.mobile.push.filter.audio;

/**
 * Stand-in for the push SDK's native audio volume filter: keeps the volume level (0..10) it is given.
 */
public class VolumeFilter {

    private int volume = 1;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
