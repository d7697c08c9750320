/*
 * Implements the template analysis service by delegating to IHighTemplateAnalysisDao. The
 * instance-level template query is re-sorted here by template count, largest first, while the two
 * deployment queries pass the caller's map through and return rows in the DAO's order.
 */
package com.hq.bpmn.bpmnanalysis.service.impl;

import com.hq.bpmn.bpmnanalysis.bean.HighTemplateAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.bean.ProinsTaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.IHighTemplateAnalysisDao;
import com.hq.bpmn.bpmnanalysis.service.IHighTemplateAnalysisService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HighTemplateAnalysisServiceImpl implements IHighTemplateAnalysisService{
	
	@Autowired
	private IHighTemplateAnalysisDao highTemplateAnalysisDao;

	/**
	 * 找出流程实例下的最频繁出现的模板
	 */
	@Override
	public List<HighTemplateAnalysisDomain> findHighTemplateProins(Map<String, String> paramValue) {
		// The caller's paramValue is not forwarded; the DAO always receives a new empty map.
		List<HighTemplateAnalysisDomain> findHighTemplate1 = highTemplateAnalysisDao.findHighTemplateProins(new HashMap<>());
		// Sorts the DAO's list in place by tempCount descending; for example, counts 3, 9, 5
		// become 9, 5, 3.
		Collections.sort(findHighTemplate1, new Comparator<HighTemplateAnalysisDomain>() {
			@Override
			public int compare(HighTemplateAnalysisDomain o1, HighTemplateAnalysisDomain o2) {
				return o2.getTempCount().compareTo(o1.getTempCount());
			}
		});
		return findHighTemplate1;
	}

	/**
	 * findHighTemplateByParam 指定流程和指定节点
	 */
	@Override
	public List<HighTemplateAnalysisDomain> findHighTemplateByParam(Map<String, String> param) {
		return null;
	}

	/**
	 * 根据流程实例找出流程下的最频繁出现的任务信息
	 */
	@Override
	public List<ProinsTaskAnalysisDomain> findTaskCountByDeploymentId(Map<String, String> paramValue){
		// Passes the caller's map unchanged and returns the DAO's rows in their original order.
		return highTemplateAnalysisDao.findTaskCountByDeploymentId(paramValue);
	}
	
	@Override
	public List<ProinsTaskAnalysisDomain> findTaskAnalymentByDeploymentId(Map<String, String> paramValue){
		return highTemplateAnalysisDao.findTaskAnalymentByDeploymentId(paramValue);
	}
}
