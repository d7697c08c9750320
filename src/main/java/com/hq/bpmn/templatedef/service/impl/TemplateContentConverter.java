/*
 * Converts between the designer's JSON template content and an Activiti BpmnModel, in both
 * directions. toModel creates every node first, then puts each one into its subprocess or the
 * process. When deployable, it next inserts the starter task after the main start event. Last it
 * adds the sequence flows, filling the nodes' outgoing and incoming lists and giving each wired
 * flow a two-point waypoint list. toContent walks the first process and recurses into
 * subprocesses, reading BPMN properties and hq extension attributes back into general and
 * extendConfig, and hides the starter task. Countersign settings are encoded into multi-instance
 * expressions and listener fields, which readCountersign and candidates parse back; the methods
 * are static and hold no state between calls.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.processinstance.eventlistener.CountersignExcutionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.lang3.StringUtils;

/**
 * 模板内容（设计器JSON）与BpmnModel之间的互相转换.
 * <p>
 * 内容格式：nodes 以节点id为键，每个节点有 type、name、left、top、width、height、可选的 parent（所在子流程id）、
 * general（常规设置）和 extendConfig（扩展设置）；lines 以连线id为键，有 from、to、name、可选的 parent、
 * general（condition 为条件表达式）和 extendConfig；diagram.bpmn 为流程本身的设置。
 * 能写成BPMN的常规设置写成BPMN（候选人、候选组、默认连线、条件、会签的多实例与监听器、执行监听器 executionListeners，
 * 流程的执行监听器在 diagram.bpmn 中），其余的常规设置和全部扩展设置
 * 写成节点上 hq 命名空间的扩展元素 general 与 extendConfig，每项一个属性；diagram.bpmn 的 variables 写成流程上的 general。
 * <p>
 * 部署时写入运行时表的设置：节点 extendConfig 的 customButton（按钮标识，逗号分隔；名称取自定义按钮）、
 * customButtonSetting（按按钮标识的对象：buttonProcessor 按钮处理人或回退节点的设置、lunchType 发起类型）、
 * tablePrivilege（数组，每项 runTimeBpmnRole、tableId、tableDBName、canNotAdd、canNotDelete、canNotModify、canNotVisble）、
 * fieldPrivilege（数组，每项 runTimeBpmnRole、tableId、tableDBName、fieldId、fieldDBName、canNotModify、canNotVisble、
 * mustFillIn）；连线 extendConfig 的 identityUsers、identityGroups（可走这条连线的用户、组，逗号分隔）；
 * diagram.bpmn 的 variables（参数池，数组，每项 name、description）。
 * <p>
 * 部署用的模型在主流程的开始节点之后多一个用户任务 startevent_userTask（名称同开始节点，候选人为流程发起人），
 * 开始节点的出线改从它出发：发起流程时运行时把它交给发起人并完成（ProcessInstanceServiceImpl.startProcessInstance）。
 * 模型转回内容时去掉这个任务。
 */
final class TemplateContentConverter {

	/** 扩展元素的命名空间 */
	static final String HQ_NAMESPACE = "http://www.hq.com/bpmn";

	/**
	 * Prefix bound to HQ_NAMESPACE on the model, and set on every extension element that hqElement
	 * creates.
	 */
	static final String HQ_PREFIX = "hq";

	/**
	 * Key of the JSON object holding general settings, and name of the hq extension element that
	 * keeps the general keys BPMN cannot express; callers of hqAttributes pass it as the element
	 * name.
	 */
	static final String GENERAL = "general";

	/**
	 * Same pair for extended settings; unlike general, addHqElements copies every extendConfig key
	 * into the extension element.
	 */
	static final String EXTEND_CONFIG = "extendConfig";

	/** diagram.bpmn 中流程的参数池 */
	private static final String VARIABLES = "variables";

	/** 会签节点的类型 */
	static final String COUNTERSIGN = "Countersign";

	/** 会签人员集合由 CountersignService.setCollection 给出 */
	private static final String COLLECTION_BEAN = "countersignServiceImpl";

	/** 部署时开始节点之后的发起人任务 */
	static final String START_USER_TASK = "startevent_userTask";

	/** 会签多实例的元素变量，CountersignExcutionListener 按这个名字读当前会签人 */
	private static final String ELEMENT_VARIABLE = "personAssigenmnet";

	/**
	 * Reads back the quoted candidate users (group 1) and candidate groups (group 2) from the
	 * inputDataItem expression that makeCountersign builds; each capture stops at the next single
	 * quote.
	 */
	private static final Pattern COLLECTION_PATTERN = Pattern
			.compile("setCollection\\(\\s*execution\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*\\)");

