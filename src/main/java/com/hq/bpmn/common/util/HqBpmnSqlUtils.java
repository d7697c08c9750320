/*
 * Builds Oracle SQL text, as plain strings, for querying a workflow engine's runtime (ACT_RU_*)
 * and history (ACT_HI_*) tables together with custom delegation, countersign and reading tables;
 * nothing here opens a connection or runs a statement. Every method is static and keeps no state.
 * Each query method first passes the user ids or category it receives through escapeSql. It then
 * concatenates them into quoted literals, or into a fragment built by StringUtil, and returns the
 * finished statement for the caller to execute. Many queries are UNIONs with one branch for each
 * way a user can hold a task (candidate group or user, direct assignee, countersign, delegation),
 * so all branches of a query must yield the same columns in the same order. The three-argument
 * variants repeat the single-user logic for up to three ids at once.
 */
package com.hq.bpmn.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static builders and no fields, so callers on different threads share nothing through this
 * class.
 */
public class HqBpmnSqlUtils {

    // 转义单引号，避免拼接进SQL的参数破坏语句
    private static String escapeSql(String value) {
        // Doubles every single quote so the value stays inside the surrounding '...' literal: a'b
        // becomes a''b. A null id comes back null, and Java string concatenation then writes it
        // into the SQL as the four letters null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Pending tasks for one user, built from three UNIONed branches: tasks reached through an
     * identity link (candidate group, candidate user or an active delegation), tasks assigned
     * directly to the user, and countersign rows naming the user. UNION also drops identical rows
     * that come out of more than one branch.
     */
    public static String selectWaitingTasksByUserSql(String userId) {
        // userId is escaped once here, and every later concatenation of userId relies on this
        // reassignment.
        userId = escapeSql(userId);

        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        // distinct collapses the rows repeated when a task has several identity links that all
        // match the user.
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        // A task whose definition key is startevent_userTask reports the act_id_ of its instance's
        // startEvent from act_hi_actinst instead; every other task keeps its own key. The scalar
        // subquery expects at most one startEvent row per instance.
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        // title reads the process variable hqWorkFlowTitle01 of the same instance; it is null when
        // the variable is absent, and the scalar subquery expects at most one such variable per
        // instance.
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        // Comma joins whose join conditions come in the where clause below; i links each task to
        // its candidate users and groups, and p supplies category_ and the definition name.
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // The brackets opened here wrap three alternatives: i.group_id_ is one of the user's
        // groups in ACT_ID_MEMBERSHIP, i.user_id_ is the user, or an act_hq_delegate row (state 1,
        // valid at sysdate, category inside bpmn_type, user_id equal to the link's user) lists
        // this user in to_user_id. Without the brackets the OR chain would escape the join
        // conditions above. The comma wrapping matches whole entries only: with to_user_id u12,u3
        // and user u1, ',u12,u3,' does not contain ',u1,'.
        sb.append(" i.task_id_ = t.id_ and  ( ( ");
        //1 候选角色
        sb.append(" i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') or ");
              //2候选用户
        sb.append(" i.user_id_ = '" + userId + "'   ) ");              
             //3 委托
        sb.append(" or exists (select 1 from act_hq_delegate where sysdate between START_TIME and end_time and instr(bpmn_type,  p.category_)>0 and instr(','||to_user_id||',', ',"+userId+",')>0 and user_id=i.user_id_ and state=1 ) ) ");         
        // UNION needs this branch to return as many columns as the first, in the same order and
        // with compatible types, so a new column has to be added to every branch.
        sb.append(" union ");
        // Here task_def_key_ is taken as is, without the startEvent substitution, so an assigned
        // start-form task shows its own key.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title  from ");
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p where");
        sb.append("  t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and  e.business_key_ is not null and ");
        // Direct assignment: tasks whose assignee_ is the user, with no identity link required.
        sb.append("  t.assignee_ = '" + userId + "'  ");
        //4 会签
        sb.append(" union ");
        // Countersign branch: create_time_ is the countersign row's start_time_ rather than the
        // task's creation time, so one task can show a different time here than in the other
        // branches.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,r.start_time_ as create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title  from ");
        // Countersign rows are joined by task id, and the filter below keeps only rows whose own
        // assignee_ is the user.
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p, ACT_HQ_RU_COUNTERSIGN r  where");
        sb.append(" t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and t.id_=r.task_id_ and   e.business_key_ is not null and ");
        sb.append(" r.assignee_ = '" + userId + "'  ");
        
        return sb.toString();
    }
    
    //按公司部门维度查询待办，用于公文
    public static String selectWaitingTasksByUserSql_OA(String userId) {
        userId = escapeSql(userId);

        // Three UNION branches: candidate links with a department rule, direct assignment, and
        // tasks the user receives by delegation. Unlike selectWaitingTasksByUserSql this query has
        // no countersign branch. Every branch adds type_, tasktype and create_user_id so the
        // column lists stay aligned.
        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        // type_ is '已委托' when the linked candidate has an active delegation (state 1, window
        // covering the task's create_time_, category inside bpmn_type) and the task is unassigned
        // or held by someone else. It is also '已委托' when an open act_hq_delegate_detail row
        // (status 0) exists for this task and candidate while the task is unassigned; otherwise it
        // is empty. The window is tested against the task's creation time, not sysdate. tasktype
        // is the task-scoped variable task_type_001, and create_user_id is the instance starter.
        sb.append(" ,"
        		+ "( case when ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = i.user_id_ and (t.assignee_!=i.user_id_ or t.assignee_ is null) and state = 1)" + 
			" or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and user_id=i.user_id_ and status = 0 and t.assignee_ is null))" + 
                              " then '已委托' else '' end)"
                              + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // A candidate group qualifies when it is one of the user's groups and the link either has
        // no org_id_ or has an org_id_ that is also one of the user's groups; a link naming the
        // user directly qualifies on its own. Example: a user in groups G and D passes for link G
        // with org D and for link G with org null, but not for link G with org E.
        sb.append(" i.task_id_ = t.id_ and  ( ( ");
        //1 候选分组且关联到部门，按部门限制；候选分组且没有关联到部门，不按部门限制
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') and i.org_id_ is not null "
        		+ "and i.org_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "')) or");
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') and i.org_id_ is null) or ");
              //2候选用户
        sb.append(" i.user_id_ = '" + userId + "'   )) ");              

        sb.append(" union ");
        // This branch applies the startEvent substitution as well, so its task_def_key_ agrees
        // with the other two branches of this query.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,(CASE to_char(t.task_def_key_) WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_)) ELSE to_char(t.task_def_key_) END) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title ");
        // type_ is '受委托' only when the assignee holds no identity link on the task and the user is
        // named in to_user_id of either an active delegation covering the creation time or an open
        // detail row for this task and business key. A directly assigned task without such a
        // delegation gets an empty label.
        sb.append(" ,( case when (not exists(select 1 from act_ru_identitylink where task_id_=t.id_ and user_id_=t.assignee_) "
        		+ " and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and instr(','||to_user_id||',', ',"+userId+",')>0 and state = 1) " + 
                        " or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and BUSINESS_KEY = e.business_key_ and instr(','||to_user_id||',', ',"+userId+",') > 0 and status = 0 )))"
                                    + "  then '受委托' else '' end)"
                                    + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p where");
        sb.append("  t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and  e.business_key_ is not null and ");
        sb.append("  t.assignee_ = '" + userId + "'  ");
        
        sb.append(" union ");
        // Third branch: still unassigned tasks whose candidate user delegated them to this user,
        // either by a time-window delegation or by an open detail row naming the user. type_ is
        // fixed to '受委托' here.
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        sb.append(" ,'受委托' as type_, ");
        sb.append(" (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // No candidate test in this branch: the join on i only supplies the delegator, i.user_id_,
        // for the user_id comparison inside the delegation check.
        sb.append(" i.task_id_ = t.id_ ");    
             //3 委托
			sb.append(" and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and instr(','||to_user_id||',', ',"+userId+",')>0 and user_id = i.user_id_ and state = 1 and t.assignee_ is null)" + 
                                                    " or exists  (select 1 from act_hq_delegate_detail where task_id = t.id_ and instr(','||to_user_id||',', ',"+userId+",') > 0"
					+ " and status = 0 and t.assignee_ is null))");
        
        
        return sb.toString();
    }
    
    //按公司部门维度查询待办，支持多人，用于公文
    public static String selectWaitingTasksByUserSql_OA(String userId1,String userId2,String userId3) {
    	// Same three branches as the single-user _OA query, but matching any of three ids. bl is
    	// appended straight after a column name, so it carries the whole comparison. bl2 goes
    	// inside a quoted literal and is split on commas by the regexp_substr subqueries below.
    	List<String> list = new ArrayList<>();
		list.add(escapeSql(userId1));
		list.add(escapeSql(userId2));
		list.add(escapeSql(userId3));
		// bl takes the place of the "= 'id'" comparisons of the single-user query wherever a
		// column is matched against the users.
		String bl = StringUtil.listToStr(list);
		// bl2 is used as a comma-separated id list: regexp_substr(bl2,'[^,]+',1,level) with
		// connect by level yields one token per row until none is left, so u1,u2 gives the rows u1
		// and u2.
		String bl2 = StringUtil.tranFormat(list);
        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        // The '已委托' label depends only on the candidate link and the task, never on the requested
        // ids, exactly as in the single-user query.
        sb.append(" ,"
        		+ "( case when ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = i.user_id_ and (t.assignee_!=i.user_id_ or t.assignee_ is null) and state = 1)" + 
			" or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and user_id=i.user_id_ and status = 0 and t.assignee_ is null))" + 
                              " then '已委托' else '' end)"
                              + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,"
                              + "(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // Group membership and org membership are checked in separate subqueries over all three
        // ids, so a group held by the first user and an org held by the second still pass
        // together.
        sb.append(" i.task_id_ = t.id_ and  ( ( ");
        //1 候选分组且关联到部门，按部门限制；候选分组且没有关联到部门，不按部门限制
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ "+bl+") and i.org_id_ is not null "
        		+ "and i.org_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ "+bl+")) or");
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ "+bl+") and i.org_id_ is null) or ");
              //2候选用户
        sb.append(" i.user_id_ "+bl+" )) ");              

        sb.append(" union ");
        // Assigned branch; t.assignee_ is compared with the three ids through bl at the end of
        // this branch.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,(CASE to_char(t.task_def_key_) WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_)) ELSE to_char(t.task_def_key_) END) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title ");
        // A delegation counts when any token of bl2 appears as a whole entry of the comma-wrapped
        // to_user_id, which is the single-user match applied per token.
        sb.append(" ,( case when (not exists(select 1 from act_ru_identitylink where task_id_=t.id_ and user_id_=t.assignee_) "
        		+ " and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 " + 
			" and exists(select 1 from (select regexp_substr('"+bl2+"','[^,]+', 1, level) as uid_ from dual " + 
			" connect by regexp_substr('"+bl2+"', '[^,]+', 1, level) is not null) u where instr(','||to_user_id||',', ','||u.uid_||',') > 0 ) " + 
			" and state = 1) " + 
                        " or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and BUSINESS_KEY = e.business_key_ " + 
			" and exists(select 1 from (select regexp_substr('"+bl2+"','[^,]+', 1, level) as uid_ from dual " + 
			" connect by regexp_substr('"+bl2+"', '[^,]+', 1, level) is not null) u where instr(','||to_user_id||',', ','||u.uid_||',') > 0 ) " + 
			" and status = 0))) "
                                    + "  then '受委托' else '' end)"
                                    + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p where");
        sb.append("  t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and  e.business_key_ is not null and ");
        // Nothing is appended after bl, but the next append starts with a space, so the union
        // keyword stays separated from the id list.
        sb.append("  t.assignee_ "+bl);
        
        // The third branch's columns must line up with the first two, including the constant
        // type_.
        sb.append(" union ");
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        sb.append(" ,'受委托' as type_, ");     
        sb.append(" (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // Delegated branch for any of the three ids. The bl2 token split is repeated inside both
        // exists subqueries, once for time-window delegations and once for detail rows.
        sb.append(" i.task_id_ = t.id_ ");    
             //3 委托
			sb.append(" and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 " + 
					"\tand exists( " + 
					" select 1 from (select regexp_substr('"+bl2+"','[^,]+', 1, level) as uid_ from dual " + 
					" connect by regexp_substr('"+bl2+"', '[^,]+', 1, level) is not null) u where instr(','||to_user_id||',', ','||u.uid_||',') > 0 ) " + 
					" and user_id = i.user_id_ and state = 1 and t.assignee_ is null) " + 
                                                    " or exists  (select 1 from act_hq_delegate_detail where task_id = t.id_ " + 
					"\tand exists( " + 
					" select 1 from (select regexp_substr('"+bl2+"','[^,]+', 1, level) as uid_ from dual " + 
					" connect by regexp_substr('"+bl2+"', '[^,]+', 1, level) is not null) u where instr(','||to_user_id||',', ','||u.uid_||',') > 0 ) " + 
					"and status = 0 and t.assignee_ is null)) ");
        
        
        return sb.toString();
    }
    
    //按公司部门维度查询待办，用于业务驱动
    public static String selectWaitingTasksByUserSql_BUSIDRIVEN(String userId) {
        userId = escapeSql(userId);

        // Like the single-user _OA query with two changes: a link's org_id_ may also match the
        // user's uporgid in hqoa_t_sysuser, and a countersign branch is added, giving four UNION
        // branches.
        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        sb.append(" ,"
 	       		+ "( case when ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = i.user_id_ and (t.assignee_!=i.user_id_ or t.assignee_ is null) and state = 1)" + 
 	       			" or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and user_id=i.user_id_ and status = 0 and t.assignee_ is null))" + 
                                " then '已委托' else '' end)"
                                + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        // The org test accepts either membership in ACT_ID_MEMBERSHIP or the uporgid of the user's
        // hqoa_t_sysuser row, and one match is enough.
        sb.append(" i.task_id_ = t.id_ and  ( ( ");
        //1 候选分组且关联到部门，按部门限制；候选分组且没有关联到部门，不按部门限制
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') and i.org_id_ is not null "
        		+ "and (i.org_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') or i.org_id_ in (select uporgid from hqoa_t_sysuser where USERID='"+userId+"') )) or");
        sb.append(" (i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') and i.org_id_ is null) or ");
              //2候选用户
        sb.append(" i.user_id_ = '" + userId + "'   )) ");              

        // Assigned branch, identical to the second branch of the single-user _OA query.
        sb.append(" union ");
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,(CASE to_char(t.task_def_key_) WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_)) ELSE to_char(t.task_def_key_) END) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title ");
        sb.append(" ,( case when (not exists(select 1 from act_ru_identitylink where task_id_=t.id_ and user_id_=t.assignee_) "
        		+ " and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and instr(','||to_user_id||',', ',"+userId+",')>0 and state = 1) " + 
                        " or exists (select 1 from act_hq_delegate_detail where task_id = t.id_ and BUSINESS_KEY = e.business_key_ and instr(','||to_user_id||',', ',"+userId+",') > 0 and status = 0 )))"
                                    + "  then '受委托' else '' end)"
                                    + " as type_, (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p where");
        sb.append("  t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and  e.business_key_ is not null and ");
        sb.append("  t.assignee_ = '" + userId + "'  ");
        //4 会签
        sb.append(" union ");
        // Countersign rows get an empty type_ and take create_time_ from the countersign start,
        // and the column list matches the other three branches position by position.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,r.start_time_ as create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title,'' as type_ ,(select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id from ");
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p, ACT_HQ_RU_COUNTERSIGN r  where");
        sb.append("  t.suspension_state_ = '1' and  t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and t.id_=r.task_id_ and   e.business_key_ is not null and ");
        sb.append(" r.assignee_ = '" + userId + "'  ");
        
        //受委托任务
        sb.append(" union ");
        // Delegated-tasks branch, the same shape as the third branch of the _OA query.
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        sb.append(" ,'受委托' as type_, ");
        sb.append(" (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id ");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        sb.append(" t.proc_def_id_=p.id_  and "); //并入category
        
        sb.append(" i.task_id_ = t.id_ ");    
             //3 委托
			sb.append(" and ( exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and instr(','||to_user_id||',', ',"+userId+",')>0 and user_id = i.user_id_ and state = 1 and t.assignee_ is null)" + 
                                                    " or exists  (select 1 from act_hq_delegate_detail where task_id = t.id_ and instr(','||to_user_id||',', ',"+userId+",') > 0"
					+ " and status = 0 and t.assignee_ is null))");  
        return sb.toString();
    }   
    
	
	//按流程分类过滤待办
	public static String selectWaitingTasksByUserAndTypeSql(String userId,String bpmnType){
        // Pending tasks for one user, narrowed to definitions whose category_ equals bpmnType, in
        // the same three branches as selectWaitingTasksByUserSql; the filter is repeated in each
        // branch because UNION applies no shared where clause.
        userId = escapeSql(userId);
        // bpmnType is placed inside quotes in every branch, so it is escaped like the user id.
        bpmnType = escapeSql(bpmnType);

        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" distinct e.business_key_, t.id_,t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        sb.append(" t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title");
        sb.append(" from    ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i,act_re_procdef p"); 
        sb.append(" where  t.suspension_state_ = '1' and "); //激活的流程
        sb.append("  t.proc_inst_id_ = e.proc_inst_id_  and e.business_key_ is not null and "); //业务id不能为空
        // Exact equality on category_, whereas the delegation test below only needs the category
        // to occur inside bpmn_type.
        sb.append(" t.proc_def_id_=p.id_ and p.category_='"+bpmnType+"' and "); //条件过滤
        
        
        // Candidate group, candidate user and sysdate-based delegation alternatives, grouped in
        // the same way as in selectWaitingTasksByUserSql.
        sb.append(" i.task_id_ = t.id_ and  ( ( ");
        //1 候选角色
        sb.append(" i.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') or ");
              //2候选用户
        sb.append(" i.user_id_ = '" + userId + "'   ) ");              
             //3 委托
        sb.append(" or exists (select 1 from act_hq_delegate where sysdate between START_TIME and end_time and instr(bpmn_type,  p.category_)>0 and instr(','||to_user_id||',', ',"+userId+",')>0 and user_id=i.user_id_ and state=1 ) ) ");         
        
        
        sb.append(" union ");
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,t.create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title  from ");
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p where");
        sb.append("  t.suspension_state_ = '1' and t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and  e.business_key_ is not null and p.category_='"+bpmnType+"' and ");
        sb.append("  t.assignee_ = '" + userId + "'  ");
        
        //会签
        sb.append(" union ");
        // Countersign rows of the chosen category, dated by the countersign start_time_.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.DESCRIPTION_,p.category_,p.name_ category_name_,r.start_time_ as create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title  from ");
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p, ACT_HQ_RU_COUNTERSIGN r  where");
        sb.append(" t.suspension_state_ = '1' and t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and t.id_=r.task_id_ and   e.business_key_ is not null and p.category_='"+bpmnType+"' and ");
        sb.append(" r.assignee_ = '" + userId + "'  ");
              
        return sb.toString();
    }
	
    /**
     * 查看有权限的代办任务
     */
    public static String selectWaitingTasksWhereSql() {
        // Pending tasks of all users at once: no id is bound, and each row carries
        // candidate_user_id_ instead, the link's user for candidate rows and the task's assignee_
        // for assigned and countersign rows. The branches sit inside select distinct * from(...),
        // so their rows form one derived table and duplicates across branches collapse again. Rows
        // also expose execution_id_, proc_inst_id_ and proc_def_id_.
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        //候选人、候选组
        sb.append(" select");
        sb.append(" distinct e.business_key_, t.id_, t.name_,t.assignee_,");
        sb.append(" (CASE to_char(t.task_def_key_) WHEN 'startevent_userTask' THEN to_char((");
        sb.append(" select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))");
        sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
        // For a link that names only a group, i.user_id_ and therefore candidate_user_id_ is null.
        sb.append(" i.user_id_ as candidate_user_id_, t.DESCRIPTION_, p.category_, p.name_ category_name_, t.create_time_,");
        sb.append(" (select text_ from act_ru_variable where name_ = 'hqWorkFlowTitle01' and proc_inst_id_ = t.proc_inst_id_) as title,");
        sb.append(" (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype, t.execution_id_,t.proc_inst_id_,t.proc_def_id_,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id  ");
        sb.append(" from");
        sb.append(" ACT_RU_TASK t, ACT_RU_EXECUTION e, ACT_RU_IDENTITYLINK i, act_re_procdef p");
        sb.append(" where");
        sb.append(" t.suspension_state_ = '1' and t.proc_inst_id_ = e.proc_inst_id_ and e.business_key_ is not null"); //激活的流程\业务id不能为空
        sb.append(" and t.proc_def_id_ = p.id_ and i.task_id_ = t.id_");
        sb.append(" and ((i.group_id_ is not null or i.user_id_ is not null) or exists");
        sb.append(" (select 1 from act_hq_delegate where sysdate between START_TIME and end_time");
        sb.append(" and instr(bpmn_type, p.category_) > 0 and to_user_id is not null and user_id = i.user_id_))"); //条件限制
        //已指定处理人
        sb.append(" union ");
        sb.append(" select");
        sb.append(" distinct e.business_key_, t.id_, t.name_,t.assignee_, to_char(t.task_def_key_) as task_def_key_,");
        sb.append(" t.assignee_ as candidate_user_id_, t.DESCRIPTION_, p.category_, p.name_ category_name_, t.create_time_,");
        sb.append(" (select text_ from act_ru_variable where name_ = 'hqWorkFlowTitle01' and proc_inst_id_ = t.proc_inst_id_) as title,");
        sb.append(" (select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype, t.execution_id_,t.proc_inst_id_,t.proc_def_id_,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id  ");
        sb.append(" from");
        sb.append(" ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p");
        sb.append(" where");
        sb.append(" t.suspension_state_ = '1' and t.proc_inst_id_ = e.proc_inst_id_ and t.proc_def_id_ = p.id_ and e.business_key_ is not null"); //激活的流程\业务id不能为空
        // Any assigned task qualifies here, whoever the assignee is.
        sb.append(" and t.assignee_ is not null"); //任务确认人不能为空
        
        //会签任务待办
        sb.append(" union ");
        // Countersign rows repeat the task's assignee_ as candidate_user_id_, not the countersign
        // row's assignee, and take create_time_ from r.start_time_.
        sb.append(" select distinct  e.business_key_, t.id_,t.name_,t.assignee_,to_char(t.task_def_key_) as task_def_key_,t.assignee_ as candidate_user_id_,t.DESCRIPTION_,p.category_,p.name_ category_name_,r.start_time_ as create_time_,(select text_ from act_ru_variable  where name_='hqWorkFlowTitle01' and proc_inst_id_=t.proc_inst_id_) as title,(select text_  from act_ru_variable where name_ = 'task_type_001' and task_id_ = t.id_) as tasktype, t.execution_id_,t.proc_inst_id_,t.proc_def_id_,(select a.start_user_id_ from act_hi_procinst a where a.proc_inst_id_=t.proc_inst_id_)as create_user_id   from ");
        sb.append("  ACT_RU_TASK t, ACT_RU_EXECUTION e, act_re_procdef p, ACT_HQ_RU_COUNTERSIGN r  where");
        sb.append(" t.suspension_state_ = '1' and t.proc_inst_id_ = e.proc_inst_id_ and  t.proc_def_id_=p.id_ and t.id_=r.task_id_ and   e.business_key_ is not null ");
        
        // Closes the derived table; Oracle accepts an inline view without an alias.
        sb.append(" )");
        return sb.toString();
    }

    /**
     * 查询我的有权限处理过的任务和发起的流程
     */
    public static String selectHisTasksAndCreateProcessByUser(String userId) {
        // History task rows whose assignee_ or owner_ is the user, joined to instance and
        // definition, whether the instance has ended or not. proc_inst_end_time_ is null while the
        // instance runs, and complete_time_ is null for a task row without an end time.
        userId = escapeSql(userId);
    	
    	StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        sb.append(" select rut.id_, hip.business_key_,hip.end_time_ as proc_inst_end_time_,rut.name_,");
        sb.append(" (CASE to_char(rut.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))");
        sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
        sb.append(" rut.description_, pro.category_, pro.name_   as category_name_,rut.start_time_ as create_time_, rut.end_time_ as complete_time_,(select text_ from act_hi_varinst where name_='hqWorkFlowTitle01' and proc_inst_id_=rut.proc_inst_id_) as title, ");
        // tasktype is the history variable task_type_001 scoped to the task itself, not to the
        // instance.
        sb.append(" (select vart.text_ from act_hi_varinst vart where vart.name_='task_type_001' and vart.task_id_ = rut.id_) as tasktype,hip.start_user_id_ ");
        sb.append(" from act_hi_taskinst rut ,act_hi_procinst hip ,act_re_procdef pro ");
        sb.append(" where hip.proc_inst_id_=rut.proc_inst_id_ and pro.id_=rut.proc_def_id_  and hip.business_key_ is not null");
        sb.append(" and ( rut.assignee_='"+userId+"' or rut.owner_='"+userId+"' )"); //办理人与持有人
        sb.append(" )");
        return sb.toString();
    }
    
    public static String selectHisTasksAndCreateProcessByUser(String userId1,String userId2,String userId3) {
    	// Three-user form that matches assignee_ only, never owner_, and keeps only instances
    	// still running.
    	List<String> list = new ArrayList<>();
		list.add(escapeSql(userId1));
		list.add(escapeSql(userId2));
		list.add(escapeSql(userId3));
		String bl = StringUtil.listToStr(list);
    	
    	StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        sb.append(" select rut.id_, hip.business_key_,hip.end_time_ as proc_inst_end_time_,rut.name_,");
        sb.append(" (CASE to_char(rut.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))");
        sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
        sb.append(" rut.description_, pro.category_, pro.name_   as category_name_,rut.start_time_ as create_time_, rut.end_time_ as complete_time_,(select text_ from act_hi_varinst where name_='hqWorkFlowTitle01' and proc_inst_id_=rut.proc_inst_id_) as title, ");
        sb.append(" (select vart.text_ from act_hi_varinst vart where vart.name_='task_type_001' and vart.task_id_ = rut.id_) as tasktype,hip.start_user_id_ ");
        sb.append(" from act_hi_taskinst rut ,act_hi_procinst hip ,act_re_procdef pro ");
        sb.append(" where hip.proc_inst_id_=rut.proc_inst_id_ and pro.id_=rut.proc_def_id_  and hip.business_key_ is not null");
        // No space separates assignee_ from bl here, so the comparison text in bl has to start
        // with its own space or operator.
        sb.append(" and  rut.assignee_"+bl); //办理人
        // A null end_time_ on the history instance means the process is still running.
        sb.append(" and hip.end_time_ is null ) ");
        return sb.toString();
    }
 
    public static String selectHisTasksAndCreateProcessByUser1(String userId1,String userId2,String userId3) {
    	// Same query as the three-user form above, except that it keeps only instances that have
    	// ended.
    	List<String> list = new ArrayList<>();
		list.add(escapeSql(userId1));
		list.add(escapeSql(userId2));
		list.add(escapeSql(userId3));
		String bl = StringUtil.listToStr(list);
    	
    	StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        sb.append(" select rut.id_, hip.business_key_,hip.end_time_ as proc_inst_end_time_,rut.name_,");
        sb.append(" (CASE to_char(rut.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))");
        sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
        sb.append(" rut.description_, pro.category_, pro.name_   as category_name_,rut.start_time_ as create_time_, rut.end_time_ as complete_time_,(select text_ from act_hi_varinst where name_='hqWorkFlowTitle01' and proc_inst_id_=rut.proc_inst_id_) as title, ");
        sb.append(" (select vart.text_ from act_hi_varinst vart where vart.name_='task_type_001' and vart.task_id_ = rut.id_) as tasktype,hip.start_user_id_ ");
        sb.append(" from act_hi_taskinst rut ,act_hi_procinst hip ,act_re_procdef pro ");
        sb.append(" where hip.proc_inst_id_=rut.proc_inst_id_ and pro.id_=rut.proc_def_id_  and hip.business_key_ is not null");
        sb.append(" and rut.assignee_"+bl); //办理人
        sb.append(" and hip.end_time_ is not null ) ");
        return sb.toString();
    }
    //条件过滤
	public static String selectHisTasksAndCreateProcessByUser(String userId,String bpmnType) {
        // History tasks of one user within one category, unioned with countersign history so tasks
        // the user signed as a countersigner appear even when they were neither assignee nor
        // owner. Both branches stop at title, so this result has no tasktype or start_user_id_
        // column, unlike the unfiltered history query.
        userId = escapeSql(userId);
        bpmnType = escapeSql(bpmnType);
	    StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        sb.append(" select rut.id_, hip.business_key_,hip.end_time_ as proc_inst_end_time_,rut.name_,");
        sb.append(" (CASE to_char(rut.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))");
        sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
        sb.append(" rut.description_, pro.category_, pro.name_   as category_name_,rut.start_time_ as create_time_, rut.end_time_ as complete_time_,(select text_ from act_hi_varinst where name_='hqWorkFlowTitle01' and proc_inst_id_=rut.proc_inst_id_) as title ");
        sb.append(" from act_hi_taskinst rut ,act_hi_procinst hip ,act_re_procdef pro ");
        sb.append(" where hip.proc_inst_id_=rut.proc_inst_id_ and pro.id_=rut.proc_def_id_ and hip.business_key_ is not null");//条件过滤
        // The category filter is applied in each UNION branch separately.
        sb.append("  and ( rut.assignee_='"+userId+"' or rut.owner_='"+userId+"' ) and pro.category_='"+bpmnType+"' "); //办理人与持有人
        sb.append(" union ");
        
        //会签已办
        sb.append(" select");
        sb.append(" hit.id_,hipi.business_key_,hipi.end_time_ as proc_inst_end_time_,hit.name_,");
        sb.append(" (CASE to_char(hit.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = hit.proc_inst_id_))");
        sb.append(" ELSE to_char(hit.task_def_key_) END) as task_def_key_,");
        sb.append(" hit.description_,");
        // Countersign rows take their start and end times from act_hq_hi_countersign, not from the
        // task.
        sb.append(" rep.category_,rep.name_ as category_name_,hqhics.start_time_ as create_time_,hqhics.end_time_ as complete_time_,");
        sb.append(" (select text_ from act_hi_varinst where name_ = 'hqWorkFlowTitle01' and proc_inst_id_ = hit.proc_inst_id_) as title");
        sb.append(" from");
        sb.append(" act_hi_taskinst hit, act_hi_procinst hipi, act_re_procdef rep, act_hq_hi_countersign hqhics");
        sb.append(" where");
        sb.append(" hipi.proc_inst_id_ = hit.proc_inst_id_ and rep.id_ = hit.proc_def_id_ and hipi.business_key_ is not null and hit.id_ = hqhics.task_id_"); //流程检索
        // A countersign row matches when the user is the task's assignee or owner, or the
        // countersign row's own assignee.
        sb.append(" and (hit.assignee_ = '"+userId+"' or hit.owner_ = '"+userId+"' or hqhics.assignee_ = '"+userId+"') and rep.category_='"+bpmnType+"' "); //根据处理人
        sb.append(" )");
        return sb.toString();
	}
	
	//查询所有的已办任务
	public static String selectHisTasksWhereSql() {
        // All history tasks of all users with a business key, and complete_user_id_ names who
        // handled each. A task with countersign rows can appear in both branches, once with its
        // own assignee_ and times and once per countersign assignee and period.
        StringBuilder sb = new StringBuilder();
        sb.append(" select distinct * from(");
        sb.append(" select");
        sb.append(" rut.id_, hip.business_key_, hip.end_time_ as proc_inst_end_time_, rut.name_,");
        sb.append(" (CASE to_char(rut.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))");
        sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
        // For a task that has only an owner_, complete_user_id_ is null.
        sb.append(" rut.assignee_ as complete_user_id_,");
        sb.append(" rut.description_, pro.category_, pro.name_ as category_name_, rut.start_time_ as create_time_, rut.end_time_ as complete_time_,");
        sb.append(" (select text_ from act_hi_varinst where name_ = 'hqWorkFlowTitle01' and proc_inst_id_ = rut.proc_inst_id_) as title,");
        sb.append(" (select vart.text_ from act_hi_varinst vart where vart.name_='task_type_001' and vart.task_id_ = rut.id_) as tasktype,hip.start_user_id_ ");
        sb.append(" from");
        sb.append(" act_hi_taskinst rut, act_hi_procinst hip, act_re_procdef pro");
        sb.append(" where");
        sb.append(" hip.proc_inst_id_ = rut.proc_inst_id_ and pro.id_ = rut.proc_def_id_ and hip.business_key_ is not null");
        sb.append(" and (rut.assignee_ is not null or rut.owner_ is not null)"); //办理人与持有人
        sb.append(" union ");
        
        //会签已办
        sb.append(" select");
        sb.append(" hit.id_,hipi.business_key_,hipi.end_time_ as proc_inst_end_time_,hit.name_,");
        sb.append(" (CASE to_char(hit.task_def_key_)");
        sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = hit.proc_inst_id_))");
        sb.append(" ELSE to_char(hit.task_def_key_) END) as task_def_key_,");
        sb.append(" hqhics.assignee_ as complete_user_id_,");
        sb.append(" hit.description_,rep.category_,rep.name_ as category_name_,hqhics.start_time_ as create_time_,hqhics.end_time_ as complete_time_,");
        sb.append(" (select text_ from act_hi_varinst where name_ = 'hqWorkFlowTitle01' and proc_inst_id_ = hit.proc_inst_id_) as title,");
        sb.append(" (select vart.text_ from act_hi_varinst vart where vart.name_='task_type_001' and vart.task_id_ = hit.id_) as tasktype,hipi.start_user_id_ ");
        sb.append(" from");
        sb.append(" act_hi_taskinst hit, act_hi_procinst hipi, act_re_procdef rep, act_hq_hi_countersign hqhics");
        sb.append(" where");
        sb.append(" hipi.proc_inst_id_ = hit.proc_inst_id_ and rep.id_ = hit.proc_def_id_ and hipi.business_key_ is not null and hit.id_ = hqhics.task_id_"); //流程检索
        sb.append(" and (hit.assignee_ is not null or hit.owner_ is not null or hqhics.assignee_ is not null) "); //任务确认人不能为空
        sb.append(" )");
        return sb.toString();
    }
    
	//流程实例信息：已结束的实例与正在运行的实例
	public static String queryProcessInstanceInfo() {
    	// One row per process instance: finished instances from act_hi_procinst and running ones
    	// from root executions of act_ru_execution, combined with UNION ALL so nothing is
    	// deduplicated. Title, definition name, category name and starter name come from left
    	// joins, so a missing lookup leaves a null and never drops the instance.
    	StringBuffer sb = new StringBuffer();
    	sb.append(" select * from(");
    	sb.append(" select");
    	sb.append(" hipi.id_ as execId, hipi.proc_inst_id_ as piId, hipi.business_key_ as ticketId, hivi.text_ as piTitle,");
    	sb.append(" hipi.proc_def_id_ as pdId, repd.name_ as pdName, hqtc.category as pdType, hqtc.name as pdTypeName,");
    	sb.append(" hipi.start_user_id_ as startUserId, idu.first_ as startUserName,");
    	sb.append(" hipi.start_time_ as piStartTime, to_char(hipi.start_time_,'yyyy-mm-dd HH24:mi:ss') as piStartTimeStr,");
    	sb.append(" hipi.end_time_ as piEndTime, to_char(hipi.end_time_,'yyyy-mm-dd HH24:mi:ss') as piEndTimeStr,");
    	// The five task columns are to_clob placeholders so their type lines up with the CLOB
    	// aggregates of the running branch, and processState is the constant 0 for ended
    	// instances.
    	sb.append(" hipi.duration_ as workTime, to_clob('') as taskIds, to_clob('') as actIds, to_clob('') as taskNames,");
    	sb.append(" to_clob('') as candidateUserIds, to_clob('') as candidateUserNames, 0 as processState");
    	sb.append(" from");
    	sb.append(" act_hi_procinst hipi");
    	// Joining act_hi_varinst by name gives one row per matching variable; an instance without
    	// the title variable still appears, with a null piTitle.
    	sb.append(" left join act_hi_varinst hivi on hipi.proc_inst_id_ = hivi.proc_inst_id_ and hivi.name_ = 'hqWorkFlowTitle01'");
    	sb.append(" left join act_re_procdef repd on hipi.proc_def_id_ = repd.id_");
    	sb.append(" left join act_hq_tem_category hqtc on repd.category_ = hqtc.category");
    	sb.append(" left join act_id_user idu on hipi.start_user_id_ = idu.ID_");
    	sb.append(" where");
    	sb.append(" hipi.end_time_ is not null");//流程实例已结束
    	sb.append(" union all");
    	sb.append(" select");
    	sb.append(" rue.id_ as execId, rue.proc_inst_id_ as piId, rue.business_key_ as ticketId, hivi.text_ as piTitle,");
    	sb.append(" rue.proc_def_id_ as pdId, repd.name_ as pdName, hqtc.category as pdType, hqtc.name as pdTypeName, ");
    	sb.append(" hipi.start_user_id_ as startUserId, idu.first_ as startUserName,");
    	sb.append(" hipi.start_time_ as piStartTime, to_char(hipi.start_time_,'yyyy-mm-dd HH24:mi:ss') as piStartTimeStr,");
    	sb.append(" hipi.end_time_ as piEndTime, to_char(hipi.end_time_,'yyyy-mm-dd HH24:mi:ss') as piEndTimeStr,");
    	sb.append(" hipi.duration_ as workTime, rut.taskIds, rut.actIds, rut.taskNames,");
    	// For running instances processState is the execution's suspension_state_.
    	sb.append(" rut.userIds as candidateUserIds, rut.userIdNames as candidateUserNames, rue.suspension_state_ as processState");
    	sb.append(" from");
    	sb.append(" act_ru_execution rue");
    	sb.append(" left join"); 
    	sb.append(" (");
    	sb.append(" select");
    	// wm_concat joins each instance's task ids, definition keys and names into comma-separated
    	// text, and to_clob turns the results into CLOBs.
    	sb.append(" rue2.proc_inst_id_, to_clob(wmsys.wm_concat(to_char(rut2.id_))) as taskIds, to_clob(wmsys.wm_concat(to_char(rut2.task_def_key_))) as actIds,");
    	sb.append(" to_clob(wmsys.wm_concat(to_char(rut2.name_))) as taskNames, to_clob(wmsys.wm_concat(to_char(t1.userIds))) as userIds, to_clob(wmsys.wm_concat(to_char(t1.userIdNames))) as userIdNames");
    	sb.append(" from"); 
    	sb.append(" act_ru_execution rue2");
    	sb.append(" left join act_ru_task rut2 on rue2.proc_inst_id_ = rut2.proc_inst_id_");
    	sb.append(" left join");
    	sb.append(" (");
    	// The inner grouping builds, for each running task, the joined user ids of its identity
    	// links and the matching first_ names from act_id_user.
    	sb.append(" select rut1.id_, wmsys.wm_concat(to_char(ruil1.user_id_)) userIds, wmsys.wm_concat(to_char(idu1.first_)) userIdNames");
    	sb.append(" from act_ru_task rut1 left join act_ru_identitylink ruil1 on rut1.id_ = ruil1.task_id_ left join act_id_user idu1 on idu1.id_ = ruil1.user_id_");
    	sb.append(" group by rut1.id_");
    	sb.append(" ) t1"); 
    	sb.append(" on rut2.id_ = t1.id_");
    	// Only root executions, where id_ equals proc_inst_id_, with at least one named task enter
    	// the aggregate.
    	sb.append(" where rut2.name_ is not null and  rue2.id_ = rue2.proc_inst_id_");
    	sb.append(" group by rue2.proc_inst_id_");
    	sb.append(" ) rut");
    	sb.append(" on rue.proc_inst_id_ = rut.proc_inst_id_");
    	sb.append(" left join act_hi_varinst hivi on rue.proc_inst_id_ = hivi.proc_inst_id_ and hivi.name_ = 'hqWorkFlowTitle01' ");
    	sb.append(" left join act_re_procdef repd on rue.proc_def_id_ = repd.id_");
    	sb.append(" left join act_hq_tem_category hqtc on repd.category_ = hqtc.category");
    	// hipi is joined on the execution id, which equals the instance id for the root executions
    	// kept by the filter below.
    	sb.append(" left join act_hi_procinst hipi on rue.id_ = hipi.proc_inst_id_");
    	sb.append(" left join act_id_user idu on hipi.start_user_id_ = idu.id_");
    	sb.append(" where");
    	// Drops running instances for which the aggregate found no task, and keeps one row per
    	// instance by requiring the root execution.
    	sb.append(" rut.taskIds is not null and rue.id_ = rue.proc_inst_id_");//流程实例是活动的(正在走的流程)
    	sb.append(" )");
    	return sb.toString();
    }
	//委托待办查询
	public static String selectWaitingDelegateTasksByUser(String userId) {
        userId = escapeSql(userId);

		// Still pending tasks that the given user, as delegator, has handed over, in four UNION
		// branches. They cover unassigned tasks where the user is a candidate and a time-window
		// delegation exists, tasks already taken by one of the delegates, and the same two cases
		// for per-task detail rows. owner_ is the delegator and to_user_id the delegate or the
		// delegate list; '流程状态' and '待办' are constant columns. None of the branches tests
		// suspension_state_.
		StringBuffer sb = new StringBuffer();
		
		sb.append("select distinct ");
		sb.append(" t.id_,e.business_key_,");
		sb.append(" (CASE to_char(t.task_def_key_)" );
		sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))" );
		sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
		sb.append(" t.name_,p.category_,p.name_ category_name_,t.create_time_,'流程状态',to_char(i.user_id_) as owner_," );
	    // to_user_id joins, through wm_concat, the to_user_id of every active delegation by this
	    // user whose window covers the task's creation and whose bpmn_type contains the category,
	    // so several delegations give one comma-joined value.
	    sb.append(" (select to_char(wmsys.wm_concat(to_char(to_user_id))) from act_hq_delegate where t.create_time_ between START_TIME and end_time");
	    sb.append(" and instr(bpmn_type, p.category_) > 0");
	    sb.append(" and user_id = '" + userId + "'");
	    sb.append(" and state = 1) as to_user_id,");
	    sb.append(" '待办' as status" );
		sb.append(" from ACT_RU_TASK t,ACT_RU_EXECUTION e,ACT_RU_IDENTITYLINK i,act_re_procdef p");
		sb.append(" where t.proc_inst_id_ = e.proc_inst_id_");
		sb.append(" and e.business_key_ is not null");//业务id不能为空
		sb.append(" and t.proc_def_id_ = p.id_");
		sb.append(" and i.task_id_ = t.id_");
		// The task must be unassigned and list the user as a candidate user, and the exists check
		// requires an active delegation covering its creation time.
		sb.append(" and (");
		//1 同一个流程任务，没有处理人，候选人是委托人
		sb.append("\ti.user_id_ = '" + userId + "'");
		sb.append("\tand t.assignee_ is null ");//实例待办任务的分配人为空
        sb.append(" and (exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = '"+userId+"' and state = 1))");//条件限制
		sb.append("  )");

		
		sb.append(" union ");
		
		//2 任务已分配给受托人
		sb.append(" select distinct ");
		sb.append(" t.id_,e.business_key_,");
		sb.append(" (CASE to_char(t.task_def_key_)" );
		sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))" );
		sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
		// owner_ is the requested user written as a literal, because this branch joins no identity
		// link.
		sb.append(" t.name_,p.category_,p.name_ category_name_,t.create_time_,'流程状态',to_char('"+userId+"') as owner_," );
	    sb.append(" to_char(t.assignee_) as to_user_id,'待办' as status");
		sb.append(" from ACT_RU_TASK t,ACT_RU_EXECUTION e,act_re_procdef p");
		sb.append(" where t.proc_inst_id_ = e.proc_inst_id_");
		sb.append(" and e.business_key_ is not null");//业务id不能为空
		sb.append(" and t.proc_def_id_ = p.id_");
		// The assignee must occur within the wm_concat list of the user's active delegates, and
		// that delegation must still be valid for the task's creation time.
		sb.append(" and (");
		//分配人是受托人之一
		sb.append(" (t.assignee_ is not null and instr((select to_char(wmsys.wm_concat(to_char(to_user_id))) from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = '"+userId+"' and state = 1),t.assignee_) > 0)");
		//委托有效
		sb.append(" and exists (select 1 from act_hq_delegate where t.create_time_ between START_TIME and end_time and instr(bpmn_type, p.category_) > 0 and user_id = '"+userId+"' and state = 1)");
		// The assignee must hold no identity link on the task, so tasks the delegate could take as
		// an ordinary candidate are left out.
		sb.append(" and not exists ( select 1 from act_ru_identitylink a where a.task_id_=t.id_ and a.user_id_=t.assignee_ )");
		sb.append(" )");

		//3 按任务明细委托
		sb.append(" union ");
		
		// Per-task delegation: the to_user_id subquery expects at most one open (status 0) detail
		// row for this task, category and user.
		sb.append(" select distinct ");
		sb.append(" t.id_,e.business_key_,");
		sb.append(" (CASE to_char(t.task_def_key_)" );
		sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))" );
		sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
		sb.append(" t.name_,p.category_,p.name_ category_name_,t.create_time_,'流程状态',to_char(i.user_id_) as owner_,");
	    sb.append(" (select to_user_id from act_hq_delegate_detail where task_id=t.id_");//条件限制
	    sb.append(" and instr(bpmn_type, p.category_) > 0");//条件限制
	    sb.append(" and user_id = '" + userId + "'");//条件限制
	    sb.append(" and status = 0) as to_user_id,");//条件限制
	    sb.append(" '待办' as status" );
		sb.append(" from ACT_RU_TASK t,ACT_RU_EXECUTION e,ACT_RU_IDENTITYLINK i,act_re_procdef p");
		sb.append(" where t.proc_inst_id_ = e.proc_inst_id_");
		sb.append(" and e.business_key_ is not null");//业务id不能为空
		sb.append(" and t.proc_def_id_ = p.id_");
		sb.append(" and i.task_id_ = t.id_");
		sb.append(" and (");
		sb.append("\ti.user_id_ = '" + userId + "'");
		sb.append("\tand t.assignee_ is null ");//实例待办任务的分配人为空
        // The detail row must also carry the execution's business key.
        sb.append(" and (exists (select 1 from act_hq_delegate_detail where task_id=t.id_ and BUSINESS_KEY = e.business_key_ and instr(bpmn_type, p.category_) > 0 and user_id = '"+userId+"' and status = 0))");//条件限制
		sb.append("  )");
		
		sb.append(" union ");
		
		//4 按任务明细委托，任务已分配给受托人
		sb.append(" select distinct ");
		sb.append(" t.id_,e.business_key_,");
		sb.append(" (CASE to_char(t.task_def_key_)" );
		sb.append(" WHEN 'startevent_userTask' THEN to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = t.proc_inst_id_))" );
		sb.append(" ELSE to_char(t.task_def_key_) END) as task_def_key_,");
		sb.append(" t.name_,p.category_,p.name_ category_name_,t.create_time_,'流程状态',to_char('"+userId+"') as owner_," );
	    sb.append(" to_char(t.assignee_) as to_user_id,'待办' as status");
		sb.append(" from ACT_RU_TASK t,ACT_RU_EXECUTION e,act_re_procdef p");
		sb.append(" where t.proc_inst_id_ = e.proc_inst_id_");
		sb.append(" and e.business_key_ is not null");//业务id不能为空
		sb.append(" and t.proc_def_id_ = p.id_");
		sb.append(" and (");
		// A task delegated by a detail row counts as taken once its assignee occurs within that
		// row's to_user_id.
		sb.append(" (t.assignee_ is not null and instr((select to_user_id from act_hq_delegate_detail where task_id=t.id_ and BUSINESS_KEY = e.business_key_ and instr(bpmn_type, p.category_) > 0 and user_id = '"+userId+"' and status = 0),t.assignee_) > 0)");
		sb.append("  )");
		
		return sb.toString();
    }
	
	/**
	 * History task rows whose owner_ is the user, returned in the same column order as
	 * selectWaitingDelegateTasksByUser: owner_ is the delegator, to_user_id the task's assignee,
	 * and the status column is the constant '已办'.
	 */
	public static String selectHisDelegateTasksByUser(String userId) {
        userId = escapeSql(userId);
		StringBuffer sb = new StringBuffer();
		sb.append("select");
		sb.append(" rut.id_,hip.business_key_,");
		sb.append(" (CASE to_char(rut.task_def_key_)" );
		sb.append(" WHEN 'startevent_userTask' THEN" );
		sb.append(" to_char((select hiai.act_id_ from act_hi_actinst hiai where hiai.act_type_ = 'startEvent' and hiai.proc_inst_id_ = rut.proc_inst_id_))" );
		sb.append(" ELSE to_char(rut.task_def_key_) END) as task_def_key_,");
		sb.append(" rut.name_,pro.category_,pro.name_ as category_name_,rut.start_time_ as create_time_,'流程状态',to_char(rut.owner_) as owner_,to_char(rut.assignee_) as to_user_id,");
		sb.append(" '已办' as status" );
		sb.append(" from act_hi_taskinst rut, act_hi_procinst hip, act_re_procdef pro");
		sb.append(" where hip.proc_inst_id_ = rut.proc_inst_id_");
		sb.append(" and pro.id_ = rut.proc_def_id_");
		sb.append(" and hip.business_key_ is not null");//业务id不能为空
		sb.append(" and (rut.owner_ = '"+userId+"')"); //持有人
		
		return sb.toString();
    }
	
    //查询待办（简化）
	public static String selectWaitingTasksByUserSql_Simple(String userId) {
        userId = escapeSql(userId);

        // Short pending query returning only create_time_ and business_key_. It left-joins
        // identity links, countersign rows, definitions and delegation details, then ORs every way
        // of holding a task in one where clause. There is no distinct, so a task matched through
        // several joined rows comes back once per row.
        StringBuilder sb = new StringBuilder();
        sb.append(" select  rut.create_time_,rue.business_key_ ");
        sb.append(" from act_ru_task rut ");
        sb.append(" left join act_ru_execution rue on rut.proc_inst_id_ = rue.proc_inst_id_ ");
        sb.append(" left join act_ru_identitylink rui on rut.id_ = rui.task_id_ ");
        sb.append(" left join ACT_HQ_RU_COUNTERSIGN hqrucs on rut.id_ = hqrucs.task_id_ ");
        sb.append(" left join act_re_procdef rep on rut.proc_def_id_ = rep.id_ ");
        // Tasks without detail rows are kept by the left join; their hqdd columns are null, so the
        // last alternative fails for them.
        sb.append(" left join act_hq_delegate_detail hqdd on rut.id_ = hqdd.task_id ");
        sb.append(" where rut.suspension_state_ = '1' ");
        // Requiring rue.business_key_ in the where clause makes the left join to act_ru_execution
        // act as an inner join.
        sb.append(" and  rue.business_key_ is not null ");
        sb.append(" and ((rui.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') or rui.user_id_ = '" + userId + "' ) ");
        sb.append(" or rut.assignee_ = '" + userId + "' ");
        sb.append(" or hqrucs.assignee_ = '" + userId + "' ");
        // Time-window delegation uses the whole-entry match on the comma-wrapped to_user_id and
        // requires the task to be unassigned.
        sb.append(" or (exists(select 1 from act_hq_delegate where rut.create_time_ between START_TIME and end_time and instr(bpmn_type, rep.category_) > 0 and instr(','||to_user_id||',', '," + userId + ",')>0 and user_id = rui.user_id_ and state = 1 and rut.assignee_ is null) ) ");
        sb.append(" or (rut.assignee_ is null and hqdd.status = 0 and instr(hqdd.to_user_id, '" + userId + "') > 0)) ");
        
        return sb.toString();
    }
	
	/**
	 * History rows where the user is assignee or owner, plus countersign history rows where the
	 * user is the countersign assignee, combined with UNION ALL so duplicates stay. end_time_ is
	 * null for instances still running.
	 */
	public static String selectHisTasksAndCreateProcessByUser_Simple(String userId){
		        userId = escapeSql(userId);
		        StringBuilder sb = new StringBuilder();
		        sb.append(" select rut.id_, hip.business_key_, rut.start_time_ as create_time_,hip.end_time_ ");
		        sb.append(" from act_hi_taskinst rut, act_hi_procinst hip ");
		        sb.append(" where hip.proc_inst_id_ = rut.proc_inst_id_ ");
		        sb.append(" and hip.business_key_ is not null ");
		        sb.append(" and (rut.assignee_ = '"+userId+"' or ");//办理人与持有人
		        sb.append(" rut.owner_ = '"+userId+"') ");
		        sb.append(" union all ");
		        sb.append(" select hqhics.task_id_, hipi.business_key_, hqhics.start_time_ as create_time_,hipi.end_time_ ");
		        sb.append(" from act_hi_procinst hipi, act_hq_hi_countersign hqhics ");
		        // The countersign branch finds its instance through a correlated subquery on
		        // act_hi_taskinst keyed by the countersign task id.
		        sb.append(" where hipi.proc_inst_id_ in ");
		        sb.append(" (select hiti.proc_inst_id_ from act_hi_taskinst hiti ");
		        sb.append(" where hiti.id_ = hqhics.task_id_) ");
		        sb.append(" and hipi.business_key_ is not null ");
		        sb.append(" and hqhics.assignee_ = '"+userId+"' ");
		        
		        return sb.toString();
    }
	
	/**
	 * Business keys the user has read, from ACT_HQ_HI_READING; its columns are business_key and
	 * assignee, without trailing underscores.
	 */
	public static String selectHisReadingTasksByUser(String userId){
		                userId = escapeSql(userId);
		                StringBuilder sb = new StringBuilder();
		                sb.append(" select hip.business_key");
		                sb.append(" from ACT_HQ_HI_READING hip ");
		                sb.append(" where hip.assignee = '"+userId+"' ");
		                    
		                return sb.toString();
	                }
	
	/**
	 * Business keys still waiting for the user to read, from ACT_HQ_RU_READING.
	 */
	public static String selectWaitingReadingTasksByUser(String userId){
		            userId = escapeSql(userId);
		            StringBuilder sb = new StringBuilder();
		            sb.append(" select rut.business_key");
		            sb.append(" from ACT_HQ_RU_READING rut ");
		            sb.append(" where rut.assignee = '"+userId+"' ");
		                
		            return sb.toString();
	        }
	
	/**
	 * One list of business keys with a code for how the user is involved: '0' pending (same
	 * conditions as selectWaitingTasksByUserSql_Simple), '1' handled or countersigned in history,
	 * '3' read, and '2-1' or '2-2' for pending reading. The first branch's alias taskType names
	 * the result column, and UNION ALL ignores the later aliases type and type_.
	 */
	public static String selectAllTasksByUser(String userId){
		        userId = escapeSql(userId);
		        StringBuilder sb = new StringBuilder();
	    	    sb.append(" select rue.business_key_,'0' as taskType ");
	    	    sb.append(" from act_ru_task rut ");
	    	    sb.append(" left join act_ru_execution rue on rut.proc_inst_id_ = rue.proc_inst_id_ ");
	    	    sb.append(" left join act_ru_identitylink rui on rut.id_ = rui.task_id_ ");
	            sb.append(" left join ACT_HQ_RU_COUNTERSIGN hqrucs on rut.id_ = hqrucs.task_id_ ");
	            sb.append(" left join act_re_procdef rep on rut.proc_def_id_ = rep.id_ ");
	            sb.append(" left join act_hq_delegate_detail hqdd on rut.id_ = hqdd.task_id ");
	            sb.append(" where rut.suspension_state_ = '1' ");
	            sb.append(" and  rue.business_key_ is not null ");
	            sb.append(" and ((rui.group_id_ in (select group_id_ from ACT_ID_MEMBERSHIP where user_id_ = '" + userId + "') or rui.user_id_ = '" + userId + "' ) ");
	            sb.append(" or rut.assignee_ = '" + userId + "' ");
	            sb.append(" or hqrucs.assignee_ = '" + userId + "' ");
	            sb.append(" or (exists(select 1 from act_hq_delegate where rut.create_time_ between START_TIME and end_time and instr(bpmn_type, rep.category_) > 0 and instr(','||to_user_id||',', '," + userId + ",')>0 and user_id = rui.user_id_ and state = 1 and rut.assignee_ is null) ) ");
	            sb.append(" or (rut.assignee_ is null and hqdd.status = 0 and instr(hqdd.to_user_id, '" + userId + "') > 0)) ");
	            sb.append(" union all ");
	            sb.append(" select hip.business_key_,'1' as type ");
	    	    sb.append(" from act_hi_taskinst rut, act_hi_procinst hip ");
	    	    sb.append(" where hip.proc_inst_id_ = rut.proc_inst_id_ ");
	    	    sb.append(" and hip.business_key_ is not null ");
	    	    sb.append(" and (rut.assignee_ = '"+userId+"' or ");//办理人与持有人
	    	    sb.append(" rut.owner_ = '"+userId+"') ");
	    	    sb.append(" union all ");
	    	    sb.append(" select hipi.business_key_,'1' as type");
	    	    sb.append(" from act_hi_procinst hipi, act_hq_hi_countersign hqhics ");
	    	    sb.append(" where hipi.proc_inst_id_ in ");
	    	    sb.append(" (select hiti.proc_inst_id_ from act_hi_taskinst hiti ");
	    	    sb.append(" where hiti.id_ = hqhics.task_id_) ");
	    	    sb.append(" and hipi.business_key_ is not null ");
	    	    sb.append(" and hqhics.assignee_ = '"+userId+"' ");
	    	    sb.append(" union all ");
	    	    sb.append(" select hip.business_key,'3' as type");
	    	    sb.append(" from ACT_HQ_HI_READING hip ");
	    	    sb.append(" where hip.assignee = '"+userId+"' ");
	    	    sb.append(" union all ");
	            // decode maps a type_ of '1' to '2-1' and any other value, null included, to
	            // '2-2'.
	            sb.append(" select rut.business_key,decode(type_,'1','2-1','2-2') as type_");
	            sb.append(" from ACT_HQ_RU_READING rut ");
	            sb.append(" where rut.assignee = '"+userId+"' ");
			        
			    return sb.toString();
		    }
    //待阅
    public static String  queryWaitingReadingTasksByUserSql(String userId1,String userId2,String userId3){
    	// Pending reading rows for up to three users; bl follows assignee after a space and
    	// carries the comparison, and select * returns every column of act_hq_ru_reading.
    	List<String> list = new ArrayList<>();
		list.add(escapeSql(userId1));
		list.add(escapeSql(userId2));
		list.add(escapeSql(userId3));
		String bl = StringUtil.listToStr(list);
    	return "select * from act_hq_ru_reading where assignee "+bl;
    }
    //已阅
    public static String queryHisReadingTasksByUserSql(String userId1,String userId2,String userId3){
    	// Read rows for up to three users, built the same way as the pending reading query but
    	// from act_hq_hi_reading.
    	List<String> list = new ArrayList<>();
		list.add(escapeSql(userId1));
		list.add(escapeSql(userId2));
		list.add(escapeSql(userId3));
		String bl = StringUtil.listToStr(list);
    	return "select * from act_hq_hi_reading where assignee "+bl;
    }
	
    public static void main(String args[]) {
    }

}
