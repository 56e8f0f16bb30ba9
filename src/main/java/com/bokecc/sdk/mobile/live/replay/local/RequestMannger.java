/*
 * Empty class; it declares no members, so instances hold no state.
 */
package com.bokecc.sdk.mobile.live.replay.local;

public class RequestMannger {}
