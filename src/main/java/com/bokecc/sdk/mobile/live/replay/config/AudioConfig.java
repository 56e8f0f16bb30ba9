/*
 * Play configuration type for audio that adds nothing to PlayConfig.
 */
package com.bokecc.sdk.mobile.live.replay.config;

public class AudioConfig extends PlayConfig {
}
