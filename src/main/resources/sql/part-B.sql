-- 模板管理：流程模板定义、配置、任务扩展、业务日志、业务表元数据（须可重复执行）

-- 流程模板定义（BpmnTemplateDef）；VERSION_STATE_：0普通版本，1指定版本，2历史版本
create table if not exists ACT_HQ_TEM_DEF (
    ID varchar2(64) not null primary key,
    NAME varchar2(255),
    CATEGORY varchar2(255),
    DEPLOYMENT_ID varchar2(64),
    VERSION_ number(10),
    VERSION_STATE_ number(10),
    APP_ID varchar2(64),
    CONTENT_BYTES blob,
    CANVAS_WIDTH varchar2(64),
    CANVAS_HEIGHT varchar2(64)
);

-- 配置项；default_version_mode_：0全版，1简版
create table if not exists ACT_HQ_CONFIG (
    KEY_ varchar2(255) not null primary key,
    VALUE2_ varchar2(2000)
);
merge into ACT_HQ_CONFIG (KEY_, VALUE2_) key (KEY_) values ('default_version_mode_', '0');

-- 任务节点扩展（BpmnTaskExtend）
create table if not exists ACT_HQ_TASK_EXTEND (
    ID varchar2(64) not null primary key,
    PROCESS_DEFINITION_ID varchar2(64),
    TASK_KEY varchar2(255),
    CREATE_SUB_TASK number(1),
    CUSTOM_BUTTON varchar2(2000),
    TO_BE_RECEIVED number(1),
    TO_BE_REVOKED number(1),
    TO_BE_RETURNED number(1),
    TO_BE_FREEDOM_NODE number(1),
    ENABLED_ALL_USER number(1),
    TASK_TYPE varchar2(64),
    SHOW_TYPE varchar2(64),
    PROCESSOR varchar2(2000),
    PROCESSOR_EXPRESSION varchar2(4000),
    TO_BE_ALL_USER number(1),
    CANDIDATE_GROUP varchar2(2000)
);
create index if not exists ACT_HQ_IDX_TASK_EXTEND on ACT_HQ_TASK_EXTEND (PROCESS_DEFINITION_ID, TASK_KEY);

-- 业务日志（ActBusiLogDomain）
create table if not exists ACT_HQ_BUSI_LOG (
    BUSI_LOG_ID varchar2(64) not null primary key,
    APP_ID varchar2(64)
);

-- 业务表元数据（BpmnTable）
create table if not exists ACT_HQ_TABLE (
    ID varchar2(64) not null primary key,
    NAME varchar2(255),
    DB_NAME varchar2(255),
    BPMN_TYPE varchar2(255)
);

-- 业务表字段元数据（BpmnField）
create table if not exists ACT_HQ_FIELD (
    ID varchar2(64) not null primary key,
    TABLE_ID varchar2(64),
    NAME varchar2(255),
    DB_NAME varchar2(255)
);
