// Stand-in for Agora's io.agora.rtc.video.VideoCanvas (native Agora RTC SDK): a view, its render mode and the uid
// whose video it shows.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
