/*
 * Holds an image part's url and display size, read from a nested JSON object in which every key is
 * optional. A missing url becomes "", and a missing width or height becomes 0.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeImage implements Serializable {
	private String imageUrl; // 设置图片路径

	private int width; // 图片显示宽度

	private int height; // 图片显示的高度

	/**
	 * A key that is present with a non-integer width or height still throws JSONException.
	 */
	public MarqueeImage(JSONObject imgJsonObj) throws JSONException {
		if (imgJsonObj.has("image_url")) {
			imageUrl = imgJsonObj.getString("image_url");
		} else {
			imageUrl = "";
		}
		if (imgJsonObj.has("width")) {
			width = imgJsonObj.getInt("width");
		} else {
			width = 0;
		}
		if (imgJsonObj.has("height")) {
			height = imgJsonObj.getInt("height");
		} else {
			height = 0;
		}
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Accessor names follow the JSON key image_url, not the field name.
	 */
	public String getImage_url() {
		return imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImage_url(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MarqueeImage{");
		sb.append("image_url='").append(imageUrl).append('\'');
		sb.append(", width=").append(width);
		sb.append(", height=").append(height);
		sb.append('}');
		return sb.toString();
	}
}
