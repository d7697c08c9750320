/*
 * Checks an Activiti BPMN model for authoring mistakes and collects coded ValidationError entries
 * instead of stopping at the first one. validate inspects the first process's namespace, id,
 * starters and element list, then sends each top-level element by type to a per-type check.
 * Subprocesses send their own children through the same checks, with the subprocess passed along
 * as scope. Gateway and user-task checks both call findOutgoingFlows, which looks for sequence
 * flows in whichever container holds the element. Start-event counts live in two instance lists
 * that validate and subprocessValidator reset, so the counts are only right when validations on
 * one instance do not overlap.
 */
package com.hq.bpmn.common.util.validation;

import com.hq.bpmn.exception.BpmnException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;

public class ValidatorHelper implements Validator {

	/**
	 * Every check runs even after an earlier one fails, so several errors can come back together,
	 * and an empty list means the model passed. Only getProcesses().get(0) is examined.
	 */
	public List<ValidationError> validate(BpmnModel bpmnModel) throws BpmnException {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		// 每次验证重新统计开始节点
		startEvents.clear();
		// 流程分类
		String category = bpmnModel.getTargetNamespace();
		if (category == null || category.equals("")) {
			ValidationError validationError = new ValidationError("BPM_00051", "流程分类为空");
			errors.add(validationError);
		}
		// 流程id
		Process process = bpmnModel.getProcesses().get(0);
		if (process.getId() != null && !"".equals(process.getId())) {
		} else {
			ValidationError validationError = new ValidationError("BPM_00050", "流程ID为空");
			errors.add(validationError);
		}
		// Fails only when both starter users and starter groups are empty; a single non-empty list
		// is enough.
		if (((process.getCandidateStarterUsers() == null) || (process.getCandidateStarterUsers().size() == 0))
				&& ((process.getCandidateStarterGroups() == null)
						|| (process.getCandidateStarterGroups().size() == 0))) {
			ValidationError validationError = new ValidationError("BPM_00052", "流程没有发起人");
			errors.add(validationError);
		}

		if ((process.getFlowElements() == null) || (process.getFlowElements().size() == 0)) {

			ValidationError validationError = new ValidationError("BPM_00053", "流程没有任何节点");
			errors.add(validationError);

		} else {
			// 主流程节点验证
			for (FlowElement flowElement : process.getFlowElements()) {
				if (flowElement instanceof UserTask) {
					List<ValidationError> UserTaskValidatorErrors = UserTaskValidator(flowElement, process, null);
					if (UserTaskValidatorErrors != null) {
						errors.addAll(UserTaskValidatorErrors);
					}

				} else if (flowElement instanceof StartEvent) {
					List<ValidationError> startEventValidatorErrors = startEventValidator(flowElement, process, null);
					if (startEventValidatorErrors != null) {
						errors.addAll(startEventValidatorErrors);
					}
				} else if (flowElement instanceof ExclusiveGateway) {
					List<ValidationError> exclusiveGatewayValidatorErrors = exclusiveGatewayValidator(flowElement,
							process, null);
					if (exclusiveGatewayValidatorErrors != null) {
						errors.addAll(exclusiveGatewayValidatorErrors);
					}
				} else if (flowElement instanceof SubProcess) {
					List<ValidationError> eventSubprocessValidatorErrors = subprocessValidator(flowElement, process);
					if (eventSubprocessValidatorErrors != null) {
						errors.addAll(eventSubprocessValidatorErrors);
					}
				}
			}
		}
		System.err.println(errors);
		// The returned list is never null, so callers can test isEmpty.
		return errors;
	}

