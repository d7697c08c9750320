-- 工作流自己的表及对引擎表增加的列；每次启动在引擎建表之后执行，须可重复执行

-- 引擎表上增加的列
alter table ACT_ID_USER add column if not exists STATUS_ varchar(10);
alter table ACT_ID_USER add column if not exists STATE_ varchar(10);
alter table ACT_ID_GROUP add column if not exists ORDERCODE varchar(64);
alter table ACT_ID_GROUP add column if not exists ORGCODE varchar(64);
alter table ACT_RU_IDENTITYLINK add column if not exists ORG_ID_ varchar(64);

-- 模板管理：模板分类、数据字典、人员分配、模板代码、自定义按钮、业务系统

-- 流程模板分类（P_ID 为上级分类的 CATEGORY，根为 "#"）
create table if not exists ACT_HQ_TEM_CATEGORY (
    ID varchar2(64) primary key,
    CATEGORY varchar2(255),
    NAME varchar2(255),
    DESCRIPTION varchar2(2000),
    P_ID varchar2(255),
    ORDER_ID number(10),
    PD_KEY varchar2(255),
    DEPT_ID varchar2(64),
    FISCAL_YEAR varchar2(64),
    PROVINCE varchar2(64)
);

-- 流程定义的全版/简版（0 全版，1 简版），分类树按分类读取
alter table ACT_RE_PROCDEF add column if not exists BATCH_TYPE_ varchar2(10);

-- 业务系统
create table if not exists ACT_HQ_BUSINESS_SYSTEM (
    CATEGORY varchar2(255) primary key,
    NAME varchar2(255),
    ORDER_ID number(10)
);

-- 数据字典（代码表）
create table if not exists ACT_HQ_CODE (
    ID varchar2(64) primary key,
    CODE_KEY varchar2(255),
    CODE_TYPE varchar2(255),
    CODE_NAME varchar2(255),
    SUPER_ID varchar2(64),
    DEPT_ID varchar2(64),
    ORDER_ID number(10)
);

-- 人员分配（TYPE_ID 为代码类型 personnelAllocation 下的代码键）
create table if not exists ACT_HQ_CODE_PERSONNEL (
    ID varchar2(64) primary key,
    TYPE_ID varchar2(255),
    PREV_STEP varchar2(2000),
    PREV_STEP_EXPRESSION varchar2(4000),
    NEXT_STEP varchar2(2000),
    NEXT_STEP_EXPRESSION varchar2(4000),
    ORDER_ID number(10)
);

-- 模板代码（数据字典的代码类型树）
create table if not exists ACT_HQ_TEM_CODE (
    ID varchar2(64) primary key,
    CODE_TYPE varchar2(255),
    NAME varchar2(255),
    P_ID varchar2(64),
    TYPE number(10),
    ORDER_ID number(10)
);

-- 自定义按钮
create table if not exists ACT_HQ_CUSTOM_BUTTON (
    ID varchar2(64) primary key,
    BUTTON_KEY varchar2(255),
    BUTTON_NAME varchar2(255),
    BUTTON_ORDER number(10),
    BUTTON_TYPE number(10),
    JS_FUNCTION varchar2(2000),
    DEPT_ID varchar2(64)
);

-- 模板管理：流程模板定义、配置、任务扩展、业务日志、业务表元数据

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

-- 流程运行：已办临时表、子任务

-- 已办工单（UnifyServiceImpl 写入后返回 select BUSINESS_KEY_, NAME_, TASK_DEF_KEY_, DESCRIPTION_ from act_hq_hitasks）
create table if not exists ACT_HQ_HITASKS (
    BUSINESS_KEY_ varchar2(255),
    NAME_ varchar2(255),
    TASK_DEF_KEY_ varchar2(255),
    DESCRIPTION_ varchar2(2000)
);

