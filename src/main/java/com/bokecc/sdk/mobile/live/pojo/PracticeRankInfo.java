/*
 * Collects viewer rank entries in the order addRandkInfo adds them, starting from an empty list
 * made in the constructor.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;
import java.util.List;

public class PracticeRankInfo {

	private List<ViewerRankInfo> rankList;
	
	public PracticeRankInfo(String data) {
		rankList = new ArrayList<ViewerRankInfo>();
	}
	
	public void addRandkInfo(ViewerRankInfo rankInfo) {
		rankList.add(rankInfo);
	}
	
	public List<ViewerRankInfo> getRankList() {
		return rankList;
	}
	
}
