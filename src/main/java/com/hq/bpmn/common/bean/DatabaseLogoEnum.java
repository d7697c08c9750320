package com.hq.bpmn.common.bean;

/**
 * 数据库商标
 * 
 */
public enum  DatabaseLogoEnum {
	/**
	 * ORACLE数据库
	 */
	ORACLE,
	
	/**
	 * MYSQL数据库
	 */
	MYSQL,
	
	/**
	 * H2数据库
	 */
	H2,
	
	/**
	 * sql数据库
	 */
	SQLSERVER;
}
