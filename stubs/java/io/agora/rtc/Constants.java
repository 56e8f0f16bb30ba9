// Stand-in for Agora's io.agora.rtc.Constants (native Agora RTC SDK): channel profiles, client roles, render modes.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int RENDER_MODE_HIDDEN = 1;
}
