/*
 * Plain holder for one template record: name, category, deployment ID, version, version state, app
 * ID, canvas size and the content. The content exists in two forms: raw GBK bytes for storage, and
 * a decoded string that the service fills in only when it returns a record to a caller. Setting
 * one form never updates the other, and a non-null deploymentId is how the service tells that a
 * template has been deployed.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 流程模板定义的映射类
 */
public class BpmnTemplateDef {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 模板名称
	 */
	private String name;

	/**
	 * 流程种类
	 */
	private String category;

	/**
	 * 部署ID
	 */
	private String deploymentId;

	/**
	 * 版本号
	 */
	private int version;

	/**
	 * 版本状态，0为普通版本，1为指定版本，2为历史版本
	 */
	private int versionState;

	/**
	 * 应用ID
	 */
	private String appId;

	/**
	 * 模板内容（GBK编码的JSON）
	 */
	private byte[] contentBytes;

	/**
	 * 模板内容字符串
	 */
	private String contentBytesStr;

	/**
	 * 画布宽度
	 */
	private String canvasWidth;

	/**
	 * 画布高度
	 */
	private String canvasHeight;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersionState() {
		return versionState;
	}

	public void setVersionState(int versionState) {
		this.versionState = versionState;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it also changes this record's
	 * content.
	 */
	public byte[] getContentBytes() {
		return contentBytes;
	}

	/**
	 * Keeps the passed array by reference; contentBytesStr is not refreshed here.
	 */
	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	public String getContentBytesStr() {
		return contentBytesStr;
	}

	public void setContentBytesStr(String contentBytesStr) {
		this.contentBytesStr = contentBytesStr;
	}

	public String getCanvasWidth() {
		return canvasWidth;
	}

	public void setCanvasWidth(String canvasWidth) {
		this.canvasWidth = canvasWidth;
	}

	public String getCanvasHeight() {
		return canvasHeight;
	}

	public void setCanvasHeight(String canvasHeight) {
		this.canvasHeight = canvasHeight;
	}
}
