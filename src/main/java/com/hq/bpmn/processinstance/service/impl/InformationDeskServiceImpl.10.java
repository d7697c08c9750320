package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * 办理工具服务实现类
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	protected BpmnSequenceExtendDao bpmnSequenceExtendDao;

	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	protected CandidateUsersService candidateUsersService;
	
	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
	@Autowired
	protected BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	@Autowired
	protected BpmnActRuExecutionDao bpmnActRuExecutionDao;
	
	
	/**
	 * 批量完成待办
	 * @param bpmnExecutionInfo
	 * @param bpmnBatchTransition
	 * @param isReturnNextNodeInfo
	 * @return
	 */
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction2(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {

		// Completes every ticket's waiting task by writing straight to the runtime and history
		// tables through the DAO batch statements, never through TaskService.complete. The first
		// loop only collects work per ticket. The later blocks write it in bulk.
		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		
		// Elapsed milliseconds per phase, summed across batches and printed at the end.
		long yanzhengxianshangquanxian=0;
		long yanzhengxianshangtiaojian=0;
		long chaxunxindaibanrenwu=0;
		long youhuahouxindaibanrenwutianjiachuliren=0;
		long youhuahougeidaibanfuzhichuliren=0;
		long youhuahoupiliangcharuliuchengbianliang=0;
		long youhuahoupiliangwanchengdaibanchengyiban=0;
		long youhuahoupiliangjieshuliuchenghaoshi=0;
		long youhuahoupilianggengxinruexecutionbiaohaoshi=0;
		long youhuahoupiliangshengchengxindaiban=0;
		
		
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();
		String jsonVariables = bpmnExecutionInfo.getVariable();

		String processDefinitionKey = "";
		ProcessDefinitionEntity pde = null;

		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();

		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();

		List<String> oldTaskIdsList = new ArrayList<String>();

		List<String> candidateUserList = null;
		String pdId = "";
		String nodeId = "";

		
		List<Map<String,List<String>>> piIdsMapList=new ArrayList<Map<String,List<String>>>();
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>();
		Set<String> pdIdAndSequenceIdSet=new HashSet<String>();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
//		筛选完之后，需要更新运行环节的variable的变量值
		List<Map<String,Object>> currentInstanceVariableByPiIdsList=new ArrayList<Map<String,Object>>();

		
		//按批分组的已完成待办任务Id
		List<List<String>> currentAllTaskIdsListContainer = new ArrayList<List<String>>();
		
		List<Map<Object,List<String>>> allTaskKeyAndPiIdList=new ArrayList<Map<Object,List<String>>>();
		
		//变量值
		List<TicketVariable> ticketVariableList = null;
		Map<String, Object> variablesMap = new HashMap<String, Object>();

		// Stored under this name for transition conditions and the variable rows, alongside the
		// request variables.
		variablesMap.put("bathCompleteVariable", bpmnBatchTransition);

		// A missing value, an empty string and the literal text "null" all mean "no variables".
		if (!(jsonVariables == null) && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (null != ticketVariableList && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}

		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();

		// The key of the first definition in the category is used to find waiting tasks across all
		// its versions.
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		if (null == pdList || 0 == pdList.size()) {
			pr.setSuccess(false);
			pr.setCode("BPM_0003");
			pr.setMessage("该流程类型无部署的流程模板！");
			return pr;
		} else {
			processDefinitionKey = pdList.get(0).getKey();
		}

		ActivitiHelper activitiHelper = new ActivitiHelper(); // 过滤流程模板状态
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, this.bpmnTemplateDefDao);

		Long countLong = processDefinitionQueryByCategory.count();

		if (countLong < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}

		// Past the count check at least one definition exists. singleResult throws if the filter
		// leaves more than one.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());

		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		// These transition and identity rows are loaded once for the enabled or latest definition
		// and reused for every ticket on it.
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
		
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());

		// ticketIds is comma-separated. A failing ticket is recorded and the loop moves on.
		for (String ticketId : ticketIds.split(",")) {
			boolean success=true;
			
			BpmnBatchCompleteResult completeResult=new  BpmnBatchCompleteResult();
			
			Map<PvmTransition,BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo=new HashMap<PvmTransition,BpmnSequenceExtend>();
			// Only tasks the user is a candidate for, under this ticket's business key and the
			// category's definition key.
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
			// More than one matching task takes neither branch, so success stays true. The ticket
			// is not completed and gets no result entry.
			if (!(waitingTaskList.size() > 0)) {
				success=false;
			}else if(waitingTaskList.size()==1){
				Task waitingTask = waitingTaskList.get(0);
				if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
					pde = pdeOfEnabledOrLatestVersion;
					sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
					sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
				} 
				ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
				List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
				for (PvmTransition outgoingTransition : outgoingTransitions) {
					for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
						if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
							// Only outgoing transitions configured for this batch transition are
							// eligible.
							waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition, sequenceExtendOfBatchTransition);
						}
					}
				}
				if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) {
					String sequenceId = "";

					Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
					for (Iterator<PvmTransition> iterator = keySet.iterator(); iterator.hasNext();) {
						boolean verifySequenceIdentityLink = true;
						boolean verifySequenceCondition = true;
						PvmTransition outgoingTransition = (PvmTransition) iterator.next();
						String conditionText = (String) outgoingTransition.getProperty("conditionText");
						variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

						// With only one batch-marked transition, its condition text is never
						// evaluated; only the identity link is checked. Conditions are checked
						// only when several transitions compete.
						if (waitingTaskSequenceExtendOfBatchTransitionInfo.size() == 1) {
							if (null != sequenceIdentityByPdIdList && sequenceIdentityByPdIdList.size() > 0) {
								long s=System.currentTimeMillis();
								verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								long e=System.currentTimeMillis();
								yanzhengxianshangquanxian+=(e-s);
							}
							if (verifySequenceIdentityLink) {
								sequenceId = outgoingTransition.getId();
								
								// Groups instance ids by destination activity. After the first
								// entry the list holds one map, and each later instance is added
								// to it under its destination.
								if(allTaskKeyAndPiIdList.size()>0){
									List<Map<Object,List<String>>> allTaskKeyAndPiIdListTemp=new ArrayList<Map<Object,List<String>>>();
									
									for (Map<Object,List<String>> temp : allTaskKeyAndPiIdList) {
										if(temp.containsKey(outgoingTransition.getDestination())){
											List<String> list=temp.get(outgoingTransition.getDestination());
											list.add(waitingTask.getProcessInstanceId());
											temp.put(outgoingTransition.getDestination(), list);
										}else{
											List<String> list=new ArrayList<String>();
											list.add(waitingTask.getProcessInstanceId());
											temp.put(outgoingTransition.getDestination(), list);
										}
										allTaskKeyAndPiIdListTemp.add(temp);
									}
									if(allTaskKeyAndPiIdListTemp.size()>0){
										CollectionUtils.union(allTaskKeyAndPiIdList, allTaskKeyAndPiIdListTemp);
									}
								}else{
									Map<Object,List<String>> destinationKeyAndPiIdMap=new HashMap<Object,List<String>>();
									List<String> list=new ArrayList<String>();
									list.add(waitingTask.getProcessInstanceId());
									destinationKeyAndPiIdMap.put(outgoingTransition.getDestination(), list);
									allTaskKeyAndPiIdList.add(destinationKeyAndPiIdMap);
								}
							}
						} else if (waitingTaskSequenceExtendOfBatchTransitionInfo.size() > 1) {
							if (null != sequenceIdentityByPdIdList && sequenceIdentityByPdIdList.size() > 0) {
								long s=System.currentTimeMillis();
								verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								long e=System.currentTimeMillis();
								yanzhengxianshangquanxian+=(e-s);
							}
							if (null != conditionText && !"".equals(conditionText)) {

								// Stored instance variables are overlaid with the request
								// variables, so request values win on equal names.
								Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
								variables.putAll(variablesMap);

								long s=System.currentTimeMillis();
								verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory, context, waitingTask.getProcessInstanceId(), ticketId, userId);
								long e=System.currentTimeMillis();
								yanzhengxianshangtiaojian+=(e-s);
							}
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								sequenceId = outgoingTransition.getId();
								
								if(allTaskKeyAndPiIdList.size()>0){
									List<Map<Object,List<String>>> allTaskKeyAndPiIdListTemp=new ArrayList<Map<Object,List<String>>>();
									
									for (Map<Object,List<String>> temp : allTaskKeyAndPiIdList) {
										if(temp.containsKey(outgoingTransition.getDestination())){
											List<String> list=temp.get(outgoingTransition.getDestination());
											list.add(waitingTask.getProcessInstanceId());
											temp.put(outgoingTransition.getDestination(), list);
										}else{
											List<String> list=new ArrayList<String>();
											list.add(waitingTask.getProcessInstanceId());
											temp.put(outgoingTransition.getDestination(), list);
										}
										allTaskKeyAndPiIdListTemp.add(temp);
									}
									if(allTaskKeyAndPiIdListTemp.size()>0){
										CollectionUtils.union(allTaskKeyAndPiIdList, allTaskKeyAndPiIdListTemp);
									}
								}else{
									Map<Object,List<String>> destinationKeyAndPiIdMap=new HashMap<Object,List<String>>();
									List<String> list=new ArrayList<String>();
									list.add(waitingTask.getProcessInstanceId());
									destinationKeyAndPiIdMap.put(outgoingTransition.getDestination(), list);
									allTaskKeyAndPiIdList.add(destinationKeyAndPiIdMap);
								}
							}
						}
						// The first transition that passes its checks wins and the loop stops.
						// With several passing transitions, the choice follows HashMap iteration
						// order.
						if (!"".equals(sequenceId)) {
							BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo.get(outgoingTransition);
							if (bpmnSequenceExtend.isNeedComment()) {
								Set<String> variablesKeySet = variablesMap.keySet();
								for (Iterator iterator1 = variablesKeySet.iterator(); iterator1.hasNext();) {
									String variableKey = (String) iterator1.next();
									// A comment is written only when the transition requires one
									// and a bpmnComment variable was sent.
									if ("bpmnComment".equals(variableKey)) {
										taskService.addComment(waitingTask.getId(), null, (String) variablesMap.get(variableKey));
										break;
									}
								}
							}
							break;
						}
					}
					if (!"".equals(sequenceId)) {
						
						oldTaskIdsList.add(waitingTask.getId());
						
						BpmnProcess bpmnProcess = new BpmnProcess();
						bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
						bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
						bpmnProcess.setTaskId(waitingTask.getId());
						PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);
						ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();

						Map<String,Object> temp=new HashMap<String,Object>();
						// The same variablesMap object is stored for every instance, so the rows
						// written after the loop carry its contents as they stand at that point.
						// That includes the bpmnTransitionId last put at the transition check.
						temp.put(waitingTask.getProcessInstanceId(), variablesMap);
						currentInstanceVariableByPiIdsList.add(temp);
						
						
						
						// Activities whose id starts with "endevent" are treated as ends. The
						// later write loop handles only that prefix and "usertask", so other
						// destination types get no rows.
						if (!destinationPvmActivity.getId().startsWith("endevent")) {
							// The candidate list is cached across tickets. It is recomputed only
							// when the definition or destination node differs from the previous
							// completed ticket. Otherwise the list resolved for an earlier
							// instance and task is reused.
							if (null == candidateUserList) {
								// Explicit bpmnCandidateUsers or bpmnCandidateGroups variables
								// bypass the configured processor lookup. They are applied later
								// to the new tasks.
								if (!variablesMap.containsKey("bpmnCandidateUsers") && !variablesMap.containsKey("bpmnCandidateGroups")) {
									pdId = waitingTask.getProcessDefinitionId();
									nodeId = destinationPvmActivity.getId();

									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", pdId);
									map.put("taskKey", nodeId);

									BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
									candidateUserList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId, destinationPvmActivity.getId(), userId);
								}
							} else if (!pdId.equals(waitingTask.getProcessDefinitionId()) || !nodeId.equals(destinationPvmActivity.getId())) {
								pdId = waitingTask.getProcessDefinitionId();
								nodeId = destinationPvmActivity.getId();

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("processDefinitionId", pdId);
								map.put("taskKey", nodeId);

								BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
								candidateUserList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId, destinationPvmActivity.getId(), userId);
							}
							if (null != candidateUserList) {
								String processInstanceId = waitingTask.getProcessInstanceId();
								List<String> piIdList=new ArrayList<String>();
								piIdList.add(processInstanceId);
								
								Map<String, List<String>> piIdsMap = new HashMap<String, List<String>>();
								Map<String, List<String>> userIdsMap = new HashMap<String, List<String>>();

								// The key is the definition id and the transition id joined by a
								// colon, e.g. "leave:2:5004" and "flow3" give
								// "leave:2:5004:flow3". The same form is used in
								// pdIdAndSequenceIdSet and matched in the final loop.
								piIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + pvmTransition.getId(), piIdList);
								userIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + pvmTransition.getId(), candidateUserList);

								piIdsMapList.add(piIdsMap);
								userIdsMapList.add(userIdsMap);
								
							} else if (null == candidateUserList && (variablesMap.containsKey("bpmnCandidateUsers") || variablesMap.containsKey("bpmnCandidateGroups"))) {
								String processInstanceId = waitingTask.getProcessInstanceId();
								List<String> piIdList=new ArrayList<String>();
								piIdList.add(processInstanceId);

								Map<String, List<String>> piIdsMap = new HashMap<String, List<String>>();
								
								piIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + pvmTransition.getId(), piIdList);
							}
							// Every completed ticket's key is recorded, end events included, so
							// the final loop also runs the assignee update for them.
							pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + pvmTransition.getId());
						}else{
							pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + pvmTransition.getId());
						}
						
						if (isReturnNextNodeInfo) {
							String taskKey = "";
							String message = "";
							if (destinationPvmActivity.getId().startsWith("endevent")) {
								taskKey = "endEvent";
								message = "流程已经结束！";
							} else {
								taskKey = destinationPvmActivity.getId();
								message = "流程正在运行中！";
							}
							completeResult.setTicketId(ticketId);
							completeResult.setSuccess(true);
							completeResult.setTaskKey(taskKey);
							completeResult.setTaskName((String)destinationPvmActivity.getProperty("name"));
							completeResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));
							completeResult.setMessage(message);
							
							batchCompleteResultList.add(completeResult);
						}
					} else {
						success=false;
					}
				} else {
					success=false;
				}
			}
			// Failure entries exist only when next-node info was requested. Otherwise failures are
			// silent.
			if(!success&&isReturnNextNodeInfo){
				completeResult.setTicketId(ticketId);
				completeResult.setSuccess(false);
				completeResult.setCode("BPM_00014");
				completeResult.setMessage("流程实例无处理权限");
				
				batchCompleteResultList.add(completeResult);
			}
		}
		
		
		
		
		// Same set object, not a copy.
		Set<String> pdIdAndSequenceIdTempSet=pdIdAndSequenceIdSet;
		
		
		
		//记录正在运行的流程实例下的执行的流程变量
		List<Map<String,Object>> paramTempList=new  ArrayList<Map<String,Object>>();
		for (Map<String, Object> map : currentInstanceVariableByPiIdsList) {
			
			for (String mapKey : map.keySet()) {
				
				Map<String,String> objectValues = (Map<String, String>) map.get(mapKey);
				for (String mapKey2 : objectValues.keySet()) {
					// One row per variable per instance. executionId is set to the instance id, so
					// the rows attach to the instance's root execution.
					Map<String,Object> tempMap=new HashMap<String,Object>();
					
					tempMap.put("variableName",mapKey2 );
					tempMap.put("executionId",mapKey );
					tempMap.put("piId",mapKey );
					tempMap.put("variableText", objectValues.get(mapKey2));
					
					paramTempList.add(tempMap);
				}
			}
		}
		if(paramTempList.size()>0){
			long st=System.currentTimeMillis();
			bpmnActHiProcinstDao.insertRuVariableByPiId(paramTempList);
			bpmnActHiProcinstDao.insertHiVariableByPiId(paramTempList);
			long et=System.currentTimeMillis();
			youhuahoupiliangcharuliuchengbianliang+=(et-st);
		}

		// Keeps each batch statement at no more than 1000 task ids.
		if (oldTaskIdsList.size() > 1000) {
			setCollectionCapacity(1000, oldTaskIdsList, currentAllTaskIdsListContainer);
		}else if (null != oldTaskIdsList && 0 != oldTaskIdsList.size() && oldTaskIdsList.size() <= 1000) {
			currentAllTaskIdsListContainer.add(oldTaskIdsList);
		}
		
		if(currentAllTaskIdsListContainer.size()>0){
			for (List<String> tempList : currentAllTaskIdsListContainer) {
				if(tempList.size()>0){
					long st=System.currentTimeMillis();
					// History rows are closed while the task rows still exist. Identity links are
					// removed before the task rows they reference.
					bpmnActHiProcinstDao.batchUpdateHiActByTaskId(tempList);
					bpmnActHiProcinstDao.batchUpdateHiTaskInstByTaskId(tempList);
					bpmnActRuIdentityLinkDao.deleteIdentityLinkByTaskId(tempList);
					bpmnActHiProcinstDao.deleteRuTaskByTaskId(tempList);
					long et=System.currentTimeMillis();
					youhuahoupiliangwanchengdaibanchengyiban+=(et-st);
				}
			}
		}
		
		
		List<String> currentPiIdList=new ArrayList<String>();
		Object waitingPvmActivity=null;
		ActivityImpl newWaitingActivity=null;
		Map<Object, List<String>> taskKeyAndPiIdMap=null;
		for (Iterator iterator2 = allTaskKeyAndPiIdList.iterator(); iterator2.hasNext();) {
			taskKeyAndPiIdMap = (Map<Object,List<String>>) iterator2.next();
			newWaitingActivity=null;
			for (Iterator iterator3 = taskKeyAndPiIdMap.keySet().iterator(); iterator3.hasNext();) {
				waitingPvmActivity = (Object) iterator3.next();
				newWaitingActivity=(ActivityImpl)waitingPvmActivity;
				currentPiIdList=taskKeyAndPiIdMap.get(waitingPvmActivity);
				if(null!=newWaitingActivity&&newWaitingActivity.getId().startsWith("endevent")){//结束流程
					for (String piIdTemp : currentPiIdList) {
						Map<String,Object> tempMap=new HashMap<String,Object>();
						tempMap.put("piId", piIdTemp);
						tempMap.put("actId", newWaitingActivity.getId());
						List<Map<String,Object>> arrayListMap=new ArrayList<Map<String,Object>>();
						arrayListMap.add(tempMap);
					}
					
					Map<String,Object> tempParamMap=null;
					List<Map<String,Object>> arrayListMapTemp=new ArrayList<Map<String,Object>>();
					
					List<String> piIdAlList=new ArrayList<String>();
						for (String piIdTemp : currentPiIdList) {
							piIdAlList.add(piIdTemp);
							
							tempParamMap=new HashMap<String,Object>();
							
							// Every ended instance is recorded under the enabled or latest
							// definition id, whatever definition its task belonged to.
							tempParamMap.put("pdId", pdeOfEnabledOrLatestVersion.getId());
							
							DateFormat dateF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
							Date dateStart   =   new   Date();  
							String startTime = dateF.format(dateStart);
							tempParamMap.put("startTime",dateStart);
							
							tempParamMap.put("piId", piIdTemp);
							tempParamMap.put("executionId", piIdTemp);
							tempParamMap.put("actType", "endEvent");
							tempParamMap.put("actId",newWaitingActivity.getId());
							tempParamMap.put("actName", newWaitingActivity.getProperty("name"));
							
							Date dateEnd   =   new   Date();  
							String endTime = dateF.format(dateEnd);
							tempParamMap.put("endTime", dateEnd);
							
							//计算时间差
							DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							  Date date1 = null;
							  Date date2 = null;
							try {
								date1 = df.parse(startTime);
								date2 = df.parse(endTime);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							 // Both times come from "now" and are cut to whole seconds by the
							 // format round trip. The duration is therefore 0, or 1000 when a
							 // second boundary falls between them (e.g. 10:00:00.999 and
							 // 10:00:01.000).
							 long diff = date2.getTime() - date1.getTime();
							tempParamMap.put("duration", diff);
							
							arrayListMapTemp.add(tempParamMap);
							
						}
				
					long st=System.currentTimeMillis();
					if(arrayListMapTemp.size()>0){
						// History is written before the runtime executions are deleted, so each
						// step still finds its rows by instance id.
						bpmnActHiProcinstDao.batchInsertHiActOfEndEventInfor(arrayListMapTemp);
						bpmnActHiProcinstDao.batchUpdateHiProcInstByPiId(arrayListMapTemp);
					}
					if(piIdAlList.size()>0){
						bpmnActRuExecutionDao.batchDeleteRuExecutionByPiId(piIdAlList);
					}
					long et=System.currentTimeMillis();
					youhuahoupiliangjieshuliuchenghaoshi+=(et-st);
					
				}else if(null!=newWaitingActivity&&newWaitingActivity.getId().startsWith("usertask")){//为等待下阶段执行
					List<Map<String,Object>> arrayListMap=new ArrayList<Map<String,Object>>();
					
					List<List<Map<String,Object>>> arrayListMapContainer=new ArrayList<List<Map<String,Object>>>();
					for (String piIdTemp : currentPiIdList) {
						// Splits the rows into lists of at most 1000. For example, 2500 ids give
						// 1000 and 1000 here, and the last 500 are appended after the loop.
						// Exactly 1000 ids never fill the container, so they go through the
						// single-call branch.
						if(arrayListMap.size()==1000){
							arrayListMapContainer.add(arrayListMap);
							arrayListMap=new ArrayList<Map<String,Object>>();
						}
						Map<String,Object> tempMap=new HashMap<String,Object>();
						tempMap.put("piId", piIdTemp);
						tempMap.put("actId", newWaitingActivity.getId());
						arrayListMap.add(tempMap);
					}
					if(arrayListMapContainer.size()>0){
						arrayListMapContainer.add(arrayListMap);
						for (List<Map<String, Object>> list : arrayListMapContainer) {
							if(arrayListMap.size()>0){
								long st=System.currentTimeMillis();
								bpmnActRuExecutionDao.batchUpdateRuExecutionByPiId(list);
								long et=System.currentTimeMillis();
								youhuahoupilianggengxinruexecutionbiaohaoshi+=(et-st);
							}
						}
					}else if(arrayListMap.size()>0){
						long st=System.currentTimeMillis();
						bpmnActRuExecutionDao.batchUpdateRuExecutionByPiId(arrayListMap);
						long et=System.currentTimeMillis();
						youhuahoupilianggengxinruexecutionbiaohaoshi+=(et-st);
					}
					
					Map<String,Object> tempParamMap=null;
					List<Map<String,Object>> arrayListMapTemp=new ArrayList<Map<String,Object>>();
						// A new runtime task gets its own id, activity history and task history
						// rows per instance.
						for (String piIdTemp : currentPiIdList) {
							tempParamMap=new HashMap<String,Object>();
							tempParamMap.put("pdId", pdeOfEnabledOrLatestVersion.getId());
							tempParamMap.put("piId", piIdTemp);
							
							tempParamMap.put("executionId", piIdTemp);
							tempParamMap.put("actId",newWaitingActivity.getId());
							tempParamMap.put("actName", newWaitingActivity.getProperty("name"));
							tempParamMap.put("startTime", new Date());
							tempParamMap.put("actType", "userTask");
							
							
							// One 32-character id per new task links the runtime task row with its
							// activity and task history rows.
							tempParamMap.put("taskId", UUID.randomUUID().toString().replace("-", ""));
							
							arrayListMapTemp.add(tempParamMap);
						}
						if(arrayListMapTemp.size()>0){
							long st=System.currentTimeMillis();
							bpmnActHiProcinstDao.batchInsertRuTaskInformation(arrayListMapTemp);
							bpmnActHiProcinstDao.batchInsertHiActInstInformation(arrayListMapTemp);
							bpmnActHiProcinstDao.batchInsertHiTaskInstInformation(arrayListMapTemp);
							long et=System.currentTimeMillis();
							youhuahoupiliangshengchengxindaiban+=(et-st);
						}
					
				}
			}
		}
		
		
		//分配到哪一个流程线的哪一个子节点的候选人
		for (String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
			
				List<String> currentTaskIdsList = new ArrayList<String>();
				List<String> currentpiIdsList = new ArrayList<String>();
				List<String> userList = new ArrayList<String>();
				List<String> groupList = new ArrayList<String>();
				
				final String pdIdAndSequenceIdTemp=pdIdAndSequenceId;
				List<Map<String,List<String>>> piIdsList = (List<Map<String, List<String>>>) CollectionUtils.select(piIdsMapList, new Predicate() {
					public boolean evaluate(Object arg0) {
						boolean flag=false;
						Map<String,List<String>> map=(Map<String, List<String>>) arg0;
						for (String key : map.keySet()) {
							if(pdIdAndSequenceIdTemp.equals(key)){
								flag=true;
							}
						}
						return flag ;
					}
				});
				
				for (Map<String,List<String>> map : piIdsList) {
					// Each entry was built with exactly one instance id, hence get(0).
					currentpiIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());
				}
				
				// Fewer than 1000 instance ids take one query. 1000 or more are split into
				// 1000-sized sublists.
				if (null != currentpiIdsList && currentpiIdsList.size()>0&&currentpiIdsList.size() <1000) {
					long st=System.currentTimeMillis();
					List<String> batchQueryRuTaskIdsByPiIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(currentpiIdsList);
					long et=System.currentTimeMillis();
					chaxunxindaibanrenwu+=(et-st);
					currentTaskIdsList.addAll(batchQueryRuTaskIdsByPiIds);
				}else if(currentpiIdsList.size()>0){
					List<List<String>> containerList=new ArrayList<List<String>>();
					int num=1000;
					setCollectionCapacity(num, currentpiIdsList, containerList);
					for (List<String> temp : containerList) {
						
						long st=System.currentTimeMillis();
						List<String> tempTaskIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(temp);
						long et=System.currentTimeMillis();
						chaxunxindaibanrenwu+=(et-st);
						currentTaskIdsList.addAll(tempTaskIds);
					}
				}
				// This is true unless both candidate variables are present, so a single explicit
				// variable still lets the resolved candidate list through.
				if ((!variablesMap.containsKey("bpmnCandidateUsers") || !variablesMap.containsKey("bpmnCandidateGroups")) && null != userIdsMapList && userIdsMapList.size() > 0) {
					
					List<Map<String, List<String>>> userIdsList = (List<Map<String, List<String>>>) CollectionUtils.select(userIdsMapList, new Predicate() {
						public boolean evaluate(Object arg0) {
							boolean flag=false;
							Map<String,List<String>> map=(Map<String, List<String>>) arg0;
							for (String key : map.keySet()) {
								if(pdIdAndSequenceIdTemp.equals(key)){
									flag=true;
								}
							}
							return flag ;
						}
					});
					if(!userIdsList.isEmpty()){
						// Only the first matching entry's list is used. Entries with one key share
						// a definition and destination node.
						for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
							userList.add(userIdString);
						}
					}
				}
				// A non-empty explicit variable removes the existing candidate links of the new
				// tasks and replaces the list with its comma-split values. For example, "u1,u2"
				// gives u1 and u2.
				for (String keyString : variablesMap.keySet()) {
					if ((keyString.equals("bpmnCandidateUsers") || keyString.equals("bpmnCandidateGroups")) && !"".equals(variablesMap.get(keyString).toString())) {
						for (String taskId : currentTaskIdsList) {
							bpmnActRuIdentityLinkDao.deleteCandidateGroupAndUserByTaskId(taskId);
						}
						if (keyString.equals("bpmnCandidateUsers")) {
							String userString = variablesMap.get(keyString).toString();
							String[] split = userString.split(",");
							userList = Arrays.asList(split);
						} else if (keyString.equals("bpmnCandidateGroups")) {
							String groupString = variablesMap.get(keyString).toString();
							String[] split = groupString.split(",");
							groupList = Arrays.asList(split);
						}
					}
				}
				
				long etm=System.currentTimeMillis();
				addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
				addCandidateGroupToCurrentTaks(groupList, currentTaskIdsList);
				long etc=System.currentTimeMillis();
				youhuahouxindaibanrenwutianjiachuliren+=(etc-etm);
				
				paramMap.put("assignee", userId);
				// This update runs once per key and covers all completed task ids each time.
				if (oldTaskIdsList.size() > 1000) {
					List<List<String>> containerList=new ArrayList<List<String>>();
					int num=1000;
					setCollectionCapacity(num, oldTaskIdsList, containerList);
					
					long st=System.currentTimeMillis();
					for (List<String> temp : containerList) {
						paramMap.put("taskIdList", temp);
						bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
						bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
					}
					long sm=System.currentTimeMillis();
					youhuahougeidaibanfuzhichuliren+=(sm-st);
				}else{
					paramMap.put("taskIdList", oldTaskIdsList);
					
					long aaa=System.currentTimeMillis();
					bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
					bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
					long bbb=System.currentTimeMillis();
					youhuahougeidaibanfuzhichuliren+=(bbb-aaa);
				}
		}
		
		// Timing totals go to standard output.
		System.out.println("========================================================================");
		
		System.out.println("验证线上处理人权限，耗时： "+yanzhengxianshangquanxian+" 毫秒！");
		System.out.println("验证线上条件，耗时： "+yanzhengxianshangtiaojian+" 毫秒！");
		
		System.out.println("优化后批量插入流程变量，耗时： "+youhuahoupiliangcharuliuchengbianliang+" 毫秒！");
		System.out.println("优化后批量完成待办成已办，耗时： "+youhuahoupiliangwanchengdaibanchengyiban+" 毫秒！");
		System.out.println("优化后批量结束流程，耗时： "+youhuahoupiliangjieshuliuchenghaoshi+" 毫秒！");
		System.out.println("优化后批量更新ruexecution表，耗时： "+youhuahoupilianggengxinruexecutionbiaohaoshi+" 毫秒！");
		System.out.println("优化后批量生成新待办，耗时： "+youhuahoupiliangshengchengxindaiban+" 毫秒！");
		
		System.out.println("优化后待办任务赋值处理人，耗时： "+youhuahougeidaibanfuzhichuliren+" 毫秒！");
		System.out.println("获取新的待办任务，耗时： "+chaxunxindaibanrenwu+" 毫秒！");
		System.out.println("优化后新待办任务添加候选人权限，耗时： "+youhuahouxindaibanrenwutianjiachuliren+" 毫秒！");
		
		
		System.out.println("========================================================================");
		
		// Success once the definition checks pass. Per-ticket outcomes appear only in the result
		// list.
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}

}
