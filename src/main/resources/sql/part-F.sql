-- 连线规则、规则匹配条件、统计分析表（F）

-- 连线规则（同 code 的规则为一组）
create table if not exists ACT_HQ_SEQUENCERULE (
    ID varchar2(64) not null primary key,
    CODE varchar2(255),
    NAME varchar2(255),
    CATEGORY varchar2(255),
    PROC_DEF_ID varchar2(64),
    TEMPLATEDEF_ID varchar2(64),
    SEQUENCE_FLOW varchar2(255),
    BUSINESS_FORM varchar2(255),
    BUSINESS_ELEMENT varchar2(255),
    BUSINESS_ELEMENT_NAME varchar2(255),
    MATCH_CONDITION_TYPE number(10),
    MATCH_CONDITION_CODE varchar2(255),
    MATCH_CONDITION_NAME varchar2(255),
    MULTI_SELECT_CONDITION varchar2(2000),
    MULTI_SELECT_CONDITION_NAME varchar2(2000),
    MULTI_SELECT_VALUE varchar2(2000),
    IS_INCLUE number(10),
    VALUE1 varchar2(2000),
    VALUE2 varchar2(2000),
    VALUE3 varchar2(2000)
);

-- 规则匹配条件
create table if not exists ACT_HQ_RULE_MATCH_CONDITION (
    ID varchar2(64) not null primary key,
    TYPE number(10),
    CODE varchar2(255),
    NAME varchar2(255)
);

-- 日志增量表（DATA_TYPE_ 1 流程实例 2 任务；ACTION_TYPE_ 1 新增 3 修改）
create table if not exists ACT_HQ_LOGINCRANALY (
    ID_ varchar2(64) not null primary key,
    DATA_ID_ varchar2(64),
    DATA_TYPE_ number(10),
    ACTION_TYPE_ number(10),
    MODE_ number(10)
);

-- 流程实例分析表（PROC_INST_STATUS_ 0 运行 1 结束）
create table if not exists ACT_HQ_PIPDDEPLYANALY (
    PROC_INST_ID_ varchar2(64),
    PROC_DEF_ID_ varchar2(64),
    DEPLOYMENT_ID_ varchar2(64),
    PROC_INST_STATUS_ number(10),
    APP_ID_ varchar2(64),
    YEAR_ varchar2(10)
);

-- 任务分析表（TASK_TYPE_ 0 待办 1 已办；DURATION_ 毫秒）
create table if not exists ACT_HQ_TASKANALY (
    PROC_INST_ID_ varchar2(64),
    PROC_DEF_ID_ varchar2(64),
    DEPLOYMENT_ID_ varchar2(64),
    ASSIGNEE_ varchar2(255),
    ACT_ID_ varchar2(255),
    ACT_NAME_ varchar2(255),
    TASK_TYPE_ number(10),
    START_TIME_ timestamp,
    END_TIME_ timestamp,
    DURATION_ number(19),
    APP_ID_ varchar2(64),
    YEAR_ varchar2(10)
);