	/* 子流程验证 */
	private List<ValidationError> subprocessValidator(FlowElement flowElement, Process process) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		// subStartEvents is reset on the next line, so each subprocess is allowed its own single
		// start event. Children are checked with this subprocess as scope, so their outgoing flows
		// are searched among its own elements. Only start events, exclusive gateways and user
		// tasks are sent on, so a subprocess nested inside this one is not visited.
		SubProcess subProcess = (SubProcess) flowElement;
		// 每个子流程单独统计开始节点
		subStartEvents.clear();
		for (FlowElement currentFlowElement : subProcess.getFlowElements()) {
			if (currentFlowElement instanceof StartEvent) {
				List<ValidationError> startEventValidatorErrors = startEventValidator(currentFlowElement, process,
						subProcess);
				if (startEventValidatorErrors != null) {
					errors.addAll(startEventValidatorErrors);
				}
			} else if (currentFlowElement instanceof ExclusiveGateway) {
				List<ValidationError> exclusiveGatewayValidatorErrors = exclusiveGatewayValidator(currentFlowElement,
						process, subProcess);
				if (exclusiveGatewayValidatorErrors != null) {
					errors.addAll(exclusiveGatewayValidatorErrors);
				}
			} else if (currentFlowElement instanceof UserTask) {
				List<ValidationError> UserTaskValidatorErrors = UserTaskValidator(currentFlowElement, process,
						subProcess);
				if (UserTaskValidatorErrors != null) {
					errors.addAll(UserTaskValidatorErrors);
				}
			}

		}
		return errors;

	}

	// 关口
	private List<ValidationError> exclusiveGatewayValidator(FlowElement flowElement, Process process,
			SubProcess subProcess) {

		// When a default flow is set, it must be one of the gateway's outgoing flows and carry no
		// condition, and every other outgoing flow needs a condition. When none is set, every
		// outgoing flow needs a condition.
		List<ValidationError> errors = new ArrayList<ValidationError>();
		ExclusiveGateway exclusiveGateway = (ExclusiveGateway) flowElement;
		String defaultFlow = exclusiveGateway.getDefaultFlow();
		// 所有出线
		List<SequenceFlow> outgoingFlows = findOutgoingFlows(exclusiveGateway.getId(), process,
				subProcess == null ? null : subProcess);
		List<String> outgoingFlow = new ArrayList<String>();

		// 非默认出线
		List<SequenceFlow> notDefaultOutgoingFlow = findOutgoingFlows(exclusiveGateway.getId(), process,
				subProcess == null ? null : subProcess);
		// notDefaultOutgoingFlow comes from a separate findOutgoingFlows call holding the same
		// flow objects. Removing the default from it later therefore leaves outgoingFlows intact
		// while that list is being iterated.
		for (SequenceFlow sequenceFlow : outgoingFlows) {
			outgoingFlow.add(sequenceFlow.getId());

		}
		// 有设置默认连线
		if (defaultFlow != null && defaultFlow.length() > 0) {

			// If the default id is not among the outgoing ids, only BPM_00055 is reported and the
			// condition checks below are skipped.
			if (!(outgoingFlow.contains(defaultFlow))) {
				ValidationError validationError = new ValidationError("BPM_00055",
						exclusiveGateway.getId() + "默认连线设置错误" + "必须设置在在" + outgoingFlows + "任意一个");
				errors.add(validationError);
			} else {
				// 默认如何设置的
				for (SequenceFlow sequenceFlow : outgoingFlows) {
					if (sequenceFlow.getId().equals(defaultFlow)) {
						// 默认设置了condition
						if ((sequenceFlow.getConditionExpression() != null)
								&& (sequenceFlow.getConditionExpression().length() > 0)) {
							ValidationError validationError = new ValidationError("BPM_00058",
									sequenceFlow.getId() + ":" + "exclusivegateway关口默认的连线不能设置条件");
							errors.add(validationError);
						}
						// Removing the default leaves only the flows that must carry a condition
						// for the next loop.
						notDefaultOutgoingFlow.remove(sequenceFlow);
					}
				}
				// Example: outgoing f1, f2, f3 with default f2 leaves f1 and f3 here, and each of
				// them lacking a condition adds its own BPM_00059.
				for (SequenceFlow sequenceFlow : notDefaultOutgoingFlow) {
					// 非默认/没有设置condition
					if ((sequenceFlow.getConditionExpression() == null)
							|| ("".equals(sequenceFlow.getConditionExpression()))) {
						ValidationError validationError = new ValidationError("BPM_00059",
								sequenceFlow.getId() + ":" + "exclusivegateway关口非默认的连线没有设置条件");
						errors.add(validationError);
					}
				}
			}
		} else {// 没有设置默认连线
			// Each outgoing flow missing a condition adds one BPM_00057 naming both the gateway
			// and the flow.
			for (SequenceFlow sequenceFlow : outgoingFlows) {
				// 所有出线配置condition
				if ((sequenceFlow.getConditionExpression() == null)
						|| (sequenceFlow.getConditionExpression().equals(""))) {
					ValidationError validationError = new ValidationError("BPM_00057",
							exclusiveGateway.getId() + "关口出线必须设置条件" + ":" + sequenceFlow.getId() + "没有设置条件");
					errors.add(validationError);
				}
			}
		}
		return errors;
	}

	/**
	 * Start events seen so far in the main process during the current validate call; cleared at
	 * the start of validate.
	 */
	List<StartEvent> startEvents = new ArrayList<StartEvent>();
	/**
	 * Start events seen in the subprocess currently being checked; cleared when each subprocess
	 * check begins.
	 */
	List<StartEvent> subStartEvents = new ArrayList<StartEvent>();

	// 只有一个开始节点
	private List<ValidationError> startEventValidator(FlowElement flowElement, Process process, SubProcess subProcess) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		StartEvent startEvent = (StartEvent) flowElement;
		// Each call adds the event and then tests the running count. With three start events, the
		// second and third each add a BPM_00056, giving two errors for the same container.
		if (subProcess == null) {
			if (startEvent != null)
				startEvents.add(startEvent);
			if (startEvents != null && startEvents.size() > 1) {
				ValidationError validationError = new ValidationError("BPM_00056", "主流程流程只能有一个开始节点");
				errors.add(validationError);
			}

		}

		else {
			if (startEvent != null)
				subStartEvents.add(startEvent);
			if (subStartEvents != null && subStartEvents.size() > 1) {
				ValidationError validationError = new ValidationError("BPM_00056", "子流程流程只能有一个开始节点");
				errors.add(validationError);
			}
		}
		return errors;

	}

	// 任务节点：候选人/候选组及默认连线验证
	private List<ValidationError> UserTaskValidator(FlowElement flowElement, Process process, SubProcess subProcess) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		UserTask userTask = (UserTask) flowElement;
		// A user task with loop characteristics skips both the candidate check and the
		// default-flow check.
		if (userTask.getLoopCharacteristics() != null) {

		} else {
			// Passes when either candidate users or candidate groups has an entry.
			if (((userTask.getCandidateUsers() == null) || (userTask.getCandidateUsers().size() == 0))
					&& ((userTask.getCandidateGroups() == null) || (userTask.getCandidateGroups().size() == 0))) {

				ValidationError validationError = new ValidationError("BPM_00054",
						userTask.getId() + "任务节点没有设置候选组或者候选人");
				errors.add(validationError);

			}
			// The default flow id must match the id of one of the sequence flows leaving this task
			// in the same container. No condition checks are done for user-task flows.
			if ((userTask.getDefaultFlow() != null) && (userTask.getDefaultFlow().length() > 0)) {
				List<SequenceFlow> defaultFlowList = findOutgoingFlows(userTask.getId(), process, subProcess);
				List<String> defaultFlowIds = new ArrayList<String>();
				for (SequenceFlow sequenceFlow : defaultFlowList) {
					defaultFlowIds.add(sequenceFlow.getId());
				}
				if (!(defaultFlowIds.contains(userTask.getDefaultFlow()))) {
					ValidationError validationError = new ValidationError("BPM_00055", userTask.getId() + "默认连线设置错误"
							+ "必须设置在" + "在" + defaultFlowList + "任意一个");
					errors.add(validationError);
				}
			}
		}
		return errors;

	}

	/**
	 * Returns the sequence flows whose source reference equals sourceId. When a subprocess is
	 * given, only its direct elements are searched; otherwise the process's are. The result is a
	 * new list, in container order, and is empty when nothing matches.
	 */
	private List<SequenceFlow> findOutgoingFlows(String sourceId, Process process, SubProcess subProcess) {
		// 节点的所有连线
		List<String> defaultFlowList = new ArrayList<String>();
		List<SequenceFlow> FlowList = new ArrayList<SequenceFlow>();
		Iterator<FlowElement> iterator = null;
		if (subProcess == null) {
			iterator = process.getFlowElements().iterator();
		} else {
			iterator = subProcess.getFlowElements().iterator();
		}
		while (iterator.hasNext()) {
			FlowElement flowElement = iterator.next();
			if (flowElement instanceof SequenceFlow) {
				SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
				if (sequenceFlow.getSourceRef().equals(sourceId)) {
					defaultFlowList.add(sequenceFlow.getId());
					FlowList.add(sequenceFlow);
				}
			}

		}
		return FlowList;
	}

}
