/*
 * Plain holder for a business-log id and an app id, read and written only through its getters and
 * setters, with no checks on either value.
 */
package com.hq.bpmn.templatedef.bean;

public class ActBusiLogDomain {
	private String busiLogId;
	private String appId;
	/**
	 * 业务日志Id
	 * @return
	 */
	public String getBusiLogId() {
		return busiLogId;
	}
	public void setBusiLogId(String busiLogId) {
		this.busiLogId = busiLogId;
	}
	/**
	 * 业务测id
	 * @return
	 */
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	
}
