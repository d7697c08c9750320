package com.hq.bpmn.common.bean;

/**
 * 常量类
 * 
 *
 */
public class BpmnSystemParam {
    /**  
     * BPMN用的数据库 current database's type  ORACLE/SQLSERVER/MYSQL
     *
     * */
    public static String BPMN_DATABASE_TYPE="";
}
