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
import com.hq.bpmn.unify.service.BpmnService;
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
import com.hq.bpmn.common.command.DeleteSubProcessTasksCmd;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.StringUtil;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.BpmnProcessor;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import net.sf.json.JSONObject;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.ExclusiveGatewayActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ScopeImpl;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.web.context.ContextLoader;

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
			userId = BpmnService.WORK_FLOW_ADMIN;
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
							= repositoryServiceImpl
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
	
	
	
	
	
	

    @Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<Map<String, Object>> pr = new ProcessResult<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        // The cast to RepositoryServiceImpl is needed for getDeployedProcessDefinition, which the
        // plain RepositoryService interface does not offer.
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions = processDefinitionQuery
                .processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();

        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());

        ProcessInstance processInstance = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            // The same query object is reused on every pass. Each processDefinitionId call
            // replaces the previous definition filter while the business-key filter stays, so each
            // pass asks for one definition only. singleResult throws if more than one running
            // instance matches.
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                // Only the first definition with a running instance for the ticket is used. With
                // none, an empty map is returned and the call still reports success.
                map = runtimeService.getVariables(processInstance.getId());
                break;
            }
        }
        pr.setResult(map);
        pr.setSuccess(true);
        return pr;
    }

    @Override
    public ProcessResult<Map<String, Object>> getProcessVariables(String processInstanceId) {
        ProcessResult<Map<String, Object>> pr = new ProcessResult<Map<String, Object>>();        
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        Map<String, Object> variables = new HashMap<String, Object>();
        // With no running instance of this id, an empty map is returned and the call still reports
        // success.
        if (processInstance != null) {
            variables = processInstance.getProcessVariables();
        }
        pr.setResult(variables);
        pr.setSuccess(true);
        return pr;
    }

    @Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
        String userId = bpmnExecutionInfo.getUserId();

        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketId = bpmnExecutionInfo.getTicketId();

        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();

        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();

        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();

        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);

        ProcessInstance processInstance = null;
        ReadOnlyProcessDefinition processDefinitionEntity = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                processDefinitionEntity = repositoryService.getDeployedProcessDefinition(processDefinition.getId());
                break;
            }
        }

        ProcessResult<List<BpmnProcess>> pr = null;

        if (processInstance != null) {
            pr = queryBpmnTransition(processDefinitionEntity, runtimeService, taskService, processInstance, userId, bpmnExecutionInfo.getVariable(), ticketId);
        } else {
            // When the category has no process definitions at all, pr stays null and null is
            // returned.
            if (processDefinitions.size() > 0) {
                HistoryService historyService = processEngine.getHistoryService();
                HistoricProcessInstanceQuery historyQuery = historyService.createHistoricProcessInstanceQuery()
                        .processInstanceBusinessKey(ticketId);
                ActivitiHelper activitiHelper = new ActivitiHelper();
                // The filtered query drops definitions whose template is disabled. A count below
                // one means nothing can be started, so the call fails with BPM_00060.
                processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery,
                        bpmnTemplateDefDao);
                if (processDefinitionQuery.count() < 1) {
                    pr = new ProcessResult<List<BpmnProcess>>();
                    pr.setCode("BPM_00060");
                    pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
                    pr.setSuccess(false);
                    return pr;
                }
                // No history for this ticket means it has never been started, so start options are
                // returned.
                if (historyQuery.count() == 0) {
                    pr = queryBpmnStartInstance(processDefinitionQuery, userId);
                } else {
                    pr = queryHistoricBpmnInstance(historyQuery, processDefinitions, processDefinitionQuery, userId);
                }
            }
        }
        return pr;
    }


    private ProcessResult<List<BpmnProcess>> queryHistoricBpmnInstance(HistoricProcessInstanceQuery historyQuery,
            List<ProcessDefinition> processDefinitions, ProcessDefinitionQuery processDefinitionQuery, String userId) {
        
        ProcessResult<List<BpmnProcess>> pr = null;
        // A finished instance counts only if its definition belongs to the requested category.
        // History under the same ticket from another category leads to start options instead.
        List<HistoricProcessInstance> historicPIs = historyQuery.list();
        boolean isCompleteProcessInstance = false;
        for (HistoricProcessInstance historicProcessInstance : historicPIs) {
            for (ProcessDefinition processDefinition : processDefinitions) {
                if (historicProcessInstance.getProcessDefinitionId().equals(processDefinition.getId())) {
                    isCompleteProcessInstance = true;
                    break;
                }
            }
        }
        if (isCompleteProcessInstance) {
            pr = new ProcessResult<List<BpmnProcess>>();
            pr.setSuccess(true);
            pr.setMessage("流程已经结束");
        } else {
            pr = queryBpmnStartInstance(processDefinitionQuery, userId);
        }
        return pr;
    }


    private ProcessResult<List<BpmnProcess>> queryBpmnTransition(ReadOnlyProcessDefinition processDefinitionEntity,
            RuntimeService runtimeService, TaskService taskService, ProcessInstance processInstance, String userId, String variable, String tickId) {
        ProcessResult<List<BpmnProcess>> pr = new ProcessResult<List<BpmnProcess>>();
        List<BpmnProcess> bpmnProcessList = new ArrayList<BpmnProcess>();
        List<Task> taskList = queryTaskOfUser(userId, processInstance.getId(), taskService);
        if (taskList != null && taskList.size() > 0) {
            for (Task task : taskList) {
                // The hook runs before the task type is read, so an override can change the task's
                // variables first.
                updateVariable(task.getId(), variable, taskService);                
                String taskType = (String) taskService.getVariableLocal(task.getId(), "task_type_001");
                // A supplement task gets one fixed option of type 11. Its id is the task-local
                // variable keyed by the task id, not a transition of the process model.
                if ("5".equals(taskType)) {//补正任务
                    String nodeIdAndUserId = (String) taskService.getVariableLocal(task.getId(), "ru_supplement_" + task.getId());
                    BpmnProcess bpmnProcess = new BpmnProcess();
                    bpmnProcess.setId(nodeIdAndUserId);
                    bpmnProcess.setName("提交补正");
                    bpmnProcess.setType(11);
                    bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                    bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                    bpmnProcess.setTaskId(task.getId());
                    bpmnProcess.setConnectionEndEvent(false);
                    bpmnProcessList.add(bpmnProcess);
                } else {
                    queryTaskTransition(bpmnProcessList, task, runtimeService, processDefinitionEntity, taskService, userId, tickId);
                }
            }
        } else {
            // With no task the user can act on, the user's assigned tasks in this instance, newest
            // first, are still passed on to the revoke check below.
            taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).taskAssignee(userId)
                    .orderByTaskCreateTime().desc().list();
        }
        queryRevokeTransition(bpmnProcessList, processInstance.getId(), processDefinitionEntity, taskList, userId);
        pr.setResult(bpmnProcessList);
        pr.setSuccess(true);
        pr.setMessage("流程迁移选项获取成功");
        return pr;
    }
    
    /**
     * 更新任务变量的扩展点，此处不做任何处理
     * @param taskId    任务id
     * @param variable
     * @param taskService
     */
    protected void updateVariable(String taskId, String variable, TaskService taskService) {        
    }

    private List<Task> queryTaskOfUser(String userId, String processInstanceId, TaskService taskService) {
        List<Task> taskList = new ArrayList<Task>();

        TaskQuery currentInstanceTaskQuery = taskService.createTaskQuery().processInstanceId(processInstanceId)
                .active();
        
        if (currentInstanceTaskQuery.count() > 0) {

            List<Task> tasks = currentInstanceTaskQuery.list();
            
            for (Task task : tasks) {
                List<IdentityLink> identityLinkList = taskService.getIdentityLinksForTask(task.getId());
                // Tasks with no identity links at all are skipped, whoever the assignee is.
                if (identityLinkList.size() == 0)
                    continue;
                if (task.getAssignee() != null) {
                    // userId must not be null here, since equals is called on it.
                    if (userId.equals(task.getAssignee())) {
                        taskList.add(task);
                    }
                } else {
                    TaskQuery condidateUserTaskQuery = taskService.createTaskQuery().taskId(task.getId())
                            .taskCandidateUser(userId);
                    if (condidateUserTaskQuery.count() > 0) {
                        taskList.addAll(condidateUserTaskQuery.list());
                    } else {
                        // The user is neither assignee nor candidate, so check three other ways
                        // the user may act: a delegation rule, a delegation of this task, or a waiting
                        // countersign. The same task can be added by more than one of these
                        // checks.
                        BpmnDelegate bpmnDelegateTemp = new BpmnDelegate();
                        // Only delegations valid at this moment, for this task's category and to
                        // this user, are returned.
                        bpmnDelegateTemp.setStartTime(new Date());
                        bpmnDelegateTemp.setToUserId(userId);
                        ProcessDefinition pd = processEngine.getRepositoryService().createProcessDefinitionQuery()
                                .processDefinitionId(task.getProcessDefinitionId()).singleResult();
                        bpmnDelegateTemp.setBpmnType(pd.getCategory());
                        List<BpmnDelegate> bpmnDelegateList = bpmnDelegateDao
                                .selectBpmnDelegateByTypeAndToUserIdAndTime(bpmnDelegateTemp);
                        for (BpmnDelegate bpmnDelegate : bpmnDelegateList) {
                            condidateUserTaskQuery = taskService.createTaskQuery().taskId(task.getId())
                                    .taskCandidateUser(bpmnDelegate.getUserId());
                            // The first delegator who is a candidate of the task is enough; the
                            // rest are not checked.
                            if (condidateUserTaskQuery.count() > 0) {
                                taskList.addAll(condidateUserTaskQuery.list());
                                break;
                            }
                        }
                        List<BpmnReading> bpmnReadingList = bpmnReadingDao.selectTaskDelegateByTaskId(task.getId());
                        for(BpmnReading bpmnReading: bpmnReadingList){
                            if (bpmnReading.getLunchUser() != null && bpmnReading.getLunchUser().contains(userId)){
                                taskList.add(task);
                                break;
                            }
                        }
                        Map<String, Object> countersignParam = new HashMap<String, Object>();
                        countersignParam.put("taskId", task.getId());
                        countersignParam.put("assignee", userId);
                        List<BpmnCountersign> list = freeBpmnService.selectWaitingInnerCountersignByUid(countersignParam);
                        if (list.size() > 0) {
                            taskList.add(task);
                            // A waiting inner countersign ends the scan at once, so later active
                            // tasks of the instance are not examined for this user.
                            return taskList;
                        }
                    }
                }
            }
        }
        return taskList;
    }

    private void queryTaskTransition(List<BpmnProcess> bpmnProcessList, Task task, RuntimeService runtimeService,
                                                    ReadOnlyProcessDefinition processDefinitionEntity, TaskService taskService,String userId,String ticketId){
        List<BpmnProcess> bpmnProcessPvmList = new ArrayList<>();
        List<BpmnProcess> bpmnProcessPvmListDefault = new ArrayList<>();
        //获取扩展流程，判断审批类节点（接收任务，退回到指定任务）

        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        bpmnTaskExtend.setProcessDefinitionId(processDefinitionEntity.getId());
        bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
        // This may return null when the task has no extension. Every later use checks for that.
        bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);

        //根据扩展流程设置，获取审批类节点（接收任务，退回到指定任务）
        boolean isNeedReceived = queryReceiveAndReturnedTransition(bpmnProcessList,bpmnTaskExtend,userId,task,processDefinitionEntity,taskService);
        ExecutionQuery executionQuery=runtimeService.createExecutionQuery().executionId(task.getExecutionId());
        // The task's execution must exist. Otherwise findActivity is called with a null activity.
        Execution execution=executionQuery.singleResult();

        PvmActivity pvmActivity=processDefinitionEntity.findActivity(execution.getActivityId());
        //查询所有用线条
        List<PvmTransition> pvmTransitionList=pvmActivity.getOutgoingTransitions();
        //条件判断
        boolean isValidateTransition = false;

        Map<String,String> param = new HashMap<>();
        param.put("processDefinitionId",processDefinitionEntity.getId());
        // Task type "4" is a countersign task: every outgoing line becomes a type 9 entry without
        // any condition check. A gateway after a countersign would leave it waiting.
        if(null!=bpmnTaskExtend && null!= bpmnTaskExtend.getTaskType() && bpmnTaskExtend.getTaskType().equals(String.valueOf(4)))  {//若当前任务为会签任务则不走下面的判断   直接进入
            //判断下一节点是否有网关   不能有网关  加入此判断有网关的情况下  会导致会签任务一直在等待    如果有网关  子执行流 会报错NullExecutionListener
            if(execution.getParentId() != null){
                List<PvmTransition> outTransitionsTemp = null;
                for(PvmTransition tr:pvmTransitionList){
                    PvmActivity ac = tr.getDestination();
                    if ("exclusiveGateway".equals(ac.getProperty("type"))) {
                        outTransitionsTemp=ac.getOutgoingTransitions();
                        pvmTransitionList = outTransitionsTemp;
                    }
                }
            }
            for(PvmTransition pvmTransition:pvmTransitionList){
                BpmnProcess bpmnProcess=new BpmnProcess();
                bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                bpmnProcess.setTaskId(task.getId());
                bpmnProcess.setId(pvmTransition.getId());
                bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));
                param.put("sequenceKey",pvmTransition.getId());
                param.put("processDefinitionId",processDefinitionEntity.getId());
                bpmnProcess.setType(9);
                bpmnProcessList.add(bpmnProcess);
            }
            appendExtendButton(bpmnProcessList,task,processDefinitionEntity.getKey(),bpmnTaskExtend);
        }else {
            //未设置接收任务时，按连线计算可走的路线
            if(!isNeedReceived){
                String conditionTextStr = "";
                List<PvmTransition> pvmTransitionListTemp=new ArrayList<>();
                for(PvmTransition pvmTransition:pvmTransitionList){
                    isValidateTransition = validateTransition(pvmTransition,userId);
                    if(!isValidateTransition) continue;
                    BpmnProcess bpmnProcess=new BpmnProcess();
                    bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                    bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                    bpmnProcess.setTaskId(task.getId());
                    bpmnProcess.setId(pvmTransition.getId());
                    bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));

                    param.put("sequenceKey",pvmTransition.getId());
                    param.put("processDefinitionId",processDefinitionEntity.getId());
                    List<BpmnSequenceExtend> bpmnSequenceExtendlist  = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(param);
                    if(bpmnSequenceExtendlist !=null && bpmnSequenceExtendlist.size()>0){
                        String sequenceSortNumber = bpmnSequenceExtendlist.get(0).getSequenceSortNumber();
                        if(StringUtils.isNotBlank(sequenceSortNumber)){
                            bpmnProcess.setOrderNo(sequenceSortNumber);
                        }
                    }
                    if (null != bpmnSequenceExtendlist && bpmnSequenceExtendlist.size() > 0 && String.valueOf(4).equals(bpmnSequenceExtendlist.get(0).getSequenceType()) ){
                        bpmnProcess.setType(4);
                    } else {
                        bpmnProcess.setType(2);
                        PvmActivity destination = pvmTransition.getDestination();
                        // End events are recognised by an id that starts with "end", not by their
                        // type.
                        if(destination.getId().startsWith("end")) {
                            bpmnProcess.setConnectionEndEvent(true);
                        } else if("userTask".equals(destination.getProperty("type"))) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("processDefinitionId", processDefinitionEntity.getId());
                            map.put("taskKey", destination.getId());
                            BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            if(selectTaskExtendByProDefIdAndTaskKey != null) {
                                bpmnProcess.setConnectionFreedomNode(selectTaskExtendByProDefIdAndTaskKey.isToBeFreedomNode());
                            }
                        }
                    }
                    // The entry is added before its condition is evaluated. A condition that fails
                    // to evaluate leaves the line in the list.
                    bpmnProcessList.add(bpmnProcess);
                    String conditionText=(String)pvmTransition.getProperty("conditionText");
                    // A fresh context for each line keeps variables put in for one condition out
                    // of the next.
                    ExpressionFactory factory = new ExpressionFactoryImpl();
                    SimpleContext context = new SimpleContext();
                    if(null != conditionText && !"".equals(conditionText)){
                        //排他网关需要自行维护流程变量
                        String piId = task.getProcessInstanceId();
                        Map<String, Object> variables = taskService.getVariables(task.getId());
                        variables.put("bpmnTransitionId", pvmTransition.getId());
                        // This regex splits only on lowercase " and " or " or " with single
                        // spaces, so parts joined by "&&" stay in one segment.
                        String[] b = conditionText.split(" and | or ");
                        for(int i = 0 ; i< b.length; i++){
                            //转换$DERP.A001_BAK5_ZT==00
                            if("".equals(b[i].trim())){continue;}
                            String express = b[i].trim();
                            if(express.indexOf("H___Q")>-1){
                                String[] expressArray = b[i].trim().split("H___Q");
                                String tablePart = null;
                                String fieldPart = null;
                                //EXP,判断是否业务主表，若是，则ticketId传参改写  若不是，则要去数据库查询
                                String whereCondition = ticketId;
                                String busField = null;
                                String busTableName = null;
                                // The number of pieces after splitting on H___Q picks the form.
                                // With 3 pieces, for example "${TH___QFH___Q==1}", this is table,
                                // field, rest, looked up by ticketId. With 4, a business variable
                                // comes first. With 5, a business table name comes before that.
                                if(expressArray.length==3){//主表字段
                                    tablePart = expressArray[0];
                                    fieldPart = expressArray[1];
                                }else if(expressArray.length==4){//用户自定义表字段
                                    tablePart = expressArray[1];
                                    fieldPart = expressArray[2];
                                    busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    // The business variable is tried in upper case and then in
                                    // lower case. If neither is present the segment is skipped,
                                    // but the whole condition is still evaluated below.
                                    Object object = variables.get(busField.toUpperCase());
                                    if(object==null){
                                        object = variables.get(busField.toLowerCase());
                                    }
                                    if(object==null){
                                        System.out.println("业务数据没有传入属性:"+busField+"对应的值,请检查业务系统传入工作流的参数！");
                                        continue;
                                    }
                                    whereCondition = object.toString();
                                }else if(expressArray.length==5){
                                    busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    tablePart = expressArray[2];
                                    fieldPart = expressArray[3];
                                    busField = expressArray[1];
                                    Object object = variables.get(busField.toUpperCase());
                                    if(object==null){
                                        object = variables.get(busField.toLowerCase());
                                    }
                                    if(object==null){
                                        System.out.println("业务数据没有传入业务表("+busTableName+")的属性:"+busField+"对应的值,请检查业务系统传入工作流的参数！");
                                        continue;
                                    }
                                    whereCondition = object.toString();
                                }
                                String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                String fieldName = fieldPart;
                                String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName,fieldName,whereCondition);
                                // The 3 piece form uses the short key table H___Q field H___Q, the
                                // 4 and 5 piece forms their full prefixed key.
                                if(expressArray.length==3){
                                    variables.put(tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    // The looked-up value is also written to the process instance,
                                    // so later evaluations by the engine see the same key.
                                    if(piId!=null) runtimeService.setVariable(piId,tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }else if(expressArray.length==5){
                                    variables.put(busTableName+"H___Q"+busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    if(piId!=null) runtimeService.setVariable(piId,busTableName+"H___Q"+busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }else{
                                    variables.put(busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    if(piId!=null) runtimeService.setVariable(piId,busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }

                            }
                        }
                        // Each plain variable is registered under its own name and in lower and
                        // upper case, so conditions match regardless of case. Marker keys and
                        // bpmnTransitionId keep their exact name. Null values are not registered
                        // at all.
                        for (Iterator<String> iterator = variables.keySet().iterator(); iterator.hasNext();) {
                            String key = iterator.next();
                            Object obj = variables.get(key);
                            if(null != obj){
                                context.setVariable(key, factory.createValueExpression(obj,obj.getClass()));
                                if(!key.contains("H___Q") && !"bpmnTransitionId".equals(key)){
                                    if(!key.toLowerCase().equals(key)){
                                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj,obj.getClass()));
                                    }
                                    if(!key.toUpperCase().equals(key)){
                                        context.setVariable(key.toUpperCase(), factory.createValueExpression(obj,obj.getClass()));
                                    }
                                }
                            }
                        }
                        try {
                            ValueExpression e=factory.createValueExpression(context,conditionText, boolean.class);
                            //自行维护流程变量的处理方式  第一步我们必须判断该条线是否符合   如果不符合在进行拼接其他判断条件流程变量值
                            if(conditionText.indexOf("bpmnTransitionId") >0 && conditionText.indexOf(" and ") <0 && conditionText.indexOf(" or ") <0 ){
                                bpmnProcessPvmListDefault.add(bpmnProcess);
                            }
                            //任务已经过路  跳转后下一个任务的上一任务的下一条线路    正好符合此线路时 直接进行页面提示走其他线路   不需要计算流程变量值
                            if ((Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") < 0) {
                                conditionTextStr = conditionText.replace("${", "").replace("}", "");//PC做js函数判断展示的时候使用 给常规前台带回
                                bpmnProcessPvmList.add(bpmnProcess);
                            }
                            // Together with the next check, a false condition marks the line for
                            // removal. A condition that begins with bpmnTransitionId is never
                            // marked.
                            if(!(Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") > 0){
                                pvmTransitionListTemp.add(pvmTransition);
                            }
                            if(!(Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") < 0){
                                pvmTransitionListTemp.add(pvmTransition);
                            }
                        } catch (Exception e) {
                            // An expression that cannot be evaluated keeps its entry as added
                            // above.
                            continue;
                        }
                    }
                }
                 List<BpmnProcess> bpmnProcessListTemp = new ArrayList<>();
                if(pvmTransitionListTemp.size() > 0){
                    for (int i = 0; i < pvmTransitionListTemp.size(); i++) {
                        for (int j = 0; j < bpmnProcessList.size(); j++) {
                            // Removal matches by line id across the whole result list, including
                            // entries added before this loop.
                            if(pvmTransitionListTemp.get(i).getId().equals(bpmnProcessList.get(j).getId())){
                                bpmnProcessListTemp.add(bpmnProcessList.get(j));
                            }
                        }
                    }
                    if(bpmnProcessListTemp.size() > 0){
                        bpmnProcessList.removeAll(bpmnProcessListTemp);
                    }

                }
                // If any plain condition held, all type 2 entries are removed first and then only
                // the lines that held are added back. Doing it the other way round would remove
                // them again.
                if(bpmnProcessPvmList.size()>0){
                    Iterator<BpmnProcess> iter = bpmnProcessList.iterator();
                    while (iter.hasNext()) {
                        BpmnProcess bpmnProcess  = iter.next();
                        if(bpmnProcess.getType() == 2){
                            iter.remove();
                        }
                    }
                    for (BpmnProcess pvmTransition : bpmnProcessPvmList) {
                        bpmnProcessList.add(pvmTransition);
                    }
                    if(bpmnProcessPvmListDefault.size() > 0){
                        for (BpmnProcess pvmTransition : bpmnProcessPvmListDefault) {
                            if(!"".equals(conditionTextStr)){
                                pvmTransition.setJsFunction(conditionTextStr);
                            }
                            bpmnProcessList.add(pvmTransition);
                        }
                    }
                }
                // Order numbers are compared as strings, so "10" sorts before "2". A missing or
                // "null" order number is set to "0" on the entry itself.
                Collections.sort(bpmnProcessList, new Comparator<BpmnProcess>() {
                    @Override
                    public int compare(BpmnProcess arg0, BpmnProcess arg1) {  //升序
                        if(arg0.getOrderNo() == null || "null".equals(arg0.getOrderNo())){
                            arg0.setOrderNo("0");
                        }
                        if(arg1.getOrderNo() == null || "null".equals(arg1.getOrderNo())){
                            arg1.setOrderNo("0");
                        }
                        return arg0.getOrderNo().compareTo(arg1.getOrderNo());
                    }
                });

                //是否会签人 判断
                Map<String, Object> param1 = new HashMap<>();
                param1.put("taskId",task.getId());
                param1.put("assignee",userId);
                //获取会签标识  没有人员处理权限一说 真实存在待办人员查询下一页  会签会拿到多条数据 需要取第一条去下一页查询
                List<BpmnCountersign> list = freeBpmnService.selectWaitingInnerCountersignByUid(param1);
                // If the user has a waiting inner countersign on this task, all line buttons are
                // replaced by countersign buttons. Only the first countersign found is used.
                if(list.size() > 0){
                    bpmnProcessList.clear();
                    BpmnCountersign bpmnCountersign = list.get(0);
                    param1.put("pId",bpmnCountersign.getId());
                    //获取该会签下待处理的子会签
                    List<BpmnCountersign> listSub = freeBpmnService.selectWaitingInnerCountersignByPid(param1);
                    BpmnProcess overBpmnProcess = new BpmnProcess();
                    overBpmnProcess.setId(bpmnCountersign.getId());
                    overBpmnProcess.setName("结束会签");
                    overBpmnProcess.setId("over_innerCountersign");
                    // The id is a fixed button id, so the countersign id travels in keyId.
                    overBpmnProcess.setKeyId(bpmnCountersign.getId());
                    overBpmnProcess.setType(5);
                    overBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    overBpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
                    overBpmnProcess.setTaskId(task.getId());
                    bpmnProcessList.add(overBpmnProcess);
                    //判断是否有转办的配置按钮信息
                    if(bpmnTaskExtend != null && bpmnTaskExtend.getCustomButton() != null && bpmnTaskExtend.getCustomButton().contains("hqbpmn_innerTranform")){
                        BpmnProcess transitionBpmnProcess = new BpmnProcess();
                        transitionBpmnProcess.setId("hqbpmn_innerTranform");
                        transitionBpmnProcess.setKeyId(bpmnCountersign.getId());
                        transitionBpmnProcess.setName("转办");
                        transitionBpmnProcess.setType(5);
                        transitionBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                        transitionBpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
                        transitionBpmnProcess.setTaskId(task.getId());
                        bpmnProcessList.add(transitionBpmnProcess);
                    }
                    BpmnProcess customBpmnProcess = new BpmnProcess();
                    customBpmnProcess.setKeyId(bpmnCountersign.getId());
                    // Pending sub countersigns show the countersign status button. Otherwise the
                    // button starts a new inner countersign.
                    if(listSub.size() > 0){
                        customBpmnProcess.setId("hqbpmn_innerCountersign_info");
                        customBpmnProcess.setName("会签情况");
                    }else{
                        customBpmnProcess.setId("hqbpmn_innerCountersign");
                        customBpmnProcess.setName("内部会签");
                    }
                    customBpmnProcess.setType(5);
                    customBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    customBpmnProcess.setProcessDefinitionKey(task.getProcessDefinitionId());
                    customBpmnProcess.setTaskId(task.getId());
                    bpmnProcessList.add(customBpmnProcess);
                }else{
                    appendExtendButton(bpmnProcessList,task,processDefinitionEntity.getKey(),bpmnTaskExtend);
                }
            }
        }
    }

	/*
	 * 流程实例
	 *
	 */

	/**
	 * 根据节点配置，添加接收、退回、自由流转按钮
	 * @param bpmnProcessList
	 * @param bpmnTaskExtend
	 * @param userId
	 * @param task
	 * @param processDefinitionEntity
	 * @param taskService
	 * @return 是否需要接收
	 */
	private boolean queryReceiveAndReturnedTransition(List<BpmnProcess> bpmnProcessList, BpmnTaskExtend bpmnTaskExtend, String userId, Task task, ReadOnlyProcessDefinition processDefinitionEntity,
			TaskService taskService) {
		boolean isNeedReceived = false;
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeReceived()) {
			// 节点配置了接收
			List<Task> list = taskService.createTaskQuery().taskId(task.getId()).taskAssignee(userId).list();
			if (list == null || list.size() < 1) {
				// 任务未被接收，增加接收按钮
				isNeedReceived = true;
				BpmnProcess bpmnProcess = new BpmnProcess();
				bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
				bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
				bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
				bpmnProcess.setTaskId(task.getId());
				bpmnProcess.setId("bpmnToBeReceived");
				bpmnProcess.setName("\u63a5\u6536");
				bpmnProcess.setType(6);
				bpmnProcessList.add(bpmnProcess);
			}
		}
		
		// 回退按钮(根据配置显示退回按钮)
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeReturned()) {
			// The first task of a sub-flow never gets a return button.
			if (!isToBeSubReturnedByTask(task)) {
				BpmnProcess bpmnProcess = new BpmnProcess();
				String bpmnProcessId = "bpmnToBeReturned";
				bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
				bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
				bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
				bpmnProcess.setTaskId(task.getId());
				
				HistoryService historyService = processEngine.getHistoryService();
				if (bpmnTaskExtend.isToBeFreedomNode()) {
					List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished()
							.orderByHistoricTaskInstanceStartTime().desc().list();
					for (HistoricTaskInstance historicTaskInstance : hiTaskList) {
						// History is newest-start first, so the first earlier completion of this
						// node by a different user switches the id. Completions by the same user,
						// or with no assignee, do not stop the scan.
						if (historicTaskInstance.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())
								&& JumpTaskCmd.EVENTNAME_COMPLETE.equals(historicTaskInstance.getDeleteReason()) && historicTaskInstance.getAssignee() != null) {
							if (!userId.equals(historicTaskInstance.getAssignee())) {
								bpmnProcessId = "bpmnFreedomNodeToBeReturned";
								break;
							}
						}
					}
				}
				bpmnProcess.setId(bpmnProcessId);
				bpmnProcess.setName("\u9000\u56de");
				bpmnProcess.setType(7);
				HistoricProcessInstance hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).singleResult();
				
				String startUserId = hiPi.getStartUserId();
				boolean isNotShowReturnButton = false;
				// The inner break leaves only the transition loop, so every finished task is
				// checked. The flag ends true if any of them is "startevent_userTask" and that
				// node feeds this one directly, which hides the return button for processes
				// started by "hqWorkFlowAdmin01".
				if (BpmnService.WORK_FLOW_ADMIN.equals(startUserId) && "bpmnToBeReturned".equals(bpmnProcessId)) {
					PvmActivity currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					List<PvmTransition> incomingTransitions = currentActivity.getIncomingTransitions();
					List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished().orderByHistoricTaskInstanceStartTime()
							.desc().list();
					for (HistoricTaskInstance historicTaskInstance : hiTaskList) {
						for (PvmTransition pvmTransition : incomingTransitions) {
							PvmActivity source = pvmTransition.getSource();
							if (historicTaskInstance.getTaskDefinitionKey().equals(source.getId())) {
								if ("startevent_userTask".equals(source.getId())) {
									isNotShowReturnButton = true;
								}
								break;
							}
						}
						
					}
				}
				if (!isNotShowReturnButton) {
					bpmnProcessList.add(bpmnProcess);
				}
			}
		}
		
		// 自由流转
		if (bpmnTaskExtend != null && bpmnTaskExtend.isToBeFreedomNode()) {
			BpmnProcess bpmnProcess = new BpmnProcess();
			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
			bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
			bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
			bpmnProcess.setTaskId(task.getId());
			bpmnProcess.setId("bpmnToBeFreedomNode");
			bpmnProcess.setName("\u81ea\u7531\u6d41\u8f6c");
			bpmnProcess.setType(12);
			bpmnProcessList.add(bpmnProcess);
		}
		
		// Reports only whether a receive button was added. The return and freedom buttons do not
		// affect the result.
		return isNeedReceived;
	}
	
	/**
	 * 
	 * @Title: isToBeSubReturnedByTask
	 * @Description: 如果为子流程任务，并且是第一个节点的话，不显示子流程退回按钮
	 * @param task
	 * @return
	 * boolean
	 */
	private boolean isToBeSubReturnedByTask(Task task) {
		// Adds return, receive and freedom buttons as configured for the task's node. A null
		// configuration adds nothing and returns false.
		boolean flag = false;
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(task.getProcessDefinitionId());
		ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
		// 判断当前节点的进入连线是否来自开始节点，且任务不在主流程的执行上
		List<PvmTransition> pvmTransitions = currentActivity.getIncomingTransitions();
		for (PvmTransition pvm : pvmTransitions) {
			// An execution id that differs from the instance id means the task runs on a child
			// execution. Together with an incoming transition from a "startevent..." node, this
			// marks the first task of a sub-flow.
			if (pvm.getSource().getId().startsWith("startevent") && !task.getExecutionId().equals(task.getProcessInstanceId())) {
				// 说明此节点为子流程的第一个任务，不显示退回
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 删除节点
	 * @param task
	 * @param bpmnProcessList
	 */
	private void showDeleteTransition(Task task, List<BpmnProcess> bpmnProcessList) {
		// 此任务是否为发起人任务
		if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
			BpmnProcess bpmnProcess = new BpmnProcess();
			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
			bpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
			bpmnProcess.setProcessDefinitionId(task.getTaskDefinitionKey());
			bpmnProcess.setTaskId(task.getId());
			bpmnProcess.setId("bpmnToDelete");
			bpmnProcess.setName("\u5220\u9664");
			bpmnProcess.setType(10);
			bpmnProcessList.add(bpmnProcess);
		}
	}
	
	private boolean findSubProcessTaskHasExecuted(List<Task> tasks) {
		for (Task task : tasks) {
			// 当前任务所在执行上是否已有完成的历史任务，且该执行为子执行
			List<HistoricTaskInstance> hisTaskList = processEngine.getHistoryService().createHistoricTaskInstanceQuery().executionId(task.getExecutionId()).finished().list();
			// Returns true on the first task whose execution already has finished history and has
			// a parent execution. An empty task list returns false.
			if (hisTaskList != null && hisTaskList.size() > 0) {
				Execution execution = processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
				if (execution != null && execution.getParentId() != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 撤销按钮（如果允许撤销的话）
	 * @param bpmnProcessList
	 * @param processInstanceId
	 * @param processDefinitionEntity
	 * @param tasks
	 * @param userId
	 */
	private void queryRevokeTransition(List<BpmnProcess> bpmnProcessList, String processInstanceId, ReadOnlyProcessDefinition processDefinitionEntity, List<Task> tasks, String userId) {
		// 只有启动状态，任务未被其他人处理的情况下，发起人才可以进行流程撤销,而且为最后一个请求的节点，才可以撤销
		ProcessInstance singleResult = processEngine.getRuntimeService().createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
		// While the instance is suspended, revoke is never offered. Only the configured custom
		// buttons for the first task's node are added.
		if (!singleResult.isSuspended()) {
			// 流程未挂起，可以进行发起人撤回
			if (tasks != null && tasks.size() > 0 && bpmnProcessList.size() < 1) {
				// 说明是第一个用户节点、防止因为退回，产生流程撤销的按钮	
				Task task = tasks.get(0);
				BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
				String processDefinitionId = processDefinitionEntity.getProcessDefinition().getId();
				String processDefinitionKey = processDefinitionEntity.getProcessDefinition().getKey();
				bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
				bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
				// When no configuration row exists for the first task's node, no revoke or custom
				// button is added.
				bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
				if (bpmnTaskExtend != null) {
					// 节点未配置接收，或者任务尚未被接收
					if (!bpmnTaskExtend.isToBeReceived() || (task.getAssignee() == null || "".equals(task.getAssignee()))) {
						// 这边是历史任务获取
						HistoryService historyService = processEngine.getHistoryService();
						List<HistoricTaskInstance> hisTaskInsList = historyService.createHistoricTaskInstanceQuery()
								.processDefinitionId(processDefinitionId)
								.processInstanceId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
						
						BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
						String nodeId = "";
						for(HistoricTaskInstance hiTask : hisTaskInsList ){
							// Finds the most recently ended finished task that ran on the root
							// execution, where the execution id equals the instance id. Its node
							// key selects which button list is read below.
							if(hiTask.getProcessInstanceId().equals(hiTask.getExecutionId())){
								nodeId = hiTask.getTaskDefinitionKey();
								break;
							}
						}
						bpmnTaskButtonExtend.setTaskKey(nodeId);
						bpmnTaskButtonExtend.setProcDefId(task.getProcessDefinitionId());
						
						// 查询此节点按钮列表
						List<BpmnTaskButtonExtend> list = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
						for(BpmnTaskButtonExtend bpmnTaskButtonExtend2 :list){
							// Only the "hqbpmn_revokesubprocess" entry of the node's button list
							// becomes a button.
							if("hqbpmn_revokesubprocess".equals(bpmnTaskButtonExtend2.getButtonKey())){
								BpmnProcess bpmnProcessCustomButton = new BpmnProcess();
								bpmnProcessCustomButton.setName(bpmnTaskButtonExtend2.getButtonName());
								bpmnProcessCustomButton.setId(bpmnTaskButtonExtend2.getButtonKey());
								bpmnProcessCustomButton.setType(5);
								bpmnProcessCustomButton.setProcessInstanceId(task.getProcessInstanceId());
								bpmnProcessCustomButton.setProcessDefinitionKey(processDefinitionKey);
								bpmnProcessList.add(bpmnProcessCustomButton);
							}
						}
						
						// Ordered by end time descending, so index 0 is the task that finished
						// last.
						if (hisTaskInsList != null && hisTaskInsList.size() >= 1) {
							// 根据最近完成的历史任务查看此任务配置撤销有没有勾选
							HistoricTaskInstance hiTaskIns = hisTaskInsList.get(0);
							if (hiTaskIns != null) {
								// 获取此节点配置的信息
								bpmnTaskExtend = new BpmnTaskExtend();
								bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
								// Configuration for the start user task is stored under the key
								// "startevent", not under the task key.
								if ("startevent_userTask".equals(hiTaskIns.getTaskDefinitionKey())) {
									bpmnTaskExtend.setTaskKey("startevent");
								} else {
									bpmnTaskExtend.setTaskKey(hiTaskIns.getTaskDefinitionKey());
								}
								// 查询配置信息看此历史节点有没有配置撤销的按钮
								bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
								
								// The && binds tighter than ||, so there are two ways in. Either
								// the node allows revoke, its last task ended with "completed" and
								// this user was the assignee, or the node allows revoke, is a
								// freedom node and this user was the assignee, whatever the delete
								// reason.
								if (bpmnTaskExtend != null && (bpmnTaskExtend.isToBeRevoked() && "completed".equals(hiTaskIns.getDeleteReason()) && userId.equals(hiTaskIns.getAssignee())
										|| bpmnTaskExtend.isToBeRevoked() && bpmnTaskExtend.isToBeFreedomNode() && userId.equals(hiTaskIns.getAssignee()))) {
									// 上一个（历史任务记录）节点配置了撤销按钮
									HistoricTaskInstance historicTaskInstance = hisTaskInsList.get(0);
									String hisTaskKey = historicTaskInstance.getTaskDefinitionKey();
									if (historicTaskInstance != null && historicTaskInstance.getTaskDefinitionKey().equals(hisTaskKey)) {
										//第二个任务是否为子流程节点
										boolean nextNode_isSubprocess = false;
										RuntimeService runtimeService = processEngine.getRuntimeService();
										
										RepositoryServiceImpl rs = (RepositoryServiceImpl) processEngine.getRepositoryService();
										ProcessDefinitionEntity def = (ProcessDefinitionEntity) rs.getDeployedProcessDefinition(task.getProcessDefinitionId());
										List<ActivityImpl> activityList = def.getActivities();
										String excId = task.getExecutionId();
										ExecutionEntity execution = (ExecutionEntity) runtimeService.createExecutionQuery().executionId(excId).singleResult();
										String activitiId = execution.getActivityId();
										for(ActivityImpl activityImpl : activityList){
											String id = activityImpl.getId();
											if (activitiId.equals(id)) {
												List<PvmTransition> outTransitions = activityImpl.getOutgoingTransitions();
												for(PvmTransition tr: outTransitions){
													PvmActivity ac = tr.getDestination();
													//获取节点属性名称
													if("subProcess".equals(ac.getProperty("name"))){
														nextNode_isSubprocess = true;
														break;
													}
												}
												break;
											}
										}
										
										// Revoke is not offered when a task has already finished
										// on a child execution and the current activity leads
										// directly into a node whose name property is
										// "subProcess".
										if (findSubProcessTaskHasExecuted(tasks) && nextNode_isSubprocess) {
											return;
										} else {
											// Revoke continues only if the first task is
											// unassigned and isSubLastTaskByTask allows it. Even
											// then, any assigned task among the parallel tasks
											// ends the method without a button.
											if (task.getAssignee() == null && !isSubLastTaskByTask(task, hiTaskIns)) {
												// 再次查询，是否存在并行拆分的情况
												for (Task task1 : tasks) {
													if (task1.getAssignee() != null) {
														// 如果下面并行分支，有一个分支已经处理了流程的话，不显示流程撤销
														return;
													}
												}
											} else {
												return;
											}
										}
										// 上一节点没有被处理，显示撤销
										BpmnProcess bpmnProcess = new BpmnProcess();
										String bpmnProcessId = "bpmnToRevoked";
										// The same freedom-node condition as the second branch of
										// the check above picks the freedom-node variant of the
										// revoke id.
										if (bpmnTaskExtend.isToBeRevoked() && bpmnTaskExtend.isToBeFreedomNode() && userId.equals(hiTaskIns.getAssignee())) {
											bpmnProcessId = "bpmnFreedomNodeToRevoked";
										}
										bpmnProcess.setProcessInstanceId(processInstanceId);
										bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
										bpmnProcess.setProcessDefinitionId(processDefinitionId);
										bpmnProcess.setTaskId(task.getId());
										bpmnProcess.setId(bpmnProcessId);
										bpmnProcess.setName("\u64a4\u9500");
										bpmnProcess.setType(8);
										bpmnProcessList.add(bpmnProcess);
									}
								}
							}
						}
					}
				}
			}
		} else {
			// 流程挂起了，流程又有任务，重新启用流程按钮即可
			if (tasks != null && tasks.size() > 0 && bpmnProcessList.size() < 1) {
				Task task = tasks.get(0);
				BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
				String processDefinitionId = processDefinitionEntity.getProcessDefinition().getId();
				String processDefinitionKey = processDefinitionEntity.getProcessDefinition().getKey();
				bpmnTaskExtend.setProcessDefinitionId(processDefinitionId);
				bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
				bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
				if (bpmnTaskExtend != null) {
					// 节点配置了取消去审或撤销发送的自定义按钮时添加对应按钮
					if (bpmnTaskExtend.getCustomButton() != null
							&& (bpmnTaskExtend.getCustomButton().contains("hqbpmn_cancelPretendFinishPd")
							|| bpmnTaskExtend.getCustomButton().contains("hqbpmn_revokeSendOrg"))) {
						String customButtonStrs = bpmnTaskExtend.getCustomButton();
						// 逗号分隔的自定义按钮
						String[] customButtonArrs = customButtonStrs.split(",");
						// The contains check above matches substrings, but only exact
						// comma-separated tokens produce a button.
						for (String customButtonId : customButtonArrs) {
							// 查询拥有的自定义按钮
							if ("hqbpmn_cancelPretendFinishPd".equals(customButtonId)
								|| "hqbpmn_revokeSendOrg".equals(customButtonId)) {
								BpmnProcess bpmnProcess = new BpmnProcess();
								BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
								bpmnTaskButtonExtend.setButtonKey(customButtonId);
								bpmnTaskButtonExtend.setProcDefId(processDefinitionEntity.getId());
								bpmnTaskButtonExtend.setTaskKey(task.getTaskDefinitionKey());
								BpmnTaskButtonExtend selectBpmnTaskButtonExtendByButtonKey = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
								String buttonName = selectBpmnTaskButtonExtendByButtonKey.getButtonName();
								bpmnProcess.setProcessInstanceId(processInstanceId);
								bpmnProcess.setProcessDefinitionKey(processDefinitionKey);
								bpmnProcess.setProcessDefinitionId(processDefinitionId);
								bpmnProcess.setId(customButtonId);
								bpmnProcess.setType(5);
								bpmnProcess.setName(buttonName);
								bpmnProcessList.add(bpmnProcess);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 是否为子流程结束后，最后一个流程的结束节点
	 * @param task
	 * @param hiTaskIns
	 * @return
	 */
	public boolean isSubLastTaskByTask(Task task, HistoricTaskInstance hiTaskIns) {
		// 默认返回false,说明可以做撤销
		boolean flag = false;
		// 任务在主流程的执行上
		if (task.getExecutionId().equals(task.getProcessInstanceId())) {
			// 默认可以撤回
			return flag;
		}
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(task.getProcessDefinitionId());
		List<Task> list = processEngine.getTaskService().createTaskQuery().processInstanceId(task.getProcessInstanceId()).list();
		if (list != null && list.size() > 0) {
			// 获取此历史节点的出口流程
			ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(hiTaskIns.getTaskDefinitionKey());
			List<PvmTransition> pvmTransitions = currentActivity.getOutgoingTransitions();
			for (PvmTransition pvm : pvmTransitions) {
				PvmActivity destination = pvm.getDestination();
				// The history node leads straight to an end event. The first active task of the
				// instance sits on the root execution, so revoke is blocked.
				if (destination.getId().startsWith("endevent")) {
					if (list.get(0).getExecutionId().equals(list.get(0).getProcessInstanceId())) {
						// 最后的子流程任务，此点不能撤销
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}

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
		if(!BpmnService.WORK_FLOW_ADMIN.equals(userId)){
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
			bpmnExecutionInfo.setUserId(BpmnService.WORK_FLOW_ADMIN);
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

	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType,
			List<BatchTicketVariable> batchTicketVariables) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		List<BpmnTicket> bpmnTicketsList = new ArrayList<BpmnTicket>();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {
			pr.setSuccess(false);
			pr.setMessage("该流程类型无对应的流程定义");
			pr.setCode("BPM_0000");
			return pr;
		}
		// The second count separates a type with no definition (BPM_0000) from one the user cannot
		// start (BPM_0003).
		processDefinitionQuery.startableByUser(userId);
		if (processDefinitionQuery.count() > 0) {
			// An empty batch list still succeeds, with an empty result.
			for (BatchTicketVariable batchTicketVariable : batchTicketVariables) {
				String[] ticketsArray = batchTicketVariable.getTickets();
				List<TicketVariable> ticketVariables = batchTicketVariable.getTicketVariables();

				Map<String, Object> param = new HashMap<String, Object>();
				if (ticketVariables != null) {
					if (ticketVariables.size() != 0) {
						// The JSON round-trip rebuilds each entry as a TicketVariable. Entries
						// with a null or empty name are dropped, and a later duplicate name
						// overwrites an earlier one.
						JSONArray jsonArray = JSONArray.fromObject(ticketVariables);
						TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray,
								TicketVariable.class);
						List<TicketVariable> variableList = Arrays.asList(array);
						for (TicketVariable ticketVariable : variableList) {
							if (ticketVariable.getName() != null && !ticketVariable.getName().equals("")) {
								param.put(ticketVariable.getName(), ticketVariable.getValue());
							}
						}
					}
				}
				// While the list is still empty, the batch result replaces it instead of being
				// merged.
				if (bpmnTicketsList.size() == 0 || bpmnTicketsList == null) {
					bpmnTicketsList = this.batchStartBpmnProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray,
							processDefinitionQuery.singleResult().getId());
					continue;
				}
				
					List<BpmnTicket> bpmnTicketsListTemp = this.batchStartBpmnProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray,
							processDefinitionQuery.singleResult().getId());
							// union keeps equal tickets only as often as the larger of the two
							// counts, not the sum, and does not keep their order. The List cast
							// relies on the concrete type union returns.
							bpmnTicketsList = (List<BpmnTicket>) CollectionUtils.union(bpmnTicketsList, bpmnTicketsListTemp);
				

			}
			pr.setResult(bpmnTicketsList);
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
		} else {
			pr.setSuccess(false);
			pr.setMessage("该流程类型无启用流程版本");
			pr.setCode("BPM_0003");
		}
		return pr;
	}

	private ProcessResult<String> executionProcess(
			BpmnExecutionInfo bpmnExecutionInfo, BpmnProcess bpmnProcess)
			throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		String delegateUserIdString = null;
		boolean singletonDelegate = false;

		TaskService taskService = this.processEngine.getTaskService();
		int bpmnType = bpmnProcess.getType();
		String taskId = bpmnProcess.getTaskId();
		String taskAssignee = "";
		TaskQuery runtimeTaskQuery = this.processEngine.getTaskService()
				.createTaskQuery().taskId(taskId);
		if (runtimeTaskQuery.count() == 1) {
			Task singleResult = runtimeTaskQuery.singleResult();
			taskAssignee = singleResult.getAssignee();
		}
		if ((runtimeTaskQuery.count() < 1)
				|| ((!bpmnExecutionInfo.getUserId().equals(taskAssignee))
						&& !((taskAssignee == null) || ("".equals(taskAssignee))))) {
			HistoricTaskInstance singleResult = this.processEngine
					.getHistoryService().createHistoricTaskInstanceQuery()
					.taskId(taskId).singleResult();

			throw new BpmnException("", "任务："
					+ singleResult.getName() + ",已经被处理！");
		}
		if ("over_innerCountersign".equals(bpmnProcess.getId())) {
			Map<String, Object> countersignParam = new HashMap<String, Object>();
			this.queryBpmnParam(bpmnExecutionInfo.getVariable(),
					countersignParam);
			String message = "";
			if (countersignParam.containsKey("bpmnComment")) {
				message = String.valueOf(countersignParam.get("bpmnComment"));

			}
			pr = this.freeBpmnService.completeWaitingInnerCountersign(
					bpmnProcess.getKeyId(), message);
			pr.setMessage("接收成功");
			return pr;
		}
		if ("hqbpmn_innerTranform".equals(bpmnProcess.getId())) {
			Map<String, Object> countersignParam = new HashMap<String, Object>();
			this.queryBpmnParam(bpmnExecutionInfo.getVariable(),
					countersignParam);

			String message = "";
			if (countersignParam.containsKey("bpmnComment")) {
				message = String.valueOf(countersignParam.get("bpmnComment"));

			}
			if (countersignParam.containsKey("bpmnCandidateUsers")) {
				String users = String.valueOf(countersignParam
						.get("bpmnCandidateUsers"));
				this.freeBpmnService.transformWaitingInnerCountersign(
						bpmnProcess.getKeyId(), users,
						bpmnExecutionInfo.getUserId(), message);
			}

			pr.setSuccess(true);
			pr.setMessage("接收成功");
			return pr;
		}
		if (bpmnType == 6) {
			taskService.claim(taskId, bpmnExecutionInfo.getUserId());
			pr.setSuccess(true);
			pr.setMessage("接收成功");
			return pr;
		}
		if ((bpmnType == 7) || (bpmnType == 8) || (bpmnType == 10)) {

			pr = taskRevokeOne(bpmnExecutionInfo, bpmnProcess);
			return pr;
		}
		if (bpmnType == 11) {

			String nodeIdAndUserIdStr = bpmnProcess.getId();
			String[] nodeIdAndUserIdArr = nodeIdAndUserIdStr.split(",");
			bpmnExecutionInfo.setDestinationKey(nodeIdAndUserIdArr[0]);
			pr = this.freeBpmnService
					.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
							bpmnExecutionInfo, nodeIdAndUserIdArr[1], taskId,
							true);
			return pr;
		}
		if (bpmnType == 12) {
			String candidateUsers = "";
			String variable = bpmnExecutionInfo.getVariable();

			if ((variable != null) && (variable.length() > 0)) {
				JSONArray jsonArray = JSONArray.fromObject(variable);
				TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(
						jsonArray, TicketVariable.class);
				List<TicketVariable> variableList = Arrays.asList(array);
				for (TicketVariable ticketVariable : variableList) {
					if ("bpmnCandidateUsers".equals(ticketVariable.getName())) {
						candidateUsers = ticketVariable.getValue();
					}
				}
			}

			if (!"".equals(candidateUsers)) {
				pr = this.freeBpmnService
						.executeHybridProcessOfFreedomProcess(
								bpmnExecutionInfo, candidateUsers, taskId, true);
			} else {
				pr.setCode("BPM_00027");
				pr.setMessage("目标节点没有处理人");
				pr.setSuccess(false);
			}
			return pr;
		}
		// 有子任务且子任务没有完成的主任务 不能流转
		int handleType = querySubTaskHandleType(bpmnProcess.getTaskId());
		if (handleType == 2) {
			pr.setSuccess(true);
			pr.setMessage("当前任务有子任务为完成！");
			return pr;
		}
		// 获取当前任务处理人，用于判断是否有权限执行此流程
		Set<String> collectionSet = new HashSet<String>();

		if ((2 == bpmnType) || (9 == bpmnType)) {
			List<IdentityLink> identityLinks = taskService
					.getIdentityLinksForTask(bpmnProcess.getTaskId());
			for (IdentityLink identityLink : identityLinks) {
				if ((identityLink.getUserId() != null)
						&& (("candidate".equals(identityLink.getType())) || ("assignee"
								.equals(identityLink.getType())))) {
					if (bpmnExecutionInfo.getUserId().equals(
							identityLink.getUserId())) {
						collectionSet.add(identityLink.getUserId());
					}
				}
				if ((identityLink.getGroupId() != null)
						&& ("candidate".equals(identityLink.getType()))) {
					List<User> users = this.processEngine.getIdentityService()
							.createUserQuery()
							.memberOfGroup(identityLink.getGroupId()).list();
					if (null != users) {
						for (User user : users) {
							if (bpmnExecutionInfo.getUserId().equals(
									user.getId())) {
								collectionSet.add(user.getId());
							}
						}
					}
				}
			}

		}
		// 如果不是超级管理员
		if ((!(BpmnService.WORK_FLOW_ADMIN.equalsIgnoreCase(bpmnExecutionInfo
				.getUserId())))
				&& (collectionSet.size() == 0)) {
			// 代理事项，判断用户代理
			BpmnDelegate bpmnDelegate = new BpmnDelegate();
			bpmnDelegate.setBpmnType(bpmnExecutionInfo.getBpmnType());
			bpmnDelegate.setToUserId(bpmnExecutionInfo.getUserId());

			List<BpmnDelegate> bpmnDelegateList = this.bpmnDelegateDao
					.selectBpmnDelegateByTypeAndToUserId(bpmnDelegate);
			BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
			bpmnDelegateDetail.setTaskId(taskId);
			bpmnDelegateDetail.setToUserId(bpmnExecutionInfo.getUserId());
			ContextLoader.getCurrentWebApplicationContext();
			List<BpmnDelegateDetail> delegateDetailList = this.freeBpmnService
					.selectDelegateDetailByTaskIdAndToUserId(bpmnDelegateDetail);
			if ((null != bpmnDelegateList) && (bpmnDelegateList.size() > 0)) {
				for (BpmnDelegate delegate : bpmnDelegateList) {
					String toUserId = delegate.getToUserId();
					if ((null == toUserId)
							|| (!(toUserId.contains(bpmnExecutionInfo
									.getUserId())))) {
						continue;
					}
					delegateUserIdString = delegate.getUserId();
					break;
				}

			}

			if ((null != delegateDetailList) && (delegateDetailList.size() > 0)) {
				for (BpmnDelegateDetail delegate : delegateDetailList) {
					String toUserId = delegate.getToUserId();
					if ((null == toUserId)
							|| (!(toUserId.contains(bpmnExecutionInfo
									.getUserId())))) {
						continue;
					}
					delegateUserIdString = delegate.getUserId();
					singletonDelegate = true;
					break;
				}

			}

			if (delegateUserIdString == null) {
				pr.setSuccess(false);
				pr.setCode("BPM_00025");
				pr.setMessage("当前用户任务没有权限执行");
				return pr;
			}
		}
		String executionId = taskService.createTaskQuery()
				.taskId(bpmnProcess.getTaskId()).singleResult()
				.getExecutionId();
		List<Map<String, Object>> pia = bpmnActRuExecutionDao
				.selectPiIdAndActIdByExecutionId(executionId);
		Task task = taskService.createTaskQuery()
				.executionId(executionId).singleResult();
		if ((task.getTaskDefinitionKey().contains("_subprocess"))
				&& (task.getTaskDefinitionKey().indexOf("_subprocess") != (task
						.getTaskDefinitionKey().length() - 1))) {
			pr = subProcessChangeToMainProcess(task, bpmnProcess,
					bpmnExecutionInfo);
			if (pr.isSuccess()) {
				return pr;
			}
		}
		Map<String, Object> param = queryExecutionBpmnParam(bpmnExecutionInfo,
				bpmnProcess);

		executionPreAction(param, taskService, bpmnExecutionInfo.getUserId(),
				bpmnProcess.getProcessInstanceId(), bpmnProcess.getTaskId());

		ActivityImpl destinationActivityImpl = queryDestinationPvmActivity(bpmnProcess);

		if (null != delegateUserIdString) {
			taskService.setOwner(bpmnProcess.getTaskId(), delegateUserIdString);

			taskService.setAssignee(bpmnProcess.getTaskId(),
					bpmnExecutionInfo.getUserId());

			Map<String, Object> var = new HashMap<String, Object>();
			var.put("task_type_001", "1");
			taskService.setVariablesLocal(bpmnProcess.getTaskId(), var);
			if (singletonDelegate) {
				BpmnDelegateDetail delegate = new BpmnDelegateDetail();
				delegate.setTaskId(taskId);
				delegate.setToUserId(bpmnExecutionInfo.getUserId());
				delegate.setEndTime(new Date());
				delegate.setStatus(BpmnDelegateDetail.TYPE_HIS_);
				delegate.setUserId(delegateUserIdString);
				this.freeBpmnService
						.updateBpmnDelegateDetailStatusByTaskId(delegate);
			}

		} else {
			taskService.setAssignee(bpmnProcess.getTaskId(),
					bpmnExecutionInfo.getUserId());
		}
		List<BpmnIdGroup> bpmnHqGroups = this.bpmnHqGroupDao
				.selectBpmnGroupByUser(bpmnExecutionInfo.getUserId());
		List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>();
		List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>();
		for (BpmnIdGroup bpmnHqGroup : bpmnHqGroups) {
			if ("1".equals(bpmnHqGroup.getType()))
				deptList.add(bpmnHqGroup);
			else if ("2".equals(bpmnHqGroup.getType()))
				roleList.add(bpmnHqGroup);
		}
		ProcessDefinitionEntity findDef = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.processEngine
				.getRepositoryService()).getDeployedProcessDefinition(task
				.getProcessDefinitionId());
		org.activiti.bpmn.model.Process process = this.processEngine
				.getRepositoryService()
				.getBpmnModel(task.getProcessDefinitionId()).getProcesses()
				.get(0);

		ExecutionEntity findExecution = (ExecutionEntity) this.processEngine
				.getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(task.getProcessInstanceId()).singleResult();

		List<ActivityImpl> AllactivitiList = findDef.getActivities();
		for (ActivityImpl activityImpl : AllactivitiList) {
			if (activityImpl.getId().equals(findExecution.getActivityId())) {
				List<PvmTransition> pvmTransitions = activityImpl
						.getOutgoingTransitions();
				for (PvmTransition pvmTransition : pvmTransitions) {
					SequenceFlow sequenceFlow = (SequenceFlow) process
							.getFlowElement(pvmTransition.getId());
					if (sequenceFlow.getConditionExpression() != null) {
						if (sequenceFlow.getConditionExpression().contains(
								"prevTransactorDept")) {
							param.put("prevTransactorDept", deptList
									.get(0).getId());
						}
						if (sequenceFlow.getConditionExpression().contains(
								"prevTransactorRole"))
							param
									.put("prevTransactorRole",
											roleList.get(0).getId());
					}
				}
			}
		}
		boolean isCandidateGroups;
		boolean isCandidateUsers;
		{
			String candidateGroups = String.valueOf(param
					.get("bpmnCandidateGroups"));
			String candidateUsers = String.valueOf(param
					.get("bpmnCandidateUsers"));
			isCandidateGroups = false;
			isCandidateUsers = false;
			if (!("null".equals(candidateGroups)) && (candidateGroups.length() > 0)) {
				taskService.removeVariable(taskId, "bpmnCandidateGroups");
				isCandidateGroups = true;
			}

			if (!("null".equals(candidateUsers)) && (candidateUsers.length() > 0)) {
				taskService.removeVariable(taskId, "bpmnCandidateUsers");
				isCandidateUsers = true;
			}

			if (destinationActivityImpl.getId().startsWith("exclusivegateway")) {
				List<PvmTransition> outPvmTransitions = destinationActivityImpl
						.getOutgoingTransitions();
				for (PvmTransition outPvmTransition : outPvmTransitions) {
					ActivityImpl outDestinationActivityImpl = (ActivityImpl) outPvmTransition
							.getDestination();
					if (outDestinationActivityImpl.getId().startsWith(
							"subprocess")) {
						List<String> list = new ArrayList<String>();
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(task
										.getProcessDefinitionId(),
										task.getProcessInstanceId(),
										task.getId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							list.add(userStr.split(",")[i]);
						}
						param
								.put(outDestinationActivityImpl.getId() + "_"
										+ "subProcessList", list);

					} else if ((!(outDestinationActivityImpl.getId()
							.startsWith("countersign")))
							&& (!(outDestinationActivityImpl.getId()
									.startsWith("usertask")))) {
						continue;
					} else {
						String conditionText = outPvmTransition.getProperty(
								"conditionText").toString();
						if ((null != conditionText)
								&& (!"".equals(conditionText))
								&& (conditionText.contains("prevTransactorDept"))) {
							List<Group> prevGroupList = this.processEngine
									.getIdentityService().createGroupQuery()
									.groupMember(bpmnExecutionInfo.getUserId())
									.list();
							for (Group group : prevGroupList) {
								if (("1".equals(group.getType()))
										&& (conditionText.contains(group
												.getId()))) {
									param.put("prevTransactorDept", group
											.getId());
									break;
								}
							}
							if (!(param.containsKey("prevTransactorDept"))) {
								param.put("prevTransactorDept", null);
							}
						} else if ((null != conditionText)
								&& (!"".equals(conditionText))
								&& (conditionText
										.contains("prevTransactorRole"))) {
							List<Group> prevGroupList = this.processEngine
									.getIdentityService().createGroupQuery()
									.groupMember(bpmnExecutionInfo.getUserId())
									.list();
							for (Group group : prevGroupList) {
								if (("2".equals(group.getType()))
										&& (conditionText.contains(group
												.getId()))) {
									param.put("prevTransactorRole", group
											.getId());
									break;
								}
							}
							if (!(param.containsKey("prevTransactorRole"))) {
								param.put("prevTransactorRole", null);
							}
						}
						String[] b = conditionText.split(" and | or ");
						for (int i = 0; i < b.length; ++i) {
							if ("".equals(b[i].trim()))
								continue;
							if ((!(b[i].trim().contains("+")))
									&& (!(b[i].trim().contains("-")))
									&& (!(b[i].trim().contains("*")))
									&& (!(b[i].trim().contains("/")))) {
								String express = b[i].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split(
											"H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo
											.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$",
												"").replace("{", "").replace(
												"!", "").replace("(", "")
												.replace(")", "");
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace(
												"$", "").replace("{", "")
												.replace("!", "").replace("(",
														"").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入业务表("
															+ busTableName
															+ ")的属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$",
											"").replace("{", "").replace("!",
											"").replace("(", "").replace(")",
											"");
									String fieldName = fieldPart;
									String bpmnFiledValueByTicketId = this.bpmnTableService
											.getBpmnFiledValueByDbName(
													tableName, fieldName,
													whereCondition);
									if (bpmnExecutionInfo.getTicketId().equals(
											whereCondition)) {
										param.put(tableName + "H___Q"
												+ fieldName + "H___Q",
												bpmnFiledValueByTicketId);
									} else {
										if (expressArray.length == 5) {
											param
													.put(
															busTableName
																	+ "H___Q"
																	+ busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										} else
											param
													.put(
															busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
									}
								}
								continue;
							}
							String[] tempArray = b[i].trim().split(
									"\\d+|\\+|\\-|\\*|\\/");
							for (int j = 0; j < tempArray.length; ++j) {
								String express = tempArray[j].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split(
											"H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo
											.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$",
												"").replace("{", "").replace(
												"!", "").replace("(", "")
												.replace(")", "");
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace(
												"$", "").replace("{", "")
												.replace("!", "").replace("(",
														"").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入业务表("
															+ busTableName
															+ ")的属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$",
											"").replace("{", "").replace("!",
											"").replace("(", "").replace(")",
											"");
									String fieldName = fieldPart;

									String bpmnFiledValueByTicketId = this.bpmnTableService
											.getBpmnFiledValueByDbName(
													tableName, fieldName,
													whereCondition);
									if (bpmnExecutionInfo.getTicketId().equals(
											whereCondition)) {
										param.put(tableName + "H___Q"
												+ fieldName + "H___Q",
												bpmnFiledValueByTicketId);
									} else {
										if (expressArray.length == 5) {
											param
													.put(
															busTableName
																	+ "H___Q"
																	+ busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										} else {
											param
													.put(
															busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										}
									}
								}
							}
						}
						if (outDestinationActivityImpl.getId().startsWith(
								"countersign")) {
							ExpressionFactory factory = new ExpressionFactoryImpl();
							SimpleContext context = new SimpleContext();

							boolean flag = verifySequenceCondition(
									conditionText, param, factory, context,
									bpmnProcess.getProcessInstanceId(),
									bpmnExecutionInfo.getTicketId(),
									bpmnExecutionInfo.getUserId());

							if (flag) {
								List<String> list = new ArrayList<String>();
								if ((isCandidateGroups) || (isCandidateUsers)) {
									if ((candidateUsers != null)
											&& (!("".equals(candidateUsers)))
											&& (!("null".equals(candidateUsers)))) {
										for (int i = 0; i < candidateUsers
												.split(",").length; ++i) {
											list.add(candidateUsers.split(",")[i]);
										}
									}
									if ((candidateGroups != null)
											&& (!("".equals(candidateGroups)))
											&& (!("null".equals(candidateGroups)))) {
										String[] split = candidateGroups
												.split(",");
										for (String string : split) {
											list.add("group:" + string);
										}
									}
								} else {
									this.processEngine.getRuntimeService()
											.setVariables(
													bpmnProcess
															.getProcessInstanceId(),
													param);
									String userStr = this.candidateUsersService
											.getCandidateUserByTaskKeyAndUserId(
													bpmnProcess
															.getProcessDefinitionId(),
													bpmnProcess
															.getProcessInstanceId(),
													bpmnProcess.getTaskId(),
													bpmnExecutionInfo
															.getUserId(),
													bpmnExecutionInfo
															.getTicketId(),
													outDestinationActivityImpl
															.getId(), false);
									for (int i = 0; i < userStr.split(",").length; ++i) {
										if (!("".equals(userStr))) {
											list.add(userStr.split(",")[i]);
										}
									}
									BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", task
											.getProcessDefinitionId());
									map.put("taskKey",
											outDestinationActivityImpl.getId());
									bpmnTaskExtend = this.bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									if ((bpmnTaskExtend != null)
											&& (bpmnTaskExtend
													.getCandidateGroup() != null)
											&& (!"".equals(bpmnTaskExtend
													.getCandidateGroup()))) {
										String candidateGroup = bpmnTaskExtend
												.getCandidateGroup();
										String[] split = candidateGroup.split(",");
										for (String string : split) {
											list.add("group:" + string);
										}
									}
								}

								String InputDataKey = "countersignList";
								param.put(outDestinationActivityImpl.getId()
										+ "_" + InputDataKey, list);
								break;
							}
						}
					}
				}
			}

			if ((destinationActivityImpl.getId()
					.startsWith("subprocess"))
					|| (destinationActivityImpl.getId()
							.startsWith("countersign"))) {
				if (destinationActivityImpl.getId().startsWith("subprocess")) {
					List<String> list = new ArrayList<String>();
					if ((isCandidateGroups) || (isCandidateUsers)) {
						if ((candidateUsers != null)
								&& (!("".equals(candidateUsers)))
								&& (!("null".equals(candidateUsers)))) {
							for (int i = 0; i < candidateUsers.split(",").length; ++i) {
								list.add(candidateUsers.split(",")[i]);
							}
						}
						if ((candidateGroups != null)
								&& (!("".equals(candidateGroups)))
								&& (!("null".equals(candidateGroups)))) {
							for (int i = 0; i < candidateGroups.split(",").length; ++i) {
								list.add("group:"
										+ candidateGroups.split(",")[i]);
							}
						}
					} else {
						this.processEngine.getRuntimeService().setVariables(
								bpmnProcess.getProcessInstanceId(), param);
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(bpmnProcess
										.getProcessDefinitionId(),
										bpmnProcess.getProcessInstanceId(),
										bpmnProcess.getTaskId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							if (!("".equals(userStr))) {
								list.add(userStr.split(",")[i]);
							}
						}
					}
					String InputDataKey = "subProcessList";
					param.put(destinationActivityImpl.getId() + "_"
							+ InputDataKey, list);
				} else if (destinationActivityImpl.getId().startsWith(
						"countersign")) {
					List<String> list = new ArrayList<String>();
					if ((isCandidateGroups) || (isCandidateUsers)) {
						if ((candidateUsers != null)
								&& (!("".equals(candidateUsers)))
								&& (!("null".equals(candidateUsers)))) {
							for (int i = 0; i < candidateUsers.split(",").length; ++i) {
								list.add(candidateUsers.split(",")[i]);
							}
						}
						if ((candidateGroups != null)
								&& (!("".equals(candidateGroups)))
								&& (!("null".equals(candidateGroups)))) {
							String[] split = candidateGroups.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}
					} else {
						this.processEngine.getRuntimeService().setVariables(
								bpmnProcess.getProcessInstanceId(), param);
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(bpmnProcess
										.getProcessDefinitionId(),
										bpmnProcess.getProcessInstanceId(),
										bpmnProcess.getTaskId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							if (!("".equals(userStr))) {
								list.add(userStr.split(",")[i]);
							}
						}
						BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("processDefinitionId", task
								.getProcessDefinitionId());
						map.put("taskKey", destinationActivityImpl.getId());
						bpmnTaskExtend = this.bpmnTaskExtendDao
								.selectTaskExtendByProDefIdAndTaskKey(map);
						if ((bpmnTaskExtend != null)
								&& (bpmnTaskExtend.getCandidateGroup() != null)
								&& (!("".equals(bpmnTaskExtend
										.getCandidateGroup())))) {
							String candidateGroup = bpmnTaskExtend
									.getCandidateGroup();
							String[] split = candidateGroup.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}
					}
					String InputDataKey = "countersignList";
					param.put(destinationActivityImpl.getId() + "_"
							+ InputDataKey, list);
				}
			}

			if ("inclusiveGateway".equals(destinationActivityImpl
					.getProperty("type"))) {
				Map<String, Object> subProcessMultipleInstancesNumberMap = new HashMap<String, Object>();
				List<PvmTransition> inclusiveGatewayOutgoingTransitions = destinationActivityImpl
						.getOutgoingTransitions();
				for (PvmTransition pvmTransition : inclusiveGatewayOutgoingTransitions) {
					if ("subProcess".equals(pvmTransition.getDestination()
							.getProperty("type"))) {
						String conditionText = (String) pvmTransition
								.getProperty("conditionText");

						SimpleContext context = new SimpleContext();
						ExpressionFactory factory = new ExpressionFactoryImpl();
						if ((null != conditionText)
								&& (!"".equals(conditionText))) {
							if ((!(param.isEmpty())) && (param.size() > 0)) {
								Iterator<String> iterator = param.keySet()
										.iterator();
								while (iterator.hasNext()) {
									String key = iterator.next();
									Object obj = param.get(key);
									if (null != obj) {
										context.setVariable(key, factory
												.createValueExpression(obj, obj
														.getClass()));
										if ((key.contains("H___Q"))
												|| ("bpmnTransitionId".equals(key))) {
											continue;
										}
										if (!(key.toLowerCase().equals(key))) {
											context
													.setVariable(
															key.toLowerCase(),
															factory
																	.createValueExpression(
																			obj,
																			obj
																					.getClass()));
										}
										if (key.toUpperCase().equals(key)) {
											continue;
										}
										context
												.setVariable(
														key.toUpperCase(),
														factory
																.createValueExpression(
																		obj, obj
																				.getClass()));
									}
								}

							}

							try {
								ValueExpression e = factory
										.createValueExpression(context,
												conditionText, boolean.class);
								if (((Boolean) e.getValue(context))
										.booleanValue()) {
									List<String> list = new ArrayList<String>();
									String userStr = this.candidateUsersService
											.getCandidateUserByTaskKeyAndUserId(
													task
															.getProcessDefinitionId(),
													task
															.getProcessInstanceId(),
													task.getId(),
													bpmnExecutionInfo
															.getUserId(),
													bpmnExecutionInfo
															.getTicketId(),
													pvmTransition
															.getDestination()
															.getId(), false);
									for (int i = 0; i < userStr.split(",").length; ++i) {
										list.add(userStr.split(",")[i]);
									}
									subProcessMultipleInstancesNumberMap.put(
											pvmTransition.getDestination()
													.getId()
													+ "_"
													+ "subProcessList", list);
								}
							} catch (Exception e) {
							}
						} else {
							List<String> list = new ArrayList<String>();
							String userStr = this.candidateUsersService
									.getCandidateUserByTaskKeyAndUserId(task
											.getProcessDefinitionId(),
											task.getProcessInstanceId(), task
													.getId(), bpmnExecutionInfo
													.getUserId(),
											bpmnExecutionInfo.getTicketId(),
											pvmTransition.getDestination()
													.getId(), false);
							for (int i = 0; i < userStr.split(",").length; ++i) {
								list.add(userStr.split(",")[i]);
							}
							subProcessMultipleInstancesNumberMap.put(
									pvmTransition.getDestination().getId()
											+ "_" + "subProcessList", list);
						}
					}
				}
				param.putAll(subProcessMultipleInstancesNumberMap);
			}
			BpmnTicket bpmnTicket = new BpmnTicket();
			bpmnTicket.setTicketId(bpmnExecutionInfo.getTicketId());
			bpmnTicket.setBpmnType(bpmnExecutionInfo.getBpmnType());
			BpmnTemplateDef bpmnTemplateDef = null;
			String deploymentId = "";
			bpmnTemplateDef = this.bpmnTemplateDefDao
					.selectTemplateDefByTickAndCategory(bpmnTicket);
			byte[] c = bpmnTemplateDef.getContentBytes();
			String contentBytesStr = "";
			String completeConditionType = "";
			String negativeSequence = "";
			String currentTaskKey = "";

			List<Map<String, Object>> countersignList = new ArrayList();
			try {
				contentBytesStr = new String(c, "GBK");
				JSONObject json = JSONObject.fromObject(contentBytesStr);
				Set keys = json.keySet();

				for (Object k : keys) {
					Object v = json.get(k);
					if (k.equals("nodes")) {
						JSONObject jsonObj = JSONObject.fromObject(v
								.toString());
						Set nodekeys = jsonObj.keySet();
						for (Object knode : nodekeys) {
							Map<String, String> vnode = (Map<String, String>) jsonObj
									.get(knode);
							String type = vnode.get("type").toString();
							if (type.equals("Countersign")) {
								Map<String, Object> map = new HashMap<String, Object>();

								currentTaskKey = knode.toString();

								JSONObject jsonExtend = JSONObject
										.fromObject(vnode.get("extendConfig"));
								JSONObject jsonGeneral = JSONObject
										.fromObject(vnode.get("general"));
								completeConditionType = jsonGeneral.get(
										"completeConditionType").toString();
								negativeSequence = jsonExtend.get("negativeSequence")
										.toString();

								map.put("completeConditionType",
										completeConditionType);
								map.put("negativeSequence", negativeSequence);
								map.put("currentTaskKey", currentTaskKey);
								countersignList.add(map);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if ((countersignList != null)
					&& (countersignList.size() > 0)
					&& !(task.getProcessInstanceId().equals(task.getExecutionId()))) {
				for (Map<String, Object> map : countersignList) {
					if (map.get("currentTaskKey").equals(
							task.getTaskDefinitionKey())
							&& ("oneVoteVeto".equals(map
									.get("completeConditionType")))
							&& (param.get("bpmnTransitionId").equals(map
									.get("negativeSequence")))) {
						Integer a = (Integer) this.processEngine
								.getRuntimeService().getVariable(executionId,
										"nrOfInstances");
						param.put("nrOfCompletedInstances", a);
					}

				}

			}

			taskService.setVariablesLocal(bpmnProcess.getTaskId(), param);

			boolean isSubprocessTask = false;
			String completeBeforeTaskExecId = "";
			String procInstId = "";
			Task completeBeforeTask = taskService.createTaskQuery()
					.taskId(bpmnProcess.getTaskId()).singleResult();
			if (!(completeBeforeTask.getExecutionId().equals(completeBeforeTask
					.getProcessInstanceId()))) {
				isSubprocessTask = true;
				completeBeforeTaskExecId = completeBeforeTask.getExecutionId();
				procInstId = completeBeforeTask.getProcessInstanceId();
			}

			taskService.complete(bpmnProcess.getTaskId(), param);

			if (isSubprocessTask) {
				String subprocessTaskOfSubExecIds = "";
				RuntimeService runtimeService = this.processEngine
						.getRuntimeService();
				ExecutionQuery executionQueryParentId = runtimeService
						.createExecutionQuery()
						.parentId(completeBeforeTaskExecId);
				if (executionQueryParentId.count() == 1L) {
					Execution subprocessExecution = executionQueryParentId
							.singleResult();
					String subprocessExecutionId = subprocessExecution.getId();
					List<Execution> list = runtimeService
							.createExecutionQuery().parentId(
									subprocessExecutionId).list();
					for (Execution execution : list) {
						ExecutionQuery childExecutionQuery = runtimeService
								.createExecutionQuery().parentId(
										execution.getId());
						if (childExecutionQuery.count() == 1L) {
							if ("".equals(subprocessTaskOfSubExecIds)) {
								subprocessTaskOfSubExecIds = childExecutionQuery
										.singleResult().getId();
							} else {
								subprocessTaskOfSubExecIds = subprocessTaskOfSubExecIds
										+ ","
										+ childExecutionQuery.singleResult()
												.getId();
							}

						}

					}
					if (!("".equals(subprocessTaskOfSubExecIds))) {
						runtimeService.setVariable(procInstId,
								"fireSubprocessExecId_"
										+ completeBeforeTaskExecId,
								subprocessTaskOfSubExecIds);
					}
				} else if ((executionQueryParentId.count() == 0L)
						&& (destinationActivityImpl.getId().startsWith("end"))
						&& (destinationActivityImpl.getParent().getId()
								.equals(bpmnProcess.getProcessDefinitionId()))) {
					if (!(completeBeforeTask.getTaskDefinitionKey()
							.startsWith("countersign"))) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("piId", procInstId);
						map.put("endTime", new Date());
						this.bpmnActHiProcinstDao
								.updateHIProcInstEndTimeByPiId(map);
					}
				}

			}

			ScopeImpl parent = destinationActivityImpl.getParent();
			String id = parent.getId();
			if ((destinationActivityImpl.getId().startsWith("end"))
					&& (((null == id) || (!(id.startsWith("subprocess")))))
					&& (pia != null)) {
				for (Map piIdAndActIdMap : pia) {
					ProcessDefinitionEntity def = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.processEngine
							.getRepositoryService())
							.getDeployedProcessDefinition((String) piIdAndActIdMap
									.get("PROC_DEF_ID_"));
					ExecutionEntity execution = (ExecutionEntity) this.processEngine
							.getRuntimeService().createProcessInstanceQuery()
							.processInstanceId(
									(String) piIdAndActIdMap.get("PROC_INST_ID_"))
							.singleResult();
					List<ActivityImpl> activitiList = def.getActivities();
					for (ActivityImpl activityImpl : activitiList) {
						if (activityImpl.getId().equals(
								piIdAndActIdMap.get("ACT_ID_"))) {
							List<PvmTransition> outTransitions = activityImpl
									.getOutgoingTransitions();
							for (PvmTransition tr : outTransitions) {
								PvmActivity ac = tr.getDestination();
								if ("callActivity".equals(ac
										.getProperty("type"))) {
									Map<String, String> params = new HashMap<String, String>();
									params
											.put("insId",
													(String) piIdAndActIdMap
															.get("PROC_INST_ID_"));
									params.put("bpmnSubTicketId",
											execution.getBusinessKey());
									this.bpmnActRuExecutionDao
											.updateBusinessKeybyInsID(params);
									this.bpmnActHiProcinstDao
											.updateHiBusinessKeybyInsID(params);
								}
							}
						}
					}
				}
			}

			if (destinationActivityImpl.getId().startsWith("callactivity")) {
				String insId = bpmnProcess.getProcessInstanceId();

				Map<String, String> params = new HashMap<String, String>();
				params.put("insId", insId);
				params.put("bpmnSubTicketId", bpmnExecutionInfo.getTicketId());
				this.bpmnActRuExecutionDao.updateBusinessKeybyInsID(params);
				this.bpmnActHiProcinstDao.updateHiBusinessKeybyInsID(params);
			}
			executionPostAction(bpmnProcess, destinationActivityImpl,
					taskService, bpmnExecutionInfo.getTicketId(),
					bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo
							.getUserId(), completeBeforeTask
							.getTaskDefinitionKey());
		}
		pr.setSuccess(true);
		pr.setMessage("流程实例流转成功");
		return pr;
	}

	/*
	 * Assigns candidate users and groups to the tasks that exist after a process instance moves to a
	 * destination activity. It covers countersign nodes, subprocesses, parallel and inclusive
	 * gateways, and the bpmnCandidateGroups / bpmnCandidateUsers overrides.
	 */

    /**
     * Steps run in a fixed order. The countersign step, the non-multi-instance subprocess end step
     * and a missing current task each return early, skipping everything after them.
     */
    @Override
    public void executionPostAction(BpmnProcess bpmnProcess, ActivityImpl destinationActivityImpl, TaskService taskService, String ticketId, String bpmnType, String currentUserId, String hiTaskDefinitionKey) {
        RuntimeService runtimeService = processEngine.getRuntimeService();
        HistoryService historyService = processEngine.getHistoryService();

        List<Task> tasksTmp = taskService.createTaskQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
        // tasks is the same list object as tasksTmp, so every removeAll below also changes
        // tasksTmp. Entries are ordered newest-created first.
        List<Task> tasks = tasksTmp;

        Task currentTask = null;
        List<String> taskKeys = new ArrayList();
        String variableName = "lastInstanceExceIdAndOtherTaskIds";

        // 目标节点是子流程时，只保留子流程内部节点的任务
        if (null != destinationActivityImpl && destinationActivityImpl.getId().startsWith("subprocess") && destinationActivityImpl.getActivities() != null) {
            for (ActivityImpl taskActivityImpl : destinationActivityImpl.getActivities()) {
                taskKeys.add(taskActivityImpl.getId());
            }

            List<Task> taskListTemp = new ArrayList<Task>();
            for (Task task : tasks) {
                if (!taskKeys.contains(task.getTaskDefinitionKey())) {
                    taskListTemp.add(task);
                }
            }
            if (taskListTemp.size() > 0) {
                tasks.removeAll(taskListTemp);
            }
        }

        //多实例会签节点的处理人处理
        if (tasks != null && tasks.size() > 0) {
            // Being first in the newest-first order, this is the most recently created task of the
            // instance.
            Task countersignTask = tasks.get(0);
            //多实例会签任务变量处理
            Object variable = runtimeService.getVariable(countersignTask.getProcessInstanceId(), "countersignVariable");
            if (null != variable) {
                String message = variable.toString();
                taskService.setVariableLocal(countersignTask.getId(), "countersignVariable", message);
                runtimeService.removeVariable(countersignTask.getProcessInstanceId(), "countersignVariable");
            }


            if (countersignTask.getTaskDefinitionKey().startsWith("countersign")) {
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnTransitionId");
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnCandidateGroups");
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnCandidateUsers");
                if (hiTaskDefinitionKey != null) {// 会签根据会签节点id_countersignList设置的会签成员处理
                    // Requires destinationActivityImpl and its parent to be non-null. The parent
                    // must contain the countersign activity, and that activity must carry a
                    // multiInstance property.
                    ActivityImpl countersignActivity = destinationActivityImpl.getParent().findActivity(countersignTask.getTaskDefinitionKey());
                    boolean isSequential = countersignActivity.getProperty("multiInstance").equals("sequential");
                    // For a node "countersign1" this reads the variable
                    // "countersign1_countersignList".
                    String tempKey = new StringBuilder().append(countersignTask.getTaskDefinitionKey()).append("_").append("countersignList").toString();
                    List<String> userListOrGroup = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), tempKey);
                    if (isSequential) {// 顺序会签
                        // The next member is the entry of the new task's own instance (the
                        // multi-instance element variable personAssigenmnet).
                        if (userListOrGroup != null && userListOrGroup.size() > 0) {
                            String entry = (String) taskService.getVariable(countersignTask.getId(), "personAssigenmnet");
                            if (entry.startsWith("group:")) {
                                // An entry "group:abc" becomes candidate group "abc", the text
                                // after the first colon; any other entry is taken as a user id.
                                String groupId = entry.substring(entry.indexOf(":") + 1);
                                taskService.addCandidateGroup(countersignTask.getId(), groupId);
                            } else {
                                taskService.addCandidateUser(countersignTask.getId(), entry);
                            }
                        }
                    } else {
                        // 并行会签
                        if (!hiTaskDefinitionKey.startsWith("countersign") || !countersignTask.getTaskDefinitionKey().equals(hiTaskDefinitionKey)) {
                            // Each vote task gets the entry of its own instance (personAssigenmnet).
                            if (userListOrGroup != null && userListOrGroup.size() > 0 && tasks.size() <= userListOrGroup.size()) {
                                for (int i = 0; i < tasks.size(); i++) {
                                    Task task = tasks.get(i);
                                    String entry = (String) taskService.getVariable(task.getId(), "personAssigenmnet");
                                    if (entry.startsWith("group:")) {
                                        taskService.addCandidateGroup(task.getId(), entry.substring(entry.indexOf(":") + 1));
                                    } else {
                                        taskService.addCandidateUser(task.getId(), entry);
                                    }
                                }
                            }
                        }


                    }
                }
                // Every countersign task ends the method here, whether or not hiTaskDefinitionKey
                // is set. None of the subprocess, gateway or override handling below applies to
                // it.
                return;
            }
        }
        // 多实例会签任务处理人处理结束

        for (Task task : tasks) {
            // The loop stops at the first task, newest first, that has the destination's key or
            // runs on the root execution (execution id equals process instance id). An exclusive
            // gateway destination takes the very first task. From here on, destinationActivityImpl
            // must be non-null.
            if (task.getTaskDefinitionKey().equals(destinationActivityImpl.getId())) {
                currentTask = task;
                break;
            } else if (destinationActivityImpl.getActivityBehavior() instanceof ExclusiveGatewayActivityBehavior) {
                currentTask = task;
                break;
            } else {
                if (task.getExecutionId().equals(task.getProcessInstanceId())) {
                    currentTask = task;
                    break;
                }
            }
        }


        // 子流程任务分配处理
        // 子流程结束节点之后的任务添加处理人
        boolean isCompleteSubprocessMultiInstance = true;

        // Matches an end event directly inside a subprocess: its id contains "endevent" and its
        // parent's id starts with "subprocess".
        if (destinationActivityImpl.getId().contains("endevent") && destinationActivityImpl.getParent() != null && destinationActivityImpl.getParent().getId().startsWith("subprocess")) {

            ActivityImpl parentActivity = destinationActivityImpl.getParentActivity();
            for (Task task : tasks) {
                // Unboxing a missing nrOfCompletedInstances or nrOfInstances throws, so a task
                // outside a multi-instance subprocess lands in the catch block, which is the
                // non-multi-instance path. Any other failure in this block also lands there, such
                // as a missing task extend row or processor JSON that cannot be read.
                try {
                    int completeCounter = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");
                    int instanceOfNumbers = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfInstances");

                    // 子流程为顺序的多实例
                    if (parentActivity.getProperty("multiInstance").equals("sequential")) {
                        // 子流程的多实例处理
                        int completeCounter1 = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");
                        // For parent "subprocess2" this reads "subprocess2_subProcessList".
                        // Sequential instance n takes entry n, counted by completed instances.
                        List<String> userListOrGroup = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(parentActivity.getId()).append("_").append("subProcessList").toString());

                        // 获取子流程节点的处理方式
                        String variable = null;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
                        map.put("taskKey", destinationActivityImpl.getParent().getId());
                        BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                        String tempProcessor = bpmnTaskExtend.getProcessor();
                        List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper().readValue(tempProcessor, TypeFactory.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
                        }));
                        // Only the first processor entry decides. Type "1" or "2" treats entries
                        // as groups and "3" as users; any other type falls back to the "group:"
                        // prefix rule.
                        String tempType = bpmnProcessorlist.get(0).getType();
                        if (tempType.equals("2") || tempType.equals("1")) {
                            variable = "isGroup";
                        } else if (tempType.equals("3")) {
                            variable = "isUser";
                        }

                        if (null != userListOrGroup && userListOrGroup.size() > 0 && tasks.size() <= userListOrGroup.size()) {
                            if (variable != null && variable.equals("isUser")) {
                                taskService.addCandidateUser(task.getId(), userListOrGroup.get(completeCounter1));
                            } else if (variable != null && variable.equals("isGroup")) {
                                taskService.addCandidateGroup(task.getId(), userListOrGroup.get(completeCounter1));
                            } else {
                                String groupNext = userListOrGroup.get(completeCounter1);
                                if (groupNext.startsWith("group:")) {
                                    taskService.addCandidateGroup(task.getId(), groupNext.substring(groupNext.indexOf(":") + 1));
                                } else {
                                    taskService.addCandidateUser(task.getId(), groupNext);
                                }

                            }


                        }

                        // 子流程为并行的多实例
                    } else {


                        // 还有未完成的实例
                        if (completeCounter + 1 <= instanceOfNumbers) {
                            String otherTaskIds = "";
                            for (Task task1 : tasks) {
                                if (!task.getId().equals(task1.getId())) {
                                    otherTaskIds += "," + task1.getId();
                                }
                            }
                            // Stores this task's execution id followed by the other task ids, e.g.
                            // "e5,t7,t9".
                            runtimeService.setVariable(task.getProcessInstanceId(), variableName, task.getExecutionId() + otherTaskIds);
                            isCompleteSubprocessMultiInstance = false;
                        }

                        if (isCompleteSubprocessMultiInstance) {
                            String lastInstanceExceIdAndOtherTaskIds = (String) runtimeService.getVariable(task.getProcessInstanceId(), variableName);
                            if (lastInstanceExceIdAndOtherTaskIds == null && "".equals(lastInstanceExceIdAndOtherTaskIds)) {
                                continue;
                            }
                            // Element 0 is the recorded execution id; the remaining elements are
                            // the task ids recorded beside it.
                            String[] split = lastInstanceExceIdAndOtherTaskIds.split(",");
                            List<String> otherTaskIdList = new ArrayList<String>();
                            for (int i = 1; i < split.length; i++) {
                                otherTaskIdList.add(split[i]);
                            }

                            // A task that is not among the recorded ids clears the record and ends
                            // the check for the rest of the loop.
                            if (!otherTaskIdList.contains(task.getId())) {
                                runtimeService.removeVariable(task.getProcessInstanceId(), variableName);
                                isCompleteSubprocessMultiInstance = false;
                                int nrOfCompletedInstances = (int) runtimeService.getVariable(split[0], "nrOfCompletedInstances");
                                int nrOfInstances = (int) runtimeService.getVariable(split[0], "nrOfInstances");

                            }
                        }

                    } // 子流程并行多实例结束
                } catch (Exception e) {
                    boolean toBeAllUser = false;
                    if (null != destinationActivityImpl.getParent()) {
                        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
                        bpmnTaskExtend.setProcessDefinitionId(bpmnProcess.getProcessDefinitionId());
                        bpmnTaskExtend.setTaskKey(destinationActivityImpl.getParent().getId());
                        bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                        // toBeAllUser comes from the task extend row of the enclosing subprocess
                        // node, not of the task itself.
                        if (null != bpmnTaskExtend && bpmnTaskExtend.isToBeAllUser()) {
                            toBeAllUser = true;
                        }
                    }

                    // 没有多实例
                    boolean hasHistoryUser = false;
                    // Finished tasks come newest end time first, so the first match on the same
                    // key is the latest completion of this node.
                    List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().desc().list();
                    for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
                        // 当前节点的key和历史的key相等。则将历史记录的办理人添加为当前任务的处理人
                        if (task.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())) {
                            hasHistoryUser = true;
                            if (toBeAllUser) {
                                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), null, ticketId, task.getTaskDefinitionKey(), false);
                                // The service result is a comma-separated list of user ids; each
                                // piece becomes a candidate user.
                                for (int i = 0; i < userStr.split(",").length; i++) {
                                    taskService.addCandidateUser(task.getId(), userStr.split(",")[i]);
                                }
                            } else {
                                // Without toBeAllUser, only the assignee of that latest completion
                                // becomes a candidate.
                                taskService.addCandidateUser(task.getId(), historicTaskInstance.getAssignee());
                            }
                            break;
                        }
                    }

                    // When this node has no earlier completion, candidates come from the service
                    // instead.
                    if (!hasHistoryUser) {
                        String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), null, ticketId, task.getTaskDefinitionKey(), false);
                        for (int i = 0; i < userStr.split(",").length; i++) {
                            taskService.addCandidateUser(task.getId(), userStr.split(",")[i]);
                        }
                    }

                    runtimeService.removeVariable(task.getExecutionId(), "isUserOrGroupFlag");
                    // This returns from the whole method after the first task handled here. Later
                    // tasks in the loop, the gateway branches and the current-task candidate setup
                    // below do not run.
                    return;
                }

            }

        }// 子流程添加处理人业务逻辑结束


        // 如果是子流程
        if (destinationActivityImpl.getId().startsWith("subprocess")) {
            List<String> list = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(destinationActivityImpl.getId()).append("_").append("subProcessList").toString());
            // The text "null" is treated like a missing value in the check below.
            String personnelAllocationTypeKey = (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), "freeProcessPersonnelAllocationTypeKey");
            // Entry i goes to task i, newest task first, so the list needs at least as many
            // entries as there are tasks. Otherwise assignment is handed to
            // multiSubProcessAddCandidateUsers.
            if (null != list && list.size() > 0 && tasks.size() <= list.size()) {
                List<String> executionIdSubList = new ArrayList<String>();
                for (int i = 0; i < tasks.size(); i++) {
                    Task task = tasks.get(i);
                    executionIdSubList.add(task.getExecutionId());
                    if (personnelAllocationTypeKey != null && !"".equals(personnelAllocationTypeKey) && !"null".equals(personnelAllocationTypeKey)) {
                        List<String> listTemp = new ArrayList<String>();
                        listTemp.add(list.get(i));
                        // Each entry is resolved on its own, wrapped in a one-element list.
                        List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp, personnelAllocationTypeKey);
                        if (seniorProcessor != null && seniorProcessor.size() > 0) {
                            for (String candidateUser : seniorProcessor) {
                                taskService.addCandidateUser(task.getId(), candidateUser);
                            }
                        }
                    } else {
                        String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), list.get(i), ticketId, task.getTaskDefinitionKey(), true);
                        String isUserOrGroupFlag = (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), "isUserOrGroupFlag");
                        if (!"".equals(userStr) && userStr.length() > 0) {
                            for (int j = 0; j < userStr.split(",").length; j++) {
                                taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                            }

                            showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));

                        } else if (("".equals(userStr) || userStr == null) && ("".equals(isUserOrGroupFlag) || isUserOrGroupFlag == null)) {
                            if (list.get(i).startsWith("group:")) {
                                taskService.addCandidateGroup(task.getId(), list.get(i).substring(list.get(i).indexOf(":") + 1));
                            } else {
                                taskService.addCandidateUser(task.getId(), list.get(i));
                            }

                        } else if ((!"".equals(userStr) && userStr != null || isUserOrGroupFlag != null && !"".equals(isUserOrGroupFlag))) {
                            if (isUserOrGroupFlag.equals("isUser")) {
                                taskService.addCandidateUser(task.getId(), list.get(i));
                                showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));
                            } else if (isUserOrGroupFlag.equals("isGroup")) {
                                taskService.addCandidateGroup(task.getId(), list.get(i));
                                showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));
                            }
                        }
                    }
                }

                // The execution ids of all assigned tasks are stored locally on the grandparent of
                // the first task's execution. This happens only when both parent levels exist.
                Execution execution = runtimeService.createExecutionQuery().executionId(tasks.get(0).getExecutionId()).singleResult();
                if (execution.getParentId() != null) {
                    Execution executionParent = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();
                    if (executionParent.getParentId() != null) {
                        runtimeService.setVariableLocal(executionParent.getParentId(), "subProcessExecutionId", executionIdSubList);
                    }
                }

            } else {
                multiSubProcessAddCandidateUsers(ticketId, destinationActivityImpl, tasks, personnelAllocationTypeKey, list, bpmnProcess);

            }
        }

        //如果目标节点是一个并行网关
        if (destinationActivityImpl.getId().startsWith("parallelgateway")) {

            List<String> userListOrGroup1;
            for (Task task : tasks) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("processDefinitionId", task.getProcessDefinitionId());
                map.put("taskKey", task.getTaskDefinitionKey());
                BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                // A task extend row must exist for every task key; the result is added as user
                // ids.
                userListOrGroup1 = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), task.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, task.getTaskDefinitionKey(), currentUserId);
                List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());

                // A task without identity links gets every resolved user. With links,
                // addCandidateUser runs once per user and link comparison, so the same user can be
                // added several times.
                if (identityLinksForTask != null && identityLinksForTask.size() > 0) {
                    if (null != userListOrGroup1 && userListOrGroup1.size() > 0) {
                        for (String userId : userListOrGroup1) {
                            for (IdentityLink identityLink : identityLinksForTask) {
                                String userId2 = identityLink.getUserId();
                                if (null != userId && !userId2.equals(userId)) {
                                    taskService.addCandidateUser(task.getId(), userId);
                                }
                                String groupId = identityLink.getGroupId();
                                if (groupId != null) {
                                    UserQuery memberOfGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId);
                                    List<User> listUserInGroup = memberOfGroup.list();
                                    for (User user : listUserInGroup) {
                                        if (user.getId() != userId) {
                                            taskService.addCandidateUser(task.getId(), userId);
                                        }
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // Here the resolved list must be non-null.
                    for (String userId : userListOrGroup1) {
                        taskService.addCandidateUser(task.getId(), userId);
                    }

                }
            }

        }


        // 如果目标节点是一个包容性网关,

        if (destinationActivityImpl.getId().startsWith("inclusivegateway")) {
            // Each outgoing branch is handled by its destination. Subprocess branches contribute
            // their "<id>_subProcessList" entries, while task branches get candidates at once.
            List<PvmTransition> outgoingTransitions = destinationActivityImpl.getOutgoingTransitions();
            List<String> list = null;// 子流程的处理人
            List<String> userListOrGroup;
            List<Task> tasksCommon = new ArrayList<Task>();// 普通流程节点的任务
            List<Task> tasksSubprocess = new ArrayList<Task>();// 子流程节点的任务

            for (PvmTransition pvmTransition : outgoingTransitions) {
                String destinationActivityImplId = pvmTransition.getDestination().getId();

                // 子流程处理

                if (destinationActivityImplId.startsWith("subprocess")) {
                    List<String> list1 = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(destinationActivityImplId).append("_").append("subProcessList").toString());

                    if (null == list || list.size() == 0) {
                        // The first non-empty list is taken, and entries of later subprocess
                        // branches are appended after it in transition order.
                        list = list1;
                    } else {
                        if (list1 != null) {
                            list.addAll(list1);
                        }

                    }
                } else {
                    for (Task task : tasks) {
                        if (task.getTaskDefinitionKey().equals(destinationActivityImplId)) { // 包容网关包含普通任务直接动态添加处理人
                            tasksCommon.add(task);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("processDefinitionId", task.getProcessDefinitionId());
                            map.put("taskKey", task.getTaskDefinitionKey());
                            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            userListOrGroup = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), task.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, task.getTaskDefinitionKey(), currentUserId);
                            List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());

                            if (identityLinksForTask != null && identityLinksForTask.size() > 0) {
                                if (null != userListOrGroup && userListOrGroup.size() > 0) {
                                    for (String userId : userListOrGroup) {
                                        for (IdentityLink identityLink : identityLinksForTask) {
                                            String userId2 = identityLink.getUserId();
                                            if (null != userId && !userId2.equals(userId)) {
                                                taskService.addCandidateUser(task.getId(), userId);
                                            }
                                            String groupId = identityLink.getGroupId();
                                            if (groupId != null) {
                                                UserQuery memberOfGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId);
                                                List<User> listUserInGroup = memberOfGroup.list();
                                                for (User user : listUserInGroup) {
                                                    if (user.getId() != userId) {
                                                        taskService.addCandidateUser(task.getId(), userId);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            } else {
                                for (String userId : userListOrGroup) {
                                    taskService.addCandidateUser(task.getId(), userId);
                                }

                            }
                        }
                    }
                }
            }

            if (null != tasksCommon && tasksCommon.size() > 0) {
                // tasksSubprocess is tasks itself minus the ordinary-branch tasks, so this removal
                // also shrinks tasks and tasksTmp.
                tasks.removeAll(tasksCommon);
                tasksSubprocess = tasks;
            } else {
                tasksSubprocess = tasks;
            }
            // 子流程动态添加处理人
            if (null != list && list.size() > 0 && tasksSubprocess.size() <= list.size()) {
                for (int i = 0; i < tasksSubprocess.size(); i++) {
                    Task task = tasksSubprocess.get(i);
                    String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), list.get(i), ticketId, task.getTaskDefinitionKey(), true);
                    if (!"".equals(userStr) && userStr.length() > 0) {
                        for (int j = 0; j < userStr.split(",").length; j++) {
                            taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                        }

                    }
                }
            }
        }


        // Without a current task, the routing variables are cleared on the first execution the
        // query returns, and no candidates change.
        if (currentTask == null) {
            // 没有找到当前任务时，清除第一个执行上的流转变量
            List<Execution> executionList = runtimeService.createExecutionQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).list();
            if (executionList.size() > 0) {
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnTransitionId");
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnCandidateGroups");
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnCandidateUsers");
            }
            return;
        }

        //get taskId from currentTask
        String taskId = currentTask.getId();

        // remove value for no use
        taskService.removeVariable(taskId, "bpmnTransitionId");

        //get bpmnCandidateGroups value
        String candidateGroups = String.valueOf(taskService.getVariable(taskId, "bpmnCandidateGroups"));
        //get bpmnCandidateUsers value
        String candidateUsers = String.valueOf(taskService.getVariable(taskId, "bpmnCandidateUsers"));

        boolean isCandidateGroups = false;
        boolean isCandidateUsers = false;
        if (!"null".equals(candidateGroups) && candidateGroups.length() > 0) {
            taskService.removeVariable(taskId, "bpmnCandidateGroups");
            isCandidateGroups = true;
        }
        if (!"null".equals(candidateUsers) && candidateUsers.length() > 0) {
            taskService.removeVariable(taskId, "bpmnCandidateUsers");
            isCandidateUsers = true;
        }

        // With no override variables, candidates come from the node's task extend configuration.
        if (!isCandidateGroups && !isCandidateUsers) {//normal setting
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", currentTask.getProcessDefinitionId());
            map.put("taskKey", currentTask.getTaskDefinitionKey());
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            List<String> userListOrGroup = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), currentTask.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, currentTask.getTaskDefinitionKey(), currentUserId);


            //add the node processors as candidate users
            if (null != userListOrGroup) {
                for (String userId : userListOrGroup) {
                    taskService.addCandidateUser(taskId, userId);
                }
            }

        } else {//use another candidate setting (priority)
            // Override: every existing group and user link of the task is deleted through the DAO
            // first, so only the listed groups and users remain.
            List<IdentityLink> identityLinkSet = taskService.getIdentityLinksForTask(taskId);


            //delete the existing group and user links of the task through the dao
            int rowNum = -1;
            for (IdentityLink identityLink : identityLinkSet) {
                if (identityLink.getGroupId() != null) {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("taskId", taskId);
                    param.put("groupId", identityLink.getGroupId());
                    rowNum = bpmnActRuIdentityLinkDao.deleteCandidateGroup(param);
                }
                if (identityLink.getUserId() != null) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("taskId", taskId);
                    param.put("userId", identityLink.getUserId());
                    rowNum = bpmnActRuIdentityLinkDao.deleteCandidateUser(param);
                }

                this.LOGGER.debug("rowNum:{}", Integer.valueOf(rowNum));
            }

            //add candidate groups to candidate if have any value
            if (isCandidateGroups) {
                // The value is split on commas without trimming: "g1,g2" gives g1 and g2, but "g1,
                // g2" gives " g2".
                String[] candidateGroupArray = candidateGroups.split(",");
                for (String candidateGroup : candidateGroupArray) taskService.addCandidateGroup(taskId, candidateGroup);
            }

            //add candidate users to candidate if have any value
            if (isCandidateUsers) {
                String[] candidateUserArray = candidateUsers.split(",");
                for (String candidateUser : candidateUserArray) taskService.addCandidateUser(taskId, candidateUser);
            }
        }
    }

    /**
     * This handles a task in a multi-instance subprocess whose completion condition marks it as
     * non-waiting. The first instance to reach the end event sends the flow back to the assignee
     * of the node before the subprocess.
     */
    private ProcessResult<String> subProcessChangeToMainProcess(Task task,BpmnProcess bpmnProcess,BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<String> pr = new ProcessResult<String>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ProcessDefinition processDefinition = processEngine.getRepositoryService().createProcessDefinitionQuery()
                .processDefinitionId(bpmnProcess.getProcessDefinitionId()).singleResult();//  获取流程定义引擎对象。

        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinition.getId());//获取模型对象。
        // Only the first process in the deployed model is searched.
        org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);//获取一个BPMN process元素。
        Collection<FlowElement> flowElements = process.getFlowElements();
        boolean isParallelNotWaitting = false;

        // 查询当前任务节点的详情
        ReadOnlyProcessDefinition readOnlyProcessDefinition = ((RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(task.getProcessDefinitionId());;
        // The task must sit inside a subprocess; its parent activity is compared with the
        // subprocess ids below.
        ActivityImpl currentActivity = (ActivityImpl) readOnlyProcessDefinition.findActivity(task.getTaskDefinitionKey());//查找流程元素节点
        ActivityImpl currentActivityOfParentActivity = currentActivity.getParentActivity();//获取当前节点元素的父节点元素
        //迭代节点流程元素list
        for(FlowElement flowElement : flowElements){
            // 非等待的结束的子流程
            if(flowElement instanceof SubProcess && flowElement.getId().equals(currentActivityOfParentActivity.getId())){
                MultiInstanceLoopCharacteristics loopCharacteristics = ((SubProcess)flowElement).getLoopCharacteristics();
                String completionCondition = loopCharacteristics.getCompletionCondition();
                // The completion condition is matched as literal text, so only a subprocess
                // declared with exactly this expression, spacing included, takes the early-return
                // path; any other condition leaves the method returning pr untouched.
                if("${nrOfCompletedInstances/nrOfInstances == 2}".equals(completionCondition)){
                    isParallelNotWaitting = true;
                    break;
                }
            }
        }

        if(isParallelNotWaitting){
            // This value is read on the task's own execution and must exist, since toString is
            // called on it.
            Object variable = runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");//得到任务节点run_time环节处
            String variableString = variable.toString();
            ActivityImpl destinationActivityImpl = this.queryDestinationPvmActivity(bpmnProcess);//查询任务流程节点model对象
            ActivityImpl parentActivity = destinationActivityImpl.getParentActivity();//获取子流程父节点
            Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();//获取当前执行导航对象
            Execution parentExecution = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();//获取执行父导航对象
            // The marker key is the subprocess id plus the grandparent execution id; if nothing is
            // found under that key, the parent execution id is tried as well.
            Object firstSubProcInst = runtimeService.getVariable(task.getProcessInstanceId(),
                    parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getParentId());//获取当前子流程
            if(firstSubProcInst==null){
                    firstSubProcInst = runtimeService.getVariable(task.getProcessInstanceId(),
                            parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getId());
            }
            // 是否为第一个结束的子流程
                // 退回上级主流程
                if("endEvent".equals(destinationActivityImpl.getProperty("type")) && "0".equals(variableString) && firstSubProcInst==null){ //- 结束事件
                    List<HistoricVariableInstance> list = processEngine.getHistoryService().createHistoricVariableInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
                    Map<String,Object> param = null;
                    for(HistoricVariableInstance historicVariableInstance : list){
                        HistoricVariableInstanceEntity historicVariableInstanceEntity = (HistoricVariableInstanceEntity) historicVariableInstance;
                        if(historicVariableInstanceEntity.getName().equals("nrOfInstances")){
                            param = new HashMap<>();
                            // The counts are read from history as text and written back raised, to
                            // both the runtime and the history variable tables. For example,
                            // nrOfInstances "3" becomes "5", and nrOfActiveInstances "2" becomes
                            // "3" at line 127. Text that is not a number throws
                            // NumberFormatException here.
                            int valueTemp = Integer.valueOf(historicVariableInstanceEntity.getTextValue());//结束事件节点值处理默认+2
                            param.put("executionId",historicVariableInstanceEntity.getExecutionId());
                            param.put("variableName","nrOfInstances");
                            param.put("variableValue", String.valueOf(valueTemp + 2));
                            // 修改变量
                            bpmnActRuExecutionDao.updateRuVariableByExecutionIdAndVariableName(param);
                            bpmnActRuExecutionDao.updateHiVariableByExecutionIdAndVariableName(param);
                        }
                        if(historicVariableInstanceEntity.getName().equals("nrOfActiveInstances")){
                            param = new HashMap<>();
                            int valueTemp = Integer.valueOf(historicVariableInstanceEntity.getTextValue());//结束事件节点值处理默认+1
                            param.put("executionId",historicVariableInstanceEntity.getExecutionId());
                            param.put("variableName","nrOfActiveInstances");
                            param.put("variableValue", String.valueOf(valueTemp + 1));
                            // 修改变量
                            bpmnActRuExecutionDao.updateRuVariableByExecutionIdAndVariableName(param);
                            bpmnActRuExecutionDao.updateHiVariableByExecutionIdAndVariableName(param);

                        }
                    }

                    //设置上级流程退回事件化标记
                    runtimeService.setVariable(task.getProcessInstanceId(),
                            parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getParentId(),1);
                    // 退回
                    try {
                        String destinationUserIds = "";
                        boolean flag = false;
                        // Tasks are sorted newest end time first, so for each source node the
                        // first match is its most recent assignee. Incoming transitions are
                        // checked in order, and the first source with any history wins.
                        List<HistoricTaskInstance> historicTaskInstanceList = processEngine.getHistoryService().createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).orderByHistoricTaskInstanceEndTime().desc().list();
                        List<PvmTransition> incomingTransitions = parentActivity.getIncomingTransitions();
                        for(int i = 0;i < incomingTransitions.size(); i++){
                            // 获取上级流程节点上一节点ID
                            String sourceId = incomingTransitions.get(i).getSource().getId();
                            // 获取上级流程节点上一人员
                            for(int j = 0; j < historicTaskInstanceList.size(); j++){
                                if(historicTaskInstanceList.get(j).getTaskDefinitionKey().equals(sourceId)){
                                    bpmnExecutionInfo.setDestinationKey(sourceId);
                                    destinationUserIds = historicTaskInstanceList.get(j).getAssignee();
                                    flag = true;
                                    break;
                                }
                            }
                            if(flag){
                                break;
                            }
                        }

                        // Only when an assignee was found is the end-event row written and the
                        // jump performed; otherwise pr keeps its initial state.
                        if(!"".equals(destinationUserIds)){

                            //插入退回结束事件信息到节点表
                            Map<String,Object> paramMap = new HashMap<>();
                            // The row id is a random UUID with its hyphens removed, which leaves
                            // 32 hex characters.
                            paramMap.put("id",UUID.randomUUID().toString().replace("-",""));
                            paramMap.put("piId",task.getProcessInstanceId());
                            paramMap.put("executionId",task.getExecutionId());
                            paramMap.put("pdId",processDefinition.getId());
                            paramMap.put("startTime",new Date());
                            // The end time is set one millisecond after the start time, so the
                            // inserted end-event row has a later end than start.
                            paramMap.put("endTime",new Date(new Date().getTime()+1));
                            paramMap.put("actId",destinationActivityImpl.getId());
                            paramMap.put("actName",(String) destinationActivityImpl.getProperty("name"));
                            paramMap.put("actType","endEvent");
                            bpmnActHiProcinstDao.insertHiActEndEventInfoFinishFirstSubProcess(paramMap);


                            pr = freeBpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, destinationUserIds, task.getId(), true);
                        }
                    } catch (BpmnException e) {
                        e.printStackTrace();
                    }

                }else{
                    // Every instance other than the first one to finish, or any destination that
                    // is not an end event, is reported as not successful.
                    pr.setSuccess(false);
                }
        }
        return pr;
    }


    /**
     * 针对多实例子流程任务进行候选人添加
     * @param userList 候选人（配置，之前设定）执行组或人
     */
    private void multiSubProcessAddCandidateUsers(String ticketId,ActivityImpl destinationActivityImpl,List<Task> taskList,String personnelAllocationTypeKey,List<String> userList,BpmnProcess bpmnProcess){

        List<Task> taskListTemp = new ArrayList<>();
        TaskService taskService = processEngine.getTaskService();
        RuntimeService runtimeService = processEngine.getRuntimeService();

        for(int i = 0;i<taskList.size();i++){
            Task taskTemp = taskList.get(i);
            List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(taskTemp.getId());
            // Only tasks that have no identity links yet get candidates, so tasks that were
            // already assigned are left as they are.
            if(identityLinksForTask==null || identityLinksForTask.size()<=0){
                taskListTemp.add(taskTemp);
            }
        }
        List<String> executionIdSubList = new ArrayList<>();
        for(int i = 0; i < taskListTemp.size(); i++){
            Task task = taskList.get(i);
            executionIdSubList.add(task.getExecutionId());
            // A blank key, or the literal text "null", means candidates are resolved per user or
            // group. Any other key goes through getSeniorProcessor.
            if(personnelAllocationTypeKey == null || "".equals(personnelAllocationTypeKey) || "null".equals(personnelAllocationTypeKey)) {
                //通过人员和岗位确定节点执行人{userList节点执行人id(userId),任务id(taskId)，流程定义id（processDefinitionId）}
                //执行组和人为：group:user_id形式
                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(),
                        bpmnProcess.getProcessInstanceId(),task.getId(), userList.get(i),ticketId,task.getTaskDefinitionKey(),true);
                String isUserOrGroupFlag =  (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(),"isUserOrGroupFlag");
                if (!"".equals(userStr) &&  userStr.length() > 0) {
                    // The resolved string may list several users separated by commas; each one
                    // becomes a candidate.
                    for (int j = 0; j < userStr.split(",").length; j++) {
                        taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                    }
                    //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                    this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                }else if(("".equals(userStr) || userStr==null) && ("".equals(isUserOrGroupFlag) || isUserOrGroupFlag == null)){
                    if (userList.get(i).startsWith("group:")) {
                        // The text after the first colon is the group id, for example "group:g1"
                        // gives "g1".
                        taskService.addCandidateGroup(task.getId(), userList.get(i).substring(userList.get(i).indexOf(":") + 1));

                    } else {
                        taskService.addCandidateUser(task.getId(), userList.get(i));
                    }
                }else if ((!"".equals(userStr) && userStr!=null)  || isUserOrGroupFlag==null || "".equals(isUserOrGroupFlag)){

                }else{
                    if (isUserOrGroupFlag.equals("isUser")){
                        taskService.addCandidateUser(task.getId(), userList.get(i));
                        //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                        this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                    }else if(isUserOrGroupFlag.equals("isGroup")){
                        taskService.addCandidateGroup(task.getId(), userList.get(i));
                        //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                        this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                    }
                }
            }else {
                List<String> listTemp = new ArrayList<>();
                listTemp.add(userList.get(i));
                List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp, personnelAllocationTypeKey);
                if(seniorProcessor != null && seniorProcessor.size() > 0){
                    for(String candidateUser : seniorProcessor){
                        taskService.addCandidateUser(task.getId(),candidateUser);
                    }
                }
            }
        }
        // taskList must not be empty. The list of child execution ids is stored locally on the
        // grandparent execution, and only when both ancestors exist.
        Execution execution = runtimeService.createExecutionQuery().executionId(taskList.get(0).getExecutionId()).singleResult();//当前执行流程
        if(execution.getParentId() != null){
            Execution executionParent = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();//获取父执行流程
            if(executionParent.getParentId() != null){
                runtimeService.setVariableLocal(executionParent.getParentId(),"subProcessExecutionId",executionIdSubList);//设置父执行流程的多实例子执行流程
            }
        }

    }

    /**
     * 多实例子流程显示审批抬头名称(标识为可签收执行组标记)
     * @param currentUserId 当前签署人id
     */
    private void showSubProcessTitle(ActivityImpl destinationActivityImpl,BpmnProcess bpmnProcess,List<String> userList,Task task,String currentUserId){
        // Only destinations whose id starts with "subprocess" get a header variable.
        if(destinationActivityImpl.getId().startsWith("subprocess")){
            HistoryService historyService = processEngine.getHistoryService();

            List<HistoricActivityInstance> historicActivityInstanceList = historyService.createHistoricActivityInstanceQuery()
                    .processInstanceId(bpmnProcess.getProcessInstanceId())
                    .orderByHistoricActivityInstanceStartTime().asc()
                    .orderByHistoricActivityInstanceStartTime().asc()
                    .list();
            List<HistoricActivityInstance> subProcessHistoricActivityList = new ArrayList<>();
            List<String> tempSubExecutionIdList = new ArrayList<>();

            String taskOfExecutionId = task.getExecutionId();
            // The same query object is reused; the second executionId call replaces the first
            // filter, which gives the grandparent of the task's execution.
            ExecutionQuery createExecutionQuery = processEngine.getRuntimeService().createExecutionQuery();
            String parentExecutionId = createExecutionQuery.executionId(taskOfExecutionId).singleResult().getParentId();
            String executionId1 = createExecutionQuery.executionId(parentExecutionId).singleResult().getParentId();


            //为多实例任务添加显示抬头（提示哪个人执行审批）
            for(int i = 0;i<historicActivityInstanceList.size(); i++){
                HistoricActivityInstance temp = historicActivityInstanceList.get(i);
                // Keeps subprocess activities that ran on the task's own execution or on its
                // grandparent execution.
                if(temp.getActivityId().startsWith("subprocess") && (task.getExecutionId().equals(temp.getExecutionId()) || (temp.getExecutionId().equals(executionId1)))){
                    subProcessHistoricActivityList.add(temp);
                    tempSubExecutionIdList.add(temp.getExecutionId());
                }
            }
            // currentUserId must be in userList, otherwise get(-1) at line 301 throws.
            int indexOf = userList.indexOf(currentUserId);

            if(subProcessHistoricActivityList.size()>0) {
                String string = userList.get(indexOf);
                    // If the value is an existing group id, it is stored as counterSignOfGroups;
                    // otherwise it is stored as counterSignOfUsers.
                    Group singleResult = processEngine.getIdentityService().createGroupQuery().groupId(string).singleResult();
                    // If the task's own execution was collected, only that execution is marked.
                    // Otherwise every collected execution except the task's own gets the variable.
                    if (tempSubExecutionIdList.contains(task.getExecutionId()) && tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())).equals(task.getExecutionId())) {
                        if (singleResult != null) {
                            processEngine.getRuntimeService().setVariableLocal(tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())), "counterSignOfGroups", string);
                        } else {
                            processEngine.getRuntimeService().setVariableLocal(tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())), "counterSignOfUsers", string);
                        }
                    } else {
                        if (singleResult != null) {
                            for (String executionId : tempSubExecutionIdList) {
                                if(!executionId.equals(task.getExecutionId())){
                                    processEngine.getRuntimeService().setVariableLocal(executionId, "counterSignOfGroups", string);
                                }
                            }
                        } else {
                            for (String executionId : tempSubExecutionIdList) {
                                if(!executionId.equals(task.getExecutionId())){
                                    processEngine.getRuntimeService().setVariableLocal(executionId, "counterSignOfUsers", string);
                                }
                            }
                        }
                    }
            }
        }
    }

    @Override
    public void executionPreAction(Map<String, Object> param,TaskService taskService,String userId,String processInstanceId,String taskId) {
        // The authenticated user is set before addComment so the comment records that user; the
        // setting stays on the current thread afterwards.
        if(param.containsKey("bpmnComment")){
            String message = String.valueOf(param.get("bpmnComment"));
            //设置驳回或者驳回原因
            IdentityService identityService = processEngine.getIdentityService();
            //设置批注人的名称
            identityService.setAuthenticatedUserId(userId);
            //添加批注信息
            taskService.addComment(taskId,processInstanceId,null,message);
            //限制bpmnComment参数继续被传递到实例流程变量
            param.remove("bpmnComment");
        }
    }

    /**
     *  查询bpmn执行接口参数
     */
    private Map<String,Object> queryExecutionBpmnParam(BpmnExecutionInfo bpmnExecutionInfo, BpmnProcess bpmnProcess){
        // Within this class queryBpmnParam does nothing, so the map holds only bpmnTransitionId.
        Map<String,Object> param = new HashMap<String,Object>();
        // 可以传bpmn额外的业务数据到执行流程
        param.put("bpmnTransitionId", bpmnProcess.getId());
        //定义参数的方法
        this.queryBpmnParam(bpmnExecutionInfo.getVariable(),param);
        return param;
    }

    @Override
    public void queryBpmnParam(String variable,Map<String,Object> param){ }

	/**
	 * Starts an instance with the ticket id as business key. If the start node has several
	 * outgoing flows, at least one condition must hold. Table values referenced via "H___Q" are
	 * loaded into variables, the start user task is completed for the initiator, and candidates
	 * are then attached to the resulting tasks. Failures are returned in the result rather than
	 * thrown.
	 */
	private ProcessResult<String> startProcessInstance(BpmnExecutionInfo bpmnExecutionInfo,
			String processDefinitionId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		IdentityService identityService = processEngine.getIdentityService();
		// The authenticated user must be set before the start so the engine records the initiator.
		// The setting is bound to the current thread.
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		TaskService taskService = processEngine.getTaskService();
		ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId,
				bpmnExecutionInfo.getTicketId(), param);

		if (null != processInstance) {
			String piId = processInstance.getProcessInstanceId();
			ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine
					.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
			// The definition must contain an activity with id "startevent_userTask".
			ActivityImpl findActivity = pde.findActivity("startevent_userTask");
			List<PvmTransition> outgoingTransitionsList = findActivity.getOutgoingTransitions();
			// With a single outgoing flow no condition is checked here.
			if (outgoingTransitionsList.size() > 1) {
				boolean isMatchCondition = false;
				for (PvmTransition pvmTransition : outgoingTransitionsList) {
					boolean flag = false;
					String conditionText = (String) pvmTransition.getProperty("conditionText");
					// This is overwritten for each tested transition, so the condition can refer
					// to the transition currently being checked.
					param.put("bpmnTransitionId", pvmTransition.getId());
					// 1.获取发起人的角色和部门
					if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept")) {
						List<Group> prevGroupList = identityService.createGroupQuery()
								.groupMember(bpmnExecutionInfo.getUserId()).list();
						boolean flag1 = true;
						// Groups of type "2" are roles and type "1" are departments. The first
						// group whose id occurs in the condition is stored, and the loop stops, so
						// at most one role or one department is set.
						for (Group group : prevGroupList) {
							// 角色
							if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
								param.put("prevTransactorRole", group.getId());
								runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
								// 只放置一个角色
								flag1 = false;
								break;
							}
							// 部门
							if ("1".equals(group.getType()) && conditionText.contains(group.getId())) {
								param.put("prevTransactorDept", group.getId());
								runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
								// 只放置一个部门
								flag1 = false;
								break;
							}
						}
						flag = flag1;
					}

					// 判断是了表达式
					String[] b = conditionText.split(" and | or ");
					for (int i = 0; i < b.length; i++) {
						if ("".equals(b[i].trim())) {
							continue;
						} else {
							if (b[i].trim().contains("+") || b[i].trim().contains("-") || b[i].trim().contains("*")
									|| b[i].trim().contains("/")) {
								// Operands are split on digits and arithmetic signs only to decide
								// whether a lookup is needed. Each operand containing "H___Q"
								// re-runs the lookup on the whole term.
								String[] tempArray = b[i].trim().split("\\d+|\\+|\\-|\\*|\\/");
								for (int j = 0; j < tempArray.length; j++) {
									String express = tempArray[j].trim();
									if (express.indexOf("H___Q") > -1) {
										String[] expressArray = b[i].trim().split("H___Q");
										String tablePart = null;
										String fieldPart = null;
										String whereCondition = bpmnExecutionInfo.getTicketId();
										String busField = null;
										String busTableName = null;
										// The segment count between "H___Q" separators picks the
										// lookup form. With 3 segments (table, field, rest) the
										// where value is the ticket id. With 4 (bus field, table,
										// field, rest) and 5 (bus table, bus field, table, field,
										// rest) it is the caller's value for the bus field.
										// Example: "${ORDERH___QAMOUNTH___Q > 100" splits into
										// "${ORDER", "AMOUNT", " > 100": table ORDER, field
										// AMOUNT.
										if (expressArray.length == 3) {
											tablePart = expressArray[0];
											fieldPart = expressArray[1];
										} else if (expressArray.length == 4) {
											tablePart = expressArray[1];
											fieldPart = expressArray[2];
											busField = expressArray[0].replace("$", "").replace("{", "")
													.replace("!", "").replace("(", "").replace(")", "");
											// The bus field is looked up in param by its
											// upper-case name, then its lower-case name only, so a
											// mixed-case key is not found. If neither exists, a
											// failure is returned before any remaining condition
											// is evaluated.
											Object object = param.get(busField.toUpperCase());
											if (object == null) {
												object = param.get(busField.toLowerCase());
											}
											if (object == null) {
												pr.setSuccess(false);
												pr.setMessage(
														"业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
												return pr;
											}
											whereCondition = object.toString();
										} else if (expressArray.length == 5) {
											busTableName = expressArray[0].replace("$", "").replace("{", "")
													.replace("!", "").replace("(", "").replace(")", "");
											tablePart = expressArray[2];
											fieldPart = expressArray[3];
											busField = expressArray[1];
											Object object = param.get(busField.toUpperCase());
											if (object == null) {
												object = param.get(busField.toLowerCase());
											}
											if (object == null) {
												pr.setSuccess(false);
												pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField
														+ "对应的值,请检查业务系统传入工作流的参数！");
												return pr;
											}
											whereCondition = object.toString();
										}
										// Removing "$", "{", "!", "(" and ")" turns a segment
										// carrying the EL prefix into a bare table name.
										String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										String fieldName = fieldPart;
										String bpmnFiledValueByTicketId = bpmnTableService
												.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
										// The variable name must match the identifier written in
										// the condition, or the EL evaluation below cannot resolve
										// it. When the where value equals the ticket id the name
										// is table + "H___Q" + field + "H___Q". Otherwise it is
										// prefixed with the bus field, or with the bus table and
										// bus field for the 5-segment form.
										if (expressArray.length == 3) {
											param.put(tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
											if (piId != null) {
												runtimeService.setVariable(piId,
														tableName + "H___Q" + fieldName + "H___Q",
														bpmnFiledValueByTicketId);
											}
										} else {
											if (expressArray.length == 5) {
												param.put(busTableName + "H___Q" + busField + "H___Q" + tableName
														+ "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
												if (piId != null) {
													runtimeService.setVariable(piId,
															busTableName + "H___Q" + busField + "H___Q" + tableName
																	+ "H___Q" + fieldName + "H___Q",
															bpmnFiledValueByTicketId);
												}
											} else {
												param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
														bpmnFiledValueByTicketId);
												if (piId != null) {
													runtimeService.setVariable(piId,
															busField + "H___Q" + tableName + "H___Q" + fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
												}
											}
										}
									}
								}
							} else {
								String express = b[i].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split("H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										Object object = param.get(busField.toUpperCase());
										if (object == null) {
											object = param.get(busField.toLowerCase());
										}
										if (object == null) {
											pr.setSuccess(false);
											pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField.toUpperCase());
										if (object == null) {
											object = param.get(busField.toLowerCase());
										}
										if (object == null) {
											pr.setSuccess(false);
											pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField
													+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "")
											.replace("(", "").replace(")", "");
									String fieldName = fieldPart;
									String bpmnFiledValueByTicketId = bpmnTableService
											.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
									if (expressArray.length == 3) {
										param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									} else if (expressArray.length == 5) {
										param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q"
												+ fieldName + "H___Q", bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q"
															+ fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									} else {
										param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
												bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									}
								}
							}

						}
					}

					// 2.流程条件
					Iterator<String> iterator = param.keySet().iterator();
					ExpressionFactory factory = new ExpressionFactoryImpl();
					SimpleContext context = new SimpleContext();
					while (iterator.hasNext()) {
						String key = iterator.next();
						Object obj = param.get(key);
						if (null == obj) {
							obj = "";
						}
						context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
						if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
							// 兼容${isSubmit == 'T'}这种类型的条件参数 兼容大写/小写
							if (!key.toLowerCase().equals(key)) {
								context.setVariable(key.toLowerCase(),
										factory.createValueExpression(obj, obj.getClass()));
							}
							if (!key.toUpperCase().equals(key)) {
								context.setVariable(key.toUpperCase(),
										factory.createValueExpression(obj, obj.getClass()));
							}
						}
					}
					// The full condition text, including "${...}", is evaluated as a boolean. The
					// first true transition ends the loop, so later transitions never get their
					// lookups, and bpmnTransitionId keeps the matching transition's id. An
					// evaluation error is returned as a failure message.
					ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
					try {
						boolean result = (Boolean) e.getValue(context);
						if (result) {
							isMatchCondition = true;
							break;
						}
					} catch(Exception e1) {
						String message = e1.getMessage();
						pr.setSuccess(false);
						pr.setMessage(message);
						return pr;
					}
				}
				// No outgoing condition was true, so failure code BPM_00010 is returned.
				if (!isMatchCondition) {
					pr.setSuccess(false);
					pr.setMessage("流程实例发布失败");
					pr.setCode("BPM_00010");
					return pr;
				}
			}
			SimpleContext context = new SimpleContext();
			ExpressionFactory factory = new ExpressionFactoryImpl();
			ActivityImpl destinationActivityImpl1 = null;

			// For each child execution sitting on a call activity, the runtime and history
			// business-key updates run with this instance id and the ticket id.
			List<Execution> executions = processEngine.getRuntimeService().createExecutionQuery()
					.parentId(processInstance.getId()).list();
			if (null != executions) {
				for (Execution executionInfo : executions) {
					if (executionInfo.getActivityId().startsWith("callactivity")) {
						String insId = processInstance.getId();
						Map<String, String> params = new HashMap<String, String>();
						params.put("insId", insId);
						params.put("bpmnSubTicketId", bpmnExecutionInfo.getTicketId());
						bpmnActRuExecutionDao.updateBusinessKeybyInsID(params);
						bpmnActHiProcinstDao.updateHiBusinessKeybyInsID(params);
					}
				}
			}

			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
					.list();
			// If the query finds no task, the tasks held on the returned instance are used; this
			// assumes the instance is an ExecutionEntity.
			if (taskList.size() == 0) {
				try {
					ExecutionEntity exe = (ExecutionEntity) processInstance;
					List<TaskEntity> taskListE = exe.getTasks();
					taskList.addAll(taskListE);
				} catch (Exception e) {
					pr.setSuccess(false);
					pr.setMessage(e.getMessage());
					return pr;
				}
			}

			boolean hasStarteventUserTask = false;
			boolean isInnerNodeTask = false;
			for (Task task : taskList) {

				RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
				ReadOnlyProcessDefinition processDefinitionEntity = repositoryServiceImpl
						.getDeployedProcessDefinition(task.getProcessDefinitionId());

				ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity
						.findActivity(task.getTaskDefinitionKey());
				// 根据当条任务节点，获取其流向节点
				List<PvmTransition> pvmTransitions = currentActivity.getOutgoingTransitions();
				// Multi-instance collections are prepared in param before the start task
				// completes, so they exist when the engine enters those nodes. Keys are
				// destination id + "_subProcessList" or "_countersignList". Example:
				// "countersign1" with users "u1,u2" and groups "g1" gives [u1, u2, group:g1].
				for (PvmTransition pvmTransition : pvmTransitions) {

					ActivityImpl destinationActivityImpl = (ActivityImpl) pvmTransition.getDestination();
					if (destinationActivityImpl.getId().startsWith("subprocess")) {

						List<String> list = new ArrayList<String>();
						// 并行子流程,有的直接在startProcess方法中带入法了，所在在此从param中获取
						String userStr = (String) param.get("bpmnCandidateUsers");
						if (userStr == null || "".equals(userStr)) {
							userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
									task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
									bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
									destinationActivityImpl.getId(), false);
						}
						for (int i = 0; i < userStr.split(",").length; i++) {
							list.add(userStr.split(",")[i]);
						}
						param.put(destinationActivityImpl.getId() + "_" + "subProcessList", list);
					}

					if (destinationActivityImpl.getId().startsWith("exclusivegateway")) {

						List<PvmTransition> outPvmTransitions = destinationActivityImpl.getOutgoingTransitions();
						for (PvmTransition outPvmTransition : outPvmTransitions) {
							ActivityImpl outDestinationActivityImpl = (ActivityImpl) outPvmTransition.getDestination();
							if (outDestinationActivityImpl.getId().startsWith("subprocess")) {

								List<String> list = new ArrayList<String>();
								// Candidates are looked up by the gateway's id, while the list is
								// stored under the subprocess id.
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
										bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									list.add(userStr.split(",")[i]);
								}
								param.put(outDestinationActivityImpl.getId() + "_" + "subProcessList", list);
							}
						}
					}

					if (destinationActivityImpl.getId().startsWith("countersign")) {
						List<String> list = new ArrayList<String>();

						// When the caller supplied neither users nor groups, param is written as
						// instance variables before the candidate lookup. The continue then skips
						// the caller-supplied branches below.
						if (param.get("bpmnCandidateUsers") == null && param.get("bpmnCandidateGroups") == null) {
							processEngine.getRuntimeService().setVariables(task.getProcessInstanceId(), param);
							String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
									task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
									bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
									destinationActivityImpl.getId(), false);

							for (int i = 0; i < userStr.split(",").length; i++) {
								// "".split(",") yields one empty element, so the emptiness check
								// keeps "" out of the list.
								if (!"".equals(userStr)) {
									list.add(userStr.split(",")[i]);
								}
							}
							// =======================候选组查询=====================
							BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("processDefinitionId", task.getProcessDefinitionId());
							map.put("taskKey", destinationActivityImpl.getId());
							bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
							if (bpmnTaskExtend != null && bpmnTaskExtend.getCandidateGroup() != null
									&& !"".equals(bpmnTaskExtend.getCandidateGroup())) {
								String candidateGroup = bpmnTaskExtend.getCandidateGroup();
								String[] split = candidateGroup.split(",");
								for (String string : split) {
									// The "group:" prefix marks an entry as a group. It is removed
									// later at the first ':' when the candidate is assigned.
									list.add("group:" + string);
								}
							}
							String InputDataKey = "countersignList";
							// 会签候选人
							param.put(destinationActivityImpl.getId() + "_" + InputDataKey, list);
							continue;

						}
						// 业务代码添加的候选人
						if (param.get("bpmnCandidateUsers") != null) {
							String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
							String[] split = bpmnCandidateUsers.split(",");
							if (!"".equals(bpmnCandidateUsers)) {
								for (int i = 0; i < split.length; i++) {
									list.add(split[i]);
								}
							}
						}
						// 业务代码添加的候选组
						if (param.get("bpmnCandidateGroups") != null) {
							String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
							String[] split = bpmnCandidateGroups.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}

						String InputDataKey = "countersignList";

						param.put(destinationActivityImpl.getId() + "_" + InputDataKey, list);
						// The caller's users and groups are consumed here. Removing them keeps
						// them out of the task variables and sends the later assignment step down
						// the branch for "neither given".
						param.remove("bpmnCandidateUsers");
						param.remove("bpmnCandidateGroups");
					}
				}

				// Only the start user task is completed automatically. It is assigned to the
				// initiator, and param is stored task-local and passed to complete so later
				// conditions can see the values.
				if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					taskService.setVariablesLocal(task.getId(), param);
					taskService.complete(task.getId(), param);
					hasStarteventUserTask = true;

					ProcessInstanceQuery instanceQuery = runtimeService.createProcessInstanceQuery()
							.processInstanceId(processInstance.getProcessInstanceId());

					// A count of 0 means the instance already ended. With no tasks left, this is
					// reported as success.
					if (instanceQuery.count() == 0) {
						ExecutionEntity exe = (ExecutionEntity) processInstance;
						List<TaskEntity> taskListE = exe.getTasks();

						if (taskListE.size() == 0) {
							pr.setMessage("发起流程后就结束了该流程！");
							pr.setSuccess(true);
							return pr;
						}
					}

					List<PvmTransition> outgoingTransitions = processDefinitionEntity
							.findActivity("startevent_userTask").getOutgoingTransitions();
					// With one outgoing flow its destination is taken directly, and the loop moves
					// on to the next task.
					if (outgoingTransitions.size() == 1) {
						destinationActivityImpl1 = (ActivityImpl) outgoingTransitions.get(0).getDestination();
						continue;
					}
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						boolean verifySequenceCondition = false;
						String conditionText = (String) outgoingTransition.getProperty("conditionText");

						// A flow without a condition text never counts as matched.
						if (conditionText != null && !"".equals(conditionText)) {
							verifySequenceCondition = verifySequenceCondition(conditionText, param, factory, context,
									processInstance.getProcessInstanceId(), bpmnExecutionInfo.getTicketId(),
									bpmnExecutionInfo.getUserId());
						}
						if (verifySequenceCondition) {
							destinationActivityImpl1 = (ActivityImpl) outgoingTransition.getDestination();
						}
						if (destinationActivityImpl1 != null) {
							break;
						}
					}
				}
			}

			// Tasks are re-queried after completion. If none are found, or the start task is still
			// listed, the tasks held on the instance entity are used instead.
			if (hasStarteventUserTask) {
				taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
						.list();
				for (Task task : taskList) {
					if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
						isInnerNodeTask = true;
						break;
					}
				}
				if (taskList.size() == 0 || isInnerNodeTask) {
					try {
						ExecutionEntity exe = (ExecutionEntity) processInstance;
						List<TaskEntity> taskListE = exe.getTasks();
						if (taskListE != null) {
							taskList.clear();
							taskList.addAll(taskListE);
						}
					} catch (Exception e) {
						pr.setSuccess(false);
						pr.setMessage(e.getMessage());
						return pr;
					}
				}
			}

			if (destinationActivityImpl1 != null && destinationActivityImpl1.getId().startsWith("subprocess")) {

				List<String> list = (List<String>) runtimeService.getVariable(processInstance.getProcessInstanceId(),
						destinationActivityImpl1.getId() + "_" + "subProcessList");
				String personnelAllocationTypeKey = (String) runtimeService
						.getVariable(processInstance.getProcessInstanceId(), "freeProcessPersonnelAllocationTypeKey");

				// The i-th list entry goes to the i-th task, and this only happens when there are
				// no more tasks than entries. The string "null" counts as no allocation type.
				if (null != list && list.size() > 0) {
					// 遍历的是按任务结点
					if (taskList.size() <= list.size()) {
						for (int i = 0; i < taskList.size(); i++) {
							Task task = taskList.get(i);
							if (personnelAllocationTypeKey != null && !"".equals(personnelAllocationTypeKey)
									&& !"null".equals(personnelAllocationTypeKey)) {
								List<String> listTemp = new ArrayList<String>();
								listTemp.add(list.get(i));
								List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp,
										personnelAllocationTypeKey);
								if (seniorProcessor != null && seniorProcessor.size() > 0) {
									for (String candidateUser : seniorProcessor) {
										taskService.addCandidateUser(task.getId(), candidateUser);
									}
								}
							} else {
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										processDefinitionId, processInstance.getProcessInstanceId(), task.getId(),
										list.get(i), bpmnExecutionInfo.getTicketId(), task.getTaskDefinitionKey(),
										true);
								if (!"".equals(userStr) && userStr.length() > 0) {
									for (int j = 0; j < userStr.split(",").length; j++) {
										taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
									}
								}
							}
						}
					}
				}
			} else if (param.get("bpmnCandidateUsers") == null && param.get("bpmnCandidateGroups") == null) {
				if (destinationActivityImpl1 != null && destinationActivityImpl1.getId().startsWith("countersign")) {
					// Countersign destinations must carry a "multiInstance" property.
					boolean isSequential = destinationActivityImpl1.getProperty("multiInstance").equals("sequential");
					String tempKey = destinationActivityImpl1.getId() + "_" + "countersignList";
					if (taskList != null && taskList.size() > 0) {
						Task countersignTask = taskList.get(0);
						if (countersignTask.getTaskDefinitionKey().startsWith("countersign")) {
							List<String> userListOrGroup = (List<String>) runtimeService.getVariable(
									processInstance.getProcessInstanceId(), tempKey);
							if (isSequential) {
								// In sequential mode only the entry at index
								// nrOfCompletedInstances of the sorted list is assigned. The list
								// is sorted in place. Example: [u2, group:g1, u1] sorts to
								// [group:g1, u1, u2]; with 0 completed, the task gets candidate
								// group g1.
								int completeCounter = (Integer) runtimeService.getVariable(countersignTask.getExecutionId(),
										"nrOfCompletedInstances");
								if (userListOrGroup != null && userListOrGroup.size() > 0) {
									// 排序
									Collections.sort(userListOrGroup);
									if (userListOrGroup.get(completeCounter).startsWith("group:")) {
										String groupId = userListOrGroup.get(completeCounter).substring(
												userListOrGroup.get(completeCounter).indexOf(":") + 1);
										taskService.addCandidateGroup(countersignTask.getId(), groupId);
									} else {
										taskService.addCandidateUser(countersignTask.getId(),
												userListOrGroup.get(completeCounter));
									}

								}
							} else {
								if (userListOrGroup != null && userListOrGroup.size() > 0) {
									if (taskList.size() <= userListOrGroup.size()) {
										// In parallel mode the i-th entry is assigned to the i-th
										// task, and only when the task count does not exceed the
										// list size.
										for (int i = 0; i < taskList.size(); i++) {
											Task task = taskList.get(i);
											if (userListOrGroup.get(i).startsWith("group:")) {
												taskService.addCandidateGroup(task.getId(),
														userListOrGroup.get(i).substring(
																userListOrGroup.get(i).indexOf(":") + 1));
											} else{
												taskService.addCandidateUser(task.getId(), userListOrGroup.get(i));	
											}
										}
									}
								}
							}
						}
					}
				} else {
					// 程序和页面均未配置候选人或组，需要判断是子流程实例结束后的普通任务节点，还是第一个任务节点
					for (Task task : taskList) {
						if (isInnerNodeTask) {
							this.addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(),
									bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(), task,
									bpmnExecutionInfo.getUserId());
						} else {
							this.addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(),
									bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(), null,
									bpmnExecutionInfo.getUserId());
						}
					}
				}
			} else {
				// This branch runs only when the caller's users or groups were not consumed by a
				// countersign destination. Users are added to every task.
				if (param.get("bpmnCandidateUsers") != null) {
					String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
					String[] split = bpmnCandidateUsers.split(",");
					for (Task task : taskList) {
						for (String userId : split) {
							taskService.addCandidateUser(task.getId(), userId);
						}
					}
				}
				// When no groups are given, every existing group link on the tasks is deleted.
				if (param.get("bpmnCandidateGroups") == null || "".equals(param.get("bpmnCandidateGroups"))) {
					// 删除任务原有的候选组
					for (Task task : taskList) {
						List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
						for (IdentityLink identityLink : identityLinksForTask) {
							if (identityLink.getGroupId() != null) {
								Map<String, String> paramTemp = new HashMap<String, String>();
								paramTemp.put("taskId", task.getId());
								paramTemp.put("groupId", identityLink.getGroupId());
								bpmnActRuIdentityLinkDao.deleteCandidateGroup(paramTemp);
							}
						}
					}
				}
				// Old group links are deleted before the new groups are added. With orgs set, one
				// row (whole orgs string, group, task) is collected per pair and batch-updated
				// once. Example: 2 tasks and "g1,g2" give 4 rows.
				if (param.get("bpmnCandidateGroups") != null) {
					String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
					String bpmnCandidateOrgs = (String) param.get("bpmnCandidateOrgs");
					String[] groupSplit = bpmnCandidateGroups.split(",");
					if (groupSplit != null && groupSplit.length > 0) {
						List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
						for (Task task : taskList) {

							// 删除旧taskId,groupId所对应的数据
							List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
							for (IdentityLink identityLink : identityLinksForTask) {
								if (identityLink.getGroupId() != null) {
									Map<String, String> paramTemp = new HashMap<String, String>();
									paramTemp.put("taskId", task.getId());
									paramTemp.put("groupId", identityLink.getGroupId());
									bpmnActRuIdentityLinkDao.deleteCandidateGroup(paramTemp);
								}
							}
							// 添加候选组，并为orgId,taskId,groupId的关系批量更新预留列表
							for (int i = 0; i < groupSplit.length; i++) {
								taskService.addCandidateGroup(task.getId(), groupSplit[i]);
								if (!"".equals(bpmnCandidateOrgs) && bpmnCandidateOrgs != null) {
									Map<String, String> orgMapInfo = new HashMap<String, String>();
									orgMapInfo.put("orgId", bpmnCandidateOrgs);
									orgMapInfo.put("groupId", groupSplit[i]);
									orgMapInfo.put("taskId", task.getId());
									listMap.add(orgMapInfo);
								}

							}
						}
						if (!"".equals(bpmnCandidateOrgs) && bpmnCandidateOrgs != null) {
							bpmnActIdentityLinkEntityDao.updateTaskOrgInfoByTaskIdAndGroupId(listMap);
						}
					}

				}
				for (int i = 0; i < taskList.size(); i++) {
					// String.valueOf turns a missing variable into "null". Only existing copies
					// are removed.
					String candidateGroups = String.valueOf(
							taskService.getVariable(taskList.get(i).getId(), "bpmnCandidateGroups"));
					String candidateUsers = String.valueOf(
							taskService.getVariable(taskList.get(i).getId(), "bpmnCandidateUsers"));
					if (!"null".equals(candidateGroups) && candidateGroups.length() > 0) {
						taskService.removeVariable(taskList.get(i).getId(), "bpmnCandidateGroups");
					}
					if (!"null".equals(candidateUsers) && candidateUsers.length() > 0) {
						taskService.removeVariable(taskList.get(i).getId(), "bpmnCandidateUsers");
					}
				}

			}
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
			return pr;
		}

		pr.setMessage("流程实例发布失败");
		pr.setCode("BPM_00010");
		pr.setSuccess(false);
		return pr;
	}

	/*
	 * Evaluates sequence-flow conditions as UEL against process variables, loading business-table
	 * values that a condition names through H___Q markers, and assigns processors to tasks.
	 */

	/**
	 *
	 * @param conditionText
	 *            流程条件
	 * @param variables
	 *            流程变量
	 * @param factory
	 *            UEL表达式工厂
	 * @param context
	 *            UEL表达式容器
	 * @return boolean 是否满足条件
	 */
	private boolean verifySequenceCondition(String conditionText, Map<String, Object> variables,
			ExpressionFactory factory, SimpleContext context) {
		// 遍历流程变量 给UEL的表达式容器赋值
		Iterator<String> it = variables.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// 对空流程变量进行处理
			Object obj = variables.get(key);
			if (null != obj) {
				// Null variables are skipped here, so a condition that names one fails to resolve
				// rather than seeing an empty string. Evaluation exceptions also reach the caller,
				// unlike the overloads below.
				context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
				// 对流程变量的大/小写按原值在表达式容器中都生成放置一份，以处理流程公式中大小写不统一的情况
				if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
					// Every case variant is registered in the same context. If two keys differ
					// only in case, the map's iteration order decides which value the shared
					// variant keeps.
					if (!key.toLowerCase().equals(key)) {
						context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
					}
					if (!key.toUpperCase().equals(key)) {
						context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
					}
				}
			}
		}
		// 将表达式字符串解析为UEL表达式
		ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
		// 执行UEL表达式 返回表达式执行结果
		return (boolean) e.getValue(context);
	}

	/**
	 *
	 * @param conditionText
	 *            流程条件
	 * @param variables
	 *            流程变量
	 * @param factory
	 *            UEL表达式工厂
	 * @param context
	 *            UEL表达式容器
	 * @param piId
	 *            工单的流程实例ID
	 * @return boolean 是否满足条件
	 */
	private boolean verifySequenceCondition(String conditionText, Map<String, Object> variables,
			ExpressionFactory factory, SimpleContext context, String piId, String ticketId, String userId) {
		RuntimeService runtimeService = processEngine.getRuntimeService();
		IdentityService identityService = processEngine.getIdentityService();
		boolean flag = false;
		// Only the groups of userId are checked. Type "2" sets prevTransactorRole and type "1"
		// sets prevTransactorDept. The first group whose id occurs anywhere in the text wins, so
		// id "12" also matches inside "123".
		if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept")) {
			List<Group> prevGroupList = identityService.createGroupQuery().groupMember(userId).list();
			boolean flag1 = true;
			for (Group group : prevGroupList) {
				if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
					flag1 = false;
					break;
				}
				if ("1".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
					flag1 = false;
					break;
				}
			}
			// True when the condition uses prevTransactorRole/Dept and no group matched. The
			// method then returns false, but only after the lookups and variable writes below have
			// run.
			flag = flag1;
		}
		// 判断流转条件是否包含业务变量，如果包含，先取业务数据并放到流程变量中去
		// 获取条件表达式中的表名和列名，并获取值
		String b[] = conditionText.split(" and | or ");
		for (int i = 0; i < b.length; i++) {
			if (!"".equals(b[i].trim())) {
				String express = b[i].trim();
				// 1.处理${t_order_a(!227)H___Qpro_money_aH___Qd} OR
				// ${t_order_c(226)H___Qpro_money_aH___Qd} 这种情况
				// 2.还处理${table_a(!ticketID)H___Qfield1H___Q} OR
				// ${table_b(!ticketID)H___Qfield2H___Q} 这种情况
				if (express.indexOf("H___Q") > -1) {
					// 按H___Q截取表达式字符串，得到表名、字段名以及可能的业务变量名、业务表名
					String[] expressArray = b[i].trim().split("H___Q");
					String tableName = null;
					String filedName = null;
					// 查询业务数据的条件值，默认为工单ID
					String ticketId1 = ticketId;
					// 业务变量名
					String busField = null;
					// 业务表名
					String busTableName = null;
					// Segment count picks the form. "${table_a(!ticketID)H___Qfield1H___Q}" splits
					// into 3 parts, "${busfield(!x)H___Qtable_aH___Qfield1H___Q}" into 4, and the
					// busTableName form into 5, because the trailing "}" is the last part.
					if (expressArray.length == 3) {
						// 不是业务变量
						tableName = expressArray[0];
						filedName = expressArray[1];
					} else if (expressArray.length == 4) {
						// 业务变量
						tableName = expressArray[1];
						filedName = expressArray[2];
						busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						// 业务字段名 和 业务字段值
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						// Returns false at once. Pieces not yet handled are skipped, and variables
						// already written for earlier pieces stay set.
						if (object == null) {
							System.out.println("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}

						// The business value, not the ticket id, becomes the key for the table
						// lookup.
						ticketId1 = object.toString();
					} else if (expressArray.length == 5) {
						// 业务表的业务变量，如
						// ${busTableName(!ticketID)H___Qbusfield1H___Qtable_aH___Qfield1H___Q}这种情况使用的一套
						busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						tableName = expressArray[2];
						filedName = expressArray[3];
						busField = expressArray[1];
						// 业务字段名 和 业务字段值
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						if (object == null) {
							System.out.println("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}

						ticketId1 = object.toString();
					}

					// 去掉表达式中的美元${}符号和括号()
					String tableName1 = tableName.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
					String fieldName = filedName;
					// 取得字段(fieldName)对应的值
					String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName1, fieldName, ticketId1);
					// The short key is used whenever the lookup key equals the ticket id, even for
					// the 4- and 5-part forms.
					if (ticketId.equals(ticketId1)) {
						variables.put(tableName1 + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
						// With a null piId the value is kept only in the local map.
						if(piId!=null){
							//将公式取值放进流程实例
							runtimeService.setVariable(piId, tableName1 + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
						}
						
					} else if (expressArray.length == 5) {
						variables.put(
								busTableName + "H___Q" + busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
						if(piId!=null){
							runtimeService.setVariable(piId,
									busTableName + "H___Q" + busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
									bpmnFiledValueByTicketId);
						}
					} else {
						variables.put(busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
						if(piId!=null){
							runtimeService.setVariable(piId,
									busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
									bpmnFiledValueByTicketId);
						}
					}
				}
			}
		}

		// 遍历流程变量 变量值设置到UEL的表达式容器中
		Iterator<String> it = variables.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object obj = variables.get(key);
			// Null becomes "" so that obj.getClass() has a type to give the expression.
			if (null == obj) {
				obj = "";
			}
			context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
			// 对流程变量的大/小写按原值在表达式容器中都生成放置一份，以处理流程公式中大小写不统一的情况
			if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
				if (!key.toLowerCase().equals(key)) {
					context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
				}
				if (!key.toUpperCase().equals(key)) {
					context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
				}
			}
		}
		// 将表达式字符串解析为UEL表达式
		ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);

		// 执行UEL表达式 返回表达式执行结果
		if (flag) {
			return false;
		}
		boolean result = false;
		// Any evaluation error is printed and treated as false, so a broken condition never takes
		// the flow.
		try {
			result = (boolean) e.getValue(context);
		} catch (Exception e1) {
			String message = e1.getMessage();
			System.out.println("流转异常信息为：" + message);
		}
		return result;
	}

	/**
	 * 从业务数据获取流程变量
	 * 
	 * @param conditionText
	 * @param variables
	 * @param factory
	 * @param context
	 * @param ticketId
	 * @param userId
	 * @return
	 */
	private boolean verifySequenceConditionInStartProInstance(String conditionText, Map<String, Object> variables,
			ExpressionFactory factory, SimpleContext context, String ticketId, String userId) {
		// Same steps as the piId overload, but all values go only into the variables map, since no
		// process instance is written to.
		boolean flag = false;
		IdentityService identityService = processEngine.getIdentityService();
		if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept")) {
			List<Group> prevGroupList = identityService.createGroupQuery().groupMember(userId).list();
			boolean flag1 = true;
			for (Group group : prevGroupList) {
				if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					flag1 = false;
					break;
				}
				if ("1".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					flag1 = false;
					break;
				}
			}
			flag = flag1;
		}
		// 判断流转条件是否包含业务变量，如果包含，先取业务数据并放到流程变量中去
		// 获取条件表达式中的表名和列名，并获取值
		String b[] = conditionText.split(" and | or ");
		for (int i = 0; i < b.length; i++) {
			if (!"".equals(b[i].trim())) {
				String express = b[i].trim();
				// 1.处理${t_order_a(!227)H___Qpro_money_aH___Qd} OR
				// ${t_order_c(226)H___Qpro_money_aH___Qd} 这种情况
				// 2.还处理${table_a(!ticketID)H___Qfield1H___Q} OR
				// ${table_b(!ticketID)H___Qfield2H___Q} 这种情况
				if (express.indexOf("H___Q") > -1) {
					// 按H___Q截取表达式字符串，得到表名、字段名以及可能的业务变量名、业务表名
					String[] expressArray = b[i].trim().split("H___Q");
					String tableName = null;
					String filedName = null;
					// 查询业务数据的条件值，默认为工单ID
					String ticketId1 = ticketId;
					// 业务变量名
					String busField = null;
					// 业务表名
					String busTableName = null;
					if (expressArray.length == 3) {
						// 不是业务变量
						tableName = expressArray[0];
						filedName = expressArray[1];
					} else if (expressArray.length == 4) {
						// 业务变量
						tableName = expressArray[1];
						filedName = expressArray[2];
						busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						// 业务字段名 和 业务字段值
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						if (object == null) {
							System.out.println("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}

						ticketId1 = object.toString();
					} else if (expressArray.length == 5) {
						// 业务表的业务变量，如
						// ${busTableName(!ticketID)H___Qbusfield1H___Qtable_aH___Qfield1H___Q}这种情况使用的一套
						busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						tableName = expressArray[2];
						filedName = expressArray[3];
						busField = expressArray[1];
						// 业务字段名 和 业务字段值
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						if (object == null) {
							System.out.println("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}

						ticketId1 = object.toString();
					}

					// 去掉表达式中的美元${}符号和括号()
					String tableName1 = tableName.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
					String fieldName = filedName;
					// 取得字段(fieldName)对应的值
					String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName1, fieldName, ticketId1);
					if (ticketId.equals(ticketId1)) {
						variables.put(tableName1 + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
					} else if (expressArray.length == 5) {
						variables.put(
								busTableName + "H___Q" + busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
					} else {
						variables.put(busField + "H___Q" + tableName1 + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
					}
				}
			}
		}

		// 遍历流程变量 变量值设置到UEL的表达式容器中
		Iterator<String> it = variables.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object obj = variables.get(key);
			if (null == obj) {
				obj = "";
			}
			context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
			// 对流程变量的大/小写按原值在表达式容器中都生成放置一份，以处理流程公式中大小写不统一的情况
			if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
				if (!key.toLowerCase().equals(key)) {
					context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
				}
				if (!key.toUpperCase().equals(key)) {
					context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
				}
			}
		}
		// 将表达式字符串解析为UEL表达式
		ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);

		// 执行UEL表达式 返回表达式执行结果
		if (flag) {
			return false;
		}
		boolean result = false;
		try {
			result = (boolean) e.getValue(context);
		} catch (Exception e1) {
			String message = e1.getMessage();
			System.out.println("流转异常信息为：" + message);
		}
		return result;
	}

	/**
	 * 添加流程相关的权限 -> 处理人
	 * 
	 * @param processInstanceId
	 * @param taskKey
	 * @param ticketId
	 * @param bpmnType
	 * @param taskSU
	 * @param currentUserId
	 */
	private void addProcessTaskIdentity(String processInstanceId, String taskKey, String ticketId, String bpmnType, Task taskSU,
			String currentUserId) {
		TaskService taskService = processEngine.getTaskService();
		Task currentTask = null;
		// A caller-supplied task is used as is. Otherwise the first task of the instance with a
		// matching definition key is taken, so other active tasks with the same key get no
		// processors here.
		if (taskSU == null) {
			// 通过流程实例ID和任务key值获取任务 此处只取第一条匹配的任务
			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
			for (Task task : taskList) {
				if (task.getTaskDefinitionKey().equals(taskKey)) {
					currentTask = task;
					break;
				}
			}
		} else {
			currentTask = taskSU;
		}
		// 处理人等配置信息
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("processDefinitionId", currentTask.getProcessDefinitionId());
		map.put("taskKey", currentTask.getTaskDefinitionKey());
		// Processor configuration is looked up by process definition id plus task definition key.
		BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
		List<String> userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),
				bpmnTaskExtend.getProcessorExpression(), currentTask.getProcessInstanceId(), currentTask.getId(),
				ticketId, currentTask.getTaskDefinitionKey(), currentUserId);
		// 添加当前任务与处理人对应关系
		List<String> currentTaskIdsList = new ArrayList<>();
		// Only this one task id is passed on.
		currentTaskIdsList.add(currentTask.getId());
		addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
	}

	/*
	 * Spring service that starts process instances for business tickets and returns one ticket record
	 * for each task the new instance is waiting on.
	 */

    /**
     * 启动流程实例，校验开始节点的分支条件，并为后续任务生成工单
     */
    private ProcessResult<List<BpmnTicket>> startProcessInstanceWithNextTask(BpmnExecutionInfo bpmnExecutionInfo,String processDefinitionId) {
        ProcessResult<List<BpmnTicket>> pr = new ProcessResult<>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        // A ticket id may start each process definition only once, because it is used as the
        // business key; a second start for the same pair returns code BPM_0002 before anything is
        // created.
        long processInstNum = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).processDefinitionId(processDefinitionId).count();
        if(processInstNum > 0){
            pr.setMessage("该流程类型工单号已经创建流程实例");
            pr.setCode("BPM_0002");
            pr.setSuccess(false);
            return pr;
        }
        Map<String, Object> param = this.queryStartBpmnParam(bpmnExecutionInfo);
        // Activiti records the authenticated user as the instance's start user, so this has to be
        // set before the start call below.
        identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, bpmnExecutionInfo.getTicketId(), param);
        if (null != processInstance)
        {
            String piId = processInstance.getProcessInstanceId();
            // The cast to the implementation class gives the parsed definition, whose activities
            // and transitions can be inspected.
            ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
            ActivityImpl findActivity = pde.findActivity("startevent_userTask");
            List<PvmTransition> outgoingTransitionsList = findActivity.getOutgoingTransitions();
            // The branch check runs only when the node after the start event can lead more than
            // one way; with a single outgoing transition the instance goes straight to task
            // creation.
            if(outgoingTransitionsList.size()>1){
                boolean isMatchCondition = false;
                for (PvmTransition pvmTransition : outgoingTransitionsList)
                {
                    boolean flag = false;
                    String conditionText = (String) pvmTransition.getProperty("conditionText");
                    /**获取流程发起岗位作为分支条件**/
                    if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept"))
                    {
                        // Group type "2" supplies prevTransactorRole and type "1" supplies
                        // prevTransactorDept. Only the first of the user's groups whose id appears
                        // in the condition is used, and it is stored both in param and on the
                        // instance.
                        List<Group> prevGroupList = identityService.createGroupQuery().groupMember(bpmnExecutionInfo.getUserId()).list();
                        boolean flag1 = true;
                        for (Group group : prevGroupList)
                        {
                            if ("2".equals(group.getType()) && conditionText.contains(group.getId()))
                            {
                                param.put("prevTransactorRole", group.getId());
                                runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
                                flag1 = false;
                                break;
                            }
                            if ("1".equals(group.getType()) && conditionText.contains(group.getId()))
                            {
                                param.put("prevTransactorDept", group.getId());
                                runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
                                flag1 = false;
                                break;
                            }
                        }
                        flag = flag1;
                    }
                    // Splits the condition into its and/or clauses so that each clause can be
                    // scanned for business-table references.
                    String[] b = conditionText.split(" and | or ");
                    for (int i = 0; i < b.length; i++)
                    {
                        if (!"".equals(b[i].trim()))
                        {
                            //条件中含有+-*/运算时，先按数字和运算符拆分，再查找业务字段
                            if (b[i].trim().contains("+") || b[i].trim().contains("-") || b[i].trim().contains("*") || b[i].trim().contains("/"))
                            {
                                // These pieces only decide whether the clause references a table
                                // field at all; the split below works on the whole clause.
                                String[] tempArray = b[i].trim().split("\\d+|\\+|\\-|\\*|\\/");
                                for (int j = 0; j < tempArray.length; j++)
                                {
                                    String express = tempArray[j].trim();
                                    if (express.indexOf("H___Q") <= -1)
                                    {
                                        continue;
                                    }
                                    // H___Q separates the parts of a reference. For example
                                    // "${T_ORDERH___QAMOUNTH___Q > 100}" splits into "${T_ORDER",
                                    // "AMOUNT" and " > 100}", which is three parts: the table and
                                    // field are read for the current ticket id. Four parts put a
                                    // business field name first, and five parts put a business
                                    // table and a business field first. In both cases the lookup
                                    // value comes from param under the upper-case key, then the
                                    // lower-case key. If neither key is present, the method
                                    // returns a failure.
                                    String[] expressArray = b[i].trim().split("H___Q");
                                    String tablePart = null, fieldPart = null, busField = null, busTableName = null;
                                    String whereCondition = bpmnExecutionInfo.getTicketId();
                                    if (expressArray.length == 3)//普通BPM工单业务表数据
                                    {
                                        tablePart = expressArray[0];
                                        fieldPart = expressArray[1];
                                    }
                                    else if (expressArray.length == 4)//外部业务表数据
                                    {
                                        tablePart = expressArray[1];
                                        fieldPart = expressArray[2];
                                        busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                        Object object = param.get(busField.toUpperCase());
                                        if (object == null)
                                        {
                                            object = param.get(busField.toLowerCase());
                                        }
                                        if (object == null)
                                        {
                                            pr.setSuccess(false);
                                            pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
                                            return pr;
                                        }
                                        whereCondition = object.toString();
                                    }
                                    else if (expressArray.length == 5)//跨域关联业务数据
                                    {
                                        busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                        tablePart = expressArray[2];
                                        fieldPart = expressArray[3];
                                        busField = expressArray[1];
                                        Object object = param.get(busField.toUpperCase());
                                        if (object == null)
                                        {
                                            object = param.get(busField.toLowerCase());
                                        }
                                        if (object == null)
                                        {
                                            pr.setSuccess(false);
                                            pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
                                            return pr;
                                        }
                                        whereCondition = object.toString();
                                    }
                                    // The $ { ! ( ) characters are removed so the leading
                                    // expression syntax does not become part of the table name,
                                    // for example "${T_ORDER" becomes "T_ORDER".
                                    String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    String fieldName = fieldPart;
                                    String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
                                    // The variable name repeats the reference as it is written in
                                    // the condition, such as "T_ORDERH___QAMOUNTH___Q", so the
                                    // identifier in the expression resolves to the looked-up
                                    // value. The value is also stored on the instance so later
                                    // evaluations can see it.
                                    if(expressArray.length==3){
                                    	param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    	if (piId != null)
                                    	{
                                    		runtimeService.setVariable(piId, tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    	}	
                                    }else{
                                    	if(expressArray.length==5){
                                    		param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		if (piId != null)
                                    		{
                                    			runtimeService.setVariable(piId, busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		}
                                    	}else{
                                    		param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		if (piId != null)
                                    		{
                                    			runtimeService.setVariable(piId, busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		}
                                    		
                                    	}
                                    }
                                    
                                }
                            }
                            else
                            {
                                // This is the same reference handling as above, for a clause that
                                // contains no arithmetic.
                                String express = b[i].trim();
                                if (express.indexOf("H___Q") <= -1)
                                {
                                    continue;
                                }
                                String[] expressArray = b[i].trim().split("H___Q");
                                String tablePart = null, fieldPart = null,  busField = null, busTableName = null;
        						String whereCondition = bpmnExecutionInfo.getTicketId();
                                if (expressArray.length == 3)
                                {
                                	tablePart = expressArray[0];
                                    fieldPart = expressArray[1];
                                }
                                else if (expressArray.length == 4)
                                {
                                    tablePart = expressArray[1];
                                    fieldPart = expressArray[2];
                                    busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    Object object = param.get(busField.toUpperCase());
        							if (object == null) {
        								object = param.get(busField.toLowerCase());
        							}
        							if (object == null) {
        								pr.setSuccess(false);
        								pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
        								return pr;
        							}
                                    whereCondition = object.toString();
                                }
                                else if (expressArray.length == 5)
                                {
                                	busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    tablePart = expressArray[2];
                                    fieldPart = expressArray[3];
                                    busField = expressArray[1];
                                    Object object = param.get(busField.toUpperCase());
        							if (object == null) {
        								object = param.get(busField.toLowerCase());
        							}
        							if (object == null) {
        								pr.setSuccess(false);
        								pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
        								return pr;
        							}
                                    whereCondition = object.toString();
                                }
                                
                                String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                String fieldName =  fieldPart;
        						String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
        						
        						if(expressArray.length==3){
        							param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        							if (piId != null) {
        								runtimeService.setVariable(piId, tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        							}	
        						}else{
        							if(expressArray.length==5){
        								param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								if (piId != null)
        								{
        									runtimeService.setVariable(piId, busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								}
        							}else{
        								param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								if (piId != null)
        								{
        									runtimeService.setVariable(piId, busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								}
        								
        							}
        						}
                            }
                        }
                    }
                    Iterator<String> iterator = param.keySet().iterator();
                    ExpressionFactory factory = new ExpressionFactoryImpl();
                    SimpleContext context = new SimpleContext();
                    while (iterator.hasNext())
                    {
                        String key = iterator.next();
                        Object obj = param.get(key);
                        if (null == obj)
                        {
                            // A null value becomes an empty string, because the value expression
                            // needs a concrete class.
                            obj = "";
                        }
                        context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
                        // Plain parameters are also registered in lower and upper case so a
                        // condition can use either spelling. Field-reference keys and
                        // bpmnTransitionId are registered only under their exact names.
                        if(!key.contains("H___Q") && !"bpmnTransitionId".equals(key)){
                        	if (!key.toLowerCase().equals(key))
                            {
                                context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
                            }
                            if (!key.toUpperCase().equals(key))
                            {
                                context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
                            }	
                        }
                    }
                    // The transition's condition text is evaluated as a boolean with the collected
                    // values. The first transition that evaluates to true ends the check; the
                    // engine chooses the real path itself when the start task is completed.
                    ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
                    try
                    {
                        boolean result = (Boolean) e.getValue(context);
                        if (result)
                        {
                            isMatchCondition = true;
                            break;
                        }
                        else
                        {
                            continue;
                        }
						
                    }
                    catch (Exception e1)
                    {
                        // An evaluation error is returned as the failure message, and the instance
                        // started above is left as it is.
                        String message = e1.getMessage();
                        pr.setSuccess(false);
                        pr.setMessage(message);
                        return pr;
                    }
                }
                // If no outgoing condition matches, the start is reported as failed with code
                // BPM_00010.
                if (!isMatchCondition)
                {
                    pr.setSuccess(false);
                    pr.setMessage("流程实例发布失败");
                    pr.setCode("BPM_00010");
                    return pr;
                }
            }
            List<BpmnTicket> bpmnTicketList = new ArrayList<>();
            TaskService taskService = processEngine.getTaskService();
            List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
            // When the query finds no tasks, the tasks held on the started execution object are
            // used instead. A failed cast or read is returned as an error.
            if(taskList.size()==0){
            	try {
            		ExecutionEntity exe = (ExecutionEntity) processInstance;
                    List<TaskEntity> taskListE = exe.getTasks();
                    taskList.addAll(taskListE);
				} catch (Exception e) {
					pr.setSuccess(false);
	                pr.setMessage(e.getMessage());
	                return pr;
				}
            	
            }
            boolean hasStarteventUserTask = false,isInnerNodeTask = false;
            for (Task task : taskList) {
            	// The start user task is assigned to the initiator and completed at once. param is
            	// passed both as task-local variables and as completion variables, so the engine
            	// routes with the same values that were checked above.
            	if("startevent_userTask".equals(task.getTaskDefinitionKey())){
            		taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
            		taskService.setVariablesLocal(task.getId(), param);
            		taskService.complete(task.getId(), param);
            		hasStarteventUserTask = true;
            	}
			}
            if(hasStarteventUserTask){
            	// After completion the tasks are queried again to find the node the instance moved
            	// on to.
            	taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
            	for (Task task : taskList) {
                	if("startevent_userTask".equals(task.getTaskDefinitionKey())){
                		isInnerNodeTask = true;
                		break;
                	}
    			}
            	// If nothing is found, or the start task still appears, the execution's own task
            	// list replaces the query result. It is replaced only when that list is non-null.
            	if(taskList.size()==0 || isInnerNodeTask){
            		try {
                		ExecutionEntity exe = (ExecutionEntity) processInstance;
                        List<TaskEntity> taskListE = exe.getTasks();
                        if(taskListE!=null){
                        	taskList.clear();
                        	taskList.addAll(taskListE);
                        }
    				} catch (Exception e) {
    					pr.setSuccess(false);
    	                pr.setMessage(e.getMessage());
    	                return pr;
    				}
                	
                }
            }
            
            // One ticket record is built for each current task, and identities are added for that
            // task. The task object is passed only when the fallback for a remaining start task
            // was taken; otherwise null is passed.
            for (Task task : taskList)
            {
                BpmnTicket bpmnTicket = new BpmnTicket();
                bpmnTicket.setProcInstId(processInstance.getId());
                bpmnTicket.setBpmnType(bpmnExecutionInfo.getBpmnType());
                bpmnTicket.setStateKey(task.getTaskDefinitionKey());
                bpmnTicket.setState(task.getName());
                bpmnTicket.setDescription(task.getDescription());
                bpmnTicket.setTicketId(bpmnExecutionInfo.getTicketId());
                bpmnTicketList.add(bpmnTicket);
                if(isInnerNodeTask){
                	addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(), bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(),task,bpmnExecutionInfo.getUserId());
                }else{
                	addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(), bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(),null,bpmnExecutionInfo.getUserId());
                }
            }

            pr.setResult(bpmnTicketList);
            pr.setMessage("流程实例发布成功");
            pr.setSuccess(true);

        }
        else
        {
            // Reached only when the engine returned no instance.
            pr.setMessage("流程实例发布失败");
            pr.setCode("BPM_00010");
            pr.setSuccess(false); 
        }
        return pr;
    }

	/*
	 * Starts Activiti process instances for a batch of tickets, completes each instance's first task
	 * as userId, and gives the resulting tasks their candidate users.
	 */

    /**
     *  批量开启流程实例并逐个完成首个任务，再给下一个任务加候选人
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchStartProcessInstanceWithNextTask_FirstOptimize(String userId, String bpmnType,
                                          String variable, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        // The id is fixed, so every definition used here must contain an activity named
        // startevent_userTask. The transitions leaving it decide which task extension is loaded.
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
        PvmActivity destination = null;
        Boolean isFirstLoop = true;
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        List<String> userList = null;

        // The destination and its extension are set only when there is exactly one outgoing
        // transition. Otherwise destination stays null and each task gets its identities through
        // addProcessTaskIdentity.
        if(outgoingTransitions.size()==1){
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            destination = pvmTransition.getDestination();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("processDefinitionId",processDefinitionId);
            param.put("taskKey",destination.getId());
            bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(param);
        }

        Map<String, Object> param = new HashMap<String, Object>();
        this.queryBpmnParam(variable, param);

        for(String ticketId : ticketsArray){
            // Set before every start so that the engine records userId as the starter of each
            // instance.
            identityService.setAuthenticatedUserId(userId);
            // The ticket id becomes the instance's business key.
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            TaskService taskService = processEngine.getTaskService();


            if(processInstance!=null){
                // singleResult expects exactly one active task right after start. The engine
                // throws if the query finds more than one.
                Task singleResult = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).singleResult();
                taskService.setAssignee(singleResult.getId(), userId);
                // The variables are stored locally on the first task and also passed to complete,
                // so they can steer which path the instance takes next.
                taskService.setVariablesLocal(singleResult.getId(), param);
                taskService.complete(singleResult.getId(), param);
                // After completion, the active tasks are the next step's tasks.
                List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
                for (Task task : taskList) {
                    // There is one result object per ticket. Every task of the instance adds it
                    // again, so its fields end up holding the last task's values.
                    bpmnBatchCompleteResult.setTaskKey(task.getTaskDefinitionKey());
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskName(task.getName());
                    bpmnBatchCompleteResult.setTicketId(ticketId);
                    bpmnBatchCompleteResult.setDescription(task.getDescription());
                    list.add(bpmnBatchCompleteResult);

                    if(destination != null){
                        // Candidates are resolved only once, from the first ticket's first next
                        // task, and then reused for every ticket.
                        if(isFirstLoop){
                            userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),processInstance.getId(),taskList.get(0).getId(),
                                ticketId,destination.getId(),userId);  //找人
                            isFirstLoop = false;
                        }
                        // With no candidates found, the task is left without added candidates.
                        if(null ==userList || userList.size()==0){
                            continue;
                        }
                        for(String currentUserId:userList){
                            taskService.addCandidateUser(task.getId(),currentUserId);
                        }
                    }else{
                        this.addProcessTaskIdentity(processInstance.getId(),task.getTaskDefinitionKey(), ticketId, bpmnType,task,userId);
                    }
                }
                // These are overwritten for each ticket, so the returned state reflects the last
                // ticket only. With an empty ticket array, pr comes back with nothing set.
                pr.setResult(list);
                pr.setMessage("流程实例发布成功");
                pr.setSuccess(true);
            }else{
                pr.setMessage("流程实例发布失败");
                pr.setCode("BPM_00010");
                pr.setSuccess(false);
            }
        }
        return pr;
    }

    /**
     *  批量开启流程实例，批量完成首个任务，再批量给当前任务加候选人
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchStartProcessInstanceWithNextTask_SecondOptimize(String userId, String bpmnType,
                                                                                                      String variable, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
        PvmActivity destination = null;
        Boolean isFirstLoop = true;
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        List<String> userList = null;

        // The code below uses destination and bpmnTaskExtend without null checks, so this method
        // expects exactly one outgoing transition.
        if(outgoingTransitions.size()==1){
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            destination = pvmTransition.getDestination();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("processDefinitionId",processDefinitionId);
            param.put("taskKey",destination.getId());
            bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(param);
        }

        Map<String, Object> param = new HashMap<String, Object>();
        this.queryBpmnParam(variable, param);

        List<String> piIds = new ArrayList<>();

        List<List<String>> piIdsMultiList = new ArrayList<List<String>>();
        String processInstanceIdGlobal = "";
        String ticketIdGlobal = "";
        for(String ticketId : ticketsArray){
            identityService.setAuthenticatedUserId(userId);
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            piIds.add(processInstance.getId());
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

            bpmnBatchCompleteResult.setTicketId(ticketId);
            // Results are filled from the model node rather than by querying each instance's
            // tasks.
            if(destination.getProperty("documentation")!=null){
                bpmnBatchCompleteResult.setDescription(destination.getProperty("documentation").toString());
            }
            bpmnBatchCompleteResult.setTaskName(destination.getProperty("name").toString());
            bpmnBatchCompleteResult.setSuccess(true);
            bpmnBatchCompleteResult.setTaskKey(bpmnTaskExtend.getTaskKey());
            list.add(bpmnBatchCompleteResult);

            // The first instance and ticket are kept for the single candidate lookup below.
            if(isFirstLoop){
                processInstanceIdGlobal = processInstance.getId();
                ticketIdGlobal = ticketId;
                isFirstLoop = false;
            }

            //每1000个流程实例ID分一组
            if(piIds.size()==1000 || ticketId.equals(ticketsArray[ticketsArray.length - 1]) ){
                piIdsMultiList.add(piIds);
                piIds = new ArrayList<>();
            }
        }

        List<String> ruTaskIdsTempList = new ArrayList<String>();
        for(List<String> piIdList : piIdsMultiList){
            List<String> ruTaskIdsListByPiIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(piIdList);

            ruTaskIdsTempList.addAll(ruTaskIdsListByPiIds);
        }

        //循环遍历ruTaskIdsTempList认领任务
        TaskService taskService = processEngine.getTaskService();
        // When no tasks are found, nothing is completed.
        if(ruTaskIdsTempList.size()==0 || ruTaskIdsTempList==null ){
        }else{
            for (String taskId : ruTaskIdsTempList) {
                taskService.setAssignee(taskId, userId);
                taskService.setVariablesLocal(taskId, param);
                taskService.complete(taskId, param);
            }
        }

        // This is queried again after completion, so it now returns the tasks of the next step.
        List<String> currentTaskIdsList = new ArrayList<String>();
        for(List<String> piIdList : piIdsMultiList){
            List<String> ruTaskIdsByPiIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(piIdList);
            currentTaskIdsList.addAll(ruTaskIdsByPiIds);
        }

        // One lookup serves all instances. It requires at least one current task after completion.
        userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),processInstanceIdGlobal,currentTaskIdsList.get(0),
                                     ticketIdGlobal,destination.getId(),userId);

        //所有任务，一次性增权
        int constantScope = 2000;
        int userListSize = userList.size();
        int currentTaskIdsListSize = currentTaskIdsList.size();
        Map<String, List<String>> taskIdsMap= new HashMap<String, List<String>>();;
        // The insert is split so that each call adds at most 2000 task-user rows. For example,
        // 1500 tasks with 3 users make 4500 rows, so section is 666 tasks (1998 rows) per call;
        // setCollectionCapacity fills targetList using that size. An empty user list makes the
        // product 0 and takes the single-call branch.
        if( (currentTaskIdsListSize * userListSize ) > constantScope ){
            List<List<String>> targetList = new ArrayList();
            int section = Math.max(1, constantScope / userListSize);
            this.setCollectionCapacity(section,currentTaskIdsList,targetList);
            for(List<String> taskIdsPart : targetList){
                // Each batch gets a fresh map holding its own task ids with the shared user list.
                taskIdsMap = new HashMap<String, List<String>>();
                taskIdsMap.put("taskIds",taskIdsPart);
                taskIdsMap.put("userIds",userList);
                bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
            }
        }else{
            taskIdsMap.put("taskIds",currentTaskIdsList);
            taskIdsMap.put("userIds",userList);
            bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
        }


        pr.setResult(list);
        pr.setMessage("流程实例发布成功");
        pr.setSuccess(true);

        return pr;
    }


    /**
     *  批量开启流程实例并完成首个任务，多次查询合成一次批量查询
     */
    private List<BpmnTicket> batchStartBpmnProcessInstanceWithNextTask(String userId, String bpmnType,
                                                                       Map<String, Object> param, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnTicket> bpmnTicketList = new ArrayList<>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();

        List<BpmnTaskExtend> bpmnTaskExtendsList = new ArrayList<BpmnTaskExtend>();
        // Loads one task extension per outgoing transition, in transition order.
        for(PvmTransition outgoingTransition:outgoingTransitions){
            PvmActivity destination = outgoingTransition.getDestination();
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("processDefinitionId",processDefinitionId);
            paramMap.put("taskKey",destination.getId());
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(paramMap);
            bpmnTaskExtendsList.add(bpmnTaskExtend);
        }


        List<String> piIdsList = new ArrayList<>();
        List<List<String>> piIdsMultiList = new ArrayList<List<String>>();

        // All tickets arrive as one comma-separated string in the first array element, and any
        // other elements are ignored. For example, "A,B,C" starts three instances.
        String ticketStrig = ticketsArray[0].toString();
        String[] ticketStrings = ticketStrig.split(",");

        for(String ticketId : ticketStrings){
            identityService.setAuthenticatedUserId(userId);
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            //每1000个流程实例ID分一组
            piIdsList.add(processInstance.getId());
            // This uses the same grouping rule as above: at most 1000 instance ids per group.
            if(piIdsList.size()==1000 || ticketId.equals(ticketStrings[ticketStrings.length-1]) ){
                piIdsMultiList.add(piIdsList);
                piIdsList = new ArrayList<>();
            }

        }

        List<Map<String, Object>> tempTaskInfoList = new ArrayList<Map<String, Object>>();
        for(List<String> piIdList : piIdsMultiList){
            List<Map<String, Object>> ruTaskInfos = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);

            tempTaskInfoList.addAll(ruTaskInfos);
        }

        TaskService taskService = processEngine.getTaskService();
        // The rows are keyed by the upper-case column names TASKID, PIID and NODEID.
        for (Map<String, Object> map : tempTaskInfoList) {
            String taskId = map.get("TASKID").toString();
            taskService.setAssignee(taskId, userId);
            taskService.setVariablesLocal(taskId, param);
            taskService.complete(taskId, param);
        }

        // Queried again after completion, this returns the tasks now active.
        List<Map<String, Object>> currentTaskInfosList = new ArrayList<Map<String, Object>>();
        for(List<String> piIdList : piIdsMultiList){
            List<Map<String, Object>> ruTaskInfosList = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
            currentTaskInfosList.addAll(ruTaskInfosList);
        }

        //只有一个任务节点的情况
        if(bpmnTaskExtendsList.size()==1){
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendsList.get(0);
            List<String> userList = new ArrayList<String>();

            List<String> tempPiId = new ArrayList<String>();
            // The ticket of the first started instance is used for the one candidate lookup. The
            // task id passed in comes from tempTaskInfoList, which is the task just completed.
            tempPiId.add(piIdsMultiList.get(0).get(0));
            List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiId);
            Map<String, Object> map = ticketInfosSingle.get(0);
            String piId = map.get("PIID").toString();
            String ticketId = map.get("TICKETID").toString();

            for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
                String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
                if(piId.equals(piIdFromTicketInfo)){
                    String taskId = currentTaskInfo.get("TASKID").toString();
                    userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),piId,taskId,
                            ticketId,bpmnTaskExtend.getTaskKey(),userId);  //找人
                    break;
                }
            }

            List<String> currentTaskIdsList = new ArrayList<String>();
            for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
                String taskIdString = currentTaskInfo.get("TASKID").toString();
                currentTaskIdsList.add(taskIdString);
            }
            // The same candidates go on every current task. If no matching task was found,
            // userList stays empty.
            this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);


            // This is the only transition, so its destination matches the single extension.
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            PvmActivity destination = pvmTransition.getDestination();

            //根据流程实例ID批量查询案件信息
            for(List<String> piIdsListSingle :piIdsMultiList){
                List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
                for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
                    String ticketIdString = map2.get("TICKETID").toString();
                    String piIdString = map2.get("PIID").toString();

                    BpmnTicket bpmnTicket = new BpmnTicket();

                    if(destination.getProperty("documentation")!=null){
                        bpmnTicket.setDescription(destination.getProperty("documentation").toString());
                    }
                    bpmnTicket.setProcInstId(piIdString);
                    bpmnTicket.setBpmnType(bpmnType);
                    bpmnTicket.setStateKey(bpmnTaskExtend.getTaskKey());
                    bpmnTicket.setState(destination.getProperty("name").toString());
                    bpmnTicket.setTicketId(ticketIdString);
                    bpmnTicketList.add(bpmnTicket);
                }
            }

            return bpmnTicketList;
        }

        //如果任务节点是多个的情况，按第一个当前任务的节点找出对应的任务扩展，其他的和单个任务一样
        String taskKeystring = currentTaskInfosList.get(0).get("NODEID").toString();
        List<String> userList = new ArrayList<String>();
        // This stays empty if no extension matches. In that case no destination matches below and
        // the returned list is empty.
        String nodeIdString = "";
        for(BpmnTaskExtend bpmnTaskExtend:bpmnTaskExtendsList){
            String taskKey = bpmnTaskExtend.getTaskKey();
            if(taskKeystring.equals(taskKey)){
                nodeIdString = taskKey;
                List<String> tempPiId = new ArrayList<String>();
                tempPiId.add(piIdsMultiList.get(0).get(0));
                List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiId);
                Map<String, Object> map = ticketInfosSingle.get(0);
                String piId = map.get("PIID").toString();
                String ticketId = map.get("TICKETID").toString();

                for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
                    String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
                    if(piId.equals(piIdFromTicketInfo)){
                        String taskId = currentTaskInfo.get("TASKID").toString();
                        userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),piId,taskId,
                                ticketId,bpmnTaskExtend.getTaskKey(),userId);  //找人
                        break;
                    }
                }
            }
        }

        List<String> currentTaskIdsList = new ArrayList<String>();
        for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
            String taskIdString = currentTaskInfo.get("TASKID").toString();
            currentTaskIdsList.add(taskIdString);
        }
        this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);

        // Only the transition leading to the chosen node supplies the name and description for the
        // returned tickets.
        for(PvmTransition outPvmTransition:outgoingTransitions){
            PvmActivity destination = outPvmTransition.getDestination();

            if(destination.getId().equals(nodeIdString)){
                //根据流程实例ID批量查询案件信息
                for(List<String> piIdsListSingle :piIdsMultiList){
                    List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
                    for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
                        String ticketIdString = map2.get("TICKETID").toString();
                        String piIdString = map2.get("PIID").toString();

                        BpmnTicket bpmnTicket = new BpmnTicket();

                        if(destination.getProperty("documentation")!=null){
                            bpmnTicket.setDescription(destination.getProperty("documentation").toString());
                        }
                        bpmnTicket.setProcInstId(piIdString);
                        bpmnTicket.setBpmnType(bpmnType);
                        bpmnTicket.setStateKey(nodeIdString);
                        bpmnTicket.setState(destination.getProperty("name").toString());
                        bpmnTicket.setTicketId(ticketIdString);
                        bpmnTicketList.add(bpmnTicket);
                    }
                }
            }
        }


        return bpmnTicketList;
    }

	/**
	 * 批量发布工单流程
	 *
	 * @return 包含目标节点信息列表的处理结果
	 */
	private ProcessResult<List<BpmnTicket>> batchStartProcessInstanceWithNextTask(String userId, String bpmnType,
			String variable, String[] ticketsArray, String processDefinitionId) {
		// Per-step timings in milliseconds, summed across all tickets and printed at the end.
		long liuchengshilifuzhifaqiren=0L;
		long faqiliuchengshili=0L;
		long chaxunxunijiediandaibanrenwu=0L;
		long xunijiediandaibanrenwutianjiachuliren=0L;
		long xunijiediandaibanrenwutianjiaLocalbianliang=0L;
		long wanchengxunijiediandaibanrenwu=0L;
		long chaxundiyigerenwujiediandaibanrenwu=0L;
		long chadanchuxiandiyigerenwujiedianchuliren=0L;
		long diyigerenwujiediandaibantianjiahouxuanren=0L;
		long chafanhuimubiaojiedianxinxi=0L;
		List<BpmnTicket> bpmnTicketList = new ArrayList<BpmnTicket>();// 存放返回的目标节点信息
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();// 返回结果

		RuntimeService runtimeService = processEngine.getRuntimeService();

		IdentityService identityService = processEngine.getIdentityService();
		// 根据流程定义获取第一个任务节点，并获取第一个任务结点的出去流向
		ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
		// Only transitions leaving "startevent_userTask" are read. Their destinations are the
		// first real task nodes, and the extension list keeps their order.
		ActivityImpl findActivity = pde.findActivity("startevent_userTask");
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
		List<BpmnTaskExtend> bpmnTaskExtendsList=new ArrayList<BpmnTaskExtend>();// 定义数组存放任务节点有关的扩展信息
		for (PvmTransition outgoingTransition : outgoingTransitions) {
			PvmActivity destination = outgoingTransition.getDestination();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("processDefinitionId", processDefinitionId);
			map.put("taskKey", destination.getId());
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
			bpmnTaskExtendsList.add(bpmnTaskExtend);
		}

		Map<String, Object> param = new HashMap<String, Object>(); // 流程变量信息
		queryBpmnParam(variable, param);
		List<String> piIdsList=new ArrayList<String>(); // 存放一批流程实例id
		List<List<String>> piIdsMultiList=new ArrayList<List<String>>();// 存放多批次流程实例id，每批最多1000个
		for (String ticketId : ticketsArray) {
			// 设置流程实例发起人
			long ssa=System.currentTimeMillis();
			// Activiti records the authenticated user as the starter of the next instance started
			// on this thread, so it is set before every start.
			identityService.setAuthenticatedUserId(userId);
			long esa=System.currentTimeMillis();
			liuchengshilifuzhifaqiren=liuchengshilifuzhifaqiren+(esa-ssa);

			// 启动流程实例
			long spi=System.currentTimeMillis();
			// The ticket id becomes the business key. The same variable map is used again for the
			// virtual tasks' locals and completion.
			ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId,
					param);
			
			long epi=System.currentTimeMillis();
			faqiliuchengshili=faqiliuchengshili+(epi-spi);

			piIdsList.add(processInstance.getId());
			// A batch closes when it reaches 1000 ids or when the current ticket id equals the
			// last array element, so every id lands in some batch. A repeated id equal to the last
			// one closes a batch early, giving a shorter batch.
			if (piIdsList.size()==1000||ticketId.equals(ticketsArray[ticketsArray.length-1])) {
				piIdsMultiList.add(piIdsList);
				piIdsList=new ArrayList<String>();
			}
		}
		List<Map<String,Object>> tempTaskInfoList=new ArrayList<Map<String,Object>>();// 查询到的任务节点信息为多张表中的部分数据，此处定义临时变量进行存放
		for (List<String> piIdList : piIdsMultiList) {
			// 查询新增实例在虚拟节点上的待办任务
			long s=System.currentTimeMillis();
			// Runs once per batch of at most 1000 instance ids, before any virtual task is
			// completed, so it returns the tasks on the virtual node.
			List<Map<String, Object>> ruTaskInfos = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
			long e=System.currentTimeMillis();
			chaxunxunijiediandaibanrenwu=chaxunxunijiediandaibanrenwu+(e-s);
			tempTaskInfoList.addAll(ruTaskInfos);
		}
		// 由于我们启动流程后还需要跳转一级，跳转时添加处理人和流程变量，因此还需要查询虚拟节点上的待办任务
		TaskService taskService = processEngine.getTaskService();
		// Assignee and local variables must be set before complete, because completing ends the
		// virtual task and moves the instance to the first real task node.
		for (Map<String, Object> map : tempTaskInfoList) {
			// 设置从虚拟节点启动后的用户
			String taskId=map.get("TASKID").toString();

			long sa=System.currentTimeMillis();
			taskService.setAssignee(taskId, userId);

			long ea=System.currentTimeMillis();
			xunijiediandaibanrenwutianjiachuliren=xunijiediandaibanrenwutianjiachuliren+(ea-sa);

			// 给虚拟任务节点设置作用域内的流程变量
			long sv=System.currentTimeMillis();
			// The same variables as at start, stored locally on the virtual task and then passed
			// again on completion.
			taskService.setVariablesLocal(taskId, param);

			long ev=System.currentTimeMillis();
			xunijiediandaibanrenwutianjiaLocalbianliang=xunijiediandaibanrenwutianjiaLocalbianliang+(ev-sv);

			// 跳转到第一个真实任务节点
			long sc=System.currentTimeMillis();
			taskService.complete(taskId, param);

			long ec=System.currentTimeMillis();
			wanchengxunijiediandaibanrenwu=wanchengxunijiediandaibanrenwu+(ec-sc);
		}
		
		// 根据流程实例id查询第一个任务节点的待办任务
		List<Map<String,Object>> currentTaskInfosList=new ArrayList<Map<String,Object>>(); // 存放配置的第一个任务节点的待办信息
		// Same query as above, but it runs after the virtual tasks were completed, so it now
		// returns the tasks waiting at the first real task nodes.
		for (List<String> piIdList : piIdsMultiList) {
			long s=System.currentTimeMillis();
			List<Map<String, Object>> ruTaskInfosList = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
			long e=System.currentTimeMillis();
			chaxundiyigerenwujiediandaibanrenwu=chaxundiyigerenwujiediandaibanrenwu+(e-s);
			currentTaskInfosList.addAll(ruTaskInfosList);
		}
		// With exactly one outgoing branch, all new tasks sit on the same node and share one
		// handler list.
		if (bpmnTaskExtendsList.size()==1) {
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendsList.get(0);
			List<String> userList = new ArrayList<String>();
			List<String> tempPiId = new ArrayList<String>(); //用此集合是因为虽然返回的是集合但是只包含了一个pid和ticketid
			// The handlers are resolved once, from the first instance of the first batch. With an
			// empty ticket array there is no batch, and this get throws IndexOutOfBoundsException.
			tempPiId.add(piIdsMultiList.get(0).get(0));

			long s=System.currentTimeMillis();
			List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao
					.batchQueryTicketInfosByPiIds(tempPiId);
			Map<String, Object> map = ticketInfosSingle.get(0);
			String piId = map.get("PIID").toString();
			String ticketId = map.get("TICKETID").toString();
			// The taskId passed on is taken from the virtual-node task list gathered before
			// completion.
			for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
				String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
				if (piId.equals(piIdFromTicketInfo)) {
					String taskId = currentTaskInfo.get("TASKID").toString();
					userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), piId, taskId, ticketId, bpmnTaskExtend.getTaskKey(),userId);
					break;
				}
			}
			long e=System.currentTimeMillis();
			chadanchuxiandiyigerenwujiedianchuliren=chadanchuxiandiyigerenwujiedianchuliren+(e-s);

			
			// 发布时若出现待办任务有多个，则需要添加所有相同的处理人
			List<String> currentTaskIdsList=new ArrayList<String>();
			for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
				String taskIdString = currentTaskInfo.get("TASKID").toString();
				currentTaskIdsList.add(taskIdString);
			}
			long sct=System.currentTimeMillis();
			addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			long ect=System.currentTimeMillis();
			diyigerenwujiediandaibantianjiahouxuanren=diyigerenwujiediandaibantianjiahouxuanren+(ect-sct);
			
			// 查询流程实例在第一个节点处的信息
			PvmTransition pvmTransition = outgoingTransitions.get(0);
			PvmActivity destination = pvmTransition.getDestination();

			// One ticket per instance, each reporting the single destination node as its state.
			for (List<String> piIdsListSingle : piIdsMultiList) {
				
				long sq=System.currentTimeMillis();

				List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
				
				long eq=System.currentTimeMillis();
				chafanhuimubiaojiedianxinxi=chafanhuimubiaojiedianxinxi+(eq-sq);

				for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
					String ticketIdString=map2.get("TICKETID").toString();
					String piIdString=map2.get("PIID").toString();

					BpmnTicket bpmnTicket = new BpmnTicket();
					// documentation is optional, but name is required, since toString on a missing
					// name throws.
					if (destination.getProperty("documentation")!=null) {
						bpmnTicket.setDescription(destination.getProperty("documentation").toString());// 工单描述
					}
					bpmnTicket.setProcInstId(piIdString); // 流程实例Id
					bpmnTicket.setBpmnType(bpmnType);// 流程类型
					bpmnTicket.setStateKey(bpmnTaskExtend.getTaskKey()); // 状态键值
					bpmnTicket.setState(destination.getProperty("name").toString());// 状态名称
					bpmnTicket.setTicketId(ticketIdString);
					
					bpmnTicketList.add(bpmnTicket);
				}
			}
		} else {
			List<List<List<Map<String,Object>> >> taskContainerList = new ArrayList<List<List<Map<String,Object>> >>();// 存放不同的待办节点信息容器，三维数组
			List<List<Map<String,Object>> > currentTasksDifferentList=new ArrayList<List<Map<String,Object>> >(); //存放不同的待办节点对应的信息容器
			for (final BpmnTaskExtend bpmnTaskExtend : bpmnTaskExtendsList) {
				final String taskKey = bpmnTaskExtend.getTaskKey();
				   List<Map<String,Object> > currentTaskList = (List)CollectionUtils.select(currentTaskInfosList, new Predicate
						   () {
				           public boolean evaluate(Object element) {    
				               Map<String,Object> map=(Map<String,Object>)element;
				                  return taskKey.equals(map.get("NODEID"));
				               }  
				           });  
				   if (currentTaskList.size()>1000) {
					   setMapCollectionCapacity(1000, currentTaskList, currentTasksDifferentList);
					   taskContainerList.add(currentTasksDifferentList);
				} else if(!(currentTaskList.size()==0||currentTaskList==null)&&currentTaskList.size()<=1000){
					   currentTasksDifferentList.add(0,currentTaskList);
					   taskContainerList.add(0,currentTasksDifferentList);
				}
			}
			List<String> tempPiIdList=new ArrayList<String>(); //根据不同节点的第一个piId获取的票据信息，再根据不同票据信息处理人的配置情况获取处理人列表
			for (List<List<Map<String, Object>>> list2 : taskContainerList) {
				// The first task of each group stands for the whole node when handlers are
				// resolved.
				String piIdTemp=list2.get(0).get(0).get("PIID").toString();
				tempPiIdList.add(piIdTemp);
			}
			List<Map<String, Object>> ticketsInfos=bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiIdList);
			Map<String, List<String>> userListMap=new HashMap<String, List<String>>();
			for (Map<String, Object> map : ticketsInfos) {
				String piId=map.get("PIID").toString();
				String ticketId=map.get("TICKETID").toString();
				// Stays empty when no group holds this instance; then no extension matches and the
				// node gets no handlers.
				String taskId = "";
				String nodeId = "";
				for (List<List<Map<String, Object>>> list2 : taskContainerList) {
					String piIdOfGroup=list2.get(0).get(0).get("PIID").toString();
					if(piIdOfGroup.equals(piId)){
						taskId=list2.get(0).get(0).get("TASKID").toString();
						nodeId=list2.get(0).get(0).get("NODEID").toString();
						break;
					}
				}
			    
				for (BpmnTaskExtend bpmnTaskExtend : bpmnTaskExtendsList) {
					if (nodeId.equals(bpmnTaskExtend.getTaskKey())) {
					    List<String> userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),
							bpmnTaskExtend.getProcessorExpression(), piId, taskId, ticketId, bpmnTaskExtend.getTaskKey(),userId);
						// Holds one handler list per node id; a later match for the same node
						// replaces the earlier one.
						userListMap.put(nodeId, userList);
					}
				}
			}
			
			
			for (String key : userListMap.keySet()) {
				List<String> userList = userListMap.get(key);
				List<String> currentTaskIdsList=new ArrayList<String>(); //在确定处理人后，要按照不同的待办节点划分，从而追加候选人到同一任务待办节点下的不同任务中
				// Collects every task on this node across all groups, so the candidates reach all
				// instances waiting there.
				for (List<List<Map<String, Object>>> taskGroup : taskContainerList) {
					for (List<Map<String, Object>> list2 : taskGroup) {
						for (Map<String, Object> map : list2) {
							if (map.get("NODEID").equals(key)) {
								String taskIdString = map.get("TASKID").toString();
								currentTaskIdsList.add(taskIdString);
							}
						}
					}
				}
			List<Map<String,Object>> ticketInfosAll=new ArrayList<Map<String,Object>>();
				// Ticket info for all batches is fetched again for each node key.
				for(List<String> piIdSingleList:piIdsMultiList){
                    List<Map<String, Object>> ticketInfosAllTemp = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdSingleList);
                    ticketInfosAll.addAll(ticketInfosAllTemp);
                }
				
				for (List<List<Map<String, Object>>> taskDifferentBatch : taskContainerList) {
					for (List<Map<String, Object>> list2 : taskDifferentBatch) {
						for (Map<String, Object> map : list2) {
							String piIdString=map.get("PIID").toString();
							final String taskKey=map.get("NODEID").toString();
							List<Map<String,Object> > currentTicketInfoList = (List)CollectionUtils.select(ticketInfosAll, new Predicate
									   () {
							           public boolean evaluate(Object element) {    
							               Map<String,Object> map=(Map<String,Object>)element;
							                  // Matches only when the DAO returns PIID as a
							                  // String, because String.equals is false for any
							                  // other type.
							                  return piIdString.equals(map.get("PIID"));
							               }  
							           }); 
							for (Map<String, Object> map2 : currentTicketInfoList) {
								for (PvmTransition pvmTransition : outgoingTransitions) {
									String ticket=map2.get("TICKETID").toString();
									String piId=map2.get("PIID").toString();
									PvmActivity destination=pvmTransition.getDestination();
									// A ticket is built only for the transition leading to this
									// task's node.
									if (destination.getId().equals(taskKey)) {
										BpmnTicket bpmnTicket=new BpmnTicket();
										
										if(destination.getProperty("documentation")!=null){
											bpmnTicket.setDescription(destination.getProperty("documentation").toString());// 工单描述
										}
										bpmnTicket.setProcInstId(piId); // 流程实例Id
										bpmnTicket.setBpmnType(bpmnType);// 流程类型
										bpmnTicket.setStateKey(taskKey); // 状态键值
										bpmnTicket.setState(destination.getProperty("name").toString());// 状态名称
										bpmnTicket.setTicketId(ticket);
										bpmnTicketList.add(bpmnTicket);
									}
								}
							}
						}
					}
				}
				addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			}
		}

		// The timing summary goes to standard output.
		System.out.println("========================================================================");
		System.out.println("设置流程实例发起人，耗时： " + liuchengshilifuzhifaqiren + " 毫秒！");
		System.out.println("发起流程实例，耗时： " + faqiliuchengshili + " 毫秒！");
		System.out.println("查询虚拟节点上的待办任务，耗时： " + chaxunxunijiediandaibanrenwu + " 毫秒！");
		System.out.println("虚拟节点待办任务设置处理人，耗时： " + xunijiediandaibanrenwutianjiachuliren + " 毫秒！");
		System.out.println("添加虚拟节点待办任务作用域内的流程变量，耗时： " + xunijiediandaibanrenwutianjiaLocalbianliang + " 毫秒！");
		System.out.println("完成虚拟节点待办任务，耗时： " + wanchengxunijiediandaibanrenwu + " 毫秒！");
		System.out.println("查询第一个任务节点待办任务，耗时： " + chaxundiyigerenwujiediandaibanrenwu + " 毫秒！");
		System.out.println("查询第一个任务节点配置处理人信息，耗时： " + chadanchuxiandiyigerenwujiedianchuliren + " 毫秒！");
		System.out.println("第一个任务节点待办设置候选人信息，耗时： " + diyigerenwujiediandaibantianjiahouxuanren + " 毫秒！");
		System.out.println("查询返回的目标节点信息，耗时： " + chafanhuimubiaojiedianxinxi + " 毫秒！");
		System.out.println("========================================================================");
		System.out.println("");
		pr.setResult(bpmnTicketList);
		pr.setMessage("流程实例发布成功");
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * 流程上配置的角色和用户具体是否有相同的角色和用户不做判断，只是进行添加
	 */
	private void addCandidateUserToCurrentTaks(List<String> userList, List<String> currentTaskIdsList) {
		// For example, 3 users and 1500 tasks give 4500 > 2000, so tasks go in batches of 2000 / 3
		// = 666: that is 666, 666 and 168.
		int constantScope = 2000; // 单次插入的任务数与用户数乘积上限
		// A null or empty handler list inserts nothing.
		if (userList != null && userList.size() > 0) {
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();
			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>(); // 存放taskIds和userIds数组的字典
			// Keeps tasks × users at or below 2000 per insert; above that, the task ids are split
			// into batches.
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				// 每批任务数，保证至少为1
				int section = Math.max(1, constantScope / userListSize);
				setCollectionCapacity(section, currentTaskIdsList, targetList);
				for (List<String> taskIdBatch : targetList) {
					// A fresh map per batch, so each insert gets its own task id list.
					taskIdsMap = new HashMap<String, List<String>>();
					taskIdsMap.put("taskIds", taskIdBatch);
					taskIdsMap.put("userIds", userList);
					bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
				}
			} else {
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("userIds", userList);
				bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
			}
		}
	}

	/**
	 * 将集合按指定大小分批放入目标集合
	 */
	private void setCollectionCapacity(int size, List<String> sourceCollection, List<List<String>> targetCollection) {
		// This is ceiling division: 1500 ids in sections of 666 give 3 batches. size must be
		// positive, or this throws ArithmeticException.
		int resultNo = sourceCollection.size() % size == 0 ? sourceCollection.size() / size
				: sourceCollection.size() / size + 1;
		if (resultNo == 1) {
			// A single batch is the source list itself, not a copy.
			targetCollection.add(sourceCollection);
		} else {
			for (int i = 0; i < resultNo; i++) {
				List<String> collectionTemp = new ArrayList<String>();
				for (int j = i * size; j < (i + 1) * size; j++) {
					collectionTemp.add(sourceCollection.get(j));
					// Ends the last batch when the source runs out, so the final batch may hold
					// fewer than size ids.
					if (j == sourceCollection.size() - 1) {
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}

	/**
	 * Splits sourceCollection into consecutive chunks of at most size rows and appends them to
	 * targetCollection in source order.
	 */
	private void setMapCollectionCapacity(int size,
			List<Map<String, Object>> sourceCollection,
			List<List<Map<String, Object>>> targetCollection) {
		// resultNo is the chunk count, rounded up: 7 rows with size 3 give 3 chunks of 3, 3 and 1
		// rows. A size of 0 throws ArithmeticException, and an empty source gives 0, so nothing is
		// added.
		int resultNo = sourceCollection.size() % size == 0 ? sourceCollection
				.size() / size : sourceCollection.size() / size + 1;
		if (resultNo == 1) {
			// With a single chunk the source list itself is added, not a copy, so later changes to
			// it show through targetCollection.
			targetCollection.add(sourceCollection);
		} else {
			for (int i = 0; i < resultNo; i++) {
				List<Map<String, Object>> collectionTemp = new ArrayList<Map<String, Object>>();
				// The chunk ends at the last source row or at index i*size+size-1, whichever comes
				// first; for i=2 and size 3 that is index 8.
				for (int j = i * size;; j++) {
					collectionTemp.add(sourceCollection.get(j));
					if (j == sourceCollection.size() - 1) {
						break;
					}

					if (j == i * size + (size - 1)) {
						break;
					}
				}

				targetCollection.add(collectionTemp);
			}
		}
	}

	/**
	 * 请求预处理
	 * 
	 * @param bpmnExecutionInfo
	 */
	private Map<String, Object> queryStartBpmnParam(BpmnExecutionInfo bpmnExecutionInfo) {
		Map<String, Object> param = new HashMap<String, Object>();
		queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
		return param;
	}

	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(BpmnExecutionInfo bpmnExecutionInfo,BpmnProcess bpmnProcess) {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
		paramMap.put("sequenceKey", bpmnProcess.getId());
		List<BpmnSequenceExtend> sequenceExtends = bpmnSequenceExtendDao
				.selectBpmnSequencesByIdAndKey(paramMap);

		// singleResult yields null when no task matches, which fails on the next line. If more
		// than one task matches, Activiti throws.
		Task singleResult = processEngine.getTaskService().createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
		String taskKey  = singleResult.getTaskDefinitionKey();
		Map<String,Object> map = new HashMap<>();
		map.put("processDefinitionId",bpmnProcess.getProcessDefinitionId());
		map.put("taskKey",taskKey);
		BpmnTaskExtend bpmnTaskExtend  = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);

		for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtends) {
			// Without a task extension row each sequence keeps its stored enabledAllUser value.
			if(bpmnTaskExtend!=null){
				boolean isEnabledAllUser = bpmnTaskExtend.isEnabledAllUser();
				bpmnSequenceExtend.setEnabledAllUser(isEnabledAllUser);
			}
			queryCandidate(bpmnSequenceExtend, bpmnProcess,bpmnExecutionInfo.getTicketId());
		}

		ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();
		pr.setResult(sequenceExtends);
		pr.setSuccess(true);
		return pr;
	}


	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreActionByUserId(
			BpmnExecutionInfo bpmnExecutionInfo,
			BpmnProcess bpmnProcess) {

		List<BpmnSequenceExtend> sequenceExtends = null;
		// These two reserved ids build one synthetic sequence instead of reading stored sequence
		// rows.
		if("hqbpmn_innerTranform".equals(bpmnProcess.getId())){
			BpmnSequenceExtend bpmnSequenceExtend = new BpmnSequenceExtend();
			ProcessResult<List<String>> pr = this.queryBpmnCustomButtonUsers(bpmnProcess.getId(),bpmnProcess.getTaskId(),bpmnExecutionInfo.getTicketId(),bpmnExecutionInfo.getUserId());
			bpmnSequenceExtend.setCandidateUser(StringUtil.ListToStr(pr.getResult(),","));
			bpmnSequenceExtend.setCandidateUsers(true);
			sequenceExtends = new ArrayList<>();
			sequenceExtends.add(bpmnSequenceExtend);
		}else if("bpmnToBeFreedomNode".equals(bpmnProcess.getId())){
			BpmnSequenceExtend bpmnSequenceExtend = new BpmnSequenceExtend();
			// Throws IndexOutOfBoundsException when no task has this id.
			Task task = processEngine.getTaskService().createTaskQuery().taskId(bpmnProcess.getTaskId()).list().get(0);
			Map<String,Object> map = new HashMap<>();
			map.put("processDefinitionId",bpmnProcess.getProcessDefinitionId());
			map.put("taskKey",task.getTaskDefinitionKey());
			BpmnTaskExtend bpmnTaskExtend  = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
			// Here a missing task extension means all users are enabled, so no candidate list is
			// fetched and the flag on the sequence is left unset. queryCandidateByUserId defaults
			// to false instead.
			boolean enabledAllUser = true;
			if(bpmnTaskExtend!=null){
				enabledAllUser = bpmnTaskExtend.isEnabledAllUser();
				bpmnSequenceExtend.setShowType(bpmnTaskExtend.getShowType());
				bpmnSequenceExtend.setEnabledAllUser(enabledAllUser);
			}
			if (!enabledAllUser){
				String userStr = candidateUsersService
						.getCandidateUserByTaskKeyAndUserId(
								bpmnProcess.getProcessDefinitionId(),
								bpmnProcess.getProcessInstanceId(),
								bpmnProcess.getTaskId(), bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
								task.getTaskDefinitionKey(), false);
				bpmnSequenceExtend.setCandidateUser(userStr);
			}
			bpmnSequenceExtend.setCandidateUsers(true);
			bpmnSequenceExtend.setNeedComment(true);
			sequenceExtends = new ArrayList<>();
			sequenceExtends.add(bpmnSequenceExtend);

		}else{
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
			paramMap.put("sequenceKey", bpmnProcess.getId());
			sequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(paramMap);

			for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtends) {
				queryCandidateByUserId(bpmnSequenceExtend, bpmnProcess,bpmnExecutionInfo);
			}
			// Button rows are looked up with the sequence key placed in the task key column.
			BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
			bpmnTaskButtonExtend.setTaskKey(bpmnProcess.getId());
			bpmnTaskButtonExtend.setProcDefId(bpmnProcess.getProcessDefinitionId());
			List<BpmnTaskButtonExtend> bpmnTaskButtonExtends = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);

			List<BpmnTaskButtonExtend> list = new ArrayList<>();
			if(null!=bpmnTaskButtonExtends&&bpmnTaskButtonExtends.size()>0){
				for(BpmnSequenceExtend bpmnSequenceExtend: sequenceExtends){
					for(BpmnTaskButtonExtend bpmnTaskButtonExtendTemp:bpmnTaskButtonExtends){
						// Buttons are attached to a sequence whose key equals the button row's
						// task key.
						if(bpmnSequenceExtend.getSequenceKey().equals(bpmnTaskButtonExtendTemp.getTaskKey())){
							bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
							bpmnTaskButtonExtend.setButtonKey(bpmnTaskButtonExtendTemp.getButtonKey());
							bpmnTaskButtonExtend.setButtonName(bpmnTaskButtonExtendTemp.getButtonName());
							list.add(bpmnTaskButtonExtend);
						}
					}
					if(list.size()>0){
						bpmnSequenceExtend.setBpmnTaskButtonExtend(list);
					}
				}
			}
		}
		ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();
		pr.setResult(sequenceExtends);
		pr.setSuccess(true);
		return pr;
	}

	/*
	 * 根据当前节点的出口线获取目标节点候选人
	 */
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreActionByUserId1(
			BpmnExecutionInfo bpmnExecutionInfo,
			BpmnProcess bpmnProcess) {
		ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();
		List<BpmnSequenceExtend> bpmnSequenceExtends = new ArrayList<BpmnSequenceExtend>();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("processDefinitionId",
				bpmnProcess.getProcessDefinitionId());
		paramMap.put("sequenceKey", bpmnProcess.getId());
		List<BpmnSequenceExtend> sequenceExtends = bpmnSequenceExtendDao
				.selectBpmnSequencesByIdAndKey(paramMap);
		// Only the first stored sequence decides whether candidates are required. An empty result
		// throws IndexOutOfBoundsException.
		if (!(sequenceExtends.get(0).isCandidateUsers() || sequenceExtends
				.get(0).isCandidateGroups())) {
			pr.setCode("BPM_00062");
			pr.setMessage("没有勾选是否选候选人");
			pr.setSuccess(false);
			return pr;
		}
		// 当前节点
		ExecutionEntity execution = (ExecutionEntity) processEngine
				.getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(bpmnProcess.getProcessInstanceId()).list()
				.get(0);
		ProcessDefinitionEntity def = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine
				.getRepositoryService())
				.getDeployedProcessDefinition(bpmnProcess
						.getProcessDefinitionId());
		// Only the first process of the BPMN model is searched for the sequence flow.
		org.activiti.bpmn.model.Process process = processEngine
				.getRepositoryService()
				.getBpmnModel(bpmnProcess.getProcessDefinitionId())
				.getProcesses().get(0);
		// 通过流程模版id获取所有线
		List<BpmnSequenceExtend> bpmnSequenceExtendlist = bpmnSequenceExtendDao
				.selectBpmnSequencesById(bpmnProcess.getProcessDefinitionId());

		// 当前节点所有出口
		List<ActivityImpl> activitiList = def.getActivities();
		// The current node is the activity of the first process-instance execution. Only its
		// outgoing transition whose id equals bpmnProcess.getId() is resolved, and that
		// transition's target is the task key for the candidate lookup. If there is no such
		// transition, the result is empty but still marked successful.
		for (ActivityImpl activityImpl : activitiList) {
			if (activityImpl.getId().equals(execution.getActivityId())) {
				List<PvmTransition> pvmTransitions = activityImpl
						.getOutgoingTransitions();
				for (PvmTransition pvmTransition : pvmTransitions) {
					if (bpmnProcess.getId().equals(pvmTransition.getId())) {
						SequenceFlow sequenceFlow = (SequenceFlow) process
								.getFlowElement(pvmTransition.getId());
						String taskKey = sequenceFlow.getTargetRef();
						for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtendlist) {
							if (pvmTransition.getId().equals(
									bpmnSequenceExtend.getSequenceKey())) {
								String userStr = candidateUsersService
										.getCandidateUserByTaskKeyAndUserId(
												bpmnProcess
														.getProcessDefinitionId(),
												bpmnProcess
														.getProcessInstanceId(),
												bpmnProcess.getTaskId(),
												bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
												taskKey, false);
								bpmnSequenceExtend.setCandidateUser(userStr);
								bpmnSequenceExtends.add(bpmnSequenceExtend);
							}
						}
					}
				}
			}
		}

		pr.setResult(bpmnSequenceExtends);
		pr.setSuccess(true);
		return pr;
	}

	/*
	 * 获取下一节点候选人或候选组
	 */
	private void queryCandidate(BpmnSequenceExtend bpmnSequenceExtend,
								BpmnProcess bpmnProcess,String ticketId) {
		// Candidates are resolved only for sequence types "0" and "countersignSequence". A null
		// type throws NullPointerException.
		if ((bpmnSequenceExtend.isCandidateUsers() || bpmnSequenceExtend
				.isCandidateGroups())
				&& (bpmnSequenceExtend.getSequenceType().equals("0") || bpmnSequenceExtend
				.getSequenceType().equals("countersignSequence"))) {
			// 目标节点
			ActivityImpl destinationPvmActivity = this
					.queryDestinationPvmActivity(bpmnProcess);
			UserTaskActivityBehavior activityBehavior = null;
			if (destinationPvmActivity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
				activityBehavior = (UserTaskActivityBehavior) destinationPvmActivity
						.getActivityBehavior();
			}
			// 候选人
			if (bpmnSequenceExtend.isCandidateUsers()) {
				//原始流程设置的候选人
				String candidate = this.querCandidateUser(activityBehavior);
				// No user id is passed here, unlike in queryCandidateByUserId.
				String userStr = candidateUsersService
						.getCandidateUserByTaskKeyAndUserId(
								bpmnProcess.getProcessDefinitionId(),
								bpmnProcess.getProcessInstanceId(),
								bpmnProcess.getTaskId(), null, ticketId,
								destinationPvmActivity.getId(),false);
				// Same merge as in queryCandidateByUserId: model candidates first, then the
				// service's users.
				if (!"".equals(candidate) && !"".equals(userStr)) {
					candidate = candidate + "," + userStr;
				} else if ("".equals(candidate) && !"".equals(userStr)) {
					candidate = userStr;
				}

				bpmnSequenceExtend.setCandidateUser(candidate);
				// 候选组
				candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
			} else if (bpmnSequenceExtend.isCandidateGroups()) {
				String candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
			}
		}
	}
	/*
	 * 获取下一节点候选人或候选组(直接传用户信息)
	 */
	private void queryCandidateByUserId(
			BpmnSequenceExtend bpmnSequenceExtend, BpmnProcess bpmnProcess,
			BpmnExecutionInfo bpmnExecutionInfo) {
		// 目标节点
		ActivityImpl destinationPvmActivity = this
				.queryDestinationPvmActivity(bpmnProcess);

		/* 是否所有人可选 */
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("processDefinitionId",bpmnProcess.getProcessDefinitionId());
		map.put("taskKey",destinationPvmActivity.getId());
		BpmnTaskExtend bpmnTaskExtend_ShowType = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
		// Defaults to false when the destination task has no extension row. The flag is written to
		// the sequence even when no candidates are resolved below.
		boolean isEnabledAllUser = false;
		if(bpmnTaskExtend_ShowType!=null){
			isEnabledAllUser = bpmnTaskExtend_ShowType.isEnabledAllUser();
		}

		bpmnSequenceExtend.setEnabledAllUser(isEnabledAllUser);

		// Here the accepted sequence types are "0" and "1".
		if ((bpmnSequenceExtend.isCandidateUsers() || bpmnSequenceExtend.isCandidateGroups())
				&& (bpmnSequenceExtend.getSequenceType().equals("0") ||
				bpmnSequenceExtend.getSequenceType().equals("1"))) {
			// For a parallel multi-instance target the inner behavior is unwrapped, so candidates
			// come from the inner user task. A sub-process inner behavior is skipped, which leaves
			// activityBehavior null and the model candidates empty.
			UserTaskActivityBehavior activityBehavior = null;
			if (destinationPvmActivity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
				activityBehavior = (UserTaskActivityBehavior) destinationPvmActivity
						.getActivityBehavior();
			} else if (destinationPvmActivity.getActivityBehavior() instanceof ParallelMultiInstanceBehavior
					&& !(((ParallelMultiInstanceBehavior) destinationPvmActivity.getActivityBehavior()).getInnerActivityBehavior() instanceof SubProcessActivityBehavior)) {
				activityBehavior = (UserTaskActivityBehavior) ((ParallelMultiInstanceBehavior) destinationPvmActivity.getActivityBehavior()).getInnerActivityBehavior();
			}
			// 候选人
			if (bpmnSequenceExtend.isCandidateUsers()) {
				String candidate = this.querCandidateUser(activityBehavior);
				String userStr = candidateUsersService
						.getCandidateUserByTaskKeyAndUserId(
								bpmnProcess.getProcessDefinitionId(),
								bpmnProcess.getProcessInstanceId(),
								bpmnProcess.getTaskId(),
								bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
								destinationPvmActivity.getId(), false);

                if(null!=bpmnTaskExtend_ShowType){
                    bpmnSequenceExtend.setShowType(bpmnTaskExtend_ShowType.getShowType());
                }

				// Model candidates come first and service users are appended: "a,b" and "c" give
				// "a,b,c". When the service returns "", the model list stays as it is.
				if (!"".equals(candidate) && !"".equals(userStr)) {
					candidate = candidate + "," + userStr;
				} else if ("".equals(candidate) && !"".equals(userStr)) {
					candidate = userStr;
				}

				bpmnSequenceExtend.setCandidateUser(candidate);
				// 候选组
				candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
				// A non-empty candidate group on the destination task extension replaces the group
				// read from the model.
				if(null!=bpmnTaskExtend_ShowType&&bpmnTaskExtend_ShowType.getCandidateGroup()!=null&&!"".equals(bpmnTaskExtend_ShowType.getCandidateGroup())){
					bpmnSequenceExtend.setCandidateGroup(bpmnTaskExtend_ShowType.getCandidateGroup());
				}


			} else if (bpmnSequenceExtend.isCandidateGroups()) {
				String candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
			}
		}
	}
	/**
	 * Joins the raw expression texts with commas without evaluating them, in the Set's iteration
	 * order. A null behavior gives "".
	 */
	private String querCandidateUser(UserTaskActivityBehavior activityBehavior) {
		StringBuffer buffer = new StringBuffer();
		if (null != activityBehavior) {
			// 候选人
			Set<Expression> expressionSet = activityBehavior.getTaskDefinition()
					.getCandidateUserIdExpressions();
			for (Expression expression : expressionSet) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(expression.getExpressionText());
			}
		}
		return buffer.toString();
	}

	/**
	 * Same as querCandidateUser, but for candidate group expressions.
	 */
	private String queryCandidateGroup(UserTaskActivityBehavior activityBehavior) {
		StringBuffer buffer = new StringBuffer();
		if (null != activityBehavior) {
			// 候选组
			Set<Expression> expressionSet = activityBehavior.getTaskDefinition()
					.getCandidateGroupIdExpressions();
			for (Expression expression : expressionSet) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(expression.getExpressionText());
			}

		}
		return buffer.toString();
	}

    /**
     * 查询下一跳需要执行的任务
     */
    @Override
    public ActivityImpl queryDestinationPvmActivity(BpmnProcess bpmnProcess){
        PvmActivity pvmActivity = queryCurrentPvmActivity(bpmnProcess);
        ActivityImpl destinationPvmActivity = null;
        if(pvmActivity.getId().startsWith("countersign")){
            PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(pvmActivity.getId()+ "Ka");
            PvmActivity destinationActivity = pvmTransition.getDestination();
            PvmTransition outPvmTransition = destinationActivity.findOutgoingTransition(bpmnProcess.getId());
            destinationPvmActivity = (ActivityImpl) outPvmTransition.getDestination();
        }else{
            PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(bpmnProcess.getId());
            destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();
        }
        return destinationPvmActivity;
    }
    /**
     * 查询当前的PvmActivity(当前执行到的节点)
     */
    @Override
    public PvmActivity queryCurrentPvmActivity(BpmnProcess bpmnProcess){
        TaskService taskService = processEngine.getTaskService();
        Task task = taskService.createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ExecutionQuery executionQuery = runtimeService.createExecutionQuery().executionId(task.getExecutionId());
        Execution execution = executionQuery.singleResult();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
        ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(bpmnProcess.getProcessDefinitionId());
        return processDefinitionEntity.findActivity(execution.getActivityId());
    }
    /**
     * 创建子任务
     */
    @Override
    public ProcessResult<String> createSubTask(BpmnSubTask bpmnSubTask) {
        TaskService taskService = processEngine.getTaskService();
        Task subTask = taskService.newTask();
        subTask.setParentTaskId(bpmnSubTask.getParentTaskId());
        subTask.setAssignee(bpmnSubTask.getSubTaskAssignee());
        subTask.setOwner(bpmnSubTask.getSubTaskOwner());
        subTask.setName(bpmnSubTask.getSubTaskName());
        taskService.saveTask(subTask);

        bpmnSubTask.setTaskId(subTask.getId());
        bpmnSubTaskDao.insertBpmnSubTask(bpmnSubTask);
        ProcessResult<String> pr = new ProcessResult<>();
        pr.setMessage("子任务创建成功");
        pr.setSuccess(true);
        return pr;
    }
    /**
     * 查询子任务
     */
    @Override
    public ProcessResult<Map<String, List<BpmnSubTask>>> queryBpmnSubTask(
            BpmnExecutionInfo bpmnExecutionInfo) {

        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketId = bpmnExecutionInfo.getTicketId();

        Map<String, List<BpmnSubTask>> resultMap = new HashMap<>();
        ProcessResult<Map<String, List<BpmnSubTask>>> pr = new ProcessResult<>();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions  = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
        ProcessInstance processInstance = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }
        if (processInstance == null) {
            pr.setResult(resultMap);
            return pr;
        }
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
        if (taskList != null && taskList.size() > 0) {
            for (Task task : taskList) {
                String parentTaskId = task.getId();
                List<BpmnSubTask> bpmnSubTaskList = getBpmnSubTaskByParentId(parentTaskId, userId);
                if (bpmnSubTaskList != null && bpmnSubTaskList.size() > 0) {
                    resultMap.put(task.getName(), bpmnSubTaskList);
                }
            }
        }
        pr.setResult(resultMap);
        pr.setSuccess(true);
        return pr;
    }

    // 子任务处理类型，当前固定返回1
    private int querySubTaskHandleType(String taskid){
        return 1;
    }
    /**
     *  根据父任务ID得到子任务
     */
    private List<BpmnSubTask> getBpmnSubTaskByParentId(String parentTaskId, String userId) {
        List<BpmnSubTask> bpmnSubTasks = new ArrayList<>();
        HistoryService historyService = processEngine.getHistoryService();
        List<HistoricTaskInstance> subTasks =  historyService.createHistoricTaskInstanceQuery().taskParentTaskId(parentTaskId).list();
        if (subTasks != null && subTasks.size() > 0) {
            for (HistoricTaskInstance hti : subTasks) {
                BpmnSubTask bpmnSubTask = new BpmnSubTask();
                bpmnSubTask.setParentTaskId(parentTaskId);
                bpmnSubTask.setSubTaskAssignee(hti.getAssignee());
                bpmnSubTask.setSubTaskName(hti.getName());
                bpmnSubTask.setSubTaskOwner(hti.getOwner());
                bpmnSubTask.setTaskId(hti.getId());
                if (userId.equals(hti.getAssignee()) && !"completed".equals(hti.getDeleteReason())) {
                    bpmnSubTask.setIsExecution("Y");
                } else {
                    bpmnSubTask.setIsExecution("N");
                }
                BpmnSubTask bpmnSubTaskTemp = bpmnSubTaskDao.selectBpmnSubTask(bpmnSubTask.getTaskId());
                if (bpmnSubTaskTemp != null) {
                    bpmnSubTask.setIsProxy(bpmnSubTaskTemp.getIsProxy());
                }
                bpmnSubTasks.add(bpmnSubTask);
            }
        }
        return bpmnSubTasks;
    }
    /**
     * 执行自己的子任务
     */
    @Override
    public ProcessResult<String> exeSubTask(BpmnSubTask bpmnSubTask) {
        TaskService taskService = processEngine.getTaskService();
        taskService.complete(bpmnSubTask.getTaskId());
        ProcessResult<String> pr = new ProcessResult<>();
        pr.setMessage("处理子任务成功");
        pr.setSuccess(true);
        return pr;
    }

    /**
     * 单选项目任务撤回和退回
     */
    private ProcessResult<String> taskRevokeOne(BpmnExecutionInfo bpmnExecutionInfo,BpmnProcess bpmnProcess)throws BpmnException{
        ProcessResult<String> pr = new ProcessResult<String>();
        HistoryService historyService = processEngine.getHistoryService();
        List<HistoricTaskInstance> list = historyService.createHistoricTaskInstanceQuery().
                processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).
                processDefinitionId(bpmnProcess.getProcessDefinitionId()).
                taskDeleteReason("completed").
                orderByHistoricTaskInstanceEndTime().
                desc().list();
        int bpmnType = bpmnProcess.getType();
        if(list == null || list.size() < 1){
            if(bpmnType == 7){
                pr.setCode("BPM_00017");
                pr.setMessage("流程实例无可退回节点");
            }else if(bpmnType == 8){
                pr.setCode("BPM_0009");
                pr.setMessage("流程实例无可撤销节点");
            }
            pr.setSuccess(false);
            return pr ;
        }
        if(bpmnType == 10){//如果是流程的撤销操作
            ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
            processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
            ProcessInstance processInstance = processInstanceQuery.processDefinitionId(bpmnProcess.getProcessDefinitionId()).singleResult();
            processEngine.getRuntimeService().deleteProcessInstance(processInstance.getProcessInstanceId(), "");
            historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
            pr.setMessage("流程实例删除成功");
            pr.setSuccess(true);
            return pr;
        }

        RepositoryService repositoryService = processEngine.getRepositoryService();
        ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition)repositoryService.getProcessDefinition(bpmnProcess.getProcessDefinitionId());

        String hisTaskKey = "";
        String hisTaskAssignee = "";
        String hisTaskId = "";
        String hisExecutionId ="";
        TaskService taskService = processEngine.getTaskService();
        Task task = taskService.createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
        ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
        List<PvmTransition> pvmTransitions = currentActivity.getIncomingTransitions();
        for (HistoricTaskInstance hisTask : list) {
            boolean flag = false;
            for (PvmTransition pvmTransition : pvmTransitions) {
                try {
                    String taskKey = "";
                    if ("bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()) || "bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId())) {
                        if (hisTask.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())) {
                            if ("bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()) && JumpTaskCmd.EVENTNAME_COMPLETE.equals(hisTask.getDeleteReason()) && !bpmnExecutionInfo.getUserId().equals(hisTask.getAssignee())) {
                                taskKey = task.getTaskDefinitionKey();
                            }
                            if("bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId())){
                                taskKey = task.getTaskDefinitionKey();
                            }
                        } else {
                            taskKey = pvmTransition.getSource().getId();
                        }
                    } else {
                        taskKey = pvmTransition.getSource().getId();
                    }
                    if (hisTask.getAssignee() != null
                            && hisTask.getTaskDefinitionKey().equals(taskKey)
                            && hisTask.getExecutionId().equals(task.getExecutionId())
                            && (hisTask.getDeleteReason().equals("completed")
                            || "bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId()) || "bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()))) {
                        hisTaskKey = taskKey;
                        hisTaskId = hisTask.getId();
                        hisTaskAssignee = hisTask.getAssignee();
                        flag = true;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    //可能报错，无需处理;
                }
                break;
            }
            if (flag) {
                break;
            }
        }
        if ("".equals(hisTaskKey)) { // 未匹配到时取最近完成的历史任务
            hisTaskKey = list.get(0).getTaskDefinitionKey();
            hisTaskAssignee = list.get(0).getAssignee();
            hisTaskId = list.get(0).getId();
            hisExecutionId = list.get(0).getExecutionId();
        }
        //找到要执行的跳转任务
        ActivityImpl destinationActivity = (ActivityImpl) processDefinitionEntity.findActivity(hisTaskKey);
        Map<String, Object> param = new HashMap<>();
        String jumpReason = "";
        if (bpmnType == 7) {
            queryBpmnParam(bpmnExecutionInfo.getVariable(),param);
            param.put("bpmnToBeReturnVariable", true);
            jumpReason = JumpTaskCmd.EVENTNAME_TO_BE_RETURNED;
            taskService.setVariablesLocal(bpmnProcess.getTaskId(), param);
        } else if(bpmnType == 8){
            Map<String,String> tempMap = new HashMap<String, String>();
            tempMap.put("taskId", hisTaskId);
            tempMap.put("assignee", "");
            bpmnActRuIdentityLinkDao.updateHiTaskInfoByTaskId(tempMap);
            bpmnActIdentityLinkEntityDao.updateHistoricActInfoByTaskId(tempMap);
            param.put("bpmnToRevokedVariable", true);
            jumpReason = JumpTaskCmd.EVENTNAME_TO_REVOKED;
        }
        Map<String,Object> map = new HashMap<String, Object>();
        //更新当前的历史任务
        map.put("taskId", task.getId());
        if(bpmnType == 8){
            map.put("assignee", "");
        }else{
            map.put("assignee", bpmnExecutionInfo.getUserId());
        }
        if (bpmnType == 7) {
            bpmnActIdentityLinkEntityDao.updateActualHistoricTaskInstanceByTaskId(map);
        }
        map.put("endTime", new Date());
        bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
        TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
        CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
        boolean isRevokedSubprocess = false;
        if (bpmnType == 8 && !"".equals(hisExecutionId) && !hisExecutionId.equals(task.getExecutionId())) {//如果撤销回读自任务在主流程中
            //如果是自由撤销已经执行过的回退到子任务中的串签任务按扭的时候，提示“流程已运行，任务无法撤销！即使子任务没有处理
            if (findSubProcessTaskHasExecuted(
                    taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).list())) {
                throw new BpmnException("", "流程已运行，任务无法撤销！");
            } else {
                //如果没执行过
                if (task.getTaskDefinitionKey().startsWith("countersign")) {// 如果是串签所在的任务
                    commandExecutor.execute(new JumpTaskCmd(hisExecutionId, destinationActivity, param, currentActivity, jumpReason));// 跳转到撤销节点

                    // 清除子任务
                    Execution taskExecution = processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
                    // 向上取一层执行对象
                    Execution parentTaskExecution = processEngine.getRuntimeService().createExecutionQuery().executionId(taskExecution.getParentId()).singleResult();
                    // 把parent_id_字段等于这个执行会话id的执行会话删除
                    commandExecutor.execute(new DeleteSubProcessTasksCmd(parentTaskExecution.getId(), bpmnActHiProcinstDao));
                    Map<String,Object> map1 = new HashMap<String, Object>();
                    map1.put("taskId", taskService.createTaskQuery().
                            processInstanceId(task.getProcessInstanceId()).
                            taskDefinitionKey(hisTaskKey).singleResult().getId());
                    bpmnActHiProcinstDao.updateHistoricTaskByTaskId(map1);
                } else {
                    commandExecutor.execute(new JumpTaskCmd(hisExecutionId, destinationActivity, param, currentActivity, jumpReason));
                    // 清除子任务
                    Execution taskExecution = processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
                    Execution parentTaskExecution = processEngine.getRuntimeService().createExecutionQuery().executionId(taskExecution.getParentId()).singleResult();
                    commandExecutor.execute(new DeleteSubProcessTasksCmd(parentTaskExecution.getParentId(), bpmnActHiProcinstDao));
                }
                isRevokedSubprocess = true;
            }
        }else {
            commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param, currentActivity, jumpReason));
        }
        Task currentTask = null;
        if (isRevokedSubprocess) {
            currentTask = taskService.createTaskQuery().
                    processInstanceId(task.getProcessInstanceId()).
                    taskDefinitionKey(hisTaskKey).
                    singleResult();
        } else {
            currentTask = taskService.createTaskQuery().
                    executionId(task.getExecutionId()).
                    taskDefinitionKey(hisTaskKey).
                    singleResult();
        }
        if (currentTask != null) {
            Map<String, Object> var = new HashMap<String, Object>();
            if (bpmnType == 7) {
                var.put("task_type_001", "3");
                taskService.removeVariable(currentTask.getId(), "bpmnToBeReturnVariable");
            } else if (bpmnType == 8) {
                var.put("task_type_001", "4");
                taskService.removeVariable(currentTask.getId(), "bpmnToRevokedVariable");
            }
            taskService.addCandidateUser(currentTask.getId(), hisTaskAssignee);
            taskService.setVariablesLocal(currentTask.getId(), var);
        }
        pr.setSuccess(true);
        pr.setResult(currentTask.getId());
        return pr;
    }

    private void findExecutionIdRecursion(List<String> executionIds,String processInstanceId,String parentId,String executionId){
        List<Execution> executionList = processEngine.getRuntimeService().createExecutionQuery().
                processInstanceId(processInstanceId).
                parentId(parentId).list();
        if(executionList == null ||executionList.size() == 0){
            executionIds.add(executionId);
            return ;
        }
        for(Execution executionInst : executionList){
            findExecutionIdRecursion(executionIds, processInstanceId, executionInst.getParentId(), executionId);
        }
    }

  @Override
  @SuppressWarnings("unchecked")
  public ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType, String userId, String ticketId) {
    ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();
    List<BpmnSequenceExtend> bpmnSequenceExtends = new ArrayList<BpmnSequenceExtend>();

    RepositoryService repositoryService = processEngine.getRepositoryService();

    ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);

    ActivitiHelper activitiHelper = new ActivitiHelper();

    activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);

    ProcessDefinition processDefinition = null;
    // singleResult throws when the filtered query matches more than one definition, and that case
    // is reported as having no enabled process version.
    try {
      processDefinition = processDefinitionQuery.singleResult();
    } catch (Exception e) {
      pr.setMessage("该流程类型无启用流程版本");
      pr.setSuccess(false);
      return pr;
    }

    // Only the first process in the deployed model is examined.
    org.activiti.bpmn.model.Process process = repositoryService.getBpmnModel(processDefinition.getId()).getProcesses().get(0);
    List<BpmnSequenceExtend> bpmnSequenceExtendlist = bpmnSequenceExtendDao.selectBpmnSequencesById(processDefinition.getId());
    for (FlowElement flowElement : process.getFlowElements()) {
      // Only the outgoing flows of the user task with id "startevent_userTask" are offered as
      // start choices.
      if (flowElement instanceof UserTask && "startevent_userTask".equals(flowElement.getId())) {
        UserTask flowElementS = (UserTask) flowElement;
        List<org.activiti.bpmn.model.SequenceFlow> sequenceFlowList = flowElementS.getOutgoingFlows();
        for (org.activiti.bpmn.model.SequenceFlow sequenceFlow : sequenceFlowList) {
          
          HashMap<String, Object> param = new HashMap();
          param.put("processDefinitionId", processDefinition.getId());
          param.put("sequenceKey", sequenceFlow.getId());
          List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param);

          IdentityService identityService = processEngine.getIdentityService();
          
          //flag标记是否具有该连线的权限
          boolean isValidateTransition = true; 
          
          UserQuery userQuery = identityService.createUserQuery();
          // An empty link list leaves the flow permitted. Links with neither user nor group are
          // skipped. Otherwise the first link that matches the user permits the flow, and if none
          // match, the flow is denied.
          for (BpmnSequenceIdentityLink bsi : bpmnSequenceIdentityList) {
            String uId = bsi.getUserId();
            String gId = bsi.getGroupId();
            if (uId == null && gId == null) continue;
            
            if (gId != null) {
              User user = userQuery.memberOfGroup(gId).userId(userId).singleResult();
              if (user == null) {
                isValidateTransition = false;
              } else {
                isValidateTransition = true;
                break;
              }
            } else {
              if (userId.equals(uId)) {
                isValidateTransition = true;
                break;
              }else{
                isValidateTransition = false;
              }
            }
          }

          if (isValidateTransition) {// 拥有该连接线的权限
            String taskKey = sequenceFlow.getTargetRef();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", processDefinition.getId());
            map.put("taskKey", taskKey);

            BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtendlist) {
              // Only outgoing flows that have a stored sequence extension row with the same key
              // end up in the result.
              if (sequenceFlow.getId().equals(bpmnSequenceExtend.getSequenceKey())) {

                // Only sequence types "0" and "1" get candidate users and groups. Other types keep
                // whatever the stored row already holds.
                if (bpmnSequenceExtend.getSequenceType().equals("0") ||
                    bpmnSequenceExtend.getSequenceType().equals("1")) { // 只针对真正的连接线获得处理人
                  /** 连接线的处理人~~~~~开始~~~~~ **/
                  UserTaskActivityBehavior activityBehavior = null;
                  ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService())
                      .getDeployedProcessDefinition(processDefinition.getId());
                  ActivityImpl findActivity = pde.findActivity(taskKey);
                  // Countersign targets are multi-instance, so the user task behavior is wrapped
                  // and has to be taken from the inner behavior.
                  if (findActivity.getId().startsWith("countersign")) {
                    MultiInstanceActivityBehavior multiInstanceActivityBehavior = (MultiInstanceActivityBehavior) findActivity.getActivityBehavior();
                    activityBehavior = (UserTaskActivityBehavior) multiInstanceActivityBehavior.getInnerActivityBehavior();
                  } else {
                    activityBehavior = (UserTaskActivityBehavior) findActivity.getActivityBehavior();
                  }
                  String candidate = querCandidateUser(activityBehavior);
                  String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(processDefinition.getId(), null, null, userId, ticketId, taskKey, false);
                  // Candidates from the task definition and from the candidate users service are
                  // joined with a comma, for example "a,b" and "c" give "a,b,c". When only the
                  // service returns users, its value replaces the empty candidate.
                  if (!"".equals(candidate) && !"".equals(userStr)) {
                    candidate = candidate + "," + userStr;
                  } else if ("".equals(candidate) && !"".equals(userStr)) {
                    candidate = userStr;
                  }
                  bpmnSequenceExtend.setCandidateUser(candidate);
                  // For countersign tasks the candidate group comes from the stored task
                  // extension, not from the activity behavior.
                  if (findActivity.getId().startsWith("countersign")) {//会签
                    bpmnSequenceExtend.setCandidateGroup(selectTaskExtendByProDefIdAndTaskKey.getCandidateGroup());
                  } else {
                    candidate = queryCandidateGroup(activityBehavior);
                    bpmnSequenceExtend.setCandidateGroup(candidate);
                  }

                  /** 连接线的处理人~~~~~结束~~~~~ **/
                }

                
                // Show type, freedom node and all-user flags are copied only when the target task
                // has an extension row.
                if (null != selectTaskExtendByProDefIdAndTaskKey) {
                  bpmnSequenceExtend.setShowType(selectTaskExtendByProDefIdAndTaskKey.getShowType());
                  boolean toBeFreedomNode = selectTaskExtendByProDefIdAndTaskKey.isToBeFreedomNode();
                  boolean enabledAllUser = selectTaskExtendByProDefIdAndTaskKey.isEnabledAllUser();
                  bpmnSequenceExtend.setConnectionFreedomNode(toBeFreedomNode);
                  bpmnSequenceExtend.setEnabledAllUser(enabledAllUser);
                }
                
                // The sequence type is overwritten with "2" after the candidate check above has
                // already read it. The returned object is the same row held in
                // bpmnSequenceExtendlist.
                bpmnSequenceExtend.setSequenceKey(sequenceFlow.getId());
                bpmnSequenceExtend.setSequenceName(sequenceFlow.getName());
                bpmnSequenceExtend.setSequenceType("2");
                // A target id starting with "endevent" marks the flow as leading to the end of the
                // process.
                if (taskKey.startsWith("endevent")) {
                  bpmnSequenceExtend.setConnectionEndEvent(true);
                } else{
                  bpmnSequenceExtend.setConnectionEndEvent(false);
                }
                
                //设置按钮
                //取出该连线下对应的按钮集合
                List<BpmnTaskButtonExtend> list = new ArrayList<BpmnTaskButtonExtend>();
                BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
                // Buttons are looked up using the sequence key as the task key.
                bpmnTaskButtonExtend.setTaskKey(bpmnSequenceExtend.getSequenceKey());
                bpmnTaskButtonExtend.setProcDefId(processDefinition.getId());
                List<BpmnTaskButtonExtend> bpmnTaskButtonExtends = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
                for(BpmnTaskButtonExtend bpmnTaskButtonExtendTemp : bpmnTaskButtonExtends) {
                  if (bpmnSequenceExtend.getSequenceKey().equals(bpmnTaskButtonExtendTemp.getTaskKey())) {
                  };
                  // Only the button key and name are copied into the returned button.
                  bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
                  bpmnTaskButtonExtend.setButtonKey(bpmnTaskButtonExtendTemp.getButtonKey());
                  bpmnTaskButtonExtend.setButtonName(bpmnTaskButtonExtendTemp.getButtonName());
                  list.add(bpmnTaskButtonExtend);
                }
                
                // When no buttons are found, the button list on the sequence is left unset rather
                // than set to an empty list.
                if(list.size()>0){   
                      bpmnSequenceExtend.setBpmnTaskButtonExtend(list);
                }
                
                
                //获取连接线的条件
                String conditionText = sequenceFlow.getConditionExpression();
                ExpressionFactory factory = new ExpressionFactoryImpl();
                SimpleContext context = new SimpleContext();
                
                HashMap<String,Object> variables = new HashMap<String,Object>();
                // This branch is reached only when isValidateTransition is true, so
                // bpmnTransitionId is always the flow id here.
                if (isValidateTransition) {
                  variables.put("bpmnTransitionId", sequenceFlow.getId());
                  
                } else {
                  variables.put("bpmnTransitionId", "");
                }
                
                // Flows without a condition expression are always kept, and conditional flows are
                // kept only when the condition holds for this ticket and user.
                boolean verifySequenceCondition = true;
                if(null != conditionText){
                    verifySequenceCondition = this.verifySequenceConditionInStartProInstance(conditionText, variables, factory, context, ticketId, userId);
                }
                
                if(verifySequenceCondition){   //判断连接线的条件是否成立
                    bpmnSequenceExtends.add(bpmnSequenceExtend);
                }
              }
            }
          }

        }
      }
    }

    pr.setResult(bpmnSequenceExtends);
    pr.setSuccess(true);

    return pr;
  }

  /**
   * 获取上一审批人
   * 
   * @param bpmnExecutionInfo
   * @return
   */
  @Override
  public ProcessResult<String> queryPrevTaskAssignee(BpmnExecutionInfo bpmnExecutionInfo) {
    String bpmnType = bpmnExecutionInfo.getBpmnType();
    String ticketId = bpmnExecutionInfo.getTicketId();
	String assignee = "";
	RepositoryServiceImpl repositoryService = 
			(RepositoryServiceImpl) processEngine.getRepositoryService();
	RuntimeService runtimeService = processEngine.getRuntimeService();
	HistoryService historyService = processEngine.getHistoryService();
	ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
	// All definitions in the category are searched, so an instance started under any deployed
	// version can be found.
	List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
	
	ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
	processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
	ProcessInstance processInstance = null;
	// The loop stops at the first definition that has a running instance with this business key.
	for (ProcessDefinition processDefinition : processDefinitions) {
		processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
		if(processInstance == null){
			continue;
		}
		
		//获取当前流程已完成的历史任务，按结束时间倒序
		List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery()
				.processInstanceId(processInstance.getId()).orderByHistoricTaskInstanceEndTime().finished().desc().list();
		
		// The assignee of the most recently finished task is taken as the previous approver.
		if(hiTaskList.size() > 0){
			assignee = hiTaskList.get(0).getAssignee();
			break;
		}
		
		//如果当前发起人是上一节点审批人
		if(hiTaskList.size() == 0){
			HistoricProcessInstance singleResult = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstance.getId()).singleResult();
			assignee = singleResult.getStartUserId();
			break;
		}
	}
	
	ProcessResult<String> pr = new ProcessResult<String>();
    
    pr.setResult(assignee);
    
    // Success is false when no running instance was found, because the assignee then stays empty.
    if(!"".equals(assignee)){
      pr.setSuccess(true);
    } else{
      pr.setSuccess(false);
    }
    return pr;
  }

  /**
   * 查询审批或取消申请按钮默认处理人或自定义处理人
   */
  @Override
  public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String taskId, String ticketId, String userId) {
      ProcessResult<List<String>> result = new ProcessResult<List<String>>();
      
      TaskService taskService = processEngine.getTaskService();
      Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
      
      String processDefinitionId = "";
      String taskDefinitionKey = "";
      String processInstanceId = "";
      String queryTaskId = taskId;
      // When the task is no longer active, its data is read from history instead.
      if (null == task) {
        HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(queryTaskId).singleResult();
        queryTaskId = singleResult.getId();
        processDefinitionId = singleResult.getProcessDefinitionId();
        taskDefinitionKey = singleResult.getTaskDefinitionKey();
        processInstanceId = singleResult.getProcessInstanceId();
      }
      if (null != task) {
        queryTaskId = task.getId();
        processDefinitionId = task.getProcessDefinitionId();
        taskDefinitionKey = task.getTaskDefinitionKey();
        processInstanceId = task.getProcessInstanceId();
      }
      
      BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
      bpmnTaskButtonExtend.setProcDefId(processDefinitionId);
      bpmnTaskButtonExtend.setButtonKey(buttonKey);
      bpmnTaskButtonExtend.setTaskKey(taskDefinitionKey);
      
      BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
      
      String processorStr = taskButtonExtend.getButtonProcessor();

      String processor = "";
      String processorExp = "";
      try {
        //阅办按钮特殊判断
        if ((taskButtonExtend.getButtonKey().equals("hqbpmn_reading") || taskButtonExtend.getButtonKey().equals("hqbpmn_tranformReading"))
            && taskButtonExtend.getLunchType() != null && taskButtonExtend.getLunchType() == 1) {
          List<BpmnReading> selectRuReadingTasksByTaskId = bpmnReadingDao.selectRuReadingTasksByTaskId(queryTaskId);
          if (null != selectRuReadingTasksByTaskId && selectRuReadingTasksByTaskId.size() > 0) {
            userId = selectRuReadingTasksByTaskId.get(0).getLunchUser();
          }
        }
        
        // The button processor is stored as JSON. A parse failure is caught below and reported as
        // success false.
        JSONObject jsonObject = JSONObject.fromObject(processorStr);
        
        // A missing processor or processorExp key leaves that value as an empty string.
        if (null != jsonObject.get("processor")) {
          processor += jsonObject.get("processor");
        }
        if (null != jsonObject.get("processorExp")) {
          processorExp += jsonObject.get("processorExp");
        }
        
        String users = candidateUsersService.getCandidateUserByProcessor(processor, processorExp, processInstanceId,
            userId, queryTaskId, taskDefinitionKey, ticketId, false);
        // The comma-separated user string is returned as a list.
        result.setResult(StringUtil.strToList(users, ","));
        result.setSuccess(true);
      } catch (Exception e) {
        e.printStackTrace();
        result.setSuccess(false);
      }
      
      return result;
  }

	/*
	 * Service over the Activiti engine. Every method reports through ProcessResult instead of
	 * throwing.
	 */

    @SuppressWarnings("unchecked")
    @Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId) {
        ProcessResult<List<String>> result = new ProcessResult<List<String>>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        String startEventNodeId = "";
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);

        ActivitiHelper activitiHelper = new ActivitiHelper();
        // The helper may narrow the query further, based on the template definitions for this
        // bpmnType.
        processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
        // No definition left after filtering returns code BPM_00060 without looking up a button.
        if (processDefinitionQuery.count() < 1){
            result.setCode("BPM_00060");
            result.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
            result.setSuccess(false);
            return result;
        }

        // singleResult expects the filter to leave exactly one definition.
        ProcessDefinition pd = processDefinitionQuery.singleResult();
        // Relies on the engine's repository service being RepositoryServiceImpl. Any other
        // implementation fails this cast with ClassCastException.
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
        BpmnModel bpmnModel = repositoryServiceImpl.getBpmnModel(pd.getId());
        // Only the first process in the model is searched for a start event.
        org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
        Collection<FlowElement> flowElements = process.getFlowElements();
        // Picks the first element whose id starts with "startevent", skipping
        // "startevent_userTask", in the collection's iteration order. If none matches, the key
        // stays "" and the button lookup uses an empty task key.
        for (FlowElement flowElement : flowElements) {
            if (flowElement.getId().startsWith("startevent")
                    && !"startevent_userTask".equals(flowElement.getId())) {
                startEventNodeId = flowElement.getId();
                break;
            }
        }

        BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
        bpmnTaskButtonExtend.setProcDefId(pd.getId());
        bpmnTaskButtonExtend.setButtonKey(buttonKey);
        // The button is configured on the start node, so the start event id is its task key.
        bpmnTaskButtonExtend.setTaskKey(startEventNodeId);
        // The extension row is matched on definition id, button key and task key together.
        BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
        String processorStr = taskButtonExtend.getButtonProcessor();//流程发起人处理人
        String processor = "";
        String processorExp = "";
        try {
            // The button processor is a JSON object. A missing "processor" or "processorExp" key
            // leaves that value as "". Appending to "" turns the JSON value into its string form.
            JSONObject jsonObject = JSONObject.fromObject(processorStr);
            if (jsonObject.get("processor") != null) {
                processor += jsonObject.get("processor");
            }
            if (jsonObject.get("processorExp") != null) {
                processorExp += jsonObject.get("processorExp");
            }
            String users = candidateUsersService.getCandidateUserByProcessor(processor, processorExp, "", userId, "", startEventNodeId, "", false);
            // The candidate users come back as one comma-separated string. Here it is split into a
            // list.
            result.setResult(StringUtil.strToList(users, ","));
            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Return the nodes to which a back button click can return, based on the passed buttonKey and taskId
     */
    @SuppressWarnings("unchecked")
    @Override
    public ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId) {
        ProcessResult<List<Map<String, String>>> result = new ProcessResult<List<Map<String, String>>>();
        TaskService taskService = processEngine.getTaskService();
        HistoryService historyService = processEngine.getHistoryService();
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        // Only finished tasks count, in ascending end-time order. Returned nodes therefore follow
        // the order in which each key first finished, not the configured order.
        List<HistoricTaskInstance> historicTasklist = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().asc().list();
        BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
        bpmnTaskButtonExtend.setProcDefId(task.getProcessDefinitionId());
        bpmnTaskButtonExtend.setButtonKey(buttonKey);
        // The back-button configuration is stored per task node, so it is looked up by the current
        // task's definition key.
        bpmnTaskButtonExtend.setTaskKey(task.getTaskDefinitionKey());//任务节点key

        List<Map<String, String>> nodesList = new ArrayList<Map<String, String>>();
        try {
            BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
            String processNodes = taskButtonExtend.getButtonProcessor();//任务节点返回节点信息
            JSONArray jsonObjBpmn = JSONArray.fromObject(processNodes);
            // An empty array leaves both result and success unset.
            if (jsonObjBpmn.size() > 0) {
                // only the first entry is evaluated
                int i = 0;
                if (i < jsonObjBpmn.size()) {
                    JSONObject jsonObject = JSONObject.fromObject(jsonObjBpmn.get(i));
                    // taskKeys and taskKeyNames are parallel comma lists paired by index. Fewer
                    // names than keys throws inside the try and ends with success false.
                    String taskKeys = jsonObject.getString("taskKeys");
                    String taskKeyNames = jsonObject.getString("taskKeyNames");
                    String taskKey[] = taskKeys.split(",");
                    String taskKeyName[] = taskKeyNames.split(",");
                    List<String> alist = new ArrayList<String>();
                    for (HistoricTaskInstance htask:historicTasklist) {
                        for (int j = 0; j < taskKey.length; j++) {
                            // 返回节点必须在历史节点里才可以回退
                            if (htask.getTaskDefinitionKey().equals(taskKey[j]) && !alist.contains(taskKey[j])) {
                                Map<String, String> nodesMap = new HashMap<String, String>();
                                nodesMap.put("key", taskKey[j]);
                                nodesMap.put("name", taskKeyName[j]);
                                nodesList.add(nodesMap);
                                alist.add(taskKey[j]);
                            }
                        }
                    }
                    result.setResult(nodesList);
                    result.setSuccess(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Obtain the last human task executor according to the current taskKey
     */
    @Override
    public ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey) {
        ProcessResult<String> result = new ProcessResult<String>();
        try {
            HistoryService historyService = processEngine.getHistoryService();

            // An unknown taskId reaches the catch block and returns success false.
            HistoricTaskInstance hTaskInstance = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
            // Sorted by end time descending, so the first task with a matching key is the most
            // recent one.
            List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(hTaskInstance.getProcessInstanceId())
                    .orderByHistoricTaskInstanceEndTime().desc().list();

            // With no matching task the result is "" and success is still true. A matching task
            // may also yield a null assignee.
            String userId = "";
            for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
                if (taskKey.equals(historicTaskInstance.getTaskDefinitionKey())) {
                    userId = historicTaskInstance.getAssignee();
                    break;
                }
            }
            result.setResult(userId);
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Get the user and task node information of the current task
     */
    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<List<BpmnPath>> result = new ProcessResult<List<BpmnPath>>();
        List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        IdentityService identityService = processEngine.getIdentityService();

        //1 Find the ProcessInstance (singleResult()) corresponding to the bpmnType && businessKey from the activiti engine
        ProcessInstance processInstance = null;
        List<ProcessDefinition> processDefinitionList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
        // A business key is looked up under each definition of the category. The first definition
        // with a running instance wins. Each call replaces the definition-id criterion on the same
        // query, so reusing it is intended.
        for (ProcessDefinition processDefinition : processDefinitionList) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }

        //2: Get the task by ProcessInstances id
        if (processInstance != null) {
            List<Task> runTasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).active().list();
            //3: Get the person information & task node information
            for (Task task : runTasks) {
                List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
                if (null != identityLinksForTask && identityLinksForTask.size() > 0) {
                    for (IdentityLink identityLink : identityLinksForTask) {
                        BpmnPath bpmnPath = new BpmnPath();
                        // An assignee link replaces everything collected so far, including entries
                        // from earlier tasks, and stops scanning this task's other links.
                        if ("assignee".equals(identityLink.getType())) {
                            String userId = identityLink.getUserId();
                            bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                            bpmnPath.setAssignee(userId);
                            User user = identityService.createUserQuery().userId(userId).singleResult();
                            bpmnPath.setAssigneeName(user.getFirstName());
                            bpmnPath.setTaskId(task.getId());
                            // The start time is Date.toString output, not a formatted pattern.
                            bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                            bpmnPath.setTaskName(task.getName());
                            // Clearing here means a list with an assigned task holds only that
                            // task's assignee, as long as no later task adds candidates.
                            bpmnPaths.clear();
                            bpmnPaths.add(bpmnPath);
                            break;
                        } else {
                            // Links without a group are treated as candidate users. Candidate
                            // groups are expanded into one path entry per member.
                            String groupId = identityLink.getGroupId();
                            if (groupId != null) {
                                List<User> listUserInGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId).list();
                                for (User user : listUserInGroup) {
                                    if (user != null) {
                                        bpmnPath = new BpmnPath();
                                        String userId = user.getId();
                                        bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                                        bpmnPath.setAssignee(userId);
                                        bpmnPath.setAssigneeName(user.getFirstName());
                                        bpmnPath.setTaskId(task.getId());
                                        bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                                        bpmnPath.setTaskName(task.getName());
                                        bpmnPaths.add(bpmnPath);
                                    }
                                }

                            } else {
                                String userId = identityLink.getUserId();
                                bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                                bpmnPath.setAssignee(userId);
                                User user = identityService.createUserQuery().userId(userId).singleResult();
                                bpmnPath.setAssigneeName(user.getFirstName());
                                bpmnPath.setTaskId(task.getId());
                                bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                                bpmnPath.setTaskName(task.getName());
                                bpmnPaths.add(bpmnPath);
                            }
                        }
                    }
                }
            }
        } else {
            result.setSuccess(false);
        }
        result.setResult(bpmnPaths);
        result.setSuccess(true);
        return result;
    }




    @Override
    public ProcessResult<Boolean> queryBpmnEndState(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<Boolean> pr = new ProcessResult<Boolean>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
        HistoryService historyService = processEngine.getHistoryService();
        HistoricProcessInstanceQuery historicProcessInstanceQuery;
        historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
        // The first definition holding a historic instance for this ticket decides the answer. A
        // set end time means the instance has ended.
        for (ProcessDefinition processDefinition : processDefinitions) {
            HistoricProcessInstance singleResult = historicProcessInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (singleResult == null) {
                continue;
            } else {
                if (singleResult.getEndTime() != null) {
                    pr.setResult(true);
                } else {
                    pr.setResult(false);
                }
            }
            break;
        }
        // the end state can be true, false or null when no matching instance is found
        return pr;
    }

    @Override
    public ProcessResult<String> processInstanceService(String taskId) {
        ProcessResult<String> pr = new ProcessResult<String>();
        pr.setSuccess(false);
        TaskService taskService = processEngine.getTaskService();
        // Success is true only when the task exists and is currently suspended. An active or
        // unknown task gives false.
        Task task = taskService.createTaskQuery().taskId(taskId).suspended().singleResult();
        if (task != null) {
            pr.setSuccess(true);
        }
        return pr;
    }

    @Override
    public ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId) {
        ProcessResult<BpmnTaskExtend> pr = new ProcessResult<BpmnTaskExtend>();
        TaskQuery taskQuery = processEngine.getTaskService().createTaskQuery().taskId(taskId);
        // Counting first keeps singleResult from being called on zero matches. A taskId matches at
        // most one task.
        if (taskQuery.count() == 1) {
            Task currentTask = taskQuery.singleResult();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", currentTask.getProcessDefinitionId());
            map.put("taskKey", currentTask.getTaskDefinitionKey());
            // The extension is keyed by definition id and task key, so all instances of a
            // definition share it.
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            pr.setResult(bpmnTaskExtend);
            pr.setSuccess(true);
        } else {
            pr.setSuccess(false);
            pr.setMessage("\u6b64\u4efb\u52a1Id\uff1a" + taskId + ",\u65e0\u5bf9\u5e94\u7684\u5f85\u529e\u4efb\u52a1\u4fe1\u606f\uff01");
        }
        return pr;
    }

    @Override
    public ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId, List<String> variable) {
        ProcessResult<String> pr = new ProcessResult<String>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
        ProcessInstance processInstance = null;
        // Same per-definition search as in queryBpmnCurrntPath. The first running instance for the
        // ticket is used.
        for (ProcessDefinition processDefinition : processDefinitionList) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }
        // Without a running instance, success stays unset.
        if (processInstance != null) {
            // Expects exactly one task on the instance.
            Task task = taskService.createTaskQuery().processInstanceId(processInstance.getId()).singleResult();
            // Each name is removed both as a local variable of the task and as a variable of the
            // process instance.
            for (String temp : variable) {
                taskService.removeVariableLocal(task.getId(), temp);
                runtimeService.removeVariable(processInstance.getId(), temp);
            }
            pr.setSuccess(true);
        }
        return pr;
    }


    /**
     * Query the process instances started by a user for the given bpmn type
     */
    @Override
    public ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String userId, String bpmnType) {
        ProcessResult<List<ProcessInstanceDto>> pr = new ProcessResult<List<ProcessInstanceDto>>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        List<ProcessInstanceDto> li = new ArrayList<ProcessInstanceDto>();
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
        HistoryService historyService = processEngine.getHistoryService();
        for (ProcessDefinition processDefinition : processDefinitions) {
            // Instances are collected per definition, so the list is grouped by definition rather
            // than sorted by time.
            List<HistoricProcessInstance> list = historyService.createHistoricProcessInstanceQuery().processDefinitionId(processDefinition.getId()).startedBy(userId).list();
            for (HistoricProcessInstance historicProcessInstance : list) {
                ProcessInstanceDto pi = new ProcessInstanceDto();
                pi.setTicketId(historicProcessInstance.getBusinessKey());
                pi.setPiId(historicProcessInstance.getId());
                pi.setPdId(historicProcessInstance.getProcessDefinitionId());
                // Pattern yyyy-MM-dd HH:mm:ss. For example, 2 March 14:05 gives "...-03-02
                // 14:05:00".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                pi.setStartTime(format.format(historicProcessInstance.getStartTime()));
                // End flag and end time are set only for instances that have finished. Running
                // ones keep the DTO defaults.
                if (historicProcessInstance.getEndTime() != null && format.format(historicProcessInstance.getEndTime()) != "") {
                    pi.setEnd(true);
                    pi.setEndTime(format.format(historicProcessInstance.getEndTime()));
                }
                li.add(pi);
                // The result is assigned only once an instance is found. With no definitions or no
                // started instances it stays unset.
                pr.setResult(li);
            }
        }
        return pr;
    }

	//根据节点KEY 查询出线配置内容
	@Override
	public ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId, String bpmnType) {
		ProcessResult<List<BpmnProcess>> pr = new ProcessResult<List<BpmnProcess>>();
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        //根据模板过滤流程定义
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count()<1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
        
        ProcessDefinition processDefinition = processDefinitionQueryByCategory.singleResult();
        ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(processDefinition.getId());
		
		ActivityImpl findActivity = processDefinitionEntity.findActivity(nodeId);
		
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
		
		List<BpmnProcess> bpmnProcessList = new ArrayList<BpmnProcess>();
		BpmnProcess bpmnProcess = null;
		
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
		bpmnTaskExtend.setProcessDefinitionId(processDefinitionEntity.getId());
		bpmnTaskExtend.setTaskKey(nodeId);
		bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
		for (PvmTransition pvmTransition : outgoingTransitions) {
			Map<String,String> param = new HashMap<String,String>();
			bpmnProcess = new BpmnProcess();
			
			bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
			bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
			bpmnProcess.setId(pvmTransition.getId());
			bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));
			bpmnProcess.setConnectionFreedomNode(bpmnTaskExtend.isToBeFreedomNode());//判断目标节点是不是自由节点
			if (pvmTransition.getDestination().getId().startsWith("end")) {//代表下一个节点是结束节点
				bpmnProcess.setConnectionEndEvent(true);
			}
			bpmnProcess.setType(9);
			
			//设置流程顺序实体
			
			param.put("sequenceKey", pvmTransition.getId());
			param.put("processDefinitionId", processDefinitionEntity.getId());
			List<BpmnSequenceExtend> bpmnSequenceExtendlist = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(param);
			if (bpmnSequenceExtendlist!=null && bpmnSequenceExtendlist.size()>0) {
				String sequenceSortNumber = bpmnSequenceExtendlist.get(0).getSequenceSortNumber();
				if (!StringUtils.isBlank(sequenceSortNumber)) {
					bpmnProcess.setOrderNo(sequenceSortNumber);
				}
				
			}
			bpmnProcessList.add(bpmnProcess);
		}
		pr.setResult(bpmnProcessList);
		pr.setSuccess(true);
		return pr;
	}

	//按流程类型查找流程定义，启动流程实例并跳转到目标节点
	@Override
	public ProcessResult<String> createBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo) throws BpmnException {
		
		RepositoryServiceImpl repositoryService=(RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		if (processDefinitionQueryByCategory.count()==0) {
			processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
			bpmnExecutionInfo.setUserId(BpmnService.WORK_FLOW_ADMIN);
		}
        //根据模板过滤流程定义
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQueryByCategory, bpmnTemplateDefDao);
        ProcessResult<String> pr = null;
        if (processDefinitionQueryByCategory.count()>0) {
        	ProcessDefinition processDefinition = processDefinitionQueryByCategory.singleResult();
            pr = startProcessInstanceToDestinationTaskKey(bpmnExecutionInfo, processDefinition.getId());
		}else {
			pr = new ProcessResult<String>();
			pr.setCode("BPM_0001");
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setSuccess(false);
		}
		 
		return pr;
	}
	
	private ProcessResult<String> startProcessInstanceToDestinationTaskKey(BpmnExecutionInfo bpmnExecutionInfo,String processDefinitionId) throws BpmnException {
		
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
	
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		
		IdentityService identityService = processEngine.getIdentityService();
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		
        TaskService taskService = processEngine.getTaskService();

        TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
        ProcessDefinitionEntity processDefinitionEntity =  (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, bpmnExecutionInfo.getTicketId(), param);
	        if (null != processInstance) {
	        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
	        for (Task task : taskList) {
	        	if ("".equals(bpmnExecutionInfo.getDestinationKey()) || null == bpmnExecutionInfo.getDestinationKey()) {//判断目标节点是否存在
	        		taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
	        	}else {
	        		if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {//判断是否是开始节点
		        		
		    			taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
		    			
		        		ActivityImpl currentActivity =  processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
		        		ActivityImpl destinationActivity =  processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
		        		
		        		CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
		                commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity,param,currentActivity,"completed"));
		                //修改开始节点时间
		                Map<String, Object> paramMap = new HashMap<String, Object>();
		                paramMap.put("taskId", task.getId());
		                paramMap.put("endTime", new Date());
		                bpmnActHiProcinstDao.updateHiActVirtualNodeByTaskId(paramMap);		          
		                //local 设置参数
		                Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
		                taskService.setVariablesLocal(currentTask.getId(), param);
		                if (param.get("bpmnCandidateUsers")!=null) {
		                	String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
		                	String[] userSplit = bpmnCandidateUsers.split(",");
		                	if (userSplit!=null && userSplit.length>0) {
		                		for (String userId : userSplit) {
		                			taskService.addCandidateUser(currentTask.getId(),userId);
		                		}
		                	}
						}
		                if (param.get("bpmnCandidateGroups")!=null) {
		                	String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
		                	String[] groupSplit = bpmnCandidateGroups.split(",");
		                	if (groupSplit!=null && groupSplit.length>0) {
		                		for (String groupId : groupSplit) {
		                			taskService.addCandidateGroup(currentTask.getId(), groupId);
		                		}
		                	}
						}
		                taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
		                taskService.removeVariable(currentTask.getId(), "bpmnCandidateGroups");
		                
		                //需要判断流程实例是否为空
        	            ProcessInstanceQuery instanceQuery = runtimeService.createProcessInstanceQuery()
				                .processInstanceId(processInstance.getProcessInstanceId());
        	            
				        if(instanceQuery.count() == 0){
				        	 //如果流程实例没有就判断流程结束了该流程
				        	ExecutionEntity exe = (ExecutionEntity) processInstance;
				            List<TaskEntity> taskListE=exe.getTasks();
				            if(taskListE.size()==0){
				            	pr.setMessage("发起流程后就结束了该流程！");
				                pr.setSuccess(true);
				                return pr;
				            }
				        }
					}
	        	}
	        	
	        	pr.setMessage("流程实例发布成功");
	            pr.setSuccess(true);
			}
		}else {
			pr.setMessage("流程实例发布失败");
			pr.setCode("BPM_00010");
			pr.setSuccess(false);
		}
	
		return pr;
	}

}