-- 子任务（BpmnSubTask）
create table if not exists ACT_HQ_SUB_TASK (
    TASK_ID varchar2(64) not null,
    PARENT_TASK_ID varchar2(64),
    SUB_TASK_ASSIGNEE varchar2(64),
    SUB_TASK_NAME varchar2(255),
    SUB_TASK_OWNER varchar2(64),
    EXECUTION_SEQUENCE varchar2(64),
    IS_PROXY varchar2(10),
    IS_EXECUTION varchar2(10),
    primary key (TASK_ID)
);

-- 委托、委托明细、联合会签、阅件、连线扩展、连线处理人、任务按钮

-- 委托规则（BpmnDelegate）；TO_USER_ID、BPMN_TYPE 为逗号分隔的列表；STATE：1启用，0停用
create table if not exists ACT_HQ_DELEGATE (
    ID varchar2(64) not null primary key,
    USER_ID varchar2(64),
    TO_USER_ID varchar2(2000),
    BPMN_TYPE varchar2(2000),
    START_TIME timestamp,
    END_TIME timestamp,
    STATE number(10)
);

-- 按任务的委托明细（BpmnDelegateDetail）；STATUS：0待办，1已办
create table if not exists ACT_HQ_DELEGATE_DETAIL (
    ID varchar2(64) not null primary key,
    TASK_ID varchar2(64),
    USER_ID varchar2(64),
    TO_USER_ID varchar2(2000),
    BPMN_TYPE varchar2(255),
    PROC_DEF_ID varchar2(64),
    PROC_INST_ID varchar2(64),
    TASK_KEY varchar2(255),
    TASK_NAME varchar2(255),
    BUSINESS_KEY varchar2(255),
    STATUS number(10),
    CREATE_TIME timestamp,
    END_TIME timestamp
);
create index if not exists ACT_HQ_IDX_DELEGATE_DETAIL on ACT_HQ_DELEGATE_DETAIL (TASK_ID);

-- 联合会签（加签）待办（BpmnCountersign）
create table if not exists ACT_HQ_RU_COUNTERSIGN (
    ID_ varchar2(64) not null primary key,
    TASK_ID_ varchar2(64),
    P_ID_ varchar2(64),
    ASSIGNEE_ varchar2(64),
    START_USER_ID_ varchar2(64),
    BACTCH_NO_ varchar2(64),
    START_TIME_ timestamp
);
create index if not exists ACT_HQ_IDX_RU_COUNTERSIGN on ACT_HQ_RU_COUNTERSIGN (TASK_ID_);

-- 联合会签历史
create table if not exists ACT_HQ_HI_COUNTERSIGN (
    ID_ varchar2(64) not null primary key,
    TASK_ID_ varchar2(64),
    P_ID_ varchar2(64),
    ASSIGNEE_ varchar2(64),
    START_USER_ID_ varchar2(64),
    BACTCH_NO_ varchar2(64),
    START_TIME_ timestamp,
    END_TIME_ timestamp,
    COMMENT_ varchar2(2000)
);
create index if not exists ACT_HQ_IDX_HI_COUNTERSIGN on ACT_HQ_HI_COUNTERSIGN (TASK_ID_);

-- 待阅（BpmnReading）；BUSINESS_KEY 即工单id
create table if not exists ACT_HQ_RU_READING (
    ID varchar2(64) not null primary key,
    TASK_ID varchar2(64),
    TASK_KEY varchar2(255),
    TASK_NAME varchar2(255),
    PROC_DEF_ID varchar2(64),
    PROC_INST_ID varchar2(64),
    BUSINESS_KEY varchar2(255),
    TITLE varchar2(2000),
    ASSIGNEE varchar2(64),
    BPMN_TYPE varchar2(255),
    TYPE_ number(10),
    CREATE_TIME timestamp,
    LUNCH_USER varchar2(64)
);
create index if not exists ACT_HQ_IDX_RU_READING on ACT_HQ_RU_READING (ASSIGNEE);

