package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.StringUtil;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements
		ProcessInstanceService {
	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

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
		Task singleResult = (Task) processEngine.getTaskService().createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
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

}
