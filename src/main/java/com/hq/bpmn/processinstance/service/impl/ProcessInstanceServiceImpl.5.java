package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

	

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
	
	@Autowired
	BpmnCustomButtonDao bpmnCustomButtonDao;
	
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	
	@Autowired
	BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;
	
	@Autowired
	protected FreeBpmnService freeBpmnService;
	
	
	private void appendExtendButton(List<BpmnProcess> bpmnProcessList, Task task, String processDefinitionKey,BpmnTaskExtend bpmnTaskExtend){
		BpmnProcess bpmnProcess = null;
		if(bpmnTaskExtend!=null){
			if(bpmnTaskExtend.isCreateSubTask()){
				bpmnProcess  = new BpmnProcess();
				bpmnProcess.setName("创建子任务");
				bpmnProcess.setType(3);
				bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
				bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
				bpmnProcess.setTaskId(task.getId());
				bpmnProcessList.add(bpmnProcess);
			}
			
			if(bpmnTaskExtend.getCustomButton()!=null&&bpmnTaskExtend.getCustomButton().length()>0){
				String[] customButtonAttay = bpmnTaskExtend.getCustomButton().split(",");
				BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
				bpmnTaskButtonExtend.setTaskKey(task.getTaskDefinitionKey());
				bpmnTaskButtonExtend.setProcDefId(task.getProcessDefinitionId());
				List<BpmnTaskButtonExtend> list =  bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
				List<BpmnCustomButton> customButtons = bpmnCustomButtonDao.selectCustomButtonsByButtonKey(customButtonAttay);
				Map<String,Object> countersignParam = new HashMap<String,Object>();
				countersignParam.put("taskId", task.getId());
				countersignParam.put("pId", task.getId());
				List<BpmnCountersign> hiCountersignList = freeBpmnService.selectHiInnerCountersignByTaskIdAndPid(countersignParam);
				List<BpmnCountersign> countersignList = freeBpmnService.selectWaitingInnerCountersignByPid(countersignParam);
				if(countersignList.size()==0&&hiCountersignList.size()>0){//主任务结束，会签情况展示
					bpmnProcess  = new BpmnProcess();
					bpmnProcess.setType(5);
					bpmnProcess.setName("会签情况");
					bpmnProcess.setId("hqbpmn_innerCountersign_info");
					bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
					bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
					bpmnProcess.setTaskId(task.getId());
					bpmnProcessList.add(bpmnProcess);
				}
				for (BpmnTaskButtonExtend customButton : list) {
					//隐藏内部流转功能按钮
					if("hqbpmn_innerTranform".equals(customButton.getButtonKey()))
							continue;
					bpmnProcess  = new BpmnProcess();
					if("hqbpmn_innerCountersign".equals(customButton.getButtonKey())&&countersignList.size()>0){
						bpmnProcess.setName("会签情况");
						bpmnProcess.setId(customButton.getButtonKey()+"_info");
					}else{
						bpmnProcess.setName(customButton.getButtonName());
						bpmnProcess.setId(customButton.getButtonKey());
					}
					bpmnProcess.setType(5);
					for (BpmnCustomButton button : customButtons) {
						if(button.getButtonKey().equals(customButton.getButtonKey())){
							bpmnProcess.setJsFunction(button.getJsFunction());
						}
					}
					bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
					bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
					bpmnProcess.setTaskId(task.getId());
					bpmnProcessList.add(bpmnProcess);
				}
			}
		}
	}
	/**
	 * 校验用户是否可以执行该连线
	 * 
	 * @param pvmTransition
	 * @param userId
	 * @return
	 */
	private boolean validateTransition(PvmTransition pvmTransition, String userId) {
		String processDefinitionId = pvmTransition.getProcessDefinition().getId();
		String bpmnTransitionId = pvmTransition.getId();
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("processDefinitionId", processDefinitionId);
		param.put("sequenceKey", bpmnTransitionId);
		List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param);
		IdentityService identityService = processEngine.getIdentityService();
		boolean isValidateTransition = true;
		UserQuery userQuery = identityService.createUserQuery();
		for (BpmnSequenceIdentityLink bsi : bpmnSequenceIdentityList) {
			String uId = bsi.getUserId();
			String gId = bsi.getGroupId();
			if (uId == null && gId == null) {// 数据库维护错误
				continue;
			}
			if (gId != null) {
				User user = userQuery.memberOfGroup(gId).userId(userId).singleResult();
				if (user == null) {
					isValidateTransition = false;
					continue;
				}
				isValidateTransition = true;
			} else {
				if (!userId.equals(uId)) {
					isValidateTransition = false;
					continue;
				}
				isValidateTransition = true;
			}
			// 只要一个满足即可通行
			break;
		}
		return isValidateTransition;
	}
	
	
	/**
	 * 获取当前流程类型创建流程实例的选项
	 * @param processDefinitionQuery
	 * @param userId
	 * @return
	 */
	private ProcessResult<List<BpmnProcess>> queryBpmnStartInstance(ProcessDefinitionQuery processDefinitionQuery,String userId){
		ProcessResult<List<BpmnProcess>> pr = new ProcessResult<List<BpmnProcess>>();
		List<BpmnProcess> bpmnProcessList = new ArrayList<BpmnProcess>();
		if(!"hqWorkFlowAdmin01".equals(userId)){
			processDefinitionQuery = processDefinitionQuery.startableByUser(userId);
		}
		if(processDefinitionQuery.count()>0){
			ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
			BpmnProcess bpmnProcess = new BpmnProcess();
			bpmnProcess.setName("启动");
			bpmnProcess.setType(1);
			bpmnProcess.setProcessDefinitionKey(processDefinition.getKey());
			bpmnProcess.setProcessDefinitionId(processDefinition.getId());
			bpmnProcessList.add(bpmnProcess);
			RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)processEngine.getRepositoryService();
			BpmnModel bpmnModel = repositoryServiceImpl.getBpmnModel(processDefinition.getId());
			org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
			String startEventNodeId = "";
			Collection<FlowElement> flowElements = process.getFlowElements();
			for(FlowElement flowElement:flowElements){
				startEventNodeId = flowElement.getId();
				if(startEventNodeId.startsWith("startevent")&&!"startevent_userTask".equals(startEventNodeId)){
					break;
				}
			}
			if(!"".equals(startEventNodeId)){
				BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
				bpmnTaskButtonExtend.setTaskKey(startEventNodeId);
				bpmnTaskButtonExtend.setProcDefId(processDefinition.getId());
				List<BpmnTaskButtonExtend> list =  bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
				for (BpmnTaskButtonExtend bpmnTaskButtonExtend2 : list) {
					BpmnProcess bpmnProcess2  = new BpmnProcess();
					bpmnProcess2.setId(bpmnTaskButtonExtend2.getButtonKey());
					bpmnProcess2.setName(bpmnTaskButtonExtend2.getButtonName());
					bpmnProcess2.setType(51);
					bpmnProcess2.setProcessDefinitionId(processDefinition.getId());
					bpmnProcess2.setProcessDefinitionKey(processDefinition.getKey());
					bpmnProcessList.add(bpmnProcess2);
				}
			}
		}
		pr.setResult(bpmnProcessList);
		pr.setSuccess(true);
		pr.setMessage("创建流程实例选项获取成功");
		return pr;
	}
	
	@Override
	public ProcessResult<String> runBpmnProcess(
			BpmnExecutionInfo bpmnExecutionInfo, BpmnProcess bpmnProcess)
			throws BpmnException {
		ProcessResult<String> pr = null;
		//启动流程实例类型
		if(bpmnProcess.getType()==1){
			pr = startProcessInstance(bpmnExecutionInfo, bpmnProcess.getProcessDefinitionId());
		}else{//其它流程节点执行时的处理逻辑
			pr = executionProcess(bpmnExecutionInfo, bpmnProcess);
		}
		return pr;
	}
	
	
	@Override
	public ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(BpmnExecutionInfo bpmnExecutionInfo,BpmnProcess bpmnProcess) throws BpmnException {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		if(bpmnProcess.getType()==1){
			pr = startProcessInstanceWithNextTask(bpmnExecutionInfo, bpmnProcess.getProcessDefinitionId());
		}else{
			ProcessResult<String> executionPr = executionProcess(bpmnExecutionInfo, bpmnProcess);
			if(executionPr.isSuccess()){
				TaskService taskService = processEngine.getTaskService();
				List<Task> taskList = taskService.createTaskQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).list();
				List<BpmnTicket> bpmnTicketList = new ArrayList<BpmnTicket>();
				for(Task task:taskList){
					BpmnTicket bpmnTicket = new BpmnTicket();
					bpmnTicket.setBpmnType(bpmnExecutionInfo.getBpmnType());
					bpmnTicket.setStateKey(task.getTaskDefinitionKey());
					bpmnTicket.setState(task.getName());
					bpmnTicket.setDescription(task.getDescription());
					bpmnTicket.setTicketId(bpmnExecutionInfo.getTicketId());
					bpmnTicketList.add(bpmnTicket);
				}
				pr.setSuccess(executionPr.isSuccess());
				pr.setMessage(executionPr.getMessage());
				pr.setResult(bpmnTicketList);
			}else{
				pr.setMessage(executionPr.getMessage());
				pr.setCode(executionPr.getCode());
				pr.setSuccess(executionPr.isSuccess());
			}
		}
		return pr;
	}
	
	@Override
	public ProcessResult<String> createBpmnProcess(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = null;
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		if(processDefinitionQuery.count()!=1){
			pr = new ProcessResult<String>();
			pr.setCode("BPM_0001");
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setSuccess(false);
			return pr;
		}
		
		processDefinitionQuery.startableByUser(bpmnExecutionInfo.getUserId());
		if(processDefinitionQuery.count()==0){//当前用户无角色分组，无法启动相应流程实例校验
			processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
			activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
			bpmnExecutionInfo.setUserId("hqWorkFlowAdmin01");
		}
		pr = startProcessInstance(bpmnExecutionInfo, processDefinitionQuery.singleResult().getId());
		return pr;
	}

	@Override
	public ProcessResult<String> createBpmnProcessNotVerifyUser(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = null;
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		if(processDefinitionQuery.count()!=1){
			pr = new ProcessResult<String>();
			pr.setCode("BPM_0001");
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setSuccess(false);
			return pr;
		}
		pr = startProcessInstance(bpmnExecutionInfo, processDefinitionQuery.singleResult().getId());
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		if(processDefinitionQuery.count()<1){
			pr.setSuccess(false);
			pr.setMessage("该流程类型无对应的流程定义");
			pr.setCode("BPM_0000");
			return pr; 
		}
		
		processDefinitionQuery.startableByUser(bpmnExecutionInfo.getUserId());
		if(processDefinitionQuery.count()<1){
			pr.setSuccess(false);
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setCode("BPM_0001");
			return pr; 
		}
		
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		
		if(processDefinitionQuery.count()>0){
			pr = startProcessInstanceWithNextTask(bpmnExecutionInfo, processDefinitionQuery.singleResult().getId());
		}else{
			pr.setSuccess(false);
			pr.setMessage("该流程类型无启用流程版本");
			pr.setCode("BPM_0003");
		}	
		
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(BpmnExecutionInfo bpmnExecutionInfo) {
		
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		String param = bpmnExecutionInfo.getVariable();
				
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		RepositoryService  repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		if(processDefinitionQuery.count()<1){
			pr.setSuccess(false);
			pr.setMessage("该流程类型无对应的流程定义");
			pr.setCode("BPM_0000");
			return pr; 
		}
		
		processDefinitionQuery.startableByUser(bpmnExecutionInfo.getUserId());
		if(processDefinitionQuery.count()>0){
			String[] ticketsArray = tickets.split(",");
			pr = batchStartProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray, processDefinitionQuery.singleResult().getId());
		}else{
			pr.setSuccess(false);
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setCode("BPM_0001");;
		}	
		
		return pr;
	}

	

}
