package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;

/**
 * <p>Description:获取练习数据回调接口
 * </p>
 */
public interface PracticeCallback {
	
	/**
	 * 返回练习信息
	 * @param practiceInfo 练习信息
	 */
	void onPracticeInfo(PracticeInfo practiceInfo);
}
