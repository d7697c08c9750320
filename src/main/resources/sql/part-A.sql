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
