/*
 * Plain holder for one check-in event, filled through setters; type tells whether the check-in
 * starts or stops.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 签到动作
 */
public class PunchAction {

	public static enum Action {
		START_PUNCH, STOP_PUNCH
	}

	private Action type;
	private String id;
	private String tips;
	
	/**
	 * remainDuration and expireTime are stored as given; nothing here derives one from the other
	 * or counts down.
	 */
	private int remainDuration;
	private String expireTime;
	
	public String getExpireTime() {
		return expireTime;
	}
	
	public String getId() {
		return id;
	}
	
	public int getRemainDuration() {
		return remainDuration;
	}

	public String getTips() {
		return tips;
	}
	
	public Action getType() {
		return type;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setRemainDuration(int remainDuration) {
		this.remainDuration = remainDuration;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setType(Action type) {
		this.type = type;
	}

}
