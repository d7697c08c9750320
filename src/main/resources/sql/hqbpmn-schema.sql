-- 工作流自己的表及对引擎表增加的列；每次启动在引擎建表之后执行，须可重复执行

-- 引擎表上增加的列
alter table ACT_ID_USER add column if not exists STATUS_ varchar(10);
alter table ACT_ID_USER add column if not exists STATE_ varchar(10);
alter table ACT_ID_GROUP add column if not exists ORDERCODE varchar(64);
alter table ACT_ID_GROUP add column if not exists ORGCODE varchar(64);
alter table ACT_RU_IDENTITYLINK add column if not exists ORG_ID_ varchar(64);