	/** 节点id的前缀与节点类型 */
	private static final String[][] PREFIX_TYPES = { { "startevent", "StartEvent" }, { "usertask", "UserTask" },
			{ "countersign", COUNTERSIGN }, { "subprocess", "SubProcess" },
			{ "exclusivegateway", "ExclusiveGateway" }, { "parallelgateway", "ParallelGateway" },
			{ "inclusivegateway", "InclusiveGateway" }, { "callactivity", "CallActivity" },
			{ "endevent", "EndEvent" } };

	/** 写成BPMN本身的常规设置，不再写入扩展元素 */
	private static final Set<String> BPMN_GENERAL_KEYS = new HashSet<String>(Arrays.asList("documentation",
			"candidateUsers", "candidateGroups", "defaultFlow", "calledElement", "completeCondition",
			"approveCondition", "weight", "sequential", "condition", "executionListeners"));

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private TemplateContentConverter() {
	}

	// ------------------------------------------------------------------ 内容 -> BpmnModel

	/**
	 * 把设计器JSON转换成BpmnModel；deployable 为 true 时加上发起人任务 startevent_userTask.
	 */
	static BpmnModel toModel(String content, boolean deployable) {
		// object() turns a missing nodes, lines or diagram.bpmn into an empty object, so content
		// "{}" yields a process with empty id and name and no elements.
		JSONObject json = JSONObject.fromObject(content);
		JSONObject nodes = object(json, "nodes");
		JSONObject lines = object(json, "lines");
		JSONObject bpmn = object(object(json, "diagram"), "bpmn");

		BpmnModel model = new BpmnModel();
		model.addNamespace(HQ_PREFIX, HQ_NAMESPACE);
		// The key is spelled "categroy" in the content, and toContent writes it back under the
		// same spelling.
		model.setTargetNamespace(text(bpmn, "categroy"));
		Process process = new Process();
		process.setId(text(bpmn, "procDefKey"));
		process.setName(text(bpmn, "name"));
		process.setDocumentation(blankToNull(text(bpmn, "documentation")));
		process.setExecutable(true);
		// split drops blank items, so an empty or missing value adds no starters; addStartUserTask
		// later copies these lists onto the starter task.
		process.getCandidateStarterUsers().addAll(split(text(bpmn, "candidateStarterUsers")));
		process.getCandidateStarterGroups().addAll(split(text(bpmn, "candidateStarterGroups")));
		process.getExecutionListeners().addAll(listeners(bpmn));
		// The process-level hq:general holds only variables; without variables both objects are
		// empty and addHqElements attaches nothing.
		addHqElements(process, bpmn.has(VARIABLES) ? new JSONObject().element(VARIABLES, bpmn.get(VARIABLES))
				: new JSONObject(), new JSONObject());
		model.addProcess(process);

		// 先建全部节点，再放入各自的容器（子流程可能排在它的子节点之后）
		Map<String, FlowNode> flowNodes = new LinkedHashMap<String, FlowNode>();
		// Graphic info is keyed by node id; a missing or non-numeric left or top becomes 0, and a
		// missing size falls back to the type's default width and height.
		for (Object key : nodes.keySet()) {
			String id = key.toString();
			JSONObject node = nodes.getJSONObject(id);
			flowNodes.put(id, createNode(id, node));
			GraphicInfo graphicInfo = new GraphicInfo();
			graphicInfo.setX(number(node, "left", 0));
			graphicInfo.setY(number(node, "top", 0));
			graphicInfo.setWidth(number(node, "width", defaultWidth(typeOf(id, node))));
			graphicInfo.setHeight(number(node, "height", defaultHeight(typeOf(id, node))));
			model.addGraphicInfo(id, graphicInfo);
		}
		// Second pass; container() returns the process whenever parent is absent or does not name
		// a SubProcess node.
		for (Map.Entry<String, FlowNode> entry : flowNodes.entrySet()) {
			container(process, flowNodes, text(nodes.getJSONObject(entry.getKey()), "parent"))
					.addFlowElement(entry.getValue());
		}
		// The starter task is inserted after every node is placed but before any line is built, so
		// the loop below can redirect lines that leave the start event.
		String startEventId = null;
		if (deployable) {
			startEventId = addStartUserTask(model, process, flowNodes);
		}
		for (Object key : lines.keySet()) {
			String id = key.toString();
			JSONObject line = lines.getJSONObject(id);
			String from = text(line, "from");
			// Example: a line startevent1 -> usertask1 becomes startevent_userTask -> usertask1,
			// so startevent1 keeps only its flow to the starter task.
			SequenceFlow flow = new SequenceFlow(from.equals(startEventId) ? START_USER_TASK : from, text(line, "to"));
			flow.setId(id);
			flow.setName(text(line, "name"));
			JSONObject general = object(line, GENERAL);
			flow.getExecutionListeners().addAll(listeners(general));
			// A blank condition becomes null, which leaves the flow unconditional.
			flow.setConditionExpression(blankToNull(text(general, "condition")));
			flow.setDocumentation(blankToNull(text(general, "documentation")));
			// Condition, documentation and listeners are skipped as BPMN keys; other general keys
			// and all extendConfig keys (e.g. identityUsers) go into hq extension elements.
			addHqElements(flow, general, object(line, EXTEND_CONFIG));
			container(process, flowNodes, text(line, "parent")).addFlowElement(flow);
			// A ref is null when the line names an id that is not a node; the flow is still added
			// to its container but is not wired and gets no waypoints.
			FlowNode source = flowNodes.get(flow.getSourceRef());
			FlowNode target = flowNodes.get(flow.getTargetRef());
			if (source != null && target != null) {
				source.getOutgoingFlows().add(flow);
				target.getIncomingFlows().add(flow);
				List<GraphicInfo> waypoints = new ArrayList<GraphicInfo>();
				// The edge is drawn as a straight segment between the two box centres; redirected
				// lines start at the start event's box, which the starter task shares.
				waypoints.add(centre(model.getGraphicInfo(source.getId())));
				waypoints.add(centre(model.getGraphicInfo(target.getId())));
				model.addFlowGraphicInfoList(id, waypoints);
			}
		}
		// 发起人任务只有一条出线时以它为默认连线（一步到底沿各任务的默认连线流转）
		FlowNode startTask = flowNodes.get(START_USER_TASK);
		// A non-null startEventId means the starter task was put into flowNodes, so startTask is
		// not null here.
		if (startEventId != null && startTask.getOutgoingFlows().size() == 1) {
			((UserTask) startTask).setDefaultFlow(startTask.getOutgoingFlows().get(0).getId());
		}
		return model;
	}

