/*
 * MyBatis mapper that copies Activiti history into the analysis tables act_hq_pipddeplyanaly and
 * act_hq_taskanaly. selectPipdAnalyLogData reads act_hi_procinst joined to act_re_procdef;
 * selectTaskAnalyLogData reads act_hi_taskinst and looks up each task's deployment with a
 * subquery. Both turn a null end_time_ into status 0 and any other value into 1, tag rows with app
 * id 'hqpbpm' and a four-character start year, and map columns onto the beans. The insert methods
 * write those beans back, the delete methods clear one app's rows before a full reload, and the
 * update methods mark rows finished.
 */
package com.hq.bpmn.bpmnanalysis.dao;

import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SynBpmnLogDataDao {

	/**
	 * 查找流程实例数据
	 */
	@Select("  select * from (select ahp.proc_inst_id_, ahp.proc_def_id_,arp.deployment_id_, "
			+ " (case when ahp.end_time_ is null then  0 else 1 end) proc_inst_status_ ,'hqpbpm' app_id_,to_char(ahp.start_time_, 'yyyy') year_ "
			+ " from act_hi_procinst ahp join act_re_procdef arp on arp.id_=ahp.proc_def_id_) data")
	@Results({ @Result(property = "procInstId", column = "PROC_INST_ID_"),
			@Result(property = "procdefId", column = "PROC_DEF_ID_"),
			@Result(property = "deploymentId", column = "DEPLOYMENT_ID_"),
			@Result(property = "procInstStatus", column = "PROC_INST_STATUS_"),
			@Result(property = "appId", column = "APP_ID_"), @Result(property = "year", column = "YEAR_") })
	List<PipddeplyAnalyDomain> selectPipdAnalyLogData();

	/**
	 * 查找任务实例数据
	 */
	@Select("   select aht.proc_inst_id_,aht.proc_def_id_, "
			+ " (select arp.deployment_id_ from act_re_procdef arp where arp.id_=aht.proc_def_id_ )  "
			+ " deployment_id_ ,aht.assignee_,aht.task_def_key_ act_id_"
			+ ",aht.name_ act_name_  "
			+ " ,(case when aht.end_time_ is null then 0 else 1 end)task_type_, aht.start_time_,aht.end_time_,aht.duration_ ,'hqpbpm' app_id_,to_char(aht.start_time_, 'yyyy') year_ "
			+ " from act_hi_taskinst aht")
	@Results({ @Result(property = "procinstId", column = "PROC_INST_ID_"),
			@Result(property = "procdefId", column = "PROC_DEF_ID_"),
			@Result(property = "deploymentId", column = "DEPLOYMENT_ID_"),
			@Result(property = "assignee", column = "ASSIGNEE_"), @Result(property = "actId", column = "ACT_ID_"),
			@Result(property = "actName", column = "ACT_NAME_"), @Result(property = "taskType", column = "TASK_TYPE_"),
			@Result(property = "startTime", column = "START_TIME_"), @Result(property = "endTime", column = "END_TIME_"),
			@Result(property = "duration", column = "DURATION_"), @Result(property = "appId", column = "APP_ID_"),
			@Result(property = "year", column = "YEAR_") })
	List<TaskAnalysisDomain> selectTaskAnalyLogData();
	
	
	/**
	 * 增量新增pi数据
	 */  
	@Insert("INSERT INTO act_hq_pipddeplyanaly("
			+ "PROC_INST_ID_, PROC_DEF_ID_, DEPLOYMENT_ID_, PROC_INST_STATUS_, APP_ID_, YEAR_)"
			+ " VALUES(#{procInstId}, #{procdefId}, #{deploymentId}, #{procInstStatus}, #{appId}, #{year})")
	void insertProcInsLogeData(PipddeplyAnalyDomain piData);
	
	
	/**
	 * 增量新增task数据
	 */
	@Insert("INSERT INTO act_hq_taskanaly("
			+ "PROC_INST_ID_,PROC_DEF_ID_,DEPLOYMENT_ID_,ASSIGNEE_,ACT_ID_,ACT_NAME_,TASK_TYPE_,START_TIME_,"
			+ "END_TIME_,DURATION_,APP_ID_,YEAR_) "
			+ "VALUES("
			+ "#{procinstId}, #{procdefId}, #{deploymentId}, #{assignee}, #{actId}, #{actName},"
			+ "#{taskType}, #{startTime}, #{endTime},"
			+ "#{duration}, #{appId},#{year})")
	void insertTaskLogData(TaskAnalysisDomain taskData);



	
	
	/**
	 * 全量抽取前清除PI流程原数据
	 */
	@Delete("delete from act_hq_pipddeplyanaly where APP_ID_=#{appId} ")
	void deleteLogData(String appId);
	
	
	/**
	 * 全量抽取前清除Task任务原数据
	 */
	@Delete("delete from act_hq_taskanaly where APP_ID_=#{appId} ")
	void deleteTaskLogData(String appId);
	
	
	
	/**
	 * Reads only procInstId from the bean; every row with that instance id gets status '1', the
	 * value the select gives an ended instance.
	 */
	@Update("update act_hq_pipddeplyanaly set PROC_INST_STATUS_='1' where PROC_INST_ID_=#{procInstId} ")
	void updatePiLogData(PipddeplyAnalyDomain piData);
	
	/**
	 * Matches on activity id plus instance id, so every task row for that activity in that
	 * instance is set finished, taking the bean's assignee, endTime and duration.
	 */
	@Update("update act_hq_taskanaly set TASK_TYPE_='1', ASSIGNEE_=#{assignee}, END_TIME_=#{endTime} ,DURATION_=#{duration} "
			+ "where ACT_ID_=#{actId} and PROC_INST_ID_=#{procinstId} ")
	void updateTaskLogData(TaskAnalysisDomain taskData);

	


}
