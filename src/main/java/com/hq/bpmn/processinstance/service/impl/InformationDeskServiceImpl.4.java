package com.hq.bpmn.processinstance.service.impl;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.NativeUserQuery;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.SimpleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnTableService bpmnTableService;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	// 批量将人员添加到多个任务上
	private void addCandidateUserToCurrentTaks(List<String> userList,
			List<String> currentTaskIdsList) {
		// Rows inserted per call are about users × tasks. Above 2000, the task ids are sent in
		// chunks of 2000 / users. E.g. 300 users and 10 tasks: 3000 > 2000, chunk size 6, so two
		// calls with 6 and 4 tasks (1800 and 1200 rows). A null or empty user list inserts
		// nothing.
		int constantScope = 2000;
		if (userList != null && userList.size() > 0) {
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();

			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
			// 人员数*任务数大于常数时, 将currentTaskIdsList
			// 按照常数/人员的个数的大小拆分后分批添加
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				int section = constantScope / userListSize;
				setCollectionCapacity(section, currentTaskIdsList, targetList);
				for (List<String> taskIdSection : targetList) {
					taskIdsMap = new HashMap<String, List<String>>();
					taskIdsMap.put("taskIds", taskIdSection);
					taskIdsMap.put("userIds", userList);
					this.bpmnActRuIdentityLinkDao
							.addRuCandidateUserByTaskIds(taskIdsMap);
				}
			} else {
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("userIds", userList);
				this.bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
			}
		}
	}

	// 批量将组添加到多个任务上
	private void addCandidateGroupToCurrentTaks(List<String> groupList,
			List<String> currentTaskIdsList) {
		// Same 2000-row batching as for users, keyed by "groupIds".
		int constantScope = 2000;
		if (groupList != null && groupList.size() > 0) {
			int userListSize = groupList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();

			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				int section = constantScope / userListSize;
				setCollectionCapacity(section, currentTaskIdsList, targetList);
				for (List<String> taskIdSection : targetList) {
					taskIdsMap = new HashMap<String, List<String>>();
					taskIdsMap.put("taskIds", taskIdSection);
					taskIdsMap.put("groupIds", groupList);
					this.bpmnActRuIdentityLinkDao
							.addRuCandidateGroupByTaskIds(taskIdsMap);
				}
			} else {
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("groupIds", groupList);
				this.bpmnActRuIdentityLinkDao.addRuCandidateGroupByTaskIds(taskIdsMap);
			}
		}
	}

	// list分组
	private void setCollectionCapacityList(int size,
			List<String> sourceCollection, List<List<String>> targetCollection) {
		// Same chunking as setCollectionCapacity, for string lists.
		int resultNo = (sourceCollection.size() % size == 0) ? (sourceCollection
				.size() / size) : (sourceCollection.size() / size + 1);

		if (resultNo == 1) {
			targetCollection.add(sourceCollection);
		}
		else {
			for (int i = 0; i < resultNo; i++) {
				List<String> collectionTemp = new ArrayList<String>();
				for (int j = (i * size); j < (i + 1) * size; j++) {
					collectionTemp.add(sourceCollection.get(j));
					if (j == sourceCollection.size() - 1) {
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}

	/**
	 * Same split after copying the set into a list, so chunk contents follow the set's iteration
	 * order.
	 */
	private <T> void setCollectionCapacitySet(int size, Set<T> sourceCollection,
			List<List<T>> targetCollection) {
		List<T> sourceCollection1 = new ArrayList<T>(sourceCollection);
		int resultNo = (sourceCollection1.size() % size == 0) ? (sourceCollection1
				.size() / size) : (sourceCollection1.size() / size + 1);

		if (resultNo == 1) {
			targetCollection.add(sourceCollection1);
		}
		else {
			for (int i = 0; i < resultNo; i++) {
				List<T> collectionTemp = new ArrayList<T>();
				for (int j = (i * size); j < (i + 1) * size; j++) {
					collectionTemp.add(sourceCollection1.get(j));
					if (j == sourceCollection1.size() - 1) {
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}

	/**
	 * Splits into ceil(n / size) chunks, in order; e.g. 13 items at size 6 give 6, 6, 1. A single
	 * chunk is the source list itself, not a copy. An empty source adds nothing.
	 */
	private <T> void setCollectionCapacity(int size, List<T> sourceCollection,
			List<List<T>> targetCollection) {
		int resultNo = (sourceCollection.size() % size == 0) ? (sourceCollection
				.size() / size) : (sourceCollection.size() / size + 1);

		if (resultNo == 1) {
			targetCollection.add(sourceCollection);
		}
		else {
			for (int i = 0; i < resultNo; i++) {
				List<T> collectionTemp = new ArrayList<T>();
				for (int j = (i * size); j < (i + 1) * size; j++) {
					collectionTemp.add(sourceCollection.get(j));
					// Ends the final, shorter chunk at the last element.
					if (j == sourceCollection.size() - 1) {
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}

	/**
	 * 验证当前登陆人是否有权执行此转移标识
	 * 
	 * @param userId 用户编号
	 * @param lineId 转移标识编号
	 * @param sequenceIdentityByPdIdList 业务流程转移人员信息List
	 * @return true:有权执行;false:无权执行
	 */
	private boolean verifySequenceIdentityLink(String userId, String lineId,
			List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList) {
		// A line with no identity links for lineId is open to everyone. Once any link matches, the
		// user needs either a direct user link or membership in one of the linked groups.
		boolean result = true;
		String groupIdInStr = "";
		List<String> groupIds = new ArrayList<String>();
		for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdList) {
			if (!lineId.equals(bpmnSequenceIdentityLink.getSequenceKey())) {
				continue;
			}

			result = false;
			if (userId != null
					&& userId.equals(bpmnSequenceIdentityLink.getUserId())) {
				result = true;
				// A direct user match ends the scan before any group query is run.
				break;
			}

			if (bpmnSequenceIdentityLink.getGroupId() != null) {
				// 组编号以绑定参数传入
				groupIdInStr += "#{groupId" + groupIds.size() + "},";
				groupIds.add(bpmnSequenceIdentityLink.getGroupId());
			}
		}

		if (result == false && !("".equals(groupIdInStr))) {
			String groupIdIn = groupIdInStr.substring(0, groupIdInStr.length() - 1);
			String sql = "SELECT count(idm.user_id_) FROM ACT_ID_MEMBERSHIP IDM WHERE IDM.GROUP_ID_ IN ("
					+ groupIdIn + ") AND IDM.USER_ID_ = #{userId}";
			IdentityService identityService = processEngine.getIdentityService();
			NativeUserQuery query = identityService.createNativeUserQuery()
					.parameter("sql", sql).parameter("userId", String.valueOf(userId));
			for (int i = 0; i < groupIds.size(); i++) {
				query.parameter("groupId" + i, groupIds.get(i));
			}
			// Membership in any one listed group grants the transition.
			long count = query.count();
			if (count > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 验证转移条件是否成立
	 * 
	 * @param conditionText 条件表达式
	 * @param variables 条件变量
	 * @param factory 表达式工厂
	 * @param context 表达式上下文
	 * @return 条件是否成立
	 */
	private boolean verifySequenceCondition(String conditionText,
			Map<String, Object> variables,
			ExpressionFactory factory,
			SimpleContext context) {

		Object obj;
		String key;
		Iterator<String> iterator = variables.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			obj = variables.get(key);
			if (null == obj) {
				obj = "";
			}
			context.setVariable(key,
					factory.createValueExpression(obj, obj.getClass()));
			if (key.contains("H___Q") || "bpmnTransitionId".equals(key)) {
				continue;
			}
			if (!key.toLowerCase().equals(key))
				context.setVariable(key.toLowerCase(),
						factory.createValueExpression(obj, obj.getClass()));
			if (!key.toUpperCase().equals(key))
				context.setVariable(key.toUpperCase(),
						factory.createValueExpression(obj, obj.getClass()));
		}

		// Unlike the overload below, evaluation errors here propagate to the caller.
		ValueExpression e = factory.createValueExpression(context, conditionText,
				boolean.class);
		boolean result = (Boolean) e.getValue(context);

		return result;
	}

	/**
	 * 验证转移条件是否成立
	 * 
	 * @param conditionText 条件表达式
	 * @param variables 条件变量
	 * @param factory 表达式工厂
	 * @param context 表达式上下文
	 * @param piId 所在流程的流程实例编号
	 * @param ticketId 流转业务编号
	 * @param userId 办理人编号
	 * @return 条件是否成立
	 */
	private boolean verifySequenceCondition(String conditionText,
			Map<String, Object> variables,
			ExpressionFactory factory,
			SimpleContext context, String piId,
			String ticketId, String userId) {
		RuntimeService runtimeService = this.processEngine.getRuntimeService();
		IdentityService identityService = this.processEngine.getIdentityService();
		// flag stays true only when the condition mentions prevTransactorRole or
		// prevTransactorDept and none of the user's type "2" or type "1" groups has an id
		// contained in the condition text. In that case the method returns false after the context
		// has been filled.
		boolean flag = false;
		if (conditionText.contains("prevTransactorRole")
				|| conditionText.contains("prevTransactorDept")) {
			List<Group> prevGroupList = identityService.createGroupQuery()
					.groupMember(userId).list();// 获取人员身份信息
			flag = true;
			for (Group group : prevGroupList) {
				// Only the first matching group is used. Within each group type "2" is tested
				// before type "1", so only one of the two variables is set, and it is also written
				// to the process instance when piId is given.
				if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					if (piId != null) {
						runtimeService.setVariable(piId, "prevTransactorRole",
								group.getId());
					}
					flag = false;
					break;
				}
				else if ("1".equals(group.getType())
						&& conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					if (piId != null) {
						runtimeService.setVariable(piId, "prevTransactorDept",
								group.getId());
					}
					flag = false;
					break;
				}
			}
		}
		String[] conditionParts = conditionText.split(" and | or ");

		// 含H___Q的表达式从业务表中取值放入变量
		for (int i = 0; i < conditionParts.length; i++) {
			if (!"".equals(conditionParts[i].trim())) {
				String express = conditionParts[i].trim();

				if (express.indexOf("H___Q") > -1) {
					// The operand is split on H___Q. "${tH___QfH___Q == 1}" gives 3 pieces: table
					// t and field f, with the row keyed by ticketId. "${bH___QtH___QfH___Q == 1}"
					// gives 4 pieces, where b names a variable holding the row key. 5 pieces add a
					// leading business table name before that variable.
					String[] expressArray = conditionParts[i].trim().split("H___Q");
					String tablePart = null;
					String fieldPart = null;
					String whereCondition = ticketId;
					String busField = null;
					String busTableName = null;

					if (expressArray.length == 3) {
						tablePart = expressArray[0];
						fieldPart = expressArray[1];
					}
					else if (expressArray.length == 4) {
						tablePart = expressArray[1];
						fieldPart = expressArray[2];
						busField = expressArray[0].replace("$", "").replace("{", "")
								.replace("!", "").replace("(", "").replace(")", "");
						// Only the all-upper and all-lower spellings of the variable name are
						// tried, not the name as written. A missing value makes the whole
						// condition false.
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						if (object == null) {
							System.out.println("业务数据没有传入属性:" + busField
									+ "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}
						whereCondition = object.toString();
					}
					else if (expressArray.length == 5) {
						busTableName = expressArray[0].replace("$", "").replace("{", "")
								.replace("!", "").replace("(", "").replace(")", "");
						tablePart = expressArray[2];
						fieldPart = expressArray[3];
						busField = expressArray[1];
						Object object = variables.get(busField.toUpperCase());
						if (object == null) {
							object = variables.get(busField.toLowerCase());
						}
						if (object == null) {
							System.out.println("业务数据没有传入业务表(" + busTableName + ")的属性:"
									+ busField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}
						whereCondition = object.toString();
					}

					String tableName = tablePart.replace("$", "").replace("{", "")
							.replace("!", "").replace("(", "").replace(")", "");
					String fieldName = fieldPart;

					String bpmnFiledValueByTicketId = bpmnTableService
							.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);

					// When the row key equals ticketId, the value is stored under the short "table
					// H___Q field H___Q" name even for the 4- and 5-piece forms. Otherwise it is
					// stored under the full prefixed name.
					if (ticketId.equals(whereCondition)) {
						variables.put(tableName + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
						if (piId != null) {
							runtimeService.setVariable(piId,
									tableName + "H___Q" + fieldName + "H___Q",
									bpmnFiledValueByTicketId);
						}
					}
					else if (expressArray.length == 5) {
						variables.put(busTableName + "H___Q" + busField + "H___Q"
								+ tableName + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
						if (piId != null) {
							runtimeService.setVariable(piId,
									busTableName + "H___Q" + busField + "H___Q" + tableName
											+ "H___Q" + fieldName + "H___Q",
									bpmnFiledValueByTicketId);
						}
					}
					else {
						variables.put(
								busField + "H___Q" + tableName + "H___Q" + fieldName
										+ "H___Q",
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

		String key;
		Object obj;
		// Null values become "" so getClass() works. Names containing H___Q, and bpmnTransitionId,
		// are bound only as written. All others are also bound in all-lower and all-upper case, so
		// the expression may use any of the three spellings.
		Iterator<String> iterator = variables.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			obj = variables.get(key);
			if (null == obj) {
				obj = "";
			}
			context.setVariable(key,
					factory.createValueExpression(obj, obj.getClass()));
			if (key.contains("H___Q") || "bpmnTransitionId".equals(key)) {
				continue;
			}
			if (!key.toLowerCase().equals(key))
				context.setVariable(key.toLowerCase(),
						factory.createValueExpression(obj, obj.getClass()));
			if (!key.toUpperCase().equals(key))
				context.setVariable(key.toUpperCase(),
						factory.createValueExpression(obj, obj.getClass()));
		}

		// The expression is parsed before the flag check, so a malformed condition still throws
		// here instead of returning false.
		ValueExpression e = factory.createValueExpression(context, conditionText,
				boolean.class);
		if (flag) {
			return false;
		}

		boolean result = false;
		// Evaluation errors are printed and the condition counts as false.
		try {
			result = (Boolean) e.getValue(context);
		}
		catch (Exception e1) {
			String message = e1.getMessage();
			System.out.println("流转异常信息为：" + message);
		}
		return result;
	}
}
