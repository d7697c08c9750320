/*
 * Holds the process engine's database type as a global mutable string.
 */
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

    /**
     * 启动时按配置设置数据库类型
     */
    public static void setDatabaseType(DatabaseLogoEnum databaseType) {
        // Stores the enum constant's name, so MYSQL becomes "MYSQL". A null argument throws
        // NullPointerException.
        BPMN_DATABASE_TYPE = databaseType.name();
    }
}
