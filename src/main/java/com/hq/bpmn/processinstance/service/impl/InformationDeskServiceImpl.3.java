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
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
	
	/**
	 * 批量完成符合指定审批键值的任务（优化方法）
	 */
	@SuppressWarnings("unchecked")
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_optimize1(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo){
		long yanzhengxianshangquanxian = 0;//流程处理人权限验证耗时
		long yanzhengxianshangtiaojian = 0;//流程跳转条件验证耗时
		long geidaibanfuzhichuliren = 0;//统一更新历史待办任务处理人的方法（优化前）
		long wanchengdaibanrenwu = 0;//完成待办任务的耗时
		long chaxunxindaibanrenwu = 0;//查询下一节点的待办任务Id的耗时
		long xindaibanrenwutianjiachuliren = 0;//下一节点的待办任务添加候选人权限的耗时(优化前)
		long youhuahouxindaibanrenwutianjiachuliren = 0;//下一节点的待办任务添加候选人权限的耗时(优化后)
		long youhuahougeidaibanfuzhichuliren = 0;//统一更新历史待办任务处理人的方法（优化后）
		//业务流程引擎处理结果list
		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();// 处理结果集合
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();// 返回结果
		
		// 参数定义
		String userId = bpmnExecutionInfo.getUserId(),// 当前用户的唯一标识
			   bpmnType = bpmnExecutionInfo.getBpmnType(),// 流程分组归类键值
			   ticketIds = bpmnExecutionInfo.getTicketId(),// 任务编号字符串
			   jsonVariables = bpmnExecutionInfo.getVariable(),// 业务对象变量
			   processDefinitionKey = "";
		
		ProcessDefinitionEntity pde = null,// 当前任务使用的流程定义
								pdeOfDisableAndOldVersion = null;// 当前流程定义的禁用版本或老版本
		
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>(),//关联某线且参数包含当前线批量完成的扩展属性
								 sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();//【流程定义的禁用版本或老版本】关联某线且参数包含当前线批量完成的扩展属性
		
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>(),//当前流程定义的线上处理人
									   sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();//【流程定义的禁用版本或老版本】当前流程定义的线上处理人
		
		List<TicketVariable> ticketVariableList = null;//业务对象变量
		Map<String, Object> variablesMap = new HashMap<String, Object>();// 流程变量MAP
		// The key is spelled bathCompleteVariable to match the extend-table query condition and
		// the process variable read by conditions.
		variablesMap.put("bathCompleteVariable", bpmnBatchTransition);// 流程判断线
		// 将业务对象变量集合放入流程变量MAP
		if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (ticketVariableList != null && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				// A later variable with the same name overwrites an earlier one. A variable named
				// bathCompleteVariable would also replace the transition key put above.
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		
		// Only the key of the first definition in the category is used. Tasks whose definition has
		// a different key in the same category are not found by the task query.
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		if (pdList == null || pdList.size() == 0) {
			pr.setSuccess(false);
			pr.setCode("BPM_00029");
			pr.setMessage("流程类型无部署的流程模板");
			return pr;
		}
		
		// 流程Key
		processDefinitionKey = pdList.get(0).getKey();
		// 校验模板状态是否是生效或者激活状态
		ActivitiHelper activitiHelper = new ActivitiHelper();
		// This is a second query so the template-state filter does not alter pdList. Only
		// definitions passing the filter count as enabled.
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		//如果流程是禁用状态，则直接返回
		if (processDefinitionQueryByCategory.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		// 查询指定流程类型的最新版已经生效版本流程定义
		ProcessDefinition pdOfEnabledOrLatestVersion = (ProcessDefinition)processDefinitionQueryByCategory.singleResult();// 当前流程定义的最新版生效版本的最新版
		// The cast to RepositoryServiceImpl gives the deployed entity with its activity graph,
		// which findActivity needs.
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());// 当前流程定义的最新版生效版本的最新版
		
		// 查询【流程定义的生效版本或最新版】关联某线且参数包含当前线批量完成的扩展属性
		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		// This is loaded once before the loop and reused for every ticket on the enabled or latest
		// version.
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);//【流程定义的生效版本或最新版】关联某线且参数包含当前线批量完成的扩展属性
		// 查询当前流程定义线上处理人权限
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());//【流程定义的生效版本或最新版】当前流程定义的线上处理人
		
		// 流程跳转所需变量定义
		List<String> candidateUserList = null;// 下级节点处理人候选用户
		
		// One context and factory are shared by all condition evaluations in the batch.
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();
		
		String pdId = "";// 当前处理的流程定义
		String nodeId = "";// 当前处理的节点Id
		
		// Each entry is a single-key map keyed "definitionId:sequenceId" holding one instance id,
		// one per completed ticket.
		List<Map<String, List<String>>> piIdsMapList = new ArrayList<Map<String, List<String>>>();//所有流程实例id数组
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>();//下一节点候选人
		// The set yields each definition and transition pair once for the second phase.
		Set<String> pdIdAndSequenceIdSet = new HashSet<String>();//[流程部署id:Sequence线编号]set
		
		Map<String, Object> paramMap = new HashMap<String, Object>();//sql参数
		
		// These ids are collected so history rows can be stamped with the current user after all
		// completions.
		List<String> oldTaskIdsList = new ArrayList<String>();//已处理的任务id集合(老任务)
		// 遍历任务编号进行处理
		for (String ticketId : ticketIds.split(",")) {
			boolean success = true;
			BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();// 当前任务处理结果对象
			
			// 使用审批键值查询对应的线键值树，搜索键值相符的线组成Map集合，便于遍历寻找
			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
			
			/* （分步骤验证流程处理权限，遍历当前任务的出线，查询是否有相同的线键值扩展属性，有则将其添加到Map集合中，有一个就退出循环，没有则表示不能走此流程继续向下走） */
			// 1.验证流程处理权限
			// 查询指定用户id和任务编号的[等待中(还能处理)待办]流程任务集合
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
			
			if (waitingTaskList.size() > 0) {// 流程处理权限验证通过
				if (waitingTaskList.size() == 1) {
					// 单个任务处理
					Task waitingTask = waitingTaskList.get(0);
					
					// 查询当前任务的生效流程定义
					if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {//与最新生效流程版本一致
						pde = pdeOfEnabledOrLatestVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
					}else{// 与最新生效流程版本不一致
						// Only one non-latest version is cached. It is reloaded only when the next
						// ticket's definition differs from the cached one, so tickets that
						// alternate between versions reload every time.
						if(pdeOfDisableAndOldVersion == null || (pdeOfDisableAndOldVersion != null && !waitingTask.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){//如果不初始化或者版本不一致则进行查询并赋值
							pdeOfDisableAndOldVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());
							// 查询【流程非生效版本或老版本】关联某线且参数包含当前线批量完成的扩展属性
							Map<String, String> sqlConditionTemp = new HashMap<String, String>();
							sqlConditionTemp.put("processDefinitionId", waitingTask.getProcessDefinitionId());
							sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
							sequenceExtendByBatchTransitionListOfDisableAndOldVersion = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlConditionTemp);//【流程非生效版本或老版本】关联某线且参数包含当前线批量完成的扩展属性
							// 查询当前流程定义线上处理人
							sequenceIdentityByPdIdListOfDisableAndOldVersion = this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());//【流程非生效版本或老版本】当前流程定义的线上处理人
						}
						pde = pdeOfDisableAndOldVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
					}
					
					// 2.根据任务节点key找到对应的线
					ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());// 获取当前任务对应的审批节点
					// Each outgoing transition is mapped to the first extend row with the same
					// sequence key. Transitions without a row cannot be taken in batch mode.
					List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();// 查询当前审批节点的出线
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
							if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
								waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition, sequenceExtendOfBatchTransition);
								break;
							}
						}
					}
					
					if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) {
						String sequenceId = "";// 被使用的线Id
						
						// The key set comes from a HashMap, so its order is unspecified. When
						// several outgoing transitions pass both checks, which one is taken
						// depends on iteration order.
						Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
						top:
						for (Iterator<PvmTransition> iterator = keySet.iterator(); iterator.hasNext();) {
							// 线上处理人权限验证
							boolean verifySequenceIdentityLink = true;
							// 条件验证是否成功
							// 流程条件不存在时，认为是无条件执行该线的操作
							boolean verifySequenceCondition = true;
							
							PvmTransition outgoingTransition = (PvmTransition)iterator.next();
							String conditionText = (String)outgoingTransition.getProperty("conditionText");
							// 将当前流程需要执行的线id放入流程实例中存储
							variablesMap.put("bpmnTransitionId", outgoingTransition.getId());
							// 流程出线处理人验证
							if (sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0) {
								long s = System.currentTimeMillis();
								verifySequenceIdentityLink = this.verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								long e = System.currentTimeMillis();
								yanzhengxianshangquanxian+=(e-s);
							}
							// 条件验证
							if (conditionText != null && !"".equals(conditionText)) {
								// Instance variables are merged with request variables, and
								// request values win on the same name.
								Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
								variables.putAll(variablesMap);
								long s = System.currentTimeMillis();
								verifySequenceCondition = this.verifySequenceCondition(conditionText, variables, factory, context, waitingTask.getProcessInstanceId(), ticketId, userId);
								long e = System.currentTimeMillis();
								yanzhengxianshangtiaojian+=(e-s);
							}
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								sequenceId = outgoingTransition.getId();
							}
							
							if (!"".equals(sequenceId)) {// 找到要离开的线
								BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo.get(outgoingTransition);
								
								// Breaking to top leaves both loops once the comment is added.
								// sequenceId is already set, so completion goes ahead as it does
								// on the plain break. No comment is written when bpmnComment is
								// absent.
								if(bpmnSequenceExtend.isNeedComment()){
									// 获取批量处理意见
									Set<String> variablesKeySet = variablesMap.keySet();
									String variableKey = "";
									for (Iterator iterator1 = variablesKeySet.iterator(); iterator1.hasNext();) {
										variableKey = (String) iterator1.next();
										if("bpmnComment".equals(variableKey)){// 找到批量处理意见
											// 加入业务处理意见
											taskService.addComment(waitingTask.getId(), null, (String)variablesMap.get(variableKey));
											break top;
										}
									}
								}
								break;
							}
						}
						
						if (!"".equals(sequenceId)) {// 需要执行该线的操作
							// 创建流程任务处理类对象
							BpmnProcess bpmnProcess = new BpmnProcess();
							bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
							bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
							bpmnProcess.setTaskId(waitingTask.getId());
							// 3.根据用户输入的线的key和节点之间的线的关系找到对应的线
							PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);// 此处为用户选择的线
							// 4.获取离开当前任务出线走向的目标节点
							ActivityImpl destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();// 获取目标线节点
							// 加入对会签节点新加字段的保存
							if (destinationPvmActivity.getId().startsWith("subprocess")) {
								List<String> subprocessList = new ArrayList<String>();
								String userStr = this.candidateUsersService.getCandidateUserByTaskKeyAndUserId(waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(), waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									subprocessList.add(userStr.split(",")[i]);
								}
								variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
							}
							// 变量新增关联后已处理的的任务，遍历完成后更新流程实例的任务处理人
							long sa = System.currentTimeMillis();
							// The task id is recorded before completion, so the id still refers to
							// the task being left.
							oldTaskIdsList.add(waitingTask.getId());
							long ea = System.currentTimeMillis();
							geidaibanfuzhichuliren+=(ea-sa);
							
							// 执行完成任务
							long sc = System.currentTimeMillis();
							// variablesMap is shared by every ticket in the batch. Variables added
							// for one ticket, such as bpmnTransitionId or a subprocess list, are
							// also passed when completing later tickets.
							taskService.complete(waitingTask.getId(), variablesMap);
							long ec = System.currentTimeMillis();
							wanchengdaibanrenwu+=(ec-sc);
							
							// End events are recognised only by the id prefix "endevent". They get
							// no next-node candidates.
							if(!destinationPvmActivity.getId().startsWith("endevent")){// 保存下一节点，不是结束节点时才进行设置处理人
								// Candidate users are computed once and reused across tickets.
								// They are recomputed only when the definition id or the
								// destination node changes from the previous completed ticket.
								if (candidateUserList == null) {
									//当存在变量流程处理人和审批人时，不需要更新下一节点处理人
									if(!variablesMap.containsKey("bpmnCandidateUsers") && !variablesMap.containsKey("bpmnCandidateGroups")){
										pdId = waitingTask.getProcessDefinitionId();
										nodeId = destinationPvmActivity.getId();
										//根据流程定义id和节点key，查询流程模板任务扩展表
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("processDefinitionId", pdId);
										map.put("taskKey", nodeId);
										BpmnTaskExtend bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
										candidateUserList = this.candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId, destinationPvmActivity.getId(), userId);
									}
								}else{// 不用重复查找候选人
									if (!pdId.equals(waitingTask.getProcessDefinitionId()) || !nodeId.equals(destinationPvmActivity.getId())) {// 节点更改时必须重新查找
										pdId = waitingTask.getProcessDefinitionId();
										nodeId = destinationPvmActivity.getId();
										//根据流程定义id和节点key，查询流程模板任务扩展表
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("processDefinitionId", pdId);
										map.put("taskKey", nodeId);
										BpmnTaskExtend bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
										candidateUserList = this.candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId, destinationPvmActivity.getId(), userId);
									}
								}
								if(candidateUserList != null){
									long st = System.currentTimeMillis();
									//添加下一节点待办任务候选人
									String processInstanceId = (String)waitingTask.getProcessInstanceId();
									long et = System.currentTimeMillis();
									chaxunxindaibanrenwu+=(et-st);
									List<String> piIdList = new ArrayList<String>();
									piIdList.add(processInstanceId);
									
									Map<String, List<String>> piIdsMap = new HashMap<String, List<String>>();
									Map<String, List<String>> userIdsMap = new HashMap<String, List<String>>();
									// The key joins definition id and transition id, for example
									// "proc:3:104" and "flow5" give "proc:3:104:flow5".
									piIdsMap.put(waitingTask.getProcessDefinitionId()+":"+sequenceId, piIdList);
									userIdsMap.put(waitingTask.getProcessDefinitionId()+":"+sequenceId, candidateUserList);
									piIdsMapList.add(piIdsMap);
									userIdsMapList.add(userIdsMap);
								}else{
									// With explicit candidates only the instance id is recorded.
									// The user list comes from the variables later.
									if(candidateUserList == null && (variablesMap.containsKey("bpmnCandidateUsers") || variablesMap.containsKey("bpmnCandidateGroups"))){
										//获取下一节点流程实例id
										String processInstanceId = waitingTask.getProcessInstanceId();
										List<String> piIdList = new ArrayList<String>();
										piIdList.add(processInstanceId);
										
										Map<String, List<String>> piIdsMap = new HashMap<String, List<String>>();
										piIdsMap.put(waitingTask.getProcessDefinitionId()+":"+sequenceId, piIdList);
										piIdsMapList.add(piIdsMap);
									}
								}
								
								// Both branches add the key. End-event keys have no instance
								// entries, so the second phase finds no tasks for them.
								pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId()+":"+sequenceId);
								
							}else{// 下级节点是结束节点
								pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId()+":"+sequenceId);
							}
							
							/** 处理完毕整合处理结果集合 **/
							if(isReturnNextNodeInfo){
								// 返回流程执行后流程执行情况和下一节点信息
								String taskKey = "";// 当前任务所在节点
								String message = "";// 流程执行情况说明
								if(destinationPvmActivity.getId().startsWith("endevent")){// 下级节点是结束节点
									taskKey = "endEvent";// 当前任务所在节点
									message = "流程已经结束！";// 流程执行情况说明
								}else{
									taskKey = destinationPvmActivity.getId();// 当前任务所在节点
									message = "流程正在运行中！";// 流程执行情况说明
								}
								completeResult.setTicketId(ticketId);// 任务编号
								completeResult.setSuccess(true);// 处理情况
								completeResult.setTaskKey(taskKey);// 当前任务所在节点Key
								completeResult.setTaskName((String)destinationPvmActivity.getProperty("name"));// 当前任务所在节点名
								completeResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));// 当前任务所在节点描述
								completeResult.setMessage(message);// 流程执行情况说明
								
								batchCompleteResultList.add(completeResult);
							}
						}else{// 若最终未满足要求
							success = false;
						}
					}else{
						success = false;
					}
				}
			}else{
				success = false;
			}
			
			// 对最终未满足要求的任务执行的操作
			if(!success && isReturnNextNodeInfo){// 指定任务编号执行失败时，返回错误信息
				completeResult.setTicketId(ticketId);// 任务编号
				completeResult.setSuccess(false);// 处理情况
				completeResult.setCode("BPM_00014");// 流程实例无处理权限
				completeResult.setMessage("流程实例无处理权限");
				
				batchCompleteResultList.add(completeResult);
				continue;
			}
		}
		
		// The second phase runs after every ticket has been completed, so the new tasks already
		// exist.
		Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;
		for (String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
			List<String> currentTaskIdsList = new ArrayList<String>();//当前待办任务id集合
			List<String> currentpiIdsList = new ArrayList<String>();//当前流程定义id与节点对应的processInstanceId集合
			List<String> userList = new ArrayList<String>();//待办任务候选人
			List<String> groupList = new ArrayList<String>();//待办任务候选组
			
			//查询当前流程定义id：sequence线编号相同的piIdsMapList
			String pdIdAndSequenceIdTemp = pdIdAndSequenceId;
			// Every map with this key contributes its single instance id.
			List<Map<String, List<String>>> piIdsList =  (List<Map<String, List<String>>>)CollectionUtils.select(piIdsMapList, new Predicate() {
				@Override
				public boolean evaluate(Object arg0) {
					boolean flag = false;
					@SuppressWarnings("unchecked")
					Map<String, List<String>> map = (Map<String, List<String>>)arg0;
					for (String key : map.keySet()) {
						if(pdIdAndSequenceIdTemp.equals(key)){
							flag = true;
						}
					}
					return flag;
				}
			});
			for (Map<String, List<String>> map : piIdsList) {
				currentpiIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());
			}
			//根据流程实例id获取待办任务id
			if (currentpiIdsList.size() > 0 && currentpiIdsList.size() < 1000) {
				long st = System.currentTimeMillis();
				List<String> batchQueryRuTaskIdsByPiIds = this.bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(currentpiIdsList);
				long et = System.currentTimeMillis();
				chaxunxindaibanrenwu+=(et-st);
				currentTaskIdsList.addAll(batchQueryRuTaskIdsByPiIds);
			}else if(currentpiIdsList.size() > 0){
				List<List<String>> containerList = new ArrayList<List<String>>();
				int num = 1000;
				this.setCollectionCapacity(num, currentpiIdsList, containerList);
				for (List<String> temp : containerList) {
					long st = System.currentTimeMillis();
					List<String> tempTaskIds = this.bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(temp);
					long et = System.currentTimeMillis();
					chaxunxindaibanrenwu+=(et-st);
					currentTaskIdsList.addAll(tempTaskIds);
				}
			}
			
			//查询当前流程定义id：sequence线编号相同的userIdsMapList
			if ((!variablesMap.containsKey("bpmnCandidateUsers") || !variablesMap.containsKey("bpmnCandidateGroups")) && null != userIdsMapList && userIdsMapList.size() > 0) {
				List<Map<String, List<String>>> userIdsList = (List<Map<String, List<String>>>)CollectionUtils.select(userIdsMapList, new Predicate() {
					@Override
					public boolean evaluate(Object arg0) {
						boolean flag = false;
						@SuppressWarnings("unchecked")
						Map<String, List<String>> map = (Map<String, List<String>>)arg0;
						for (String key : map.keySet()) {
							if(pdIdAndSequenceIdTemp.equals(key)){
								flag = true;
							}
						}
						return flag;
					}
				});
				// All maps under one key share the same candidate list, so the first is enough.
				if(!userIdsList.isEmpty()){
					for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
						userList.add(userIdString);
					}
				}
			}
			
			// A non-empty bpmnCandidateUsers or bpmnCandidateGroups value replaces the computed
			// candidates. Existing candidate links on the new tasks are deleted first. An empty
			// value leaves the computed candidates in place.
			for (String keyString : variablesMap.keySet()) {
				if (keyString.equals("bpmnCandidateUsers") || keyString.equals("bpmnCandidateGroups")) {
					if ("".equals(variablesMap.get(keyString).toString())) {//设置的处理人为空
						continue;
					}else{
						for (String taskId : currentTaskIdsList) {
							this.bpmnActRuIdentityLinkDao.deleteCandidateGroupAndUserByTaskId(taskId);
						}
						if (keyString.equals("bpmnCandidateUsers")) {
							String userString = variablesMap.get(keyString).toString();
							String[] split = userString.split(",");
							// Arrays.asList gives a fixed-size list, and userList is not added to
							// after this point.
							userList = Arrays.asList(split);
						}else if (keyString.equals("bpmnCandidateGroups")) {
							String groupString = variablesMap.get(keyString).toString();
							String[] split = groupString.split(",");
							groupList = Arrays.asList(split);
						}
					}
				}
			}
			long etm = System.currentTimeMillis();
			this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			this.addCandidateGroupToCurrentTaks(groupList, currentTaskIdsList);
			long etc = System.currentTimeMillis();
			youhuahouxindaibanrenwutianjiachuliren+=(etc-etm);
			
			//给历史流程候选人赋值
			paramMap.put("assignee", userId);
			
			long sa = System.currentTimeMillis();
			// This runs once per key in the set, and each time it covers every completed task id,
			// not only those under the current key.
			if (oldTaskIdsList.size() > 1000) {
				List<List<String>> containerList = new ArrayList<List<String>>();
				int num = 1000;
				this.setCollectionCapacity(num, oldTaskIdsList, containerList);
				long st = System.currentTimeMillis();
				for (List<String> temp : containerList) {
					paramMap.put("taskIdList", temp);
					this.bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
					this.bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				}
				long sm = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren+=(sm-st);
			}else{
				paramMap.put("taskIdList", oldTaskIdsList);
				
				long aaa = System.currentTimeMillis();
				this.bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
				this.bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				long bbb = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren+=(bbb-aaa);
			}
			long ea = System.currentTimeMillis();
			geidaibanfuzhichuliren+=(ea-sa);
		}
		// Timings are written to standard output, not to a logger.
		System.out.println("========================================================================");
		System.out.println("验证线上处理人权限，耗时： "+yanzhengxianshangquanxian+" 毫秒！");
		System.out.println("验证线上条件，耗时： "+yanzhengxianshangtiaojian+" 毫秒！");
		System.out.println("优化后待办任务赋值处理人，耗时： "+youhuahougeidaibanfuzhichuliren+" 毫秒！");
		System.out.println("完成待办任务，耗时： "+wanchengdaibanrenwu+" 毫秒！");
		System.out.println("获取新的待办任务，耗时： "+chaxunxindaibanrenwu+" 毫秒！");
		System.out.println("优化后新待办任务添加候选人权限，耗时： "+youhuahouxindaibanrenwutianjiachuliren+" 毫秒！");
		System.out.println("========================================================================");
		// Success is true whenever the loop is reached. Per-ticket failures appear only in the
		// result list.
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}
	
	
}
