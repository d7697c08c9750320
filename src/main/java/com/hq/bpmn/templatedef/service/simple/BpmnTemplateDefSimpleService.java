package com.hq.bpmn.templatedef.service.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.templatedef.bean.BpmnTask;

import java.util.List;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;

/** 
* @ClassName: BpmnTemplateDefSimpleService
* @Description: 简化流程BPMN模板查询服务的接口
*
 */
public interface BpmnTemplateDefSimpleService {
	/**
	* @Title: retrieveNextNodeFromProcessDef
	* @Description: 【简化流程】传入后缀，查询流程图是否有下一个节点（如果有，放到ProcessResult中）
	* @param @param ProcessResult<Map<PvmActivity,List<String>>> 从流程图获取下一个步骤以及用户候选组
	* @param @param processDefinitionId 流程定义ID
	* @param @param ticketIds 后缀串
	* @param @param userId 流程id，根据当前流程实例id找到相应的流程定义字符串
	* @param @return
	* @return PvmActivity 有下一个节点的节点否则返回null
	* @throws
	*/
	public PvmActivity retrieveNextNodeFromProcessDef(ProcessResult<Map<PvmActivity, List<String>>> pr,String processDefinitionId,
			String[] ticketIds,Map<String, Object> variables,String userId);
	
	/**
	* @Title: retrieveProcessDefinitionEntity
	* @Description: 根据流程种类来获取流程定义，返回流程定义实例
	* @param @param bpmnType 流程种类
	* @param @return
	* @return ProcessDefinitionEntity
	* @throws BpmnException
	*/
	public ProcessDefinitionEntity retrieveProcessDefinitionEntity(String bpmnType) throws BpmnException;
	
	/**
	* @Title: retrieveDefaultNode
	* @Description: 查询流程定义下一个节点（可能为多节点，自动完成工作流提交下一个节点）
	* @param @param processEngine
	* @param @param processDefinitionId 流程定义id
	* @param @param currentTaskKey （流程提交需要）
	* @param @param ticketId （流程提交需要）
	* @param @param nodeKeys 当前的节点id（用以查找下一个节点）
	* @param @return
	* @return ProcessResult<List<BpmnBatchCompleteResult>> 返回结果中包含下一个节点是否结束，并返回结果信息或者错误信息
	* @throws
	*/
	public ProcessResult<List<BpmnBatchCompleteResult>> retrieveDefaultNode(ProcessEngine processEngine, String processDefinitionId, 
			String currentTaskKey, String ticketId, List<String> nodeKeys);
	
	/**
	 * <b>function:</b> 在一个流程定义中获得两个节点之间的顺序流
	 * @param processDefinition
	 * @param sourceNodeId
	 * @param targetNodeId
	 * @return PvmTransition 顺序流
	 * @exception
	 */
	public PvmTransition retrieveSequenceBetween(ProcessDefinitionEntity processDefinition, String sourceNodeId, String targetNodeId);
	
	/**
	 * <b>function:</b> 获取某个节点在某个流程中的描述
	 * @param processDefinitionId
	 * @param nodeId
	 * @return String 描述
	 * @exception
	 */
	public String retrieveDescription(String processDefinitionId, String nodeId);
	
	/**
	 * 返回当前员工 为当前票据可以审批的节点集合.
	 * <pre>
	 * @Description	: 由于可能有些员工配置的候选角色列表为空，但员工本身拥有某个ActivitiRole的权限.需要查看是否有这些待办任务
	 * @param		: userId	员工Id
	 * @param		: bpmnType	流程种类
	 * @param		: ticketId	票据Id
	 * @return		: 该用户可执行的节点集合。如果没有可执行的节点，或没有权限，返回的List为空，但不是为null
	 * </pre>
	 */
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(
			String userId,String bpmnType,String ticketId);
	
	/**
	 * 递归查询某bpmnType的节点信息.主要用于关联BPM与具体业务页面权限.
	 * <pre>
	 * @param		: bpmnType
	 * @return		: ProcessResult<List<BpmnTask>>
	 * </pre>
	 */
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType_recursive(String bpmnType);
}
