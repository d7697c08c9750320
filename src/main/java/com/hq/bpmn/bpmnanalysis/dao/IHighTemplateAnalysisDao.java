/*
 * MyBatis mapper for template and task analysis. findHighTemplateProins joins
 * act_hq_pipddeplyanaly to act_hq_tem_def on deployment id and counts rows per deployment and
 * template name, ignoring its map argument. findTaskAnalymentByDeploymentId counts
 * act_hq_taskanaly rows per activity and task_type_ for the map's deploymentId. An activity with
 * two finished tasks and one open task therefore yields two rows, with counts 2 and 1.
 */
package com.hq.bpmn.bpmnanalysis.dao;

import com.hq.bpmn.bpmnanalysis.bean.HighTemplateAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Select;

public interface IHighTemplateAnalysisDao {

	/**
	 * 模板分析表
	 * 
	 * @param paramValue
	 * @return
	 */
	List<HighTemplateAnalysisDomain> findHighTemplateByParam(Map<String, String> paramValue);

	/**
	 * 模板分析表
	 * 
	 * @param paramValue
	 * @return
	 */
	@Select("select  a.deploymentid deploymentId,a.name tempName ,count(*) tempCount from "
			+ "(select temp.id , temp.name,asis.deployment_id_ deploymentid from act_hq_pipddeplyanaly"
			+ " asis join act_hq_tem_def temp on   asis.deployment_id_=temp.deployment_id " + " )a "
			+ "group by a.deploymentid,a.name")

	@ResultMap("tempAnalysisResult")
	List<HighTemplateAnalysisDomain> findHighTemplateProins(Map<String, String> paramValue);

	/**
	 * Returns raw, ungrouped act_hq_taskanaly rows for the map's deploymentId key.
	 */
	@Select("select * from act_hq_taskanaly aht where aht.deployment_id_=#{deploymentId}")
	@ResultMap("hiTempAnalysisResult")
	List<ProinsTaskAnalysisDomain> findTaskCountByDeploymentId(Map<String, String> paramValue);

	/**
	 * 流程任务实例数 分析
	 * 
	 * @param paramValue
	 * @return
	 */
	@Select("select act_id_,deployment_id_,task_type_ ,count(*) procInsCount from "
			+ "(select * from act_hq_taskanaly aht where aht.deployment_id_=#{deploymentId}) group by deployment_id_,task_type_,act_id_")
	@ResultMap("hiTempAnalysisResult")
	List<ProinsTaskAnalysisDomain> findTaskAnalymentByDeploymentId(Map<String, String> paramValue);

	List<PipddeplyAnalyDomain> selectDeploymentIdByDefId(String defId);
	

}
