package com.hq.bpmn.webservice.servicews;

import com.hq.bpmn.bpmnanalysis.bean.PiAndTaskListDomain;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface IBpmnCommonServiceWs {

	/**
	 * 
	* <p>Title: initBpmnTemplateDef</p>
	* <p>初始化模板数据库</p>
	* @param appId
	* @return
	 */
	public List<BpmnTemplateDef> initBpmnTemplateDef(@WebParam(name="appId") String appId);
	
	/**
	 * 
	* <p>Title: synChroData</p>
	* <p>同步最新数据</p>
	* @param listSynToBpmnSystem
	* @return
	 */
	public boolean synChroData(@WebParam(name="listSynToBpmnSystem") List<BpmnTemplateDef> listSynToBpmnSystem);
	
	/**
	 * 
	* <p>Title: userId</p>
	* <p>客户端接收bpmn自动返回的用户Id</p>
	* @param userId
	* @return
	 */
	public String userId(@WebParam(name="userId") String userId);
	
	/**
	 * 
	* <p>Title: synLogData</p>
	* <p>更新流程日志数据</p>
	* @param listSynLogData
	* @return
	 */
	public boolean synLogData(@WebParam(name="listSynLogData") List<PipddeplyAnalyDomain> listSynLogData); 
	
	/**
	 * 
	* <p>Title: synLogTaskData</p>
	* <p>更新流程实例节点</p>
	* @param listSynTaskLogData
	* @return
	 */
	public boolean synLogTaskData(@WebParam(name="listSynTaskLogData") List<TaskAnalysisDomain> listSynTaskLogData);
	
	/**
	 * 
	* <p>Title: timingSynLog</p>
	* <p>定时更新流程日志数据同步</p>
	* @param piAndTaskList
	* @return
	 */
	public boolean timingSynLog(@WebParam(name="piAndTaskList") PiAndTaskListDomain piAndTaskList);
}