	/**
	 * 在主流程的开始节点之后加发起人任务，返回开始节点id（没有开始节点时为null）.
	 */
	private static String addStartUserTask(BpmnModel model, Process process, Map<String, FlowNode> flowNodes) {
		// Only top-level elements are scanned, so start events inside subprocesses are ignored;
		// the first StartEvent found gets the starter task.
		for (FlowElement element : process.getFlowElements()) {
			if (element instanceof StartEvent) {
				UserTask startTask = new UserTask();
				startTask.setId(START_USER_TASK);
				startTask.setName(element.getName());
				// Candidate starters are copied from the process, which toModel has already filled
				// before calling this method.
				startTask.getCandidateUsers().addAll(process.getCandidateStarterUsers());
				startTask.getCandidateGroups().addAll(process.getCandidateStarterGroups());
				process.addFlowElement(startTask);
				flowNodes.put(START_USER_TASK, startTask);
				// The starter task gets the start event's graphic info, so it is drawn over the
				// start event.
				model.addGraphicInfo(START_USER_TASK, model.getGraphicInfo(element.getId()));
				SequenceFlow flow = new SequenceFlow(element.getId(), START_USER_TASK);
				// addElements recognises this flow by its target START_USER_TASK, not by this
				// fixed id.
				flow.setId("flow_" + START_USER_TASK);
				process.addFlowElement(flow);
				((FlowNode) element).getOutgoingFlows().add(flow);
				startTask.getIncomingFlows().add(flow);
				return element.getId();
			}
		}
		return null;
	}

	private static FlowNode createNode(String id, JSONObject node) {
		// The type comes from the node's "type" field, or else from its id prefix (see the
		// id-based typeOf).
		String type = typeOf(id, node);
		JSONObject general = object(node, GENERAL);
		JSONObject extendConfig = object(node, EXTEND_CONFIG);
		FlowNode flowNode;
		if ("StartEvent".equals(type)) {
			flowNode = new StartEvent();
		} else if ("EndEvent".equals(type)) {
			flowNode = new EndEvent();
		} else if ("SubProcess".equals(type)) {
			flowNode = new SubProcess();
		} else if ("ExclusiveGateway".equals(type)) {
			flowNode = new ExclusiveGateway();
		} else if ("ParallelGateway".equals(type)) {
			flowNode = new ParallelGateway();
		} else if ("InclusiveGateway".equals(type)) {
			flowNode = new InclusiveGateway();
		} else if ("CallActivity".equals(type)) {
			// A missing calledElement becomes an empty string.
			CallActivity callActivity = new CallActivity();
			callActivity.setCalledElement(text(general, "calledElement"));
			flowNode = callActivity;
		} else {
			// Every type not matched above becomes a UserTask, including Countersign and unknown
			// type names.
			UserTask userTask = new UserTask();
			if (COUNTERSIGN.equals(type)) {
				makeCountersign(id, userTask, general, extendConfig);
			} else {
				// Plain user tasks take comma-separated candidates; split trims each item and
				// drops blank ones.
				userTask.getCandidateUsers().addAll(split(text(general, "candidateUsers")));
				userTask.getCandidateGroups().addAll(split(text(general, "candidateGroups")));
			}
			flowNode = userTask;
		}
		flowNode.setId(id);
		flowNode.setName(text(node, "name"));
		flowNode.setDocumentation(blankToNull(text(general, "documentation")));
		// Only activities and gateways take a default flow, so a defaultFlow set on an event is
		// not written to BPMN.
		String defaultFlow = blankToNull(text(general, "defaultFlow"));
		if (flowNode instanceof Activity) {
			((Activity) flowNode).setDefaultFlow(defaultFlow);
		} else if (flowNode instanceof Gateway) {
			((Gateway) flowNode).setDefaultFlow(defaultFlow);
		}
		flowNode.getExecutionListeners().addAll(listeners(general));
		// Keys already written to BPMN are filtered out here by BPMN_GENERAL_KEYS; the rest go to
		// hq:general.
		addHqElements(flowNode, general, extendConfig);
		return flowNode;
	}

