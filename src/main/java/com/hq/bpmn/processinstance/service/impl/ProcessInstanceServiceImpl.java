package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.extras.service.BpmnProcInstService;
import com.hq.bpmn.h2.dao.BpmnTemplateDefDaoH2;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnDelegateDetailDao;
import com.hq.bpmn.processinstance.dao.BpmnReadingDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnSubTaskDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnHqGroupDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.bean.TicketVariable;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ProcessInstanceServiceImpl.class);

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	BpmnSequenceExtendDao bpmnSequenceExtendDao;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	@Autowired
	BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;

	@Autowired
	BpmnActRuExecutionDao bpmnActRuExecutionDao;

	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

	@Autowired
	BpmnCustomButtonDao bpmnCustomButtonDao;

	@Autowired
	BpmnSubTaskDao bpmnSubTaskDao;

	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	@Autowired
	protected BpmnTemplateDefDaoH2 bpmnTemplateDefDaoH2;

	@Autowired
	protected BpmnHqGroupDao bpmnHqGroupDao;
	@Autowired
	protected BpmnTableService bpmnTableService;
	@Autowired
	BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;
	@Autowired
	protected BpmnDelegateDao bpmnDelegateDao;
	@Autowired
	BpmnReadingDao bpmnReadingDao;
	@Autowired
	BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	private BpmnDelegateDetailDao bpmnDelegateDetailDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	@Autowired
	private BpmnProcInstService bpmnProcInstService;

	public void setBpmnProcInstServicee(BpmnProcInstService bpmnProcInstService) {
		this.bpmnProcInstService = bpmnProcInstService;
	}

	public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
		this.candidateUsersService = candidateUsersService;
	}

	@Autowired
	protected FreeBpmnService freeBpmnService;

	public void setFreeBpmnService(FreeBpmnService freeBpmnService) {
		this.freeBpmnService = freeBpmnService;
	}

	public void setBpmnActIdentityLinkEntityDao(
			BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao) {
		this.bpmnActIdentityLinkEntityDao = bpmnActIdentityLinkEntityDao;
	}

	public void setBpmnDelegateDao(BpmnDelegateDao bpmnDelegateDao) {
		this.bpmnDelegateDao = bpmnDelegateDao;
	}

	public void setBpmnReadingDao(BpmnReadingDao bpmnReadingDao) {
		this.bpmnReadingDao = bpmnReadingDao;
	}

	public void setBpmnTaskButtonExtendDao(
			BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao) {
		this.bpmnTaskButtonExtendDao = bpmnTaskButtonExtendDao;
	}

	@Autowired
	private BpmnTemplateDefDaoH2 bpmnTemplateDaoH2;

	public void setBpmnHqGroupDao(BpmnHqGroupDao bpmnHqGroupDao) {
		this.bpmnHqGroupDao = bpmnHqGroupDao;
	}

	public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
		this.bpmnTemplateDefDao = bpmnTemplateDefDao;
	}

	public void setBpmnCustomButtonDao(BpmnCustomButtonDao bpmnCustomButtonDao) {
		this.bpmnCustomButtonDao = bpmnCustomButtonDao;
	}

	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

	public void setBpmnActHiProcinstDao(BpmnActHiProcinstDao bpmnActHiProcinstDao) {
		this.bpmnActHiProcinstDao = bpmnActHiProcinstDao;
	}

	public void setBpmnActRuExecutionDao(
			BpmnActRuExecutionDao bpmnActRuExecutionDao) {
		this.bpmnActRuExecutionDao = bpmnActRuExecutionDao;
	}

	public void setBpmnSubTaskDao(BpmnSubTaskDao bpmnSubTaskDao) {
		this.bpmnSubTaskDao = bpmnSubTaskDao;
	}

	public void setBpmnActRuIdentityLinkDao(BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao) {
		this.bpmnActRuIdentityLinkDao = bpmnActRuIdentityLinkDao;
	}

	public void setBpmnSequenceIdentityLinkDao(
			BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao) {
		this.bpmnSequenceIdentityLinkDao = bpmnSequenceIdentityLinkDao;
	}

	public void setBpmnSequenceExtendDao(BpmnSequenceExtendDao bpmnSequenceExtendDao) {
		this.bpmnSequenceExtendDao = bpmnSequenceExtendDao;
	}

	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setBpmnTableService(BpmnTableService bpmnTableService) {
		this.bpmnTableService = bpmnTableService;
	}

	public void setBpmnDelegateDetailDao(BpmnDelegateDetailDao bpmnDelegateDetailDao) {
		this.bpmnDelegateDetailDao = bpmnDelegateDetailDao;
	}

	/**
	 * query the state by ticketId
	 * 
	 * @param bpmnExecutionInfo
	 * @return
	 */
	@Override
	public ProcessResult<List<BpmnTicket>> queryBpmnState(
			BpmnExecutionInfo bpmnExecutionInfo) {

		ProcessResult<List<BpmnTicket>> pr = null;

		RuntimeService runtimeService = processEngine.getRuntimeService();
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine
				.getRepositoryService();

		ProcessDefinitionQuery processDefinitionQuery = repositoryService
				.createProcessDefinitionQuery();

		// all definitions of the bpmn type, in any version
		List<ProcessDefinition> processDefinitions = processDefinitionQuery
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType())
				.list();

		ProcessInstanceQuery processInstanceQuery = runtimeService
				.createProcessInstanceQuery();

		// the first definition that has an instance for the ticket wins
		processInstanceQuery 
			= processInstanceQuery
				.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());

		ProcessInstance processInstance = null;
		for (ProcessDefinition processDefinition : processDefinitions) {
			processInstance = processInstanceQuery
					.processDefinitionId(processDefinition.getId())
					.singleResult();
			if (processInstance != null) {
				pr = queryBpmnState(processInstance,
						bpmnExecutionInfo.getBpmnType());
				break;
			}
		}
		if (processInstance == null) {
			pr = new ProcessResult<List<BpmnTicket>>();
			pr.setSuccess(false);
		}
		return pr;
	}

	/**
	 * query the state by processInstanceId
	 * 
	 * @return
	 */
	@Override
	public ProcessResult<List<BpmnTicket>> queryBpmnState(String processInstanceId) {
		
		ProcessInstance processInstance 
			= processEngine.getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		ProcessResult<List<BpmnTicket>> pr = null;
		if(processInstance != null){
			pr = queryBpmnState(processInstance,null);
		}else{
			pr = new ProcessResult<List<BpmnTicket>>();
			pr.setSuccess(false);
		}
		return pr;
	}
	
	private ProcessResult<List<BpmnTicket>> queryBpmnState(
			ProcessInstance processInstance,String bpmnType) {

		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();

		List<BpmnTicket> list = new ArrayList<BpmnTicket>();

		TaskService taskService = processEngine.getTaskService();

		List<Task> tasks = taskService.createTaskQuery()
				.processInstanceId(processInstance.getProcessInstanceId())
				.list();
		BpmnTicket bpmnTicket = null;
		for (Task task : tasks) {
			bpmnTicket = new BpmnTicket(processInstance.getBusinessKey(),
					task.getId(), task.getName(), task.getTaskDefinitionKey(),
					task.getDescription(),bpmnType);
			list.add(bpmnTicket);
		}

		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine
				.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = repositoryServiceImpl
				.getDeployedProcessDefinition(processInstance
						.getProcessDefinitionId());

		List<Execution> executionList = processEngine.getRuntimeService()
				.createExecutionQuery()
				.processInstanceId(processInstance.getProcessInstanceId())
				.list();
		String activityName = null;
		for (Execution execution : executionList) {

			if (execution.getParentId() != null) {
				PvmActivity pvmActivity = processDefinitionEntity
						.findActivity(execution.getActivityId());
				if (pvmActivity != null
						&& pvmActivity.getProperty("type").equals(
								"callActivity")) {
					activityName = (String) pvmActivity.getProperty("name");
				}
				BpmnTicket ttempBpmnTicket = new BpmnTicket(
						processInstance.getBusinessKey(), execution.getId(),
						activityName, execution.getActivityId(), null,bpmnType);
				list.add(ttempBpmnTicket);
			}
		}
		pr.setResult(list);
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<String> runFreeDomBpmnProcess(String ticketId,String bpmnType, String variable,
			String userId, String destinationUserIds, String taskId,boolean isFinished)throws BpmnException {

		if(("").equals(bpmnType)) bpmnType = "hqbpmnFreeProcess";
	
		if(null == userId || ("").equals(userId)){
			userId = "hqWorkFlowAdmin01";
		}
		ProcessResult<String> result=new ProcessResult<String>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		IdentityService identityService = processEngine.getIdentityService();
		TaskService taskService = processEngine.getTaskService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);

		ActivitiHelper activitiHelper = new ActivitiHelper();
		processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(
				bpmnType, processDefinitionQuery, bpmnTemplateDefDao);

		if (processDefinitionQuery.count() < 1) {
			result.setCode("BPM_00060");
			result.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			result.setSuccess(false);
			return result;
		}
		List<ProcessDefinition> list = processDefinitionQuery.list();
		Map<String,Object> param = new HashMap<String, Object>();
		if(null != variable && variable.length() > 0){
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray, TicketVariable.class);
			
			List<TicketVariable> variableList = Arrays.asList(array);
			
			for(TicketVariable ticketVariable : variableList){
				if(null != ticketVariable.getValue() && !("").equals(ticketVariable.getValue())){
					param.put(ticketVariable.getName(), ticketVariable.getValue());
				}
			}
		}
		
		if(null == list || list.size() == 0){
			result.setSuccess(false);
			result.setCode("BPM_00061");
			result.setResult("没有自由流模板");
			return result;
		}
		//没问题的话就开始构建
		if(list.size() > 0){
			ProcessDefinition processDefinition = list.get(0);
			List<Execution> temp = runtimeService.createExecutionQuery().processInstanceBusinessKey(ticketId).processDefinitionId(processDefinition.getId()).list();
			
			//判断是创建还是提交任务
			if(temp.size() == 0){			//  没有流程实例
				identityService.setAuthenticatedUserId(userId);
				ProcessInstance startProcessInstanceById = runtimeService.startProcessInstanceById(processDefinition.getId(), ticketId,param);
				List<Task> taskList = taskService.createTaskQuery().processInstanceId(startProcessInstanceById.getProcessInstanceId()).list();
				for (Task task : taskList) {
					taskService.setAssignee(task.getId(), userId);
					taskService.setVariablesLocal(task.getId(), param);
					taskService.complete(task.getId(), param);
				}
				//执行完第一步就补充后续的人员
				Task currentTask = taskService.createTaskQuery().processInstanceId(startProcessInstanceById.getProcessInstanceId()).singleResult();
				String [] user = destinationUserIds.split(",");
				for (String userIdTemp : user) {
					taskService.addCandidateUser(currentTask.getId(), userIdTemp);
				}
				result.setSuccess(true);
				result.setResult("自由流程发起成功");
				return result;
			}else{
				//模板和流程存在,此时提交到下一个节点
				List<Task> taskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionId(processDefinition.getId()).list();
				//可能有多个任务节点,注意分清
				if(taskList.size() == 1){
					Task task = taskList.get(0);
					if(isFinished){
						//提交任务结束流程
						taskService.setAssignee(task.getId(), userId);
						
						BpmnProcess bpmnProcess = new BpmnProcess();
						bpmnProcess.setProcessDefinitionId(task.getProcessDefinitionId());
						bpmnProcess.setTaskId(task.getId());
						bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
			
						ExecutionQuery executionQuery = runtimeService.createExecutionQuery().executionId(task.getExecutionId());
						Execution execution = executionQuery.singleResult();
						RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine
								.getRepositoryService();
						ReadOnlyProcessDefinition processDefinitionEntity 
							= (ReadOnlyProcessDefinition) repositoryServiceImpl
								.getDeployedProcessDefinition(bpmnProcess.getProcessDefinitionId());
				
					
						PvmActivity pvmActivity = processDefinitionEntity
								.findActivity(execution.getActivityId());
						ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity
								.findActivity(task.getTaskDefinitionKey());
				
						// 得到连出线
						List<PvmTransition> pvmTransitions = currentActivity
								.getOutgoingTransitions();
				
						PvmTransition pvmTransition = pvmActivity
								.findOutgoingTransition(pvmTransitions.get(0)
										.getId());
						ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition
								.getDestination();
						//结束流程
						taskService.complete(task.getId(),param);
						executionPostAction(bpmnProcess, destinationPvmActivity,
								taskService,ticketId,bpmnType,userId,task.getTaskDefinitionKey());
						result.setSuccess(true);
						result.setResult("自由流程结束");
					}else{
						BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
						bpmnExecutionInfo.setBpmnType(bpmnType);
						bpmnExecutionInfo.setUserId(userId);
						bpmnExecutionInfo.setTicketId(ticketId);
						bpmnExecutionInfo.setDestinationKey(task.getTaskDefinitionKey());
						bpmnExecutionInfo.setVariable(variable);
						freeBpmnService.freedomBpmnSkip(bpmnExecutionInfo,destinationUserIds,taskId);
						result.setSuccess(true);
						result.setResult("自由流程成功流向下个节点");
					}
				}else if(taskList.size() > 1){
					//找到想要结束的任务节点ID
					for (Task task : taskList) {
						if(task.getId().equals(taskId)){
							// 提交任务结束流程
							if(isFinished){
								taskService.setAssignee(task.getId(), userId);
								taskService.complete(task.getId());
								result.setSuccess(true);
								result.setResult("自由流程结束");
							}else{
								//提交任务,跳到下个节点
								BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
								bpmnExecutionInfo.setBpmnType(bpmnType);
								bpmnExecutionInfo.setUserId(userId);
								bpmnExecutionInfo.setTicketId(ticketId);
								bpmnExecutionInfo.setDestinationKey(task.getTaskDefinitionKey());
								bpmnExecutionInfo.setVariable(variable);
								freeBpmnService.freedomBpmnSkip(bpmnExecutionInfo,destinationUserIds,taskId);
								result.setSuccess(true);
								result.setResult("自由流程成功流向下个节点");
							}
						}
					}
				}
				
			}
		
		}
		return result;
	}
	
	
	
	
	
	
}
