package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Evaluates sequence-flow conditions as UEL against process variables, loading business-table
 * values that a condition names through H___Q markers, and assigns processors to tasks.
 */
@SuppressWarnings("deprecation")
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
	@Autowired
	protected ProcessEngine processEngine;
	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	protected BpmnTableService bpmnTableService;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;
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
		boolean result = (boolean) e.getValue(context);
		return result;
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
}
