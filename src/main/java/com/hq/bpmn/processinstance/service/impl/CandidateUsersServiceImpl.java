/*
 * Resolves the candidate assignees for the next task of an Activiti process from a JSON list of
 * BpmnProcessor rules. getCandidateUserByTaskKeyAndUserId loads the rules and expression for a
 * task, getCandidateUserByProcessor fills in the current user, and getNodeProcessor resolves each
 * rule through getProcessor. getNodeProcessor then turns each rule's ids into an SQL fragment
 * keyed "(orderNo)", joins the fragments with intersect or union as the processor expression says,
 * and runs the SQL through bpmnCodeDao. getSeniorProcessor and getSeniorProcessorForFreeBpmn
 * narrow or replace a resolved list using personnel-allocation rules that match on department,
 * role and user. As a side effect, getProcessor writes the isUserOrGroupFlag variable into the
 * running process instance, and four interface methods just throw UnsupportedOperationException.
 */
package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.dao.BpmnCodeDao;
import com.hq.bpmn.templatedef.dao.BpmnHqGroupDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.bean.BpmnProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CandidateUsersServiceImpl implements CandidateUsersService {

	/**
	 * Supplies the identity, runtime, history and task services used for group membership, process
	 * variables and task history.
	 */
	@Autowired
	private ProcessEngine processEngine;

	/**
	 * Returns the task-extension row holding the processor JSON and expression for a definition id
	 * and task key.
	 */
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;

	/**
	 * Answers membership questions: users of a department or role, the groups or organisations of
	 * a user, whether an id is a group, and whether a user id exists.
	 */
	@Autowired
	private BpmnHqGroupDao bpmnHqGroupDao;

	/**
	 * Runs the assembled SQL string passed under the "querySql" key, and loads
	 * personnel-allocation rules by type id.
	 */
	@Autowired
	private BpmnCodeDao bpmnCodeDao;

	/**
	 * Reads a form field value for a ticket, used by the 5_2 and 5_4 rule types.
	 */
	@Autowired
	private BpmnTableService bpmnTableService;

	/**
	 * @param processEngine the processEngine to set
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	/**
	 * @param bpmnTaskExtendDao the bpmnTaskExtendDao to set
	 */
	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

	/**
	 * @param bpmnHqGroupDao the bpmnHqGroupDao to set
	 */
	public void setBpmnHqGroupDao(BpmnHqGroupDao bpmnHqGroupDao) {
		this.bpmnHqGroupDao = bpmnHqGroupDao;
	}

	/**
	 * @param bpmnCodeDao the bpmnCodeDao to set
	 */
	public void setBpmnCodeDao(BpmnCodeDao bpmnCodeDao) {
		this.bpmnCodeDao = bpmnCodeDao;
	}

	/**
	 * @param bpmnTableService the bpmnTableService to set
	 */
	public void setBpmnTableService(BpmnTableService bpmnTableService) {
		this.bpmnTableService = bpmnTableService;
	}

	/**
	 * Not supported by this class: a call to this method, or to any of the next three, throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void retrieveCandidateUserAndGroup(List<String> candidateUserIds, List<String> candidateGroupIds,
			Map<String, Object> variablesMap, PvmActivity next, String userId, String processDefinitionId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getUserNameFromUserId(String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getCandidateUersFromGroup(String processDefinitionId, String taskKey, boolean hasSubprocess) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getCandidateUserFromUserandGroup(String ticketId, boolean hasSubprocess,
			String processDefinitionId, String taskDefinitionKey) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 通过取groups交集 获取动态的下个节点 代办人
	 */
	@Override
	public List<String> queryGroupsIntersection(String... groups) {
		// Builds the intersection of all the given groups: the first group's members seed the
		// list, and retainAll applies each later group. Example: A={u1,u2,u3} and B={u2,u3,u4}
		// give [u2,u3].
		IdentityService identityService = processEngine.getIdentityService();
		UserQuery userQuery = identityService.createUserQuery();
		List<String> users = new ArrayList<>();
		// Marks the seeding pass; if the first group is empty, every later retainAll leaves the
		// list empty.
		boolean first = true;
		for (String group : groups) {
			// A fresh query for each group keeps the criteria of earlier iterations out of this
			// lookup.
			userQuery=identityService.createUserQuery();
			List<User> userList = userQuery.memberOfGroup(group).list();
			if(first)
			{
				first = false;
				for (User user : userList) {
					users.add(user.getId());
				}
			}
			else
			{
				List<String> copyUsers=new ArrayList<>();
				for (User user : userList) {
					copyUsers.add(user.getId());
				}
				// retainAll keeps the order of the first group's members and drops any member
				// missing from this group.
				users.retainAll(copyUsers);
			}
		}
		// With no common member, or with no groups passed at all, the list holds the literal
		// string "null", so the caller never receives an empty list.
		if(users.size()==0)
		{
			users.add("null");
		}
		return users;
	}

	/**
	 * 根据processor表信息获取下一步代办人
	 */
	@Override
	public String getCandidateUserByProcessor(String processorStr, String processorExpression, String processInstanceId,
			String userId, String taskId, String taskKey, String ticketId, boolean hasSubprocess) {

		// Collects the resolved ids as one comma-separated string, which is the form this method
		// returns.
		StringBuffer candidateSb = new StringBuffer();

		// Rewrites the rules in place before resolving them. 5_3 and 5_10 take the current user as
		// tableId with the key currentStepUser. 5_1 takes the user as tableId only before an
		// instance exists. 5_6 and 5_7 take the user as their id.
		try {
			List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper().readValue(processorStr,
					TypeFactory.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
					}));
			for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {
				if ("5_3".equals(bpmnProcessor.getType()) || "5_10".equals(bpmnProcessor.getType())) {
					bpmnProcessor.setTableId(userId);
					bpmnProcessor.setKey("currentStepUser");
				}
				if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
					bpmnProcessor.setTableId(userId);
				}
				// Unlike the same step in getNodeProcessor, hasSubprocess also forces the starter
				// key here, so inside a subprocess the current user stands in as the starter.
				if ("5_5".equals(bpmnProcessor.getType()) && (null == processInstanceId || hasSubprocess)) {
					bpmnProcessor.setTableId(userId);
					bpmnProcessor.setKey("starter");
				}
				if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
					bpmnProcessor.setId(userId);
				}
			}
			// Re-serialises the patched rules with json-lib so that getNodeProcessor parses the
			// patched form. If Jackson parsing fails, the exception is printed and the original
			// string passes through unchanged.
			processorStr = JSONArray.fromObject(bpmnProcessorlist).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Argument order differs from this method's own: taskId becomes preTaskId, and ticketId
		// comes before taskKey.
		List<String> userList = getNodeProcessor(processorStr, processorExpression, processInstanceId, taskId,
				ticketId, taskKey, userId);
		// A null list, from a blank processor string or a caught exception, yields an empty
		// string. [u1,u2] yields "u1,u2".
		if (null != userList) {
			for (int i = 0; i < userList.size(); i++) {

				if (i > 0) {
					candidateSb.append(",");
				}
				candidateSb.append(userList.get(i));
			}
		}
		return candidateSb.toString();
	}

	/**
	 * 根据流程定义id和taskKey，查询下一个代办节点的候选人
	 *
	 * @param ticketId            拼装后流程节点中用户填写的实体bean 的id
	 */
	@Override
	public String getCandidateUserByTaskKeyAndUserId(String ProcessDefinitionId, String processInstanceId,
			String taskId, String userId, String ticketId, String taskKey, boolean hasSubprocess) {
		// The map keys must match the parameter names the DAO query expects.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("processDefinitionId", ProcessDefinitionId);
		map.put("taskKey", taskKey);
		BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
		// Stays empty when no extension row exists for the task or the row has no processor JSON.
		String users = "";
		if (null != bpmnTaskExtend && bpmnTaskExtend.getProcessor() != null) {
			users = this.getCandidateUserByProcessor(bpmnTaskExtend.getProcessor(),
					bpmnTaskExtend.getProcessorExpression(), processInstanceId, userId, taskId, taskKey, ticketId,
					hasSubprocess);
		}
		return users;
	}

	/**
	 * 根据processor表信息获取下一步代办人
	 *
	 * @param ticketId            拼装后流程节点中用户填写的实体bean 的id
	 */
	@Override
	public List<String> getNodeProcessor(String processor, String processorExpression, String processInstanceId,
			String preTaskId, String ticketId, String taskKey, String currentUserId) {
		// Stays null when the processor string is blank or when parsing or the query throws.
		List<String> list = null;
		// 表达式为输入框的提示文字时视为未填写
		if ("行号必须写在小括号内……".equals(processorExpression)) {
			processorExpression = null;
		}
		if (null != processor && !"".equals(processor)) {
			try {
				// Splits into two paths: a single rule ignores the expression, and several rules
				// are combined through it.
				List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper().readValue(processor,
						TypeFactory.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
						}));
				// With exactly one rule, only that rule's fragment is queried, and the processor
				// expression plays no part.
				if (bpmnProcessorlist != null && bpmnProcessorlist.size() == 1) {
					BpmnProcessor bpmnProcessor = bpmnProcessorlist.get(0);
					// Same patching as getCandidateUserByProcessor, except that 5_5 does not look
					// at hasSubprocess. Repeating it on an already patched rule sets the same
					// values again.
					if ("5_3".equals(bpmnProcessor.getType()) || "5_10".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("currentStepUser");
					}
					if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
						bpmnProcessor.setTableId(currentUserId);
					}
					if ("5_5".equals(bpmnProcessor.getType()) && null == processInstanceId) {
						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("starter");
					}
					if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setId(currentUserId);
					}
					// Holds at most one entry here, keyed by the rule's "(orderNo)".
					Map<String, String> userMap1 = new HashMap<String, String>();
					List<String> userList = getProcessor(bpmnProcessor, processInstanceId, preTaskId, ticketId,
							taskKey);

					// An empty or null resolution is returned as is, without running SQL; the
					// caller then sees an empty list or null.
					if (null == userList || userList.size() == 0) {
						return userList;
					}

					// 将所有角色用户集合转成sql语句的，查询所有人员

					// 由于oracle in 里不能使用超过1000个的参数 笔者根据所有角色用户算出需要大概的取值次数 然后拼接sql
					int scope = 1000;
					StringBuffer sb = new StringBuffer();
					// Above 1000 ids, the list is cut into chunks of 1000, each becoming its own
					// IN subquery, and the chunks are joined with union. Example: 2500 ids give
					// resultSetNo 3, covering ids 0-999, 1000-1999 and 2000-2499.
					if (userList.size() > scope) {
						int resultSetNo = userList.size() % scope == 0 ? userList.size() / scope
								: (userList.size() / scope) + 1;
						for (int i = 0; i < resultSetNo; i++) {
							StringBuffer sb1 = new StringBuffer();
							for (int j = i * scope; j < (i + 1) * scope; j++) {
								// Only the last chunk can be short, so the end-of-list check is
								// needed only there; earlier chunks always fill all 1000 slots.
								if (i == (resultSetNo - 1) && j == userList.size()) {
									break;// 最后一组 取到列表末尾为止
								}
								// j % scope is 0 at the start of each chunk, so a comma goes
								// before every id except the chunk's first.
								if (j % scope != 0) {
									sb1.append(",");
								}
								String userId = userList.get(j);
								// Doubling single quotes keeps an id inside its SQL literal.
								sb1.append("'" + escapeSqlLiteral(userId) + "'");
							}
							if (i != 0) {
								// The bare "union" relies on the leading and trailing spaces of
								// each subquery to separate it from its neighbours.
								sb.append("union");
							}
							sb.append(" (select id_ from act_id_user where id_ in (" + sb1.toString()
									+ ") and status_='1' and state_='1' ) ");
						}
						// The whole union is wrapped in parentheses so it reads as one operand.
						userMap1.put("(" + bpmnProcessor.getOrderNo() + ")", " ( " + sb + " ) ");
					} else {
						// For 1000 ids or fewer, the fragment also unions any ids found in
						// act_id_group. Group ids in the list therefore survive here, which the
						// chunked path and the multi-rule path do not allow.
						for (int i = 0; i < userList.size(); i++) {
							if (i != 0) {
								sb.append(",");
							}
							String userId = userList.get(i);
							sb.append("'" + escapeSqlLiteral(userId) + "'");
						}
						userMap1.put("(" + bpmnProcessor.getOrderNo() + ")",
								" (select id_ from act_id_user where id_ in (" + sb
										+ ") and state_='1' and status_='1' )  union (select id_ from act_id_group where id_ in ("
										+ sb + "))");
					}

					// Only one key exists on this path, so its fragment becomes the whole query.
					Set<String> set = userMap1.keySet();
					if (set.size() == 0) {
						return null;
					}
					StringBuffer sb1 = new StringBuffer();
					List<String> userL = new ArrayList<String>(set);
					sb1.append(userMap1.get(userL.get(0)));
					processorExpression = sb1.toString();
					Map<String, String> queryParams = new HashMap<>();
					queryParams.put("querySql", processorExpression);
					// Returns whatever ids the database yields for the built SQL.
					list = bpmnCodeDao.queryForList(queryParams);
					return list;
				} else {
					// Maps each rule's "(orderNo)" token to its SQL fragment, so the expression
					// can refer to rules by order number.
					Map<String, String> userMap = new HashMap<String, String>();

					for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {
						// Same per-rule patching as the single-rule path.
						if ("5_3".equals(bpmnProcessor.getType()) || "5_10".equals(bpmnProcessor.getType())) {
							bpmnProcessor.setTableId(currentUserId);
							bpmnProcessor.setKey("currentStepUser");
						}
						if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
							bpmnProcessor.setTableId(currentUserId);
						}
						if ("5_5".equals(bpmnProcessor.getType()) && null == processInstanceId) {
							bpmnProcessor.setTableId(currentUserId);
							bpmnProcessor.setKey("starter");
						}
						if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
							bpmnProcessor.setId(currentUserId);
						}
						List<String> userList = getProcessor(bpmnProcessor, processInstanceId, preTaskId, ticketId,
								taskKey);
						if (null == userList || userList.size() == 0) {
							// 代办人为空时 写一个不可能存在的id，查不到任何人
							userMap.put("(" + bpmnProcessor.getOrderNo() + ")",
									" (select id_ from act_id_user where id_ = '**hqbpmn**'  and status_='1' and state_='1') ");
							// Keeping a fragment for an empty rule lets the expression token still
							// be replaced. Intersecting with it gives no rows, while a union
							// leaves the other side intact.
							continue;
						}

						// 由于oracle in 里不能使用超过1000个的参数 笔者根据所有角色用户算出需要大概的取值次数 然后拼接sql
						StringBuffer sb = new StringBuffer();
						// Chunk size for the IN list; resultSetNo is the ceiling of size/1000.
						// 1000 ids give 1 chunk, and 1001 ids give 2.
						int flag = 1000;
						int resultSetNo = userList.size() % flag == 0 ? userList.size() / flag
								: (userList.size() / flag) + 1;
						// A single chunk needs no union and no extra parentheses.
						if (resultSetNo == 1) {
							for (int i = 0; i < userList.size(); i++) {
								if (i != 0) {
									sb.append(",");
								}
								String userId = userList.get(i);
								sb.append("'" + escapeSqlLiteral(userId) + "'");
							}
							userMap.put("(" + bpmnProcessor.getOrderNo() + ")",
									" (select id_ from act_id_user where id_ in (" + sb
											+ ") and status_='1' and state_='1' ) ");
						} else {
							for (int i = 0; i < resultSetNo; i++) {
								StringBuffer sb1 = new StringBuffer();
								for (int j = i * flag; j < (i + 1) * flag; j++) {
									if (i == (resultSetNo - 1) && j == userList.size()) {
										break;// 最后一组 取到列表末尾为止
									}
									if (j % flag != 0) {
										sb1.append(",");
									}
									String userId = userList.get(j);
									sb1.append("'" + escapeSqlLiteral(userId) + "'");
								}
								if (i != 0) {
									sb.append("union");
								}
								sb.append(" (select id_ from act_id_user where id_ in (" + sb1.toString()
										+ ") and status_='1' and state_='1' ) ");
							}
							// Chunked unions are parenthesised so that a later intersect applies
							// to the whole union.
							userMap.put("(" + bpmnProcessor.getOrderNo() + ")", " ( " + sb + " ) ");
						}
					}
					// The key set is empty only when the JSON held an empty array, and then null
					// is returned.
					Set<String> set = userMap.keySet();
					if (set.size() == 0) {
						return null;
					}
					// The expression uses "(orderNo)" tokens joined by "and" and "or". Operators
					// are rewritten before the fragments are inserted, so the "and" inside
					// fragments is left alone. Trace for "(1) and (2) or (3)": marker "(1) *and*
					// (2) or (3)", then "or" becomes union, tokens become fragments, and *and*
					// becomes intersect.
					if (null != processorExpression && !"".equals(processorExpression)) {
						processorExpression = processorExpression.replace("and", "*and*");
						processorExpression = processorExpression.replace("or", " union ");
						// Keys keep their parentheses, so the token "(1)" cannot match inside
						// "(10)".
						for (String str : set) {
							processorExpression = processorExpression.replace(str, userMap.get(str));
						}
					} else {
						// Without an expression, all fragments are intersected. The HashMap key
						// order does not change the result, because intersect is commutative.
						processorExpression = "";
						StringBuffer sb = new StringBuffer();
						List<String> userL = new ArrayList<String>(set);
						for (int i = 0; i < userL.size(); i++) {
							if (i != 0) {
								sb.append(" *and* ");
							}
							sb.append(userMap.get(userL.get(i)));
						}
						processorExpression = sb.toString();
					}
					// Runs after substitution, and no fragment contains the *and* marker, so only
					// the operators taken from the expression are affected.
					processorExpression = processorExpression.replace("*and*", " intersect ");
					Map<String, String> queryParams = new HashMap<>();
					queryParams.put("querySql", processorExpression);
					list = bpmnCodeDao.queryForList(queryParams);
				}
			} catch (Exception e) {
				// The exception is only printed, and the method returns the list, which is still
				// null.
				e.printStackTrace();
			}
		}
		return list;
	}

	public List<String> getNodeProcessor_buhaoyong(String processor, String processorExpression,
			String processInstanceId, String preTaskId, String ticketId, String taskKey) {
		// Resolves candidates like getNodeProcessor, but without patching rules from the current
		// user and without chunking IN lists.
		List<String> list = null;
		if (null != processor && !"".equals(processor)) {
			try {
				List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper().readValue(processor,
						TypeFactory.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
						}));
				if (bpmnProcessorlist != null && bpmnProcessorlist.size() == 1) {
					// One rule returns getProcessor's ids directly, with no act_id_user status
					// filter.
					return getProcessor(bpmnProcessorlist.get(0), processInstanceId, preTaskId,
							ticketId, taskKey);
				} else {
					Map<String, String> userMap = new HashMap<String, String>();

					for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {
						List<String> userList = getProcessor(bpmnProcessor, processInstanceId, preTaskId, ticketId,
								taskKey);
						if (null == userList || userList.size() == 0) {
							userList.add("");
						}
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < userList.size(); i++) {
							if (i != 0) {
								sb.append(",");
							}
							String userId = userList.get(i);
							sb.append("'" + escapeSqlLiteral(userId) + "'");
						}
						userMap.put("(" + bpmnProcessor.getOrderNo() + ")",
								" (select id_ from act_id_user where id_ in (" + sb
										+ ") and state_='1' and status_='1' ) ");
					}
					Set<String> set = userMap.keySet();
					if (set.size() == 0) {
						return null;
					}
					// Here "and" in a given expression is not rewritten. The a&n&d marker appears
					// only when no expression is given, and "or" becomes union after the fragments
					// are inserted.
					if (null != processorExpression && !"".equals(processorExpression)) {
						for (String str : set) {
							processorExpression = processorExpression.replace(str, userMap.get(str));
						}
					} else {
						processorExpression = "";
						StringBuffer sb = new StringBuffer();
						List<String> userL = new ArrayList<String>(set);
						for (int i = 0; i < userL.size(); i++) {
							if (i != 0) {
								sb.append(" a&n&d ");
							}
							sb.append(userMap.get(userL.get(i)));
						}
						processorExpression = sb.toString();
					}
					processorExpression = processorExpression.replace("a&n&d", " intersect ");
					processorExpression = processorExpression.replace("or", " union ");
					Map<String, String> queryParams = new HashMap<>();
					queryParams.put("querySql", processorExpression);
					list = bpmnCodeDao.queryForList(queryParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	// 转义sql字符串字面量中的单引号
	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal: a'b becomes
		// a''b. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	private List<String> getProcessor(BpmnProcessor processor, String processInstanceId, String preTaskId,
			String ticketId, String taskKey) {
		// Branches on the rule type and collects raw ids into userList. It then records the
		// user-or-group flag and removes duplicates through a HashSet, so the returned order is
		// not kept.
		List<String> userList = new ArrayList<String>();
		String type = processor.getType();
		// Stays empty unless a type 1, 2 or 3 rule belongs to a task whose key starts with
		// "subprocess".
		String isUserOrGroupFlag = "";
		if ("3".equals(type)) {
			// Type 3 takes the listed ids literally; taskKey must be non-null, since it is tested
			// with startsWith.
			String[] processorIds = processor.getId().split(",");
			for (String p : processorIds) {
				userList.add(p);
			}
			
			if(taskKey.startsWith("subprocess")){
				isUserOrGroupFlag = "isUser";
			}
		} else if ("2".equals(type) || "1".equals(type)) {
			// For types 1 and 2 outside a subprocess, each id is expanded to its members by type.
			// Inside a subprocess, the group ids are kept and flagged isGroup.
			String[] processorIds = processor.getId().split(",");
			for (String p : processorIds) {
				if (!taskKey.startsWith("subprocess")) {
					BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
					bpmnHqGroup.setId(p);
					bpmnHqGroup.setType(type);
					List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
					userList.addAll(list);
				} else {
					userList.add(p);
					isUserOrGroupFlag = "isGroup";
				}
			}
		} else if (null != processInstanceId && "4".equals(type)) {

			// Type 4 reads variable names from the rule's name and splits each variable's value on
			// commas. It needs a running instance, because singleResult returns null for an ended
			// one.
			String[] processorIds = processor.getName().split(",");
			RuntimeService runtimeService = processEngine.getRuntimeService();
			ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
					.processInstanceId(processInstanceId).singleResult();

			Map<String, Object> variables = new HashMap<String, Object>();
			if (processInstance != null) {
				variables = runtimeService.getVariables(processInstance.getId());
				for (String p : processorIds) {
					String user = (String) variables.get(p);
					String[] split = user.split(",");
					if (split != null && split.length > 0) {
						for (String string : split) {
							userList.add(string);
						}
					}
				}
			}
			if ("5_4".equals(type)) {
				userList = getSeniorProcessor(userList, processor.getId());
			}
		} else if (("5_2".equals(type) || "5_4".equals(type))) {
			// Reads a form field chosen by tableId and key for this ticket. Its comma-separated
			// value gives the ids, and 5_4 then filters them through getSeniorProcessor, using the
			// rule id as the allocation type.
			String userId = bpmnTableService.getBpmnFiledValueByTicketId(processor.getTableId(), processor.getKey(),
					ticketId);
			if (null != userId && !"".equals(userId)) {
				for (int i = 0; i < userId.split(",").length; i++) {
					userList.add(userId.split(",")[i]);
				}
			}
			if ("5_4".equals(type)) {
				userList = getSeniorProcessor(userList, processor.getId());
			}
		} else if ("5_1".equals(type) || "5_5".equals(type) || "5_8".equals(type) || "5_9".equals(type)) { // 兜底人员
			// Finds one person. A key starting with "startevent" means the starter, or tableId
			// before the instance exists. The key "starter" means tableId. Any other key means the
			// assignee of the latest task with that definition key.
			Set<String> users = new HashSet<String>();
			// 流程发起人
			HistoryService historyService = processEngine.getHistoryService();
			if (processor.getKey().startsWith("startevent")) {
				if (processInstanceId == null) {
					users.add(processor.getTableId());
				} else {
					HistoricProcessInstance historicProcessInstance = historyService
							.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
					users.add(historicProcessInstance.getStartUserId());
				}
			} else if ("starter".equals(processor.getKey())) {
				users.add(processor.getTableId());
			} else {
				HistoricTaskInstance preHistoricTaskInstance = historyService.createHistoricTaskInstanceQuery()
						.taskId(preTaskId).singleResult();
				// Finished and unfinished tasks are sorted by end time, descending, so the first
				// match is the most recent one.
				List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery()
						.processInstanceId(processInstanceId).orderByHistoricTaskInstanceEndTime().desc().list();

				// After a countersign task, any execution may match. Otherwise the match must
				// share the previous task's execution id, so that parallel branches pick their own
				// assignee.
				if (preHistoricTaskInstance.getTaskDefinitionKey().startsWith("countersign")) {// 会签节点
					for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
						if (processor.getKey().equals(historicTaskInstance.getTaskDefinitionKey())) {
							users.add(historicTaskInstance.getAssignee());
							break;
						}
					}
				} else {
					String executeId = preHistoricTaskInstance.getExecutionId();
					for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
						if (processor.getKey().equals(historicTaskInstance.getTaskDefinitionKey())
								&& historicTaskInstance.getExecutionId().equals(executeId)) {
							if (historicTaskInstance.getAssignee() != null) {
								users.add(historicTaskInstance.getAssignee());
								break;
							}
							// A matching historic task without an assignee falls back to the
							// assignee of the running task preTaskId.
							Task runTask = processEngine.getTaskService().createTaskQuery().taskId(preTaskId)
									.singleResult();
							if (runTask != null && runTask.getAssignee() != null) {
								users.add(runTask.getAssignee());
								break;
							}
						}
					}
				}
			}
			userList.addAll(users);
			// 所属部门
			if ("5_8".equals(type)) {
				// 5_8 and 5_9 replace the person with their departments or organisations.
				userList.removeAll(users);
				for (String userId : users) {
					List<String> list = bpmnHqGroupDao.selectBpmnGroupByUserId(userId);
					userList.addAll(list);
				}
			}
			// 所属机构
			if ("5_9".equals(type)) {
				userList.removeAll(users);
				for (String userId : users) {
					List<String> list = bpmnHqGroupDao.selectBpmnOrgByUserId(userId);
					userList.addAll(list);
				}
			}
			// 5_5 narrows the result through the allocation rules whose type id is the rule id.
			if ("5_5".equals(type)) {
				userList = getSeniorProcessor(userList, processor.getId());
			}
		} else if ("5_3".equals(type) || "5_10".equals(type)) { // 上一步代办人
			HistoryService historyService = processEngine.getHistoryService();
			Set<String> users = new HashSet<String>();
			// A rule patched with currentStepUser uses its tableId directly, without reading
			// history.
			if ("currentStepUser".equals(processor.getKey()) && !"".equals(processor.getTableId())) {
				users.add(processor.getTableId());
			} else {
				List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery()
						.processInstanceId(processInstanceId).finished().list();
				// If finished tasks exist and are not just the single startevent_userTask, the
				// previous task's assignee is used. Otherwise the previous step was the start, so
				// the starter is used. Example: only startevent_userTask is finished, so the
				// starter is returned.
				if (hisTaskInstList.size() != 0
						&& (hisTaskInstList.size() != 1
								|| !("startevent_userTask".equals(hisTaskInstList.get(0).getTaskDefinitionKey())))) {
					HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery()
							.taskId(preTaskId).singleResult();
					users.add(historicTaskInstance.getAssignee());
				} else { // 上一步是开始节点，代办人为发起人
					HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
							.processInstanceId(processInstanceId).singleResult();
					users.add(historicProcessInstance.getStartUserId());
				}
			}
			userList.addAll(users);
			if ("5_3".equals(type)) {
				userList = getSeniorProcessor(userList, processor.getId());
			}
		} else if ("5_6".equals(type)) {
			// 5_6 and 5_7 look up the groups or organisations of the rule id, which the patching
			// sets to the current user.
			List<String> list = bpmnHqGroupDao.selectBpmnGroupByUserId(processor.getId());
			userList.addAll(list);
		} else if ("5_7".equals(type)) {
			List<String> list = bpmnHqGroupDao.selectBpmnOrgByUserId(processor.getId());
			userList.addAll(list);
		}
		
		// 在流程实例中设置变量，用来标识处理人是用户还是用户组
		if (processInstanceId != null && !"".equals(processInstanceId)) {
			// Written on every call that has an instance id, even as an empty string. When several
			// rules are resolved, the value from the last one stays.
			processEngine.getRuntimeService().setVariable(processInstanceId, "isUserOrGroupFlag", isUserOrGroupFlag);
		}

		Set<String> users = new HashSet<String>(userList);
		return new ArrayList<String>(users);
	}

	/**
	 * 高级处理人筛选
	 * 
	 * @param userList
	 * @param id
	 * @return
	 */
	@Override
	public List<String> getSeniorProcessor(List<String> userList, String id) {
		// For each user, builds the departments (type 1) and roles (type 2) it holds, tests them
		// against every allocation rule, and collects the next-step people of each rule that
		// matches. Input users are not kept unless a next step names them.
		List<String> processorList = new ArrayList<String>();
		// 高级定义
		List<BpmnCodePersonnelAllocation> bpmnCodePersonnelAllocations = bpmnCodeDao
				.selectCodePersonnelAllocationByTypeId(id);
		// 校验第一个表格有没有通过的
		for (String userId : userList) {
			// 首先要找出此用户是否具有 高级处理人 定义的条件
			List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>(); // 此用户拥有的部门
			List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>(); // 此用户拥有的角色
			// An id that is itself a group counts as holding only that group; any other id is
			// treated as a user, and its groups are loaded.
			BpmnIdGroup bpmnIdGroup = bpmnHqGroupDao.selectBpmnGroupById(userId);
			if (null != bpmnIdGroup) {
				if ("1".equals(bpmnIdGroup.getType())) {
					deptList.add(bpmnIdGroup);

				} else if ("2".equals(bpmnIdGroup.getType())) {
					roleList.add(bpmnIdGroup);
				}
			} else { // 如果不是部门或者角色 人员的话，那他一定是用户，查找此用户所有的部门和角色
				List<BpmnIdGroup> bpmnHqGroups = bpmnHqGroupDao.selectBpmnGroupByUser(userId);
				for (BpmnIdGroup bpmnHqGroup : bpmnHqGroups) {
					if ("1".equals(bpmnHqGroup.getType())) {
						deptList.add(bpmnHqGroup);

					} else if ("2".equals(bpmnHqGroup.getType())) {
						roleList.add(bpmnHqGroup);
					}
				}
			}
			// 首先对比第一层条件
			for (BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation : bpmnCodePersonnelAllocations) {
				List<String> processorUserList = new ArrayList<String>();
				List<String> processorRoleList = new ArrayList<String>();
				List<String> processorDeptList = new ArrayList<String>();
				String prevStep = bpmnCodePersonnelAllocation.getPrevStepExpression();
				JSONObject prevJson = null;
				try {
					// Only the first JSON object is read. An empty or unparsable prevStep sets
					// prevJson to null, and the rule is skipped.
					prevJson = JSONArray.fromObject(prevStep).getJSONObject(0);
				} catch (Exception e) {
					prevJson = null;
				}

				if (prevJson != null) {
					String depts = prevJson.getString("dept");
					String roles = prevJson.getString("role");
					String users = prevJson.getString("user");
					boolean deptInclude = false;
					boolean roleInclude = false;
					boolean userInclude = false;

					// 对比部门
					if (!"".equals(depts)) {
						// Each condition with an empty list matches anything. Example: depts
						// "d1,d2" with the user holding d2 matches, but users "u9" for u1 fails,
						// so the rule is skipped.
						deptInclude = hasIncludeGroup(deptList, depts);
					} else {
						deptInclude = true;
					}
					// 对比角色
					if (!"".equals(roles)) {
						roleInclude = hasIncludeGroup(roleList, roles);
					} else {
						roleInclude = true;
					}
					// 对比用户
					if (!"".equals(users)) {
						if (Arrays.asList(users.split(",")).contains(userId)) {
							userInclude = true;
						}
					} else {
						userInclude = true;
					}

					// All three conditions must match together; any one failing skips the rule.
					if (deptInclude && roleInclude && userInclude) { // 表示有一条满足条件，那就拿出来下一步条件

						String nextStep = bpmnCodePersonnelAllocation.getNextStepExpression();
						JSONObject nextJson = null;
						try {
							nextJson = JSONArray.fromObject(nextStep).getJSONObject(0);
						} catch (Exception e) {
							nextJson = null;
						}
						// 判断nextJson是否为空
						if (nextJson != null) {
							String nextDepts = nextJson.getString("dept");
							String nextRoles = nextJson.getString("role");
							String nextUsers = nextJson.getString("user");
							// 人员写入
							if (!"".equals(nextUsers)) {
								String[] userStr = nextUsers.split(",");
								for (String u : userStr) {
									// Only named users that exist, with a count above 0, are kept.
									long count = bpmnHqGroupDao.queryUserCountByUserId(u);
									if (count > 0) {
										processorUserList.add(u);
									}
								}
							}

							// 部门写入
							if (!"".equals(nextDepts)) {
								String[] deptStr = nextDepts.split(",");
								List<String> listAll = new ArrayList<String>();
								boolean isFirst = true;
								for (String d : deptStr) {
									BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
									bpmnHqGroup.setId(d);
									bpmnHqGroup.setType("1");
									List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
									if (list != null && list.size() > 0) {
										if (isFirst) {
											listAll.addAll(list);
											isFirst = false;
										} else {
											// CollectionUtils.union keeps each element at its
											// highest count across both lists, so a member of two
											// departments appears once. The order is not
											// guaranteed.
											listAll = (List<String>) CollectionUtils.union(list, listAll); // 取并集
										}
									}
								}
								processorDeptList.addAll(listAll);

							}
							// 角色写入
							if (!"".equals(nextRoles)) {
								String[] roleStr = nextRoles.split(",");
								List<String> listAll = new ArrayList<String>();
								boolean isFirst = true;
								for (String r : roleStr) {
									BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
									bpmnHqGroup.setId(r);
									bpmnHqGroup.setType("2");
									List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
									if (list != null && list.size() > 0) {
										if (isFirst) {
											listAll.addAll(list);
											isFirst = false;
										} else {
											listAll = (List<String>) CollectionUtils.union(list, listAll); // 取并集
										}
									}
								}
								processorRoleList.addAll(listAll);
							}
							// 找并集
							processorList = (List<String>) CollectionUtils.union(processorList, processorUserList);
							processorList = (List<String>) CollectionUtils.union(processorList, processorRoleList);
							processorList = (List<String>) CollectionUtils.union(processorList, processorDeptList);
						}
					}
				}
			}
		}
		return processorList;
	}

	private boolean hasIncludeGroup(List<BpmnIdGroup> list, String groups) {
		// True when any group in the list appears in the comma-separated ids; an empty list gives
		// false.
		for (BpmnIdGroup bpmnHqGroup : list) {
			if (Arrays.asList(groups.split(",")).contains(bpmnHqGroup.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 高级处理人筛选(自由流)
	 * 
	 * @param userList
	 * @param id
	 * @return
	 */
	@Override
	public List<String> getSeniorProcessorForFreeBpmn(List<String> userList, String id) {

		// Plain users pass straight through, and only department or role ids are run through the
		// allocation rules, which are reloaded for each such id.
		List<String> processorList = new ArrayList<String>(); // 最终能拿到的人员id list
		// 校验第一个表格有没有通过的
		for (String userId : userList) {
			// 首先要找出此用户是否具有 高级处理人 定义的条件
			List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>(); // 此用户拥有的部门
			List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>(); // 此用户拥有的角色
			// For a group id, the department or role list holds just that group, so a rule matches
			// on the id itself.
			BpmnIdGroup bpmnIdGroup = bpmnHqGroupDao.selectBpmnGroupById(userId);
			if (null != bpmnIdGroup) {
				if ("1".equals(bpmnIdGroup.getType())) {
					deptList.add(bpmnIdGroup);

				} else if ("2".equals(bpmnIdGroup.getType())) {
					roleList.add(bpmnIdGroup);
				}
				// 首先对比第一层条件
				List<BpmnCodePersonnelAllocation> bpmnCodePersonnelAllocations = bpmnCodeDao
						.selectCodePersonnelAllocationByTypeId(id);
				for (BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation : bpmnCodePersonnelAllocations) {
					List<String> processorUserList = new ArrayList<String>();
					List<String> processorRoleList = new ArrayList<String>();
					List<String> processorDeptList = new ArrayList<String>();
					String prevStep = bpmnCodePersonnelAllocation.getPrevStepExpression();
					// Unlike getSeniorProcessor, a prevStep or nextStep that fails to parse throws
					// out of the method instead of skipping the rule.
					JSONObject prevJson = JSONArray.fromObject(prevStep).getJSONObject(0);
					String depts = prevJson.getString("dept");
					String roles = prevJson.getString("role");
					String users = prevJson.getString("user");
					boolean deptInclude = false;
					boolean roleInclude = false;
					boolean userInclude = false;

					// 对比部门
					if (!"".equals(depts)) {
						deptInclude = hasIncludeGroup(deptList, depts);
					} else {
						deptInclude = true;
					}
					// 对比角色
					if (!"".equals(roles)) {
						roleInclude = hasIncludeGroup(roleList, roles);
					} else {
						roleInclude = true;
					}
					// 对比用户
					if (!"".equals(users)) {
						if (Arrays.asList(users.split(",")).contains(userId)) {
							userInclude = true;
						}
					} else {
						userInclude = true;
					}

					if (deptInclude && roleInclude && userInclude) { // 表示有一条满足条件，那就拿出来下一步条件
						String nextStep = bpmnCodePersonnelAllocation.getNextStepExpression();
						JSONObject nextJson = JSONArray.fromObject(nextStep).getJSONObject(0);
						String nextDepts = nextJson.getString("dept");
						String nextRoles = nextJson.getString("role");
						String nextUsers = nextJson.getString("user");
						// 人员写入
						if (!"".equals(nextUsers)) {
							String[] userStr = nextUsers.split(",");
							for (String u : userStr) {
								long count = bpmnHqGroupDao.queryUserCountByUserId(u);
								if (count > 0) {
									processorUserList.add(u);
								}
							}
						}

						// 部门写入
						if (!"".equals(nextDepts)) {
							String[] deptStr = nextDepts.split(",");
							List<String> listAll = new ArrayList<String>();
							boolean isFirst = true;
							for (String d : deptStr) {
								BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
								bpmnHqGroup.setId(d);
								bpmnHqGroup.setType("1");
								List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
								if (list != null && list.size() > 0) {
									if (isFirst) {
										listAll.addAll(list);
										isFirst = false;
									} else {
										listAll = (List<String>) CollectionUtils.union(list, listAll); // 取并集
									}
								}
							}
							processorDeptList.addAll(listAll);

						}
						// 角色写入
						if (!"".equals(nextRoles)) {
							String[] roleStr = nextRoles.split(",");
							List<String> listAll = new ArrayList<String>();
							boolean isFirst = true;
							for (String r : roleStr) {
								BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
								bpmnHqGroup.setId(r);
								bpmnHqGroup.setType("2");
								List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
								if (list != null && list.size() > 0) {
									if (isFirst) {
										listAll.addAll(list);
										isFirst = false;
									} else {
										listAll = (List<String>) CollectionUtils.union(list, listAll); // 取并集
									}
								}
							}
							processorRoleList.addAll(listAll);
						}
						// 找并集
						processorList = (List<String>) CollectionUtils.union(processorList, processorUserList);
						processorList = (List<String>) CollectionUtils.union(processorList, processorRoleList);
						processorList = (List<String>) CollectionUtils.union(processorList, processorDeptList);
					}
				}
			} else { // 不是部门或者角色，那就是用户，直接作为处理人
				// Ids that are not groups need no rule check and become processors as they are.
				processorList.add(userId);
			}

		}
		return processorList;
	}

	/**
	 * 根据流程定义id和taskKey获取下一步代办人
	 */
	@Override
	public String getCandidateUserByTaskKey(String ProcessDefinitionId, String taskKey, boolean hasSubprocess) {
		// Resolves without an instance, task, user or ticket; the hasSubprocess argument is not
		// forwarded, and false is passed instead.
		return getCandidateUserByTaskKeyAndUserId(ProcessDefinitionId, null, null, null, null, taskKey, false);
	}

	@Override
	public String getCandidateUserByProcessor(String processorStr, String processorExpression, String taskKey,
			boolean hasSubprocess) {

		// Runs with no process instance, so patching treats the rules as before-start, and type 4
		// rules resolve to nobody.
		return this.getCandidateUserByProcessor(processorStr, processorExpression, null, null, null, taskKey, null,
				hasSubprocess);
	}
}
