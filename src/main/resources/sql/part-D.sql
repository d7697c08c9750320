-- 委托、委托明细、联合会签、阅件、连线扩展、连线处理人、任务按钮（D），须可重复执行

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
