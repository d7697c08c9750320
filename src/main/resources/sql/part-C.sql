-- 助手C的表：已办临时表、子任务；可重复执行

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