	/**
	 * 会签节点：并行（或串行）多实例用户任务，元素变量 personAssigenmnet。会签人集合取运行时事先放好的流程变量
	 * "节点id_countersignList"（用户id或"group:组id"，运行时按节点的处理人设置放好，各任务的候选人为它自己的那一项）；
	 * 这个变量没有或为空时由 countersignServiceImpl.setCollection 按节点的候选人、候选组给出，此时任务交给各会签人。
	 * 任务完成时由 CountersignExcutionListener 判定通过（positiveSequence）或不通过（negativeSequence）。
	 * completeConditionType 为 voteCount 时 completeCondition 是票数，否则是完成比例。
	 */
	private static void makeCountersign(String id, UserTask userTask, JSONObject general, JSONObject extendConfig) {
		// With the default "1", a rate condition requires every instance to complete, and a
		// vote-count condition requires one completion.
		String condition = StringUtils.defaultIfBlank(text(general, "completeCondition"), "1");
		boolean byVoteCount = "voteCount".equals(text(general, "completeConditionType"));

		MultiInstanceLoopCharacteristics loop = new MultiInstanceLoopCharacteristics();
		// Sequential only when the value is exactly "true"; anything else gives a parallel
		// multi-instance.
		loop.setSequential("true".equals(text(general, "sequential")));
		String list = id + "_countersignList";
		// For id countersign1 the expression uses variable countersign1_countersignList when it
		// exists and is non-empty, else calls setCollection with the quoted candidate users and
		// groups, which COLLECTION_PATTERN later extracts.
		loop.setInputDataItem("${execution.hasVariable('" + list + "') && !empty " + list + " ? " + list + " : " + COLLECTION_BEAN
				+ ".setCollection(execution, '" + text(general, "candidateUsers") + "', '"
				+ text(general, "candidateGroups") + "')}");
		loop.setElementVariable(ELEMENT_VARIABLE);
		// Example: rate 0.5 with 4 instances completes after 2, since 2/4 >= 0.5; vote count 3
		// completes after the third completed instance.
		loop.setCompletionCondition(byVoteCount ? "${nrOfCompletedInstances >= " + condition + "}"
				: "${nrOfCompletedInstances/nrOfInstances >= " + condition + "}");
		userTask.setLoopCharacteristics(loop);
		// Elements that start with "group:" leave the assignee null; any other element is used
		// directly as the assignee.
		userTask.setAssignee("${" + ELEMENT_VARIABLE + ".startsWith('group:') ? null : " + ELEMENT_VARIABLE + "}");

		ActivitiListener listener = new ActivitiListener();
		listener.setEvent("complete");
		listener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
		listener.setImplementation(CountersignExcutionListener.class.getName());
		addField(listener, "positiveTransition", text(extendConfig, "positiveSequence"));
		addField(listener, "negativeTransition", text(extendConfig, "negativeSequence"));
		// The vote-count type is encoded as a suffix, e.g. "3_voteCount"; readCountersign strips
		// it and restores completeConditionType.
		addField(listener, "completionConditionSatisfied", byVoteCount ? condition + "_voteCount" : condition);
		addField(listener, "approveCondition", text(general, "approveCondition"));
		addField(listener, "weight", text(general, "weight"));
		userTask.getTaskListeners().add(listener);
	}

	/**
	 * Blank values add no field, so readCountersign falls back to its defaults ("1" or empty) when
	 * reading them.
	 */
	private static void addField(ActivitiListener listener, String name, String value) {
		if (StringUtils.isNotBlank(value)) {
			FieldExtension field = new FieldExtension();
			field.setFieldName(name);
			field.setStringValue(value);
			listener.getFieldExtensions().add(field);
		}
	}

