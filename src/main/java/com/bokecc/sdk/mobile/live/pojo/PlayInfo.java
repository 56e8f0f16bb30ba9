/*
 * Holds the playback description of a live room parsed from one JSON object and turns it into
 * stream URLs. init clears the host and quality lists and refills them through the set methods.
 * getPlayUrl then picks the secure or plain host list and hands off to one of two builders. Each
 * builder resets an out-of-range host or quality index to 0 and formats host, app, stream and
 * suffix into a .flv URL, storing it in playUrl as well as returning it. Audio streams are kept
 * apart and read by index with the same fallback to 0.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfo {

	// 当前直播状态，取值见下方 PLAYING、PREPARING、FINISH、OVER_WATCHER
	private int status;

	// 直播间ID
	private String liveId;

	// 直播流名
	private String stream;

	// 多线路
	private List<VideoUrlBean> hosts = new ArrayList<>();

	// 音频流
	private List<String> audioStreams=new ArrayList<String>();

	// 安全多线路
	private List<VideoUrlBean> secureHosts = new ArrayList<>();

	// 清晰度
	private List<QualityInfo> qualities = new ArrayList<>();
	
	//多流清晰度
	private List<QualityInfo> multiQualities = new ArrayList<>();
	

	// 播放地址
	private String playUrl;

	// 直播状态
	public static final int PLAYING = 0;
	public static final int PREPARING = 1;
	public static final int FINISH = 2;
	public static final int OVER_WATCHER = 3;
	
	/**
	 * An out-of-range or negative index falls back to the first stream, so with streams [a, b]
	 * index 5 returns a; the list needs at least one entry, as get(0) on an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public String getAudioPlayUrl(int index) {
		if (index >= audioStreams.size() || index < 0) {
            index = 0;
        }
		return audioStreams.get(index);
	}
	
	public List<String> getAudioStream() {
		return audioStreams;
	}

	/**
	 * Secure hosts are returned only when requested and present; an empty secure list falls back
	 * to the plain hosts, the same choice getPlayUrl makes.
	 */
	public List<VideoUrlBean> getHost(boolean isSecure) {
	    if (isSecure && secureHosts.size() > 0) {
            return secureHosts;
        } else {
            return hosts;
        }
	}

	public String getLiveId() {
		return liveId;
	}
	
	public List<QualityInfo> getMultiQuality() {
		return multiQualities;
	}

	/**
	 * Returns null only when the secure list is not used and the plain host list is empty; with
	 * isSecure true and no secure hosts, a plain http URL is built from hosts instead.
	 */
	public String getPlayUrl(boolean isMulti, boolean isSecure, int hostIndex, int qualityIndex) {
	    if (isSecure && secureHosts.size() > 0) {
            return buildSecurePlayUrl(isMulti, hostIndex, qualityIndex);
        } else if (hosts.size() > 0) {
            return buildPlayUrl(isMulti, hostIndex, qualityIndex);
        }
		return null;
	}

	public List<QualityInfo> getQuality() {
		return qualities;
	}

	public int getStatus() {
		return status;
	}

	public String getStream() {
		return stream;
	}

	/**
	 * Missing status, stream, host, secureHosts or quality makes getInt, getString or getJSONArray
	 * throw JSONException partway, leaving earlier fields already replaced; liveId, audioStream
	 * and multiQuality are optional.
	 */
	public void init(JSONObject jobject) throws JSONException {
		// The host and quality set methods only append, so clearing first keeps a second init from
		// doubling the lists; audioStreams is cleared by setAudioStream itself, and only when
		// audioStream is present.
		this.hosts.clear();
	    this.secureHosts.clear();
		this.qualities.clear();
		this.multiQualities.clear();
		this.status = jobject.getInt("status");
		if (jobject.has("liveId")) {
			this.liveId = jobject.getString("liveId");
		}
		this.stream = jobject.getString("stream");
		setHost(jobject.getJSONArray("host"));
		if(jobject.has("audioStream"))
		   setAudioStream(jobject.getJSONArray("audioStream"));
		setSecureHost(jobject.getJSONArray("secureHosts"));
		setQuality(jobject.getJSONArray("quality"));
		if (jobject.has("multiQuality")) {
			setMultiQuality(jobject.getJSONArray("multiQuality"));
		}
	}

    public void setAudioStream(JSONArray jarray) throws JSONException {
    	audioStreams.clear();
		for (int i = 0; i < jarray.length(); i++) {
			audioStreams.add(jarray.getString(i));
		}
	}

	public void setHost(JSONArray jarray) throws JSONException {
		for (int i = 0; i < jarray.length(); i++) {
			hosts.add(new VideoUrlBean(jarray.getString(i),false));
		}
	}
	
	public void setLiveId(String liveId) {
		this.liveId = liveId;
	}
	
	/**
	 * Appends one QualityInfo per element; an element lacking app, desc or suffix throws from the
	 * QualityInfo constructor.
	 */
	public void setMultiQuality(JSONArray jarray) throws JSONException {
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject jobject = jarray.getJSONObject(i);
			QualityInfo quality = new QualityInfo(jobject);
			multiQualities.add(quality);
		}
	}

	public void setQuality(JSONArray jarray) throws JSONException {
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject jobject = jarray.getJSONObject(i);
			QualityInfo quality = new QualityInfo(jobject);
			qualities.add(quality);
		}
	}

    public void setSecureHost(JSONArray jarray) throws JSONException {
        for (int i = 0; i < jarray.length(); i++) {
            secureHosts.add(new VideoUrlBean(jarray.getString(i),false));
        }
    }

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStream(String stream) {
		this.stream = stream;
	}

	/**
     * 以 host、app、stream 与后缀拼接 http 播放URL
     */
    private String buildPlayUrl(boolean isMulti, int hostIndex, int qualityIndex) {
		// hosts is non-empty here because getPlayUrl checks it before calling, so index 0 is
		// always valid.
		if (hostIndex >= hosts.size() || hostIndex < 0) {
		    hostIndex = 0;
        }
        
        //若为aliyun相关的host，与对应的quality中的后缀拼接
        String ali_host="";
        for(int i=0;i<hosts.size();i++){
        	if(hosts.get(i)!=null && hosts.get(i).getUrl().contains("ali1")){
        		ali_host= hosts.get(i).getUrl();
        	}
        }
        
		// With isMulti set but no multi qualities, the plain quality list is used instead.
		if (isMulti && getMultiQuality().size() > 0) {
			if (qualityIndex >= getMultiQuality().size() || qualityIndex < 0) {
			    qualityIndex = 0;
            }
			
			if (hosts.get(hostIndex)!=null && hosts.get(hostIndex).getUrl().contains("ali1")) {
				playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(hostIndex).getUrl(),
	                    getMultiQuality().get(qualityIndex).getApp(),
	                    stream,
	                    getMultiQuality().get(qualityIndex).getSuffix());
			} else if (!TextUtils.isEmpty(getMultiQuality().get(qualityIndex).getSuffix()) && !TextUtils.isEmpty(ali_host)) {
				playUrl = String.format("http://%s/%s/%s%s.flv", ali_host,
	                    getMultiQuality().get(qualityIndex).getApp(),
	                    stream,
	                    getMultiQuality().get(qualityIndex).getSuffix());
			} else {
				playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(hostIndex).getUrl(),
                        getMultiQuality().get(qualityIndex).getApp(),
                        stream,
                        getMultiQuality().get(qualityIndex).getSuffix());
			}
		} else {
		    if (qualityIndex >= qualities.size() || qualityIndex < 0) {
                qualityIndex = 0;
            }
			playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(hostIndex).getUrl(), 
	                qualities.get(qualityIndex).getApp(),
	                stream,
	                qualities.get(qualityIndex).getSuffix());
		}

        return playUrl;
    }

    /**
     * 单清晰度时以安全线路和"https"拼接播放URL
     */
    private String buildSecurePlayUrl(boolean isMulti, int hostIndex, int qualityIndex) {
        // hostIndex is clamped against secureHosts; the multi-quality branch clamps it to hosts.
        if (hostIndex >= secureHosts.size() || hostIndex < 0) {
            hostIndex = 0;
        }
        
        //若为aliyun相关的host，与对应的quality中的后缀拼接
        String ali_host="";
        for(int i=0;i<hosts.size();i++){
        	if(hosts.get(i)!=null && hosts.get(i).getUrl().contains("ali1")){
        		ali_host= hosts.get(i).getUrl();
        	}
        }
		

		// Only the single-quality branch below uses https and secureHosts. This multi-quality
		// branch builds an http URL from hosts in the same way as buildPlayUrl, so it needs hosts
		// and an index into them; without hosts the secure single-quality URL is built.
		if (isMulti && getMultiQuality().size() > 0 && hosts.size() > 0) {
			// A negative index was already reset to 0 above, so only the upper bound is checked;
			// an index valid for secureHosts can still exceed hosts.
			if (hostIndex >= hosts.size()) {
				hostIndex = 0;
			}
			if (qualityIndex >= getMultiQuality().size() || qualityIndex < 0) {
			    qualityIndex = 0;
            }
			
			if (hosts.get(hostIndex)!=null && hosts.get(hostIndex).getUrl().contains("ali1")) {
				playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(hostIndex).getUrl(),
	                    getMultiQuality().get(qualityIndex).getApp(),
	                    stream,
	                    getMultiQuality().get(qualityIndex).getSuffix());
			} else if (!TextUtils.isEmpty(getMultiQuality().get(qualityIndex).getSuffix()) && !TextUtils.isEmpty(ali_host)) {
				playUrl = String.format("http://%s/%s/%s%s.flv", ali_host,
	                    getMultiQuality().get(qualityIndex).getApp(),
	                    stream,
	                    getMultiQuality().get(qualityIndex).getSuffix());
			} else {
				playUrl = String.format("http://%s/%s/%s%s.flv", hosts.get(hostIndex).getUrl(),
                        getMultiQuality().get(qualityIndex).getApp(),
                        stream,
                        getMultiQuality().get(qualityIndex).getSuffix());
			}
		} else {
			if (qualityIndex >= qualities.size() || qualityIndex < 0) {
			    qualityIndex = 0;
		    }
			playUrl = String.format("https://%s/%s/%s%s.flv", secureHosts.get(hostIndex).getUrl(),
		            qualities.get(qualityIndex).getApp(),
		            stream,
		            qualities.get(qualityIndex).getSuffix());
		}
        return playUrl;
    }

}
