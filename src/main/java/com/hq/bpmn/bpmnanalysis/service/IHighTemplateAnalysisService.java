/*
 * Declares the template and task frequency queries for the log threshold analysis; each takes a
 * string-keyed parameter map and returns a list of analysis domain objects.
 */
package com.hq.bpmn.bpmnanalysis.service;

import com.hq.bpmn.bpmnanalysis.bean.HighTemplateAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;

import java.util.List;
import java.util.Map;

/**
 * 日志阈值分析接口
 */
public interface IHighTemplateAnalysisService {

	public List<HighTemplateAnalysisDomain> findHighTemplateByParam(Map<String, String> param);

	public List<HighTemplateAnalysisDomain> findHighTemplateProins(Map<String, String> param);

	public List<ProinsTaskAnalysisDomain> findTaskCountByDeploymentId(Map<String, String> param);

	public List<ProinsTaskAnalysisDomain> findTaskAnalymentByDeploymentId(Map<String, String> param);

}
