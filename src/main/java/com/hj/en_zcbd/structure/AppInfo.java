/*
 * Plain data holder for one recommended app: name, icon URL, description, version, download URL
 * and link URL, each read and written through a getter and setter pair.
 */
package com.hj.en_zcbd.structure;

public class AppInfo {
	//应用名
	private String appName;
	//应用图标的url
	private String appIcon;
	//描述
	private String desc;
	//版本号
	private String ver;
	//下载地址
	private String downUrl;
	//链接地址
	private String linkUrl;
	//set&get
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}
	public String getAppIcon() {
		return appIcon;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getDesc() {
		return desc;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getVer() {
		return ver;
	}
	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
	public String getDownUrl() {
		return downUrl;
	}
	/**
	 * RecommendAdapter splits this at the first "|" into a primary link and an optional fallback
	 * link.
	 */
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
}
