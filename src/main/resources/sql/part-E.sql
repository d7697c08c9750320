-- 简版引擎的流程实例表（与 ACT_HI_PROCINST 同名的列可用 Activiti 的原生查询读取）
create table if not exists ACT_HQ_PROCINST (
    ID_ varchar2(64) not null,
    PROC_INST_ID_ varchar2(64),
    BUSINESS_KEY_ varchar2(255),
    PROC_DEF_ID_ varchar2(64),
    PROC_DEF_CATEGORY_ varchar2(255),
    PROC_STATUS_ number(10),
    START_TIME_ timestamp,
    END_TIME_ timestamp,
    START_USER_ID_ varchar2(255),
    primary key (ID_)
);
create index if not exists ACT_HQ_IDX_PROCINST_BUSKEY on ACT_HQ_PROCINST (BUSINESS_KEY_, PROC_DEF_CATEGORY_);

-- 简版引擎的任务表（与 ACT_HI_TASKINST 同名的列可用 Activiti 的原生查询读取）
create table if not exists ACT_HQ_TASKINST (
    ID_ varchar2(64) not null,
    PROC_DEF_ID_ varchar2(64),
    PROC_DEF_CATEGORY_ varchar2(255),
    TASK_DEF_KEY_ varchar2(255),
    PROC_INST_ID_ varchar2(64),
    EXECUTION_ID_ varchar2(64),
    BUSINESS_KEY_ varchar2(255),
    PREV_TASK_ID_ varchar2(64),
    NAME_ varchar2(255),
    DESCRIPTION_ varchar2(2000),
    OWNER_ varchar2(255),
    ASSIGNEE_ varchar2(255),
    TASK_TYPE_ number(10),
    HAS_TASK_CANDIDATE_ number(10),
    CREATE_REASON_ varchar2(255),
    DELETE_REASON_ varchar2(255),
    MESSAGE_ varchar2(2000),
    START_TIME_ timestamp,
    END_TIME_ timestamp,
    primary key (ID_)
);
create index if not exists ACT_HQ_IDX_TASKINST_BUSKEY on ACT_HQ_TASKINST (BUSINESS_KEY_, PROC_DEF_CATEGORY_);
create index if not exists ACT_HQ_IDX_TASKINST_PROCINST on ACT_HQ_TASKINST (PROC_INST_ID_);

-- 流程定义的参数池（BpmnVariable）
create table if not exists ACT_HQ_VARIABLE (
    ID varchar2(64) not null,
    PRO_DEF_ID varchar2(64),
    NAME varchar2(255),
    DESCRIPTION varchar2(2000),
    primary key (ID)
);

-- 表权限（BpmnTableSecu）
create table if not exists ACT_HQ_TABLE_PRIVILEGE (
    ID varchar2(64) not null,
    PRO_DEF_ID varchar2(64),
    TASK_DEF_KEY varchar2(255),
    RUN_TIME_BPMN_ROLE varchar2(64),
    TABLE_ID varchar2(64),
    TABLE_DB_NAME varchar2(255),
    CAN_NOT_ADD number(10) default 0,
    CAN_NOT_DELETE number(10) default 0,
    CAN_NOT_MODIFY number(10) default 0,
    CAN_NOT_VISBLE number(10) default 0,
    primary key (ID)
);

-- 字段权限（BpmnFieldSecu）
create table if not exists ACT_HQ_FIELD_PRIVILEGE (
    ID varchar2(64) not null,
    PRO_DEF_ID varchar2(64),
    TASK_DEF_KEY varchar2(255),
    RUN_TIME_BPMN_ROLE varchar2(64),
    TABLE_ID varchar2(64),
    TABLE_DB_NAME varchar2(255),
    FIELD_ID varchar2(64),
    FIELD_DB_NAME varchar2(255),
    CAN_NOT_MODIFY number(10) default 0,
    CAN_NOT_VISBLE number(10) default 0,
    MUST_FILL_IN number(10) default 0,
    primary key (ID)
);

-- 业务系统的表（CSID 不为空的表是该基础要素的代码表）
create table if not exists ACT_HQ_BUSI_TABLE (
    ID varchar2(64) not null,
    TABLE_CODE varchar2(255),
    NAME varchar2(255),
    CSID varchar2(64),
    primary key (ID)
);

-- 业务系统的表字段（CSID 为字段所引用的基础要素）
create table if not exists ACT_HQ_BUSI_COLUMN (
    ID varchar2(64) not null,
    TABLE_CODE varchar2(255),
    COLUMN_CODE varchar2(255),
    NAME varchar2(255),
    CSID varchar2(64),
    ORDER_ID number(10),
    primary key (ID)
);
