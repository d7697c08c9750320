/*
 * MyBatis mapper over the act_hq_logincranaly table of BpmnLogIncrease rows, plus lookups of
 * process-instance and task analysis records by lists of ids. Annotated selects map rows through
 * the result map named bpmnLogIncreaseResultMap.
 */
package com.hq.bpmn.bpmnanalysis.dao;

import com.hq.bpmn.bpmnanalysis.bean.BpmnLogIncrease;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
public interface BpmnLogAnalysisDao {

	int saveBpmnLogAnalysis(List<BpmnLogIncrease> bpmnLogAnalysis);
	
	/**
	 * With no where clause, this clears every row of the table.
	 */
	@Delete("delete from act_hq_logincranaly")
	int deleteBpmnLogAnalysis();
	
	int deleteBpmnLogAnalysisByIds(List<String> ids);
	
	/**
	 * All three fields of queryCondition must equal the row's columns; a null field binds as NULL
	 * and then matches no row.
	 */
	@Select("select * from act_hq_logincranaly t"
			 +" where t.data_type_ = #{dataType}"
			 +" and t.action_type_ = #{actionType}"
			 +" and t.mode_ = #{mode}")
	@ResultMap("bpmnLogIncreaseResultMap")
	List<BpmnLogIncrease> listBpmnLogIncreaseByCondition8(BpmnLogIncrease queryCondition);
	
	List<PipddeplyAnalyDomain> listPiPdDeployAnalyDomainByPiIds(List<String> piIds);
	
	List<TaskAnalysisDomain> listTaskAnalysisDomainByTaskIds(List<String> taskIds);
	
	@Select("select * from act_hq_logincranaly")
	@ResultMap("bpmnLogIncreaseResultMap")
	List<BpmnLogIncrease> listBpmnLogIncrease();
	
	@Select("select * from act_hq_logincranaly t where t.action_type_ = #{actionType}")
	@ResultMap("bpmnLogIncreaseResultMap")
	List<BpmnLogIncrease> listBpmnLogIncreaseByActionType(int actionType );

}
