package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.ChangeNumberOfSubProcessMultiInstanceCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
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
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Service backing the information desk operations. It imports history rows in batch, changes
 * multi-instance subprocess counts and previews where a batch completion would lead.
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport
		implements InformationDeskService {

	@Autowired
	protected ProcessEngine processEngine;
	
	@Autowired
	protected BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
    
    @Autowired
    private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
    
    @Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;
    
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	protected CandidateUsersService candidateUsersService;
	
	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao; 
	
	@Override
	public ProcessResult<String> importHistoryTaskBatch(
			List<BpmnTicketExtend> bpmnTicketExtendList) {
		ProcessResult<String> pr = new ProcessResult<String>();
		List<BpmnTicketExtend> bpmnTicketExtendListForPd = new ArrayList<BpmnTicketExtend>();
		List<BpmnTicketExtend> bpmnTicketExtendListForPi = new ArrayList<BpmnTicketExtend>();
		Map<String , String> pdMap = new HashMap<String , String>();
		Map<String , String> piMap = new HashMap<String , String>();
		for (BpmnTicketExtend bpmnTicketExtend : bpmnTicketExtendList) {
			String procDefId = bpmnTicketExtend.getProcDefId();
			String executionId = bpmnTicketExtend.getExecutionId();
			// pdMap and piMap are used as sets, and only their keys matter. The first ticket seen
			// for each definition id and each execution id is the one whose row is imported.
			if(pdMap.keySet().contains(procDefId) == false){
				pdMap.put(procDefId , "");
				bpmnTicketExtendListForPd.add(bpmnTicketExtend);
			} 
			
			if(piMap.keySet().contains(executionId) == false){
				piMap.put(executionId , "");
				bpmnTicketExtendListForPi.add(bpmnTicketExtend);
			}
		}
		// Definition and instance rows are written once per distinct id before the identity link
		// and task rows. Those two take every ticket.
		bpmnInfomationDeskServiceDao.addReProcDefBatch(bpmnTicketExtendListForPd);
		bpmnInfomationDeskServiceDao.addHiProcInstBatch(bpmnTicketExtendListForPi);
		bpmnInfomationDeskServiceDao.addHiIdentityLinkBatch(bpmnTicketExtendList);
		int addHiTaskBatch = bpmnInfomationDeskServiceDao.addHiTaskBatch(bpmnTicketExtendList);
		// The reported count is only the number of history task rows, not the definition, instance
		// or link rows.
		pr.setResult("批量导入："+ addHiTaskBatch +"条已办数据");
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnTaskExtend>> selectAllTaskExtendInfo() {
		ProcessResult<List<BpmnTaskExtend>> pr = new ProcessResult<List<BpmnTaskExtend>>();
		List<BpmnTaskExtend> result = bpmnTaskExtendDao.selectAllTaskExtendInfo();
		// An empty list counts as failure, and the result is left unset.
		if (result != null && result.size() > 0){
			pr.setSuccess(true);
			pr.setResult(result);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}

	@Override
	public ProcessResult<String> addNumberOfSubProcessMultiInstance(String bpmnType,
			String ticketId, String actId, List<String> candidateUserIds,
			List<String> candidateGroupIds) {
		// These are the engine's multi-instance counters, read before the change and handed to the
		// command.
		String nrOfInstances = "nrOfInstances";
		String nrOfActiveInstances = "nrOfActiveInstances";
		ProcessResult<String> pr = new ProcessResult<String>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		ProcessInstance pi = null;
		List<ProcessDefinition> pdList = repositoryService
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnType)
				.list();
		ProcessInstanceQuery processInstanceQuery = runtimeService
				.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
		for (ProcessDefinition processDefinition : pdList) {
			// Each call to processDefinitionId on the shared query replaces the previous
			// definition filter. singleResult throws if one definition has more than one instance
			// with this business key.
			pi = processInstanceQuery.processDefinitionId(processDefinition.getId())
					.singleResult();
			if (pi != null) {
				break;
			}
		}
		
		if (pi != null) {
			// Only the first direct child execution of the instance is used. With none, the
			// subprocess is not running and nothing is changed.
			List<Execution> executionList = runtimeService.createExecutionQuery()
					.parentId(pi.getProcessInstanceId()).list();
			if (executionList == null || executionList.size() == 0) {
				pr.setSuccess(false);
				pr.setMessage("当前子流程节点没有执行！");
				return pr;
			}
			String executionId = executionList.get(0).getId();
			RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
			ProcessDefinitionEntity pde =
					(ProcessDefinitionEntity) repositoryServiceImpl
							.getDeployedProcessDefinition(pi.getProcessDefinitionId());
			int oldNrOfInstances;
			int oldNrOfActiveInstances;
			List<String> variableNames = new ArrayList<String>();
			variableNames.add(nrOfInstances);
			variableNames.add(nrOfActiveInstances);
			// Both multi-instance counters must exist as Integer on the first child execution. If
			// either is missing, unboxing the null fails.
			oldNrOfInstances = (Integer) runtimeService
					.getVariables(executionId, variableNames).get(nrOfInstances);
			oldNrOfActiveInstances = (Integer) runtimeService
					.getVariables(executionId, variableNames).get(nrOfActiveInstances);
			// The command is run through the engine's command executor so it executes inside an
			// engine command context. The casts rely on the engine's default service
			// implementations.
			CommandExecutor commandExecutor =
					((TaskServiceImpl) taskService).getCommandExecutor();
			// The command's own result replaces pr.
			pr = (ProcessResult<String>) commandExecutor.execute(
					new ChangeNumberOfSubProcessMultiInstanceCmd(executionId, actId,
							oldNrOfInstances, oldNrOfActiveInstances, pde,
							candidateUserIds, candidateGroupIds,
							bpmnInfomationDeskServiceDao, true));
		}
		else {
			pr.setSuccess(false);
			pr.setMessage("该工单号没有没有对应的流程实例！");
		}
		return pr;
	}
	
	//批量完成前查询各工单下一节点信息
    private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo_optimize(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo){
    	long yanzhengxianshangquanxian = 0;
    	long yanzhengxianshangtiaojian = 0;
    	
    	List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
    	String userId = bpmnExecutionInfo.getUserId();
    	String bpmnType = bpmnExecutionInfo.getBpmnType();
    	String ticketIds = bpmnExecutionInfo.getTicketId();
    	String jsonVariables = bpmnExecutionInfo.getVariable();
    	String processDefinitionKey = "";
    	ProcessDefinitionEntity pde = null;
    	ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>();
    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();
    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();
    	List<TicketVariable> ticketVariableList = null;//条件参数
    	Map<String, Object> variablesMap = new HashMap<String, Object>();//条件参数
    	// The literal text "null" is treated the same as no variables. A later variable with the
    	// same name overwrites an earlier one.
    	if(jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")){
	    	JSONArray jsonArray = JSONArray.fromObject(jsonVariables);//JSON串改为JSON数组
	    	TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray , TicketVariable.class);//JSON数组转换为数组对象
	    	ticketVariableList = Arrays.asList(array);
    	}
    	if(ticketVariableList != null && ticketVariableList.size() > 0){
    		for (TicketVariable ticketVariable : ticketVariableList) {
        		variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
    		}
    	}
		RepositoryService repositoryService = processEngine.getRepositoryService();//获取引擎层资源管理服务对象
		RuntimeService runtimeService = processEngine.getRuntimeService();//获取引擎层流程实例管理服务对象
		TaskService taskService = processEngine.getTaskService();//获取引擎层任务管理服务对象
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();//查询流程定义
		if(pdList != null && pdList.size() != 0){
    		// The key is taken from the first definition in the category. This assumes every
    		// definition of the category shares one key.
    		processDefinitionKey = pdList.get(0).getKey();//取一个流程定义获取流程定义的KEY
			//获取当前最新激活版本流程定义
	    	ActivitiHelper activitiHelper = new ActivitiHelper();
			ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
			activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);//根据状态和版本，查询流程部署模板即最新的或激活的流程定义
			// No definition is left after the status and version filter, so the template is
			// disabled or the type has none.
			if(processDefinitionQueryByCategory.count() < 1L){
				pr.setCode("BPM_00060");
				pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
	 			pr.setSuccess(false);
	 			return pr;
			}
			// singleResult throws if the filter leaves more than one definition, so the filter
			// must narrow the query to a single enabled or latest version.
			ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();//已部署到引擎层的流程定义
	    	ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());//引擎层流程定义对象
	    	//查询批量跳转符匹配的连接线
	    	Map<String, String> sqlCondition = new HashMap<String,String>();
	    	sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
	    	sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
	    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);//批量节点移动选择连接线信息
	    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());
	    	SimpleContext context = new SimpleContext();
        	ExpressionFactory factory = new ExpressionFactoryImpl();
        	// Ticket ids are comma separated. An empty string still produces one empty ticket id.
        	for (String ticketId : ticketIds.split(",")) {
        		boolean success = true;
        		BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();
    			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
    	    	//查询对应ticketId的待完成任务
            	List<Task> waitingTaskList= taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
            	if(waitingTaskList.size() > 0){
    	    		//校验工单的流程是否处于一个未结束的状态，且只有一个节点任务（自流转）
            		if(waitingTaskList.size() == 1){
    	    			Task waitingTask = waitingTaskList.get(0);
    	    			if(waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){//新建工单走的都是启用或最新版本流程定义
    			    		pde = pdeOfEnabledOrLatestVersion;
    			    		sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
    			    		sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
    	    			}else{
    	    				// Only one older definition is cached at a time. Consecutive tickets
    	    				// on the same older definition reuse its entity, sequence rows and
    	    				// identity rows, but alternating between two older versions reloads
    	    				// them on every switch.
    	    				if(pdeOfDisableAndOldVersion == null || (pdeOfDisableAndOldVersion != null && !waitingTask.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
			        			pdeOfDisableAndOldVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());//引擎层流程定义对象
				    	    	//查询批量跳转符匹配的连接线
				    	    	Map<String, String> sqlConditionTemp = new HashMap<String,String>();
				    	    	sqlConditionTemp.put("processDefinitionId", waitingTask.getProcessDefinitionId());
				    	    	sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
				    	    	sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlConditionTemp);//批量节点移动选择连接线信息
				    	    	sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
    	    				}
			    	    	pde = pdeOfDisableAndOldVersion;
			    	    	sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
			    	    	sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
    	    			}
    		    		//查找到当前任务对应节点id
    			  	    ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
    			  	    List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();//获取从某个节点出来的所有线路
    			  	    //获取批量流转出线扩展信息
    			  	    for (PvmTransition outgoingTransition : outgoingTransitions) {
        			  	    // A transition is kept only if an extension row for this batch
        			  	    // transition has its id as sequenceKey. The first matching row is
        			  	    // used.
        			  	    for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
        			  	    	if(outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())){
        			  	    		waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition, sequenceExtendOfBatchTransition);
        			  	    		break;
        			  	    	}
							}
						}
    			  	    if(!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()){//有可执行的批量动作
        				  	String sequenceId = "";
        					// The keys come from a HashMap, so when several batch transitions pass
        					// both checks, which one wins does not follow their order in the model
        					// or in the extension rows.
        					Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
        					Iterator<PvmTransition> iterator = keySet.iterator();
        					while(iterator.hasNext()){
        						boolean verifySequenceIdentityLink = true;
        						boolean verifySequenceCondition = true;
        						PvmTransition outgoingTransition = iterator.next();
        						String conditionText = (String) outgoingTransition.getProperty("conditionText");
        						// variablesMap lives across all tickets and transitions, so
        						// bpmnTransitionId is overwritten for each transition and any
        						// subProcessList entries put here stay visible to later tickets'
        						// condition checks.
        						variablesMap.put("bpmnTransitionId", outgoingTransition.getId());//条件参数(存放连线id)
        						// With no identity rows for the definition, every transition
        						// passes the identity check. Elapsed time is added to the running
        						// total printed below.
        						if(sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0){
        							long s = System.currentTimeMillis();
	        						verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
    								long e = System.currentTimeMillis();
    								yanzhengxianshangquanxian += (e - s);
        						}
        						// A transition with no condition text always passes the condition
        						// check.
        						if(conditionText != null && !"".equals(conditionText)){
        							// Request variables are laid over the instance variables, so a
        							// request value replaces an instance variable of the same
        							// name.
        							Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
						        	variables.putAll(variablesMap);
						        	long s = System.currentTimeMillis();
	        						verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory, context, waitingTask.getProcessInstanceId(), ticketId, userId);
	        						long e = System.currentTimeMillis();
	        						yanzhengxianshangtiaojian += (e - s);
	        					}
        						if(verifySequenceIdentityLink && verifySequenceCondition){
        							sequenceId = outgoingTransition.getId();
        						}
        						// Stop at the first transition that passes both the identity check
        						// and the condition check.
        						if(!"".equals(sequenceId)){
        							break;
        						}
							}
        					if(!"".equals(sequenceId)){
        	    		    	BpmnProcess bpmnProcess = new BpmnProcess();
        					  	bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
        					  	bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
        					  	bpmnProcess.setTaskId(waitingTask.getId());
        					  	PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);//当前节点有且只有一条待跳转连线
        					  	ActivityImpl destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();//获取要跳转到的目的节点
        					  	//如果是子流程，则获取所有子流程信息做封装同时线上获取下级人
    							if(destinationPvmActivity.getId().startsWith("subprocess")){
    								List<String> subprocessList = new ArrayList<String>();
    		    		    		String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(), waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
    		    		    		for (int i = 0; i < userStr.split(",").length; i++) {
    		    		    			subprocessList.add(userStr.split(",")[i]);
    								}
    		    		    		variablesMap.put(destinationPvmActivity.getId()+"_"+"subProcessList", subprocessList);//子流程参数
    							}
    							//返回待完成任务信息
    							if(isReturnNextNodeInfo){
		    						String taskKey = "";
		    						String message = "";
	        			  	    	// Destinations whose id starts with "endevent" are reported
	        			  	    	// with the fixed key endEvent. All others are reported by
	        			  	    	// their own id.
	        			  	    	if(destinationPvmActivity.getId().startsWith("endevent")){
	    			    				taskKey = "endEvent";
	    			        			message = "流程已经结束！";
	        			  	    	}else{
	        			  	    		taskKey = destinationPvmActivity.getId();
	        			    			message = "流程正在运行中！";
	        			  	    	}
		        					completeResult.setTicketId(ticketId);
		        					completeResult.setSuccess(true);
		        					completeResult.setTaskKey(taskKey);
		        					completeResult.setTaskName((String)destinationPvmActivity.getProperty("name"));//name属性
		        					completeResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));//documentation元素
		        					completeResult.setMessage(message);
		        					batchCompleteResultList.add(completeResult);
    							}
        					}else{
        						success = false;
        					}
    			  	    }else{
            				success = false;
    			  	    }
    	    		}
    		    		
            	}else{
					success = false;
		    	}
        		// Every failure reason, whether no task, no matching transition or a failed check,
        		// is reported with the same code BPM_00014, and only when next node info is
        		// requested.
        		if(!success && isReturnNextNodeInfo){
	    	    	//没有权限
	        		completeResult.setTicketId(ticketId);
	        		completeResult.setSuccess(false);
	        		completeResult.setCode("BPM_00014");
	        		completeResult.setMessage("流程实例无处理权限");
	    			batchCompleteResultList.add(completeResult);
        		}
			}
        	// Timing totals are printed to standard output once per call.
        	System.out.println("========================================================================");
    		System.out.println("验证线上处理人权限，耗时： "+ yanzhengxianshangquanxian + " 毫秒！");
    		System.out.println("验证线上条件，耗时： "+ yanzhengxianshangtiaojian + " 毫秒！");
    		System.out.println("========================================================================");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_0003");
			pr.setMessage("该流程类型无部署的流程模板！");
			return pr;
		}
		pr.setSuccess(true);
     	pr.setResult(batchCompleteResultList);
     	return pr;
    }

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Delegates with next node info requested, so one result entry is returned per evaluated
		// ticket.
		pr = batchCompleteBpmnTask_pretendFinishProcess(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}
}