	/**
	 * Values are stored as strings via toString; an element with no attributes is not attached, so
	 * readHqElement finds nothing for it.
	 */
	private static void addHqElements(BaseElement element, JSONObject general, JSONObject extendConfig) {
		ExtensionElement generalElement = hqElement(GENERAL);
		for (Object key : general.keySet()) {
			if (!BPMN_GENERAL_KEYS.contains(key.toString())) {
				addAttribute(generalElement, key.toString(), general.get(key));
			}
		}
		ExtensionElement extendElement = hqElement(EXTEND_CONFIG);
		for (Object key : extendConfig.keySet()) {
			addAttribute(extendElement, key.toString(), extendConfig.get(key));
		}
		for (ExtensionElement extensionElement : new ExtensionElement[] { generalElement, extendElement }) {
			if (!extensionElement.getAttributes().isEmpty()) {
				element.addExtensionElement(extensionElement);
			}
		}
	}

	/**
	 * 执行监听器写成 executionListeners 数组：event、type（class、expression、delegateExpression）、implementation、
	 * fields（name 和 string 或 expression）；没有监听器时不写.
	 */
	private static void putListeners(JSONObject target, List<ActivitiListener> listeners) {
		// Each listener becomes e.g. {event:"start", type:"class", implementation:"...",
		// fields:[{name:"x", string:"y"}]}; a null value becomes an empty string.
		JSONArray array = new JSONArray();
		for (ActivitiListener listener : listeners) {
			JSONArray fields = new JSONArray();
			for (FieldExtension field : listener.getFieldExtensions()) {
				JSONObject json = new JSONObject();
				json.put("name", field.getFieldName());
				// A field with an expression is written as "expression" and otherwise as "string";
				// listeners() uses the presence of "expression" to decide which one to restore.
				if (field.getExpression() != null) {
					json.put("expression", field.getExpression());
				} else {
					json.put("string", nullToEmpty(field.getStringValue()));
				}
				fields.add(json);
			}
			JSONObject json = new JSONObject();
			json.put("event", nullToEmpty(listener.getEvent()));
			json.put("type", nullToEmpty(listener.getImplementationType()));
			json.put("implementation", nullToEmpty(listener.getImplementation()));
			json.put("fields", fields);
			array.add(json);
		}
		// An empty list writes no key, and listeners() then reads back an empty list.
		if (!array.isEmpty()) {
			target.put("executionListeners", array);
		}
	}