-- 已阅
create table if not exists ACT_HQ_HI_READING (
    ID varchar2(64) not null primary key,
    TASK_ID varchar2(64),
    TASK_KEY varchar2(255),
    TASK_NAME varchar2(255),
    PROC_DEF_ID varchar2(64),
    PROC_INST_ID varchar2(64),
    BUSINESS_KEY varchar2(255),
    TITLE varchar2(2000),
    ASSIGNEE varchar2(64),
    BPMN_TYPE varchar2(255),
    TYPE_ number(10),
    CREATE_TIME timestamp,
    END_TIME timestamp,
    COMMENT_ varchar2(2000),
    LUNCH_USER varchar2(64)
);
create index if not exists ACT_HQ_IDX_HI_READING on ACT_HQ_HI_READING (ASSIGNEE);

-- 连线扩展（BpmnSequenceExtend）
create table if not exists ACT_HQ_SEQUENCE_EXTEND (
    ID varchar2(64) not null primary key,
    PROCESS_DEFINITION_ID varchar2(64),
    SEQUENCE_KEY varchar2(255),
    NEED_COMMENT number(1),
    OPEN_PANEL varchar2(2000),
    CANDIDATE_USERS number(1),
    CANDIDATE_USER varchar2(2000),
    CANDIDATE_USER_AND_GROUP varchar2(2000),
    CANDIDATE_GROUPS number(1),
    CANDIDATE_GROUP varchar2(2000),
    BATH_COMPLETE_VARIABLE varchar2(255),
    SEQUENCE_TYPE varchar2(64),
    SEQUENCE_NAME varchar2(255),
    SEQUENCE_SORT_NUMBER varchar2(64),
    SHOW_TYPE varchar2(64),
    CONNECTION_END_EVENT number(1),
    CONNECTION_FREEDOM_NODE number(1),
    ENABLED_ALL_USER number(1)
);
create index if not exists ACT_HQ_IDX_SEQUENCE_EXTEND on ACT_HQ_SEQUENCE_EXTEND (PROCESS_DEFINITION_ID, SEQUENCE_KEY);

-- 连线处理人（BpmnSequenceIdentityLink）
create table if not exists ACT_HQ_SEQUENCE_IDENTITYLINK (
    ID varchar2(64) not null primary key,
    PROCESS_DEFINITION_ID varchar2(64),
    SEQUENCE_KEY varchar2(255),
    USER_ID varchar2(64),
    GROUP_ID varchar2(64)
);
create index if not exists ACT_HQ_IDX_SEQUENCE_IDLINK on ACT_HQ_SEQUENCE_IDENTITYLINK (PROCESS_DEFINITION_ID, SEQUENCE_KEY);

-- 环节/连线按钮（BpmnTaskButtonExtend、BpmnTaskButton）；TASK_KEY 也存连线key
create table if not exists ACT_HQ_TASK_BUTTON (
    ID varchar2(64) not null primary key,
    PROCESS_DEFINITION_ID varchar2(64),
    TASK_KEY varchar2(255),
    BUTTON_KEY varchar2(255),
    BUTTON_NAME varchar2(255),
    PROCESSOR_EXPRESSION varchar2(4000),
    BUTTON_ORDER number(10),
    LUNCH_TYPE number(10)
);
create index if not exists ACT_HQ_IDX_TASK_BUTTON on ACT_HQ_TASK_BUTTON (PROCESS_DEFINITION_ID, TASK_KEY);

-- H2 上代替 Oracle 的 wmsys.wm_concat 与 to_clob（类在 stubs/ 下，只在 H2 上用）
create aggregate if not exists WM_CONCAT for "com.hq.bpmn.stubs.h2.WmConcat";
create alias if not exists TO_CLOB for "com.hq.bpmn.stubs.h2.ToClob.toClob";

-- 简版引擎的流程实例与任务、参数池、权限、业务表元数据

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

-- 连线规则、规则匹配条件、统计分析表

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
