package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {
	/**
	 * 流程引擎
	 */
	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnTaskExtendDao bpmnTaskExtendDao;
	
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	protected CandidateUsersService candidateUsersService;
	
	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
	
	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(BpmnExecutionInfo bpmnExecutionInfo) {
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		String param = bpmnExecutionInfo.getVariable();
    	ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
    	
		ProcessDefinition processDefinition = null;
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {	//未发布的模板不允许创建流程
			pr.setSuccess(false);
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			return pr;
		}
		processDefinitionQuery.startableByUser(bpmnExecutionInfo.getUserId());
		long c = processDefinitionQuery.count();
		if (c > 0) {
	    	String[] ticketsArray=tickets.split(",");		//工单数组
			processDefinition = processDefinitionQuery.singleResult();
			pr = batchStartProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray, processDefinition.getId());
		} else {
			pr.setSuccess(false);
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setCode("BPM_0001");
		}
		return pr;
	}
	
	private ProcessResult<List<BpmnTicket>> batchStartProcessInstanceWithNextTask(String userId, String bpmnType, String variable, String[] ticketsArray, String processDefinitionId) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTicketList = new ArrayList<BpmnTicket>();
		//流程类型有设定条件，则需要判断当前提交人是否拥有此条件的权限
		Map<PvmActivity,List<String>> destinationNodeAndTicketIdListOfMap = new HashMap<PvmActivity, List<String>>();
		
		long r = 0;
		
		//表单相关初始化
		SimpleContext context  = new SimpleContext();
		//实例化表达式 用于执行表单相关操作
		ExpressionFactory factory = new ExpressionFactoryImpl();
		//【流程变量参数处理】
		//1.1 解析参数格式,变量顺序和变量值必须一一对应
		List<TicketVariable> ticketVariableList = null;
		Map<String,Object> variablesMap = new HashMap<String, Object>();
		if(variable!=null&&variable.length()>0&&!variable.equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[])	JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList =Arrays.asList(array);
		}
		
		//1.2 如果参数不为空，转换成Map对象，便于在服务器中处理(以流程引擎为服务器，非应用服务器)
		if(ticketVariableList!=null&&ticketVariableList.size()>0){
			for(TicketVariable ticketVariable : ticketVariableList){
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}

		//2.根据流程定义ID获取ProcessDefinitionEntity,因为ProcessDefinitionEntity是ProcessDefinition 的实现类
		ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
		//3.根据节点id获取ActivityImpl,相当于token流转到了那个节点
		ActivityImpl findActivity = pde.findActivity("startevent_userTask");
		//4.获取节点的findActivity
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();		//获取起点线路
		List<PvmTransition> incomingTransitions = findActivity.getIncomingTransitions();
		PvmActivity sourceNode = incomingTransitions.get(0).getSource();
		
		List<String> ticketIdList = new ArrayList<String>();
		CollectionUtils.addAll(ticketIdList, ticketsArray);//工单列表
		String conditionText = "";
		boolean formField = false;		//判断判断同时是具备权限和form表单才能走的线
		
		//判断起点目标是否只有一条线路
		if(outgoingTransitions.size() != 1){
			//5.起点线路多条，要筛选出那条去执行
			List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(processDefinitionId);
			PvmActivity destinationNode = null;
			
			//直接在循环中 处理，如果出现token流转不到节点的情况直接return
			for(String ticketId: ticketsArray){
				for(PvmTransition outgoingTransition : outgoingTransitions){
					conditionText = (String) outgoingTransition.getProperty("conditionText");
					boolean verifySequenceIdentityLink = true;
					boolean verifySequenceCondition = false;
					if(sequenceIdentityByPdIdList!=null&&sequenceIdentityByPdIdList.size()>0){	//只有设置了权限的流程才去判断条件权限，提升流程发起时的效率
						verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
					}
					if(conditionText!=null&&!"".equals(conditionText)){
						variablesMap.put("bpmnTransitionId",outgoingTransition.getId());
						verifySequenceCondition = verifySequenceCondition(conditionText,variablesMap,factory,context,null,ticketId,userId);
					}
					
					if(verifySequenceIdentityLink&&verifySequenceCondition){
						destinationNode = outgoingTransition.getDestination();
						if(conditionText.contains("H___Q")){
							formField=true;
						}
						break;
					}
				}
				if(!formField&&destinationNode!=null){
					//不依赖表单的线路，所有工单都走同一节点
					destinationNodeAndTicketIdListOfMap.put(destinationNode, ticketIdList);
					break;
				}else if(destinationNode==null){
					pr.setSuccess(false);
					pr.setMessage("传参与当前用户信息不满足线上的条件或权限！");
					return pr;
				}
				if(destinationNodeAndTicketIdListOfMap.containsKey(destinationNode)){
					destinationNodeAndTicketIdListOfMap.get(destinationNode).add(ticketId);
				}else{
					List<String> ticketIdListTemp = new ArrayList<String>();
					ticketIdListTemp.add(ticketId);
					destinationNodeAndTicketIdListOfMap.put(destinationNode, ticketIdListTemp);
				}
			}
		}else{
			PvmActivity destination = outgoingTransitions.get(0).getDestination();
			destinationNodeAndTicketIdListOfMap.put(destination, ticketIdList);
		}
		
		if(!destinationNodeAndTicketIdListOfMap.isEmpty()){
			Set<PvmActivity> keySet = destinationNodeAndTicketIdListOfMap.keySet();
			Iterator<PvmActivity> iterator = keySet.iterator();
			while(iterator.hasNext()){
				PvmActivity next = iterator.next();
				List<String> nextTicketIdList = destinationNodeAndTicketIdListOfMap.get(next);
				BpmnTicket bpmnTicket = new BpmnTicket();
				if(next.getProperty("documentation")!=null){
					bpmnTicket.setDescription(next.getProperty("documentation").toString());
				}
				bpmnTicket.setBpmnType(bpmnType);
				bpmnTicket.setStateKey(next.getId());
				if(next.getProperty("name")!=null){
					bpmnTicket.setState(next.getProperty("name").toString());
				}
				bpmnTicket.setTicketId(nextTicketIdList.toString().substring(1, nextTicketIdList.toString().length()-1));
				bpmnTicketList.add(bpmnTicket);
				
				
				//准备执行参数
				List<String> candidateUserIds = new ArrayList<String>();		//候选人
				List<String> candidateGroupIds = new ArrayList<String>();		//候选人组
				if(!variablesMap.containsKey("bpmnCandidateUsers")&&!variablesMap.containsKey("bpmnCandidateGroups")){
					//没有以流程引擎为服务器（非应用服务器）传参的方式，这里需要直接从下一节点的TaskDefinition对象中获取办理人与组
					TaskDefinition td = (TaskDefinition) next.getProperty("taskDefinition");
					Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
					if(candidateGroupIdExpressions!=null&&candidateGroupIdExpressions.size()>0){
						for(Expression expression : candidateGroupIdExpressions){
							candidateGroupIds.add(expression.getExpressionText());
						}
					}
					
					Map<String,Object> map = new HashMap<String,Object>();			//查询扩展表SQL参数
					map.put("processDefinitionId", processDefinitionId);
					map.put("taskKey", next.getId());
					BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
					
					candidateUserIds = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),"","","",next.getId(),userId);
				}else{
					//以流程引擎为服务器（非应用服务器）传参
					if(variablesMap.containsKey("bpmnCandidateUsers")){
						String candidateUserIdsStr=(String) variablesMap.get("bpmnCandidateUsers");
						candidateUserIds=Arrays.asList(candidateUserIdsStr.split(","));
					}
					if(variablesMap.containsKey("bpmnCandidateGroups")){
						String candidateGroupIdsStr=(String) variablesMap.get("bpmnCandidateGroups");
						candidateGroupIds=Arrays.asList(candidateGroupIdsStr.split(","));
					}
				}
				long s = System.currentTimeMillis();
				batchstartInstance(processDefinitionId, sourceNode, next, userId, candidateUserIds, candidateGroupIds, nextTicketIdList, variablesMap);
				long e = System.currentTimeMillis();
				
				r = r + (e - s);
			}
			pr.setResult(bpmnTicketList);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setMessage("工单号为空，请传递业务单据信息！");
		}
		System.out.println("=====");
		System.out.println("创建流程实例批量插入表操作，耗时：" + r + " 毫秒！");
		System.out.println("=====");
		return pr;
	}
	
}