	/**
	 * Reverse of putListeners; a missing executionListeners or fields array yields no listeners or
	 * no fields, and missing texts become empty strings.
	 */
	private static List<ActivitiListener> listeners(JSONObject source) {
		List<ActivitiListener> listeners = new ArrayList<ActivitiListener>();
		JSONArray array = source.optJSONArray("executionListeners");
		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			ActivitiListener listener = new ActivitiListener();
			listener.setEvent(text(json, "event"));
			listener.setImplementationType(text(json, "type"));
			listener.setImplementation(text(json, "implementation"));
			JSONArray fields = json.optJSONArray("fields");
			for (int j = 0; fields != null && j < fields.size(); j++) {
				JSONObject fieldJson = fields.getJSONObject(j);
				FieldExtension field = new FieldExtension();
				field.setFieldName(text(fieldJson, "name"));
				if (fieldJson.has("expression")) {
					field.setExpression(text(fieldJson, "expression"));
				} else {
					field.setStringValue(text(fieldJson, "string"));
				}
				listener.getFieldExtensions().add(field);
			}
			listeners.add(listener);
		}
		return listeners;
	}

	private static ExtensionElement hqElement(String name) {
		ExtensionElement extensionElement = new ExtensionElement();
		extensionElement.setName(name);
		extensionElement.setNamespace(HQ_NAMESPACE);
		extensionElement.setNamespacePrefix(HQ_PREFIX);
		return extensionElement;
	}

	/**
	 * A null value is stored as an empty attribute.
	 */
	private static void addAttribute(ExtensionElement extensionElement, String name, Object value) {
		ExtensionAttribute attribute = new ExtensionAttribute(name);
		attribute.setValue(value == null ? "" : value.toString());
		extensionElement.addAttribute(attribute);
	}

	/**
	 * A missing parent id, an id of a non-subprocess node, or an unknown id all resolve to the
	 * process itself.
	 */
	private static FlowElementsContainer container(Process process, Map<String, FlowNode> flowNodes, String parent) {
		FlowNode parentNode = flowNodes.get(parent);
		return parentNode instanceof SubProcess ? (SubProcess) parentNode : process;
	}

	// ------------------------------------------------------------------ BpmnModel -> 内容

	/**
	 * 把BpmnModel转换成设计器JSON；没有图形信息的节点依次横排.
	 */
	static String toContent(BpmnModel model) {
		// Only the first process is converted; any other process in the model is ignored.
		Process process = model.getProcesses().get(0);
		JSONObject nodes = new JSONObject();
		JSONObject lines = new JSONObject();
		// Nodes and lines from every nesting level land in the same two flat objects, each tagged
		// with its parent subprocess id.
		addElements(model, process, null, nodes, lines);

		JSONObject bpmn = new JSONObject();
		bpmn.put("procDefKey", nullToEmpty(process.getId()));
		bpmn.put("name", nullToEmpty(process.getName()));
		bpmn.put("categroy", nullToEmpty(model.getTargetNamespace()));
		bpmn.put("documentation", nullToEmpty(process.getDocumentation()));
		bpmn.put("candidateStarterUsers", StringUtils.join(process.getCandidateStarterUsers(), ","));
		bpmn.put("candidateStarterGroups", StringUtils.join(process.getCandidateStarterGroups(), ","));
		putListeners(bpmn, process.getExecutionListeners());
		// Restores diagram.bpmn's variables, which toModel stored as a hq:general attribute on the
		// process.
		readHqElement(process, GENERAL, bpmn);
		// These three state fields are always reset to "0" in the produced content.
		bpmn.put("deployState", "0");
		bpmn.put("versionState", "0");
		bpmn.put("version", "0");
		JSONObject diagram = new JSONObject();
		diagram.put("bpmn", bpmn);

		JSONObject json = new JSONObject();
		json.put("nodes", nodes);
		json.put("lines", lines);
		json.put("diagram", diagram);
		return json.toString();
	}

	private static void addElements(BpmnModel model, FlowElementsContainer container, String parent,
			JSONObject nodes, JSONObject lines) {
		String startEventId = null;
		// The starter task is looked for only at the top level, and is hidden only when it has
		// exactly one incoming flow, whose source gives the start event id.
		FlowElement startTask = parent == null ? container.getFlowElement(START_USER_TASK) : null;
		if (startTask instanceof UserTask && ((UserTask) startTask).getIncomingFlows().size() == 1) {
			startEventId = ((UserTask) startTask).getIncomingFlows().get(0).getSourceRef();
		}
		for (FlowElement element : container.getFlowElements()) {
			// Skips the starter task and its incoming flow, so the content shows the start event
			// connected directly to what followed the task.
			if (startEventId != null && (element == startTask
					|| element instanceof SequenceFlow && START_USER_TASK.equals(((SequenceFlow) element).getTargetRef()))) {
				continue;
			}
			JSONObject general = new JSONObject();
			JSONObject extendConfig = new JSONObject();
			if (element.getDocumentation() != null) {
				general.put("documentation", element.getDocumentation());
			}
			putListeners(general, element.getExecutionListeners());
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				if (flow.getConditionExpression() != null) {
					general.put("condition", flow.getConditionExpression());
				}
				readHqElements(element, general, extendConfig);
				JSONObject line = new JSONObject();
				line.put("type", "sl");
				// Lines leaving the starter task are redirected to come from the start event,
				// undoing the rewrite in toModel.
				line.put("from", startEventId != null && START_USER_TASK.equals(flow.getSourceRef()) ? startEventId
						: flow.getSourceRef());
				line.put("to", flow.getTargetRef());
				line.put("name", nullToEmpty(flow.getName()));
				putParent(line, parent);
				line.put(GENERAL, general);
				line.put(EXTEND_CONFIG, extendConfig);
				lines.put(flow.getId(), line);
			} else if (element instanceof FlowNode) {
				// typeOf runs before readHqElements, so an hq attribute with the same key
				// overwrites the value typeOf put.
				String type = typeOf(element, general, extendConfig);
				readHqElements(element, general, extendConfig);
				JSONObject node = new JSONObject();
				node.put("type", type);
				node.put("name", nullToEmpty(element.getName()));
				GraphicInfo graphicInfo = model.getGraphicInfo(element.getId());
				// Without graphic info, nodes are laid out in a row: with 2 nodes already
				// collected, left is 60 + 160 * 2 = 380 and top is 100.
				node.put("left", graphicInfo != null ? (int) graphicInfo.getX() : 60 + 160 * nodes.size());
				node.put("top", graphicInfo != null ? (int) graphicInfo.getY() : 100);
				node.put("width", graphicInfo != null ? (int) graphicInfo.getWidth() : defaultWidth(type));
				node.put("height", graphicInfo != null ? (int) graphicInfo.getHeight() : defaultHeight(type));
				putParent(node, parent);
				node.put(GENERAL, general);
				node.put(EXTEND_CONFIG, extendConfig);
				nodes.put(element.getId(), node);
				// Recursion runs after the subprocess node itself is stored, and its children get
				// parent set to the subprocess id.
				if (element instanceof SubProcess) {
					addElements(model, (SubProcess) element, element.getId(), nodes, lines);
				}
			}
		}
	}

	/**
	 * 节点类型及其能从BPMN读出的常规设置.
	 */
	private static String typeOf(FlowElement element, JSONObject general, JSONObject extendConfig) {
		// Returns the designer type and, as a side effect, fills general with the settings read
		// from BPMN.
		if (element instanceof StartEvent) {
			return "StartEvent";
		} else if (element instanceof EndEvent) {
			return "EndEvent";
		} else if (element instanceof SubProcess) {
			return "SubProcess";
		} else if (element instanceof CallActivity) {
			general.put("calledElement", nullToEmpty(((CallActivity) element).getCalledElement()));
			return "CallActivity";
		} else if (element instanceof Gateway) {
			putIfNotNull(general, "defaultFlow", ((Gateway) element).getDefaultFlow());
			if (element instanceof ExclusiveGateway) {
				return "ExclusiveGateway";
			}
			// Every gateway that is neither exclusive nor parallel is labelled InclusiveGateway.
			return element instanceof ParallelGateway ? "ParallelGateway" : "InclusiveGateway";
		} else if (element instanceof UserTask) {
			UserTask userTask = (UserTask) element;
			putIfNotNull(general, "defaultFlow", userTask.getDefaultFlow());
			ActivitiListener listener = countersignListener(userTask);
			// A user task counts as countersign only if it has loop characteristics and a
			// CountersignExcutionListener task listener; otherwise it is a plain UserTask.
			if (userTask.getLoopCharacteristics() != null && listener != null) {
				readCountersign(userTask, listener, general, extendConfig);
				return COUNTERSIGN;
			}
			general.put("candidateUsers", StringUtils.join(userTask.getCandidateUsers(), ","));
			general.put("candidateGroups", StringUtils.join(userTask.getCandidateGroups(), ","));
			return "UserTask";
		}
		// Other element types keep their class simple name, e.g. "ServiceTask", which gets the
		// default 100x60 size.
		return element.getClass().getSimpleName();
	}

	private static void readCountersign(UserTask userTask, ActivitiListener listener, JSONObject general,
			JSONObject extendConfig) {
		MultiInstanceLoopCharacteristics loop = userTask.getLoopCharacteristics();
		// Candidates come from the inputDataItem expression, not from the task's candidate lists.
		String[] candidates = candidates(userTask);
		general.put("candidateUsers", candidates[0]);
		general.put("candidateGroups", candidates[1]);
		general.put("sequential", String.valueOf(loop.isSequential()));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (FieldExtension field : listener.getFieldExtensions()) {
			fields.put(field.getFieldName(),
					field.getStringValue() != null ? field.getStringValue() : field.getExpression());
		}
		// Listener fields prefer the string value over the expression; a missing
		// completionConditionSatisfied gives "1".
		String satisfied = StringUtils.defaultString(fields.get("completionConditionSatisfied"), "1");
		// When no vote-count suffix is present, the type stored in hq:general is used; voteRate is
		// the fallback when that is missing too.
		String conditionType = hqAttributes(userTask, GENERAL).get("completeConditionType");
		if (satisfied.endsWith("_voteCount")) {
			conditionType = "voteCount";
			// Example: "3_voteCount" becomes "3", since the value is cut at its first underscore.
			satisfied = satisfied.substring(0, satisfied.indexOf("_"));
		}
		general.put("completeConditionType", StringUtils.defaultString(conditionType, "voteRate"));
		general.put("completeCondition", satisfied);
		putIfNotNull(general, "approveCondition", fields.get("approveCondition"));
		putIfNotNull(general, "weight", fields.get("weight"));
		// 会签结果的连线：PISI 从 extendConfig 读 negativeSequence
		extendConfig.put("positiveSequence", StringUtils.defaultString(fields.get("positiveTransition")));
		extendConfig.put("negativeSequence", StringUtils.defaultString(fields.get("negativeTransition")));
	}

	/**
	 * 用户任务的候选人和候选组（各自逗号分隔）；会签节点取其会签人员集合的设置.
	 */
	static String[] candidates(UserTask userTask) {
		// Countersign tasks are detected exactly as in typeOf; their candidates live in the
		// multi-instance input expression.
		if (userTask.getLoopCharacteristics() != null && countersignListener(userTask) != null) {
			Matcher matcher = COLLECTION_PATTERN
					.matcher(nullToEmpty(userTask.getLoopCharacteristics().getInputDataItem()));
			// If the expression does not match the pattern, both parts are empty strings.
			return matcher.find() ? new String[] { matcher.group(1), matcher.group(2) } : new String[] { "", "" };
		}
		return new String[] { StringUtils.join(userTask.getCandidateUsers(), ","),
				StringUtils.join(userTask.getCandidateGroups(), ",") };
	}

	/**
	 * Matches by the listener's implementation class name, so a listener of another type is never
	 * returned.
	 */
	private static ActivitiListener countersignListener(UserTask userTask) {
		for (ActivitiListener listener : userTask.getTaskListeners()) {
			if (CountersignExcutionListener.class.getName().equals(listener.getImplementation())) {
				return listener;
			}
		}
		return null;
	}

	private static void readHqElements(BaseElement element, JSONObject general, JSONObject extendConfig) {
		readHqElement(element, GENERAL, general);
		readHqElement(element, EXTEND_CONFIG, extendConfig);
	}

	/**
	 * Only extension elements in HQ_NAMESPACE are read; when a name repeats, the later attribute
	 * overwrites the earlier one in target.
	 */
	private static void readHqElement(BaseElement element, String name, JSONObject target) {
		List<ExtensionElement> extensionElements = element.getExtensionElements().get(name);
		if (extensionElements == null) {
			return;
		}
		for (ExtensionElement extensionElement : extensionElements) {
			if (HQ_NAMESPACE.equals(extensionElement.getNamespace())) {
				for (List<ExtensionAttribute> attributes : extensionElement.getAttributes().values()) {
					for (ExtensionAttribute attribute : attributes) {
						target.put(attribute.getName(), attribute.getValue());
					}
				}
			}
		}
	}

	/**
	 * 节点上某个扩展元素的全部属性（部署时据此写任务、连线的扩展信息）.
	 */
	static Map<String, String> hqAttributes(BaseElement element, String name) {
		// readHqElement fills a JSONObject, which is then copied into an ordered map of string
		// values.
		JSONObject values = new JSONObject();
		readHqElement(element, name, values);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Object key : values.keySet()) {
			result.put(key.toString(), values.getString(key.toString()));
		}
		return result;
	}

	// ------------------------------------------------------------------ 工具

	private static String typeOf(String id, JSONObject node) {
		// An explicit type wins; otherwise the lowercased id prefix decides, and anything
		// unmatched is a UserTask.
		String type = text(node, "type");
		if (StringUtils.isNotBlank(type)) {
			return type;
		}
		for (String[] prefixType : PREFIX_TYPES) {
			// Example: id "ExclusiveGateway_3" lowercases to "exclusivegateway_3", which gives
			// ExclusiveGateway.
			if (id.toLowerCase().startsWith(prefixType[0])) {
				return prefixType[1];
			}
		}
		return "UserTask";
	}

	private static int defaultWidth(String type) {
		// Events are 30 wide, gateways 40, and every other type 100; heights are 30, 40 and 60.
		return type.endsWith("Event") ? 30 : type.endsWith("Gateway") ? 40 : 100;
	}

	private static int defaultHeight(String type) {
		return type.endsWith("Event") ? 30 : type.endsWith("Gateway") ? 40 : 60;
	}

	private static GraphicInfo centre(GraphicInfo box) {
		GraphicInfo point = new GraphicInfo();
		// Example: a box at (100, 50) sized 100x60 has its centre at (150, 80).
		point.setX(box.getX() + box.getWidth() / 2);
		point.setY(box.getY() + box.getHeight() / 2);
		return point;
	}

	private static void putParent(JSONObject target, String parent) {
		if (parent != null) {
			target.put("parent", parent);
		}
	}

	private static void putIfNotNull(JSONObject target, String key, String value) {
		if (value != null) {
			target.put(key, value);
		}
	}

	private static JSONObject object(JSONObject json, String key) {
		// A null source, a missing key and a JSON null all give a fresh empty object, so callers
		// never get null.
		JSONObject value = json == null ? null : json.optJSONObject(key);
		return value == null || value.isNullObject() ? new JSONObject() : value;
	}

	private static String text(JSONObject json, String key) {
		Object value = json.opt(key);
		// A missing key or a JSON null gives an empty string; any other value gives its toString.
		return value == null || value instanceof net.sf.json.JSONNull ? "" : value.toString();
	}

	private static double number(JSONObject json, String key, double defaultValue) {
		String value = text(json, key);
		try {
			// The value is trimmed before parsing, so " 120 " gives 120.0; a blank or non-numeric
			// value gives the default.
			return StringUtils.isBlank(value) ? defaultValue : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static List<String> split(String value) {
		List<String> list = new ArrayList<String>();
		// Example: " a, ,b" gives [a, b]; null gives an empty list.
		for (String item : StringUtils.split(StringUtils.defaultString(value), ",")) {
			if (StringUtils.isNotBlank(item)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	private static String blankToNull(String value) {
		// Whitespace-only strings also become null.
		return StringUtils.isBlank(value) ? null : value;
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
