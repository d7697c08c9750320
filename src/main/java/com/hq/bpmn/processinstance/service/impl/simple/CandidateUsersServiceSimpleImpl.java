/*
 * Works out who may act on a process task: candidate user ids, and in some paths group ids, for an
 * Activiti task node. A task's processor configuration is a JSON array of BpmnProcessor entries
 * stored with its task extension row. Entry points first write caller context into those entries.
 * getNodeProcessor then resolves each entry to ids through getProcessor and wraps each set in an
 * SQL subquery keyed "(orderNo)". It joins the subqueries by the node's processor expression with
 * intersect or union and runs the SQL through bpmnCodeDao. Other methods read group membership
 * from the engine's identity service; the only state is the injected collaborators, so calls need
 * no order.
 */
package com.hq.bpmn.processinstance.service.impl.simple;

import com.hq.bpmn.common.util.StringUtil;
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

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.task.TaskDefinition;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; the collaborators below are injected by field autowiring or
 * through the setters.
 */
@Service
public class CandidateUsersServiceSimpleImpl implements CandidateUsersService {

	/**
	 * Supplies the identity service for group membership and user names, and the repository
	 * service for process definitions.
	 */
	@Autowired
	private ProcessEngine processEngine;
	
	/**
	 * Reads the task extension row for a process definition id and task key; its processor JSON
	 * and processor expression drive candidate resolution.
	 */
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;//扩展标准表

	/**
	 * Group and user lookups: members of a department or role, groups of a user, and whether a
	 * user id exists.
	 */
	@Autowired
	private BpmnHqGroupDao bpmnHqGroupDao;

	/**
	 * Runs the generated SQL passed under the querySql key, and loads the personnel allocation
	 * rules used by getSeniorProcessor.
	 */
	@Autowired
	private BpmnCodeDao bpmnCodeDao;

	/**
	 * Reads a field of the business record identified by a ticket id, used for processor types 5_2
	 * and 5_4.
	 */
	@Autowired
	private BpmnTableService bpmnTableService;

	/**
	 * Setters let the same collaborators be wired without field autowiring, for example from XML
	 * configuration or in tests.
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

	public void setBpmnHqGroupDao(BpmnHqGroupDao bpmnHqGroupDao) {
		this.bpmnHqGroupDao = bpmnHqGroupDao;
	}

	public void setBpmnCodeDao(BpmnCodeDao bpmnCodeDao) {
		this.bpmnCodeDao = bpmnCodeDao;
	}

	public void setBpmnTableService(BpmnTableService bpmnTableService) {
		this.bpmnTableService = bpmnTableService;
	}

	//单引号转义，防止拼接SQL时被注入
	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote so the value stays inside the quoted SQL literal that callers
		// build: O'Neil becomes O''Neil and is wrapped as 'O''Neil'. A null input returns null,
		// which callers then concatenate as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 当审批人 为该节点提交人 以该意思来获得 下一审批人
	 *
	 * @param candidateUserIds
	 * @param candidateGroupIds
	 * @param variablesMap
	 * @param next
	 * @param userId
	 * @param processDefinitionId
	 */
	@Override
	public void retrieveCandidateUserAndGroup(List<String> candidateUserIds,
			List<String> candidateGroupIds, Map<String, Object> variablesMap,
			PvmActivity next, String userId, String processDefinitionId) {

		// Process variables take precedence: if either bpmnCandidateUsers or bpmnCandidateGroups
		// is present, the task definition and extension table are not consulted at all, even for
		// the kind that is missing.
		if (variablesMap.containsKey("bpmnCandidateUsers") || variablesMap.containsKey("bpmnCandidateGroups")) {
			if (variablesMap.containsKey("bpmnCandidateUsers")) {
				String candidateUserIdsStr = (String) variablesMap.get("bpmnCandidateUsers");
				// The variable must be a String; "u1,u2" adds u1 and u2. No trimming is done, so
				// "u1, u2" yields " u2" with its leading space.
				candidateUserIds.addAll(Arrays.asList(candidateUserIdsStr.split(",")));
			}
			if (variablesMap.containsKey("bpmnCandidateGroups")) {
				String candidateGroupIdsStr = (String) variablesMap.get("bpmnCandidateGroups");
				candidateGroupIds.addAll(Arrays.asList(candidateGroupIdsStr.split(",")));
			}
		} else {
			// Falls back to the node's own definition: the group expressions declared on the task
			// in the process model are added as their raw text, not evaluated.
			TaskDefinition td = (TaskDefinition) next.getProperty("taskDefinition");
			Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
			if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
				for (Expression expression : candidateGroupIdExpressions) {
					candidateGroupIds.add(expression.getExpressionText());
				}
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("processDefinitionId", processDefinitionId);
			// The next activity's id is the task key under which the extension row is stored.
			map.put("taskKey", next.getId());

			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);

			if (bpmnTaskExtend != null) {
				// Instance, previous task and ticket are passed as empty strings rather than null,
				// so getNodeProcessor's null checks on the instance id do not fire and types 5_1
				// and 5_5 keep their configured tableId.
				List<String> nodeProcessors = getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),"","",
						"",next.getId(),userId);
				if (nodeProcessors != null) {
					candidateUserIds.addAll(nodeProcessors);
				}
			}
		}
	}

	//将各个组人员的交集求出来
	@Override
	public List<String> queryGroupsIntersection(String... groups) {
		// Builds the list of users that belong to every given group: the first group's members
		// seed the list, and each later group narrows it.
		IdentityService identityService = this.processEngine.getIdentityService();
		UserQuery userQuery = identityService.createUserQuery();
		List<User> userList;
		List<String> users = new ArrayList();
		boolean first = true;
		for (String group : groups) {
			userQuery = identityService.createUserQuery();
			userList = userQuery.memberOfGroup(group).list();
			if (first) {
				for (User user : userList) {
					users.add(user.getId());
				}
				first = false;
			} else {
				List copyUsers = new ArrayList();
				for (User user : userList) {
					copyUsers.add(user.getId());
				}
				// Keeps only ids also in this group; for A={u1,u2,u3}, B={u2,u3}, C={u3,u4} the
				// list goes [u1,u2,u3], then [u2,u3], then [u3].
				users.retainAll(copyUsers);
			}
		}
		// An empty intersection, or a call with no groups, returns the single string "null"
		// instead of an empty list, so callers always receive at least one element.
		if (users.size() == 0) {
			users.add("null");
		}
		return users;
	}

	/**
	 * @Description:取得下一节点流程用户Id
	 * @param processorStr 流程处理人配置
	 * @param processorExpression 流程处理人逻辑
	 * @param hasSubprocess  判断流程定义下是否有子流程
	 */
	@Override
	public String getCandidateUserByProcessor(String processorStr,
											  String processorExpression, String processInstanceId,//流程实例Id
											  String userId,//用户Id
											  String taskId,//当前任务Id
											  String taskKey,//当前节任务Key
											  String ticketId,//流程业务表勿ticketId
											  boolean hasSubprocess) {
		// The result is the resolved ids joined by commas, or an empty string when none are found.
		StringBuffer candidateSb = new StringBuffer();
		try {
			List<BpmnProcessor> bpmnProcessorlist = new ArrayList();
			// With a null or empty configuration the list stays empty and is serialized below as
			// "[]"; getNodeProcessor then builds no subqueries and returns null, so this method
			// returns an empty string.
			if(processorStr!=null && !"".equals(processorStr)){
				bpmnProcessorlist = new ObjectMapper()
						.readValue(processorStr,
								TypeFactory
										.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
										}));
			}
			// Pre-pass that writes caller context into the entries: types 5_3 and 5_10 get the
			// caller as tableId with key currentStepUser, 5_1 gets tableId only when no instance
			// exists yet, and 5_6 and 5_7 get the caller as id.
			for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {
                //上一步处理人发起人
                if ("5_3".equals(bpmnProcessor.getType()) || "5_10".equals(bpmnProcessor.getType())) {
                    bpmnProcessor.setTableId(userId);
                    bpmnProcessor.setKey("currentStepUser");
                }

                //发起人
                if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
                    bpmnProcessor.setTableId(userId);
                    //starter为发起人组织机构结构中岗位Id
                }

                //发起人部门主管
                if ("5_5".equals(bpmnProcessor.getType()) && ( null == processInstanceId || hasSubprocess ) ) {
                    // Unlike the matching step in getNodeProcessor, type 5_5 is also rewritten
                    // when the definition has a subprocess, even for an existing instance. Because
                    // getNodeProcessor reads the rewritten JSON, this value survives its own
                    // checks.
                    bpmnProcessor.setTableId(userId);
                    bpmnProcessor.setKey("starter");
                }

                //自选人员 自选部门
                if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
                    bpmnProcessor.setId(userId);
                }
            }
			// Serializes the mutated entries back to JSON so the overrides reach getNodeProcessor,
			// which parses the string again.
			processorStr = JSONArray.fromObject(bpmnProcessorlist).toString();
		}catch(Exception e){
			// On a parse or serialization error the stack trace is printed and the original
			// configuration string is passed on unchanged.
			e.printStackTrace();
		}

		// taskId is passed as getNodeProcessor's previous task id, and userId as its current user.
		List<String> userList = getNodeProcessor(processorStr, processorExpression, processInstanceId, taskId, ticketId,taskKey,userId);
		if (null != userList) {
			// Joins without a trailing comma; [u1,u2,u3] gives "u1,u2,u3".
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
	 * @Description:取得下一节点流程用户Id
	 * @param  ProcessDefinitionId 流程定义Id
	 * @param  processInstanceId 流程实例Id
	 * @param taskId
	 * @param  userId 用户Id
	 * @param  ticketId
	 * @param  taskKey
	 * @param  hasSubprocess  判断流程定义下是否有子流程
	 */
	@Override
	public String getCandidateUserByTaskKeyAndUserId(
			String ProcessDefinitionId, String processInstanceId, String taskId,
			String userId, String ticketId, String taskKey,boolean hasSubprocess) {

		// Keys must match the parameter names used by the extension-table query.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("processDefinitionId", ProcessDefinitionId);
		map.put("taskKey", taskKey);
		BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
		// Returns an empty string when no extension row exists for the task key or its processor
		// configuration is null.
		String users="";
		if(null != bpmnTaskExtend&& bpmnTaskExtend.getProcessor()!=null)
		{
			users = getCandidateUserByProcessor(bpmnTaskExtend.getProcessor(),
					bpmnTaskExtend.getProcessorExpression(), processInstanceId,
					userId, taskId, taskKey, ticketId,hasSubprocess);
		}
		return users;
	}

	/**
	 * @Description:多个组的交集获取系审批人
	 * @param processor 配置的处理流程
	 * @param processorExpression为自定义的多个组交集的逻辑运算
	 */
	@Override
	public List<String> getNodeProcessor(String processor,
									  String processorExpression,
									  String processInstanceId,
									  String preTaskId,
									  String ticketId,
									  String taskKey,
									  String currentUserId) {
		// Stays null when the configuration is null or empty, or when parsing, resolution or the
		// query throws; callers treat null as no candidates.
		List<String> list = null;

		// An expression equal to this fixed literal is treated as if none was configured, so the
		// default intersection of all entries applies.
		if("行号必须写在小括号内……".equals(processorExpression))
			processorExpression = null;


		if (null != processor && !"".equals(processor)) {
			try {
				List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper()
						.readValue(
								processor,
								TypeFactory
										.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
										}));
				// A single entry takes a separate path that ignores processorExpression and, for
				// up to 1000 ids, also matches group ids.
				if (bpmnProcessorlist != null
						&& bpmnProcessorlist.size() == 1) {
					BpmnProcessor bpmnProcessor=bpmnProcessorlist.get(0);

					//上一步处理人发起人
					if ("5_3".equals(bpmnProcessor.getType())  || "5_10".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("currentStepUser");
					}
					//发起人
					if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
						bpmnProcessor.setTableId(currentUserId);
						//starter为发起人组织机构结构中岗位Id
					}
					//发起人部门主管
					if ("5_5".equals(bpmnProcessor.getType())&& null == processInstanceId) {

						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("starter");//筛选出申请人部门主管
					}
					//自选人员 自选部门
					if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setId(currentUserId);
					}

					// Holds one entry, keyed "(orderNo)", whose value is the full SQL for this
					// entry.
					Map<String,String> userMap1 = new HashMap<String,String>();
					List<String> userList = getProcessor(bpmnProcessor,
							processInstanceId, preTaskId, ticketId, taskKey);
					if (null != userList && userList.size() != 0) {
						// Lists larger than 1000 ids are split into chunks of at most 1000, each
						// with its own IN list, and the chunks are joined with union; the chunked
						// form matches user ids only.
						int scope =1000;
						StringBuffer sb = new StringBuffer();
						if(userList.size()>scope){//当人数大于1000的时候
							//结果集数目
							int resultSetNo=userList.size()%scope==0?userList.size()/scope:userList.size()/scope+1;
							for(int i=0;i<resultSetNo;i++){
								StringBuffer sb1 = new StringBuffer();
								for(int j=i*scope;j<(i+1)*scope;j++){
									// Only the last chunk can run past the end of the list; for
									// 2500 ids the third chunk covers indexes 2000 to 2499 and
									// stops when j reaches 2500.
									if(i==resultSetNo-1&&j==userList.size())//这里判断是为了处理 当count都相等union连接的结果集了语法错误
										break;
									// A comma goes before every id except the first of each chunk,
									// because each chunk starts at a multiple of 1000.
									if(j%scope!=0)
										sb1.append(",");
									String userId = userList.get(j);
									sb1.append("'" + escapeSqlLiteral(userId) + "'");
								}
								// union is placed between chunk subqueries, never before the first
								// one.
								if(i!=0)
									sb.append("union");
								sb.append(" (select id_ from act_id_user where id_ in (" + sb1.toString() + ") and status_='1' and state_='1' ) ");
							}
							userMap1.put("("+bpmnProcessor.getOrderNo()+")"," ( "+ sb + " ) ");
						}else {
							for (int i = 0; i < userList.size(); i++) {
								if (i != 0) {
									sb.append(",");
								}
								String userId = userList.get(i);
								sb.append("'" + escapeSqlLiteral(userId) + "'");
							}
							// Up to 1000 ids: the same IN list is matched against users whose
							// state_ and status_ are '1' and against group ids, so entries that
							// keep group ids for subprocess keys still return them.
							userMap1.put("("+bpmnProcessor.getOrderNo()+")",
									" (select id_ from act_id_user where id_ in (" + sb
											+ ") and state_='1' and status_='1' ) "
											+" union "
											+ "(select id_ from act_id_group where id_ in (" + sb
											+ "))");
						}
						Set<String> set = userMap1.keySet();
						if (set.size() == 0) {
							return null;
						}
						StringBuffer sb1 = new StringBuffer();
						List<String> userL = new ArrayList<String>(set);
						// Takes the one stored subquery as the whole SQL; any configured
						// expression is overwritten here.
						sb1.append(userMap1.get(userL.get(0)));
						processorExpression = sb1.toString();
						Map<String, String> queryParams = new HashMap<String, String>();
						queryParams.put("querySql", processorExpression);
						list = bpmnCodeDao.queryForList(queryParams);
						return list;
					}
					// When resolution found no ids, the empty list is returned directly without
					// querying.
					return userList;

				}
				// For an empty array or two or more entries, each entry's ids become one subquery
				// under "(orderNo)", and entries that share an orderNo overwrite each other. With
				// an empty array no subquery is built and null is returned below.
				Map<String,String> userMap = new HashMap<String,String>();
				for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {

					//上一步处理人发起人
					if ("5_3".equals(bpmnProcessor.getType())  || "5_10".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("currentStepUser");
					}

					//发起人
					if ("5_1".equals(bpmnProcessor.getType()) && null == processInstanceId) {
						bpmnProcessor.setTableId(currentUserId);
						//starter为发起人组织机构结构中岗位Id
					}

					//发起人部门主管
					if ("5_5".equals(bpmnProcessor.getType()) && null == processInstanceId) {
						bpmnProcessor.setTableId(currentUserId);
						bpmnProcessor.setKey("starter");//筛选出申请人部门主管
					}

					//自选人员 自选部门
					if ("5_6".equals(bpmnProcessor.getType()) || "5_7".equals(bpmnProcessor.getType())) {
						bpmnProcessor.setId(currentUserId);
					}

					List<String> userList = getProcessor(bpmnProcessor,
							processInstanceId, preTaskId, ticketId, taskKey);

					if (null != userList && userList.size() != 0) {
						StringBuffer sb = new StringBuffer();
						int flag = 1000;
						// Same ceiling as above: 1000 ids make one chunk, 1001 make two.
						int resultSetNo=userList.size()%flag==0?userList.size()/flag:userList.size()/flag+1;

						// One chunk gives a plain IN list over user ids whose status_ and state_
						// are '1'; group ids are not matched in this path.
						if(resultSetNo == 1){
							for (int i = 0; i < userList.size(); i++) {
								if (i != 0) {
									sb.append(",");
								}
								String userId = userList.get(i);
								sb.append("'" + escapeSqlLiteral(userId) + "'");
							}
							userMap.put("("+ bpmnProcessor.getOrderNo()+")",
									" (select id_ from act_id_user where id_ in (" + sb
											+ ") and status_='1' and state_='1' ) ");


						}else {
							//结果集数目
							for (int i = 0; i < resultSetNo; i++) {
								StringBuffer sb1 = new StringBuffer();
								for (int j = i * flag; j < (i + 1) * flag; j++) {
									if (i == resultSetNo - 1 && j == userList.size())//这里判断是为了处理 当count都相等union连接的结果集了语法错误
										break;
									if (j % flag != 0) {
										sb1.append(",");
									}
									String userId = userList.get(j);
									sb1.append("'" + escapeSqlLiteral(userId) + "'");

								}
								if (i != 0)
									sb.append("union");
								sb.append(" (select id_ from act_id_user where id_ in (" + sb1.toString() + ") and status_='1' and state_='1' ) ");
							}

							// The chunk union is wrapped in parentheses so it acts as one operand
							// when combined with other entries.
							userMap.put("("+ bpmnProcessor.getOrderNo()+")", " ( "+ sb + " ) ");
						}
					} else {
						// An entry that resolves to no ids still gets a subquery with a fixed
						// literal id, so its "(orderNo)" key is present for substitution and the
						// combined SQL keeps an operand in that position.
						userMap.put("("+ bpmnProcessor.getOrderNo()+")",//**hqbpmn**是一个不存在的id
								" (select id_ from act_id_user where id_ = '**hqbpmn**'  and status_='1' and state_='1') ");
					}// Status_ 为1 和0 用户一个状态为有效，另一个为禁用
				}
				Set<String> set = userMap.keySet();
				if (set.size() == 0) {
					return null;
				}

				// A configured expression refers to entries by their keys, for example "(1) and
				// (2) or (3)".
				if (null != processorExpression
						&& !"".equals(processorExpression)) {
					// and/or are rewritten before the subqueries are substituted, because the
					// subquery text itself contains "and" between its conditions, which must not
					// become intersect. The replace is plain text, so these letters are rewritten
					// wherever they occur in the expression.
					processorExpression = processorExpression.replace("and", "*and*");
					processorExpression = processorExpression.replace("or", " union ");
					for (String str : set) {
						// Each key is replaced by its subquery: "(1) and (2) or (3)" becomes "S1
						// *and* S2 union S3" before the marker turns into intersect below.
						processorExpression = processorExpression.replace(str,
								userMap.get(str));
					}
				} else {
					// Without an expression all entries are intersected, so a user must satisfy
					// every entry; the HashMap key order does not change an intersection.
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
				// Turns the marker into the SQL intersect operator once substitution is complete.
				processorExpression = processorExpression.replace("*and*", " intersect ");
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("querySql", processorExpression);
				// The assembled SQL goes to the DAO under querySql, and the DAO's list is returned
				// as is.
				list = bpmnCodeDao.queryForList(queryParams);
			} catch (Exception e) {
				// Errors are printed and swallowed, leaving the result null.
				e.printStackTrace();
			}
			return list;
		} else {
			return list;
		}
	}



	/**
	 * Variant of getNodeProcessor without the caller-context rewrites. A single entry returns its
	 * resolved ids directly with no SQL. For several entries, "or" is rewritten after the
	 * subqueries are substituted, and a&n&d serves as the intersection marker.
	 */
	public List<String> getNodeProcessor_buhaoyong(String processor,
										  String processorExpression,
										  String processInstanceId,
										  String preTaskId,
										  String ticketId,
										  String taskKey) {
		List<String> list = null;
		if (null != processor && !"".equals(processor)) {
			try {
				List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper()
						.readValue(
								processor,
								TypeFactory
										.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
										}));
				if (bpmnProcessorlist != null
						&& bpmnProcessorlist.size() == 1) {
					return getProcessor(bpmnProcessorlist.get(0),
							processInstanceId, preTaskId, ticketId, taskKey);
				}
				Map<String,String> userMap = new HashMap<String,String>();
				for (BpmnProcessor bpmnProcessor : bpmnProcessorlist) {
					List<String> userList = getProcessor(bpmnProcessor,
							processInstanceId, preTaskId, ticketId, taskKey);
					if (null == userList || userList.size() == 0) {
						// When an entry resolves to an empty list, one empty-string id is added so
						// its IN list has an element.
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
					userMap.put("("+bpmnProcessor.getOrderNo()+")",
							" (select id_ from act_id_user where id_ in ("
									+ sb + ") and state_='1' and status_='1' ) ");
				}

				Set<String> set = userMap.keySet();
				if (set.size() == 0) {
					return null;
				}

				if (null != processorExpression
						&& !"".equals(processorExpression)) {
					for (String str : set) {
						processorExpression = processorExpression.replace(str,
								userMap.get(str));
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
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("querySql", processorExpression);
				list = bpmnCodeDao.queryForList(queryParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * @Description:获取流程实体里的一个人或多个人
	 */
	private List<String> getProcessor(BpmnProcessor processor,
									  String processInstanceId, String preTaskId, String ticketId,String taskKey) {
		// Resolves one entry to a list of ids by its type code. The id field holds comma-separated
		// ids, and taskKey must be non-null for types 3, 1 and 2.
		List<String> userList = new ArrayList<String>();
		String type = processor.getType();
		String isUserOrGroupFlag ="";


		
		// Type 3 takes the configured ids as they are: "u1,u2" gives u1 and u2.
		if ("3".equals(type)) {// 指定人
			String[] processorIds = processor.getId().split(",");
			for (String p : processorIds) {
				userList.add(p);
			}
			if(taskKey.startsWith("subprocess")){
				isUserOrGroupFlag="isUser";
			}
		}else if("2".equals(type)|| "1".equals(type)){//指定岗位
			// Types 1 and 2 name groups of that type code. For ordinary task keys each group is
			// expanded to its users, while keys starting with subprocess keep the group ids
			// themselves.
			String[] processorIds = processor.getId().split(",");
			for (String p : processorIds) {
				if(!taskKey.startsWith("subprocess")){
					BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
					bpmnHqGroup.setId(p);
					bpmnHqGroup.setType(type);
					List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);
					userList.addAll(list);
				}else{
					userList.add(p);
					isUserOrGroupFlag ="isGroup";
				}
			}

		}else if ("5_2".equals(type) || "5_4".equals(type)) {// 与某节点相同的人
			// Types 5_2 and 5_4 read a comma-separated value from the business record: tableId and
			// key select the field, and ticketId selects the record. A null or empty value adds
			// nothing.
			String userId = bpmnTableService.getBpmnFiledValueByTicketId(
					processor.getTableId(), processor.getKey(), ticketId);// 从业务表里取某个元素(某一步的用户Id)
			if(userId!=null && !"".equals(userId)){
				for (int i = 0; i < userId.split(",").length; i++) {
					userList.add(userId.split(",")[i]);
				}
			}
			if ("5_4".equals(type)) {
				// For 5_4, the ids read are replaced by the senior processors found by
				// getSeniorProcessor, with the entry id as the rule type id.
				userList = getSeniorProcessor(userList, processor.getId());
			}
		} else if ("5_1".equals(type) || "5_5".equals(type) || "5_8".equals(type)
				|| "5_9".equals(type)) {
			// 与某节点相同的人，部门，角色
			System.out.println("与某点的用户，部门，角色；简版暂无");
		} else if ("5_3".equals(type) || "5_10".equals(type)) { //上一步处理人
			// These types, like 5_1, 5_5, 5_8 and 5_9 just above, only print a message and add no
			// ids, so the tableId and key set by callers have no effect here.
			System.out.println("与上一步的用户；简版暂无");
		} else if ("5_6".equals(type)) {// 自选人员
			// 5_6 and 5_7 look up ids from the user id that callers wrote into the entry's id
			// field.
			List<String> list=bpmnHqGroupDao.selectBpmnGroupByUserId(processor.getId());
			userList.addAll(list);
		} else if ("5_7".equals(type)) {// 自选部门
			List<String> list=bpmnHqGroupDao.selectBpmnOrgByUserId(processor.getId());
			userList.addAll(list);
		}
		//用set做了去重
		Set users = new HashSet(userList);
		return new ArrayList(users);
	}

	/**
	 * @Description:获取资深审批人、或负责人
	 */
	@Override
	public List<String> getSeniorProcessor(List<String> userList,
										   String id) {
		// Applies the personnel allocation rules of the given type id to each input user. A rule
		// whose previous-step conditions match the user contributes the users configured for its
		// next step. Results across all matching rules and users are merged with union.
		List<String> processorList = new ArrayList<String>();
		List<BpmnCodePersonnelAllocation> bpmnCodePersonnelAllocations =
				bpmnCodeDao.selectCodePersonnelAllocationByTypeId(id);
		for (String userId : userList) {
			// 根据用户Id取1，部门；2，角色
			List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>();// key；部门
			List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>();// key；角色
			// If the id is itself a group record, it counts on its own as a department (type 1) or
			// role (type 2); otherwise the groups the user belongs to are classified the same way.
			BpmnIdGroup bpmnIdGroup = bpmnHqGroupDao
					.selectBpmnGroupById(userId);
			if (null != bpmnIdGroup) {
				if ("1".equals(bpmnIdGroup.getType())) {
					deptList.add(bpmnIdGroup);
				} else if ("2".equals(bpmnIdGroup.getType())) {
					roleList.add(bpmnIdGroup);
				}
			} else {
				List<BpmnIdGroup> bpmnHqGroups = bpmnHqGroupDao
						.selectBpmnGroupByUser(userId);
				for (BpmnIdGroup bpmnHqGroup : bpmnHqGroups) {
					if ("1".equals(bpmnHqGroup.getType())) {
						deptList.add(bpmnHqGroup);
					} else if ("2".equals(bpmnHqGroup.getType())) {
						roleList.add(bpmnHqGroup);
					}
				}
			}

			for (BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation : bpmnCodePersonnelAllocations) {
				// bpmnCodePersonnelAllocation 配置的数据
				List<String> processorUserList = new ArrayList<String>();// value；用户
				List<String> processorRoleList = new ArrayList<String>();
				List<String> processorDeptList = new ArrayList<String>();
				// 起始用户
				String prevStep = bpmnCodePersonnelAllocation
						.getPrevStepExpression();
				JSONObject prevJson = null;
				try {
					// Only the first object of the previous-step JSON array is used; text that
					// does not parse makes this rule be skipped.
					prevJson = JSONArray.fromObject(prevStep).getJSONObject(0);
				} catch (Exception e) {
					prevJson = null;
				}
				if (prevJson != null) {// 取起始用户所在部门，角色
					String depts = prevJson.getString("dept");
					String roles = prevJson.getString("role");
					String users = prevJson.getString("user");
					boolean deptInclude = false;
					boolean roleInclude = false;
					boolean userInclude = false;
					// An empty dept, role or user condition matches anyone. A non-empty one needs
					// an overlap, so a rule with dept "d1,d2" matches a user in d2.
					if (!"".equals(depts)) {
						deptInclude = hasIncludeGroup(deptList, depts);//用户在不在配置的这个部门中
					} else {
						deptInclude = true;
					}
					if (!"".equals(roles)) {//用户在不在配置的这个角色中
						roleInclude = hasIncludeGroup(roleList, roles);
					} else {
						roleInclude = true;
					}
					if (!"".equals(users)) {
						if (Arrays.asList(users.split(",")).contains(userId)) {
							userInclude = true;
						}
					} else {
						userInclude = true;
					}

					// All three conditions must hold before the next-step configuration is read.
					if (deptInclude && roleInclude && userInclude) {
						String nextStep = bpmnCodePersonnelAllocation
								.getNextStepExpression();
						JSONObject nextJson = null;
						try {
							nextJson = JSONArray.fromObject(nextStep).getJSONObject(0);
						} catch (Exception e) {
							nextJson = null;
						}
						if (nextJson != null) {
							String nextDepts = nextJson.getString("dept");//这有可能是多个部门
							String nextRoles = nextJson.getString("role");
							String nextUsers = nextJson.getString("user");
							if (!"".equals(nextUsers)) {
								String[] userStr = nextUsers.split(",");
								for (String u : userStr) {
									// Listed next-step users are kept only if the group DAO counts
									// at least one record for that id.
									long count = bpmnHqGroupDao.queryUserCountByUserId(u);
									if (count > 0)
										processorUserList.add(u);
								}
							}
							if (!"".equals(nextDepts)) {
								String[] deptStr = nextDepts.split(",");
								List<String> listAll = new ArrayList<String>();
								boolean isFirst = true;
								for (String d : deptStr) {
									BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
									bpmnHqGroup.setId(d);
									bpmnHqGroup.setType("1");
									// Each listed department is expanded to its users. union keeps
									// each id at most as often as it occurs in either list, so a
									// user shared by two departments is not added twice.
									List<String> list = bpmnHqGroupDao.selectBpmnUsersByType(bpmnHqGroup);//获取deptId这个部门下的所有用户
									if (list != null && list.size() > 0) {
										if (isFirst) {
											listAll.addAll(list);
											isFirst = false;
										} else {
											listAll = (List<String>) CollectionUtils.union(
													list, listAll);
										}
									}
								}
								processorDeptList.addAll(listAll);
							}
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
											listAll = (List<String>) CollectionUtils.union(list, listAll);
										}
									}
								}
								processorRoleList.addAll(listAll);
							}
							// Merges this rule's users, role members and department members into
							// the running result; union of [u1,u2] and [u2,u3] gives u1, u2 and u3
							// once each.
							List<String> listTmp = (List<String>) CollectionUtils
									.union(processorList, processorUserList);
							processorList = listTmp;
							listTmp = (List<String>) CollectionUtils.union(
									processorList, processorRoleList);
							processorList = listTmp;
							listTmp = (List<String>) CollectionUtils.union(
									processorList, processorDeptList);
							processorList = listTmp;
						}
					}
				}
			}
		}
		return processorList;
	}

	/**
	 * True when any of the given groups has an id in the comma-separated list; an empty group list
	 * returns false.
	 */
	private boolean hasIncludeGroup(List<BpmnIdGroup> groupList, String groups) {
		for (BpmnIdGroup bpmnHqGroup : groupList) {
			if (Arrays.asList(groups.split(",")).contains(bpmnHqGroup.getId()))
				return true;
		}
		return false;
	}

	/**
	 * @Description:获取资深审批人、或负责人
	 */
	@Override
	public List<String> getSeniorProcessorForFreeBpmn(List<String> userList,
													  String id) {
		// Variant for free-form processes. An id that is not a group record is returned as is.
		// Rules are applied only to ids that are group records, and the rules are reloaded for
		// each one.
		List<String> processorList = new ArrayList<String>();
		for (String userId : userList) {
			List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>();
			List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>();
			BpmnIdGroup bpmnIdGroup = bpmnHqGroupDao
					.selectBpmnGroupById(userId);
			if (null != bpmnIdGroup) {
				if ("1".equals(bpmnIdGroup.getType())) {
					deptList.add(bpmnIdGroup);
				} else if ("2".equals(bpmnIdGroup.getType())) {
					roleList.add(bpmnIdGroup);
				}

				List<BpmnCodePersonnelAllocation> bpmnCodePersonnelAllocations = bpmnCodeDao
						.selectCodePersonnelAllocationByTypeId(id);
				for (BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation : bpmnCodePersonnelAllocations) {
					List<String> processorUserList = new ArrayList<String>();// 用户
					List<String> processorRoleList = new ArrayList<String>();// 角色
					List<String> processorDeptList = new ArrayList<String>();// 部门

					String prevStep = bpmnCodePersonnelAllocation
							.getPrevStepExpression(); // 起始用户

					// Unlike getSeniorProcessor, a previous-step or next-step value that does not
					// parse is not caught here, and the exception propagates to the caller.
					JSONObject prevJson = JSONArray.fromObject(prevStep).getJSONObject(0);
					// 取起始用户所在部门，角色
					String depts = prevJson.getString("dept");
					String roles = prevJson.getString("role");
					String users = prevJson.getString("user");
					boolean deptInclude = false;
					boolean roleInclude = false;
					boolean userInclude = false;
					if (!"".equals(depts)) {
						// deptList and roleList hold at most the one group record, so a condition
						// matches only when that group's own id is listed.
						deptInclude = hasIncludeGroup(deptList, depts);
					} else {
						deptInclude = true;
					}
					if (!"".equals(roles)) {
						roleInclude = hasIncludeGroup(roleList, roles);
					} else {
						roleInclude = true;
					}
					if (!"".equals(users)) {
						if (Arrays.asList(users.split(",")).contains(userId)) {
							userInclude = true;
						}
					} else {
						userInclude = true;
					}
					if (deptInclude && roleInclude && userInclude) {
						String nextStep = bpmnCodePersonnelAllocation
								.getNextStepExpression();

						JSONObject nextJson = JSONArray.fromObject(nextStep).getJSONObject(0);// 取下一步用户相关信息
						String nextDepts = nextJson.getString("dept");
						String nextRoles = nextJson.getString("role");
						String nextUsers = nextJson.getString("user");

						if (!"".equals(nextUsers)) {// 获取nextUsers
							String[] userStr = nextUsers.split(",");
							for (String u : userStr) {
								long count = bpmnHqGroupDao.queryUserCountByUserId(u);
								if (count > 0) {
									processorUserList.add(u);
								}
							}
						}

						if (!"".equals(nextDepts)) {// 根据nextDepts配置的内容获取下一步用户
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
										listAll = (List<String>) CollectionUtils.union(list, listAll);
									}
								}
							}
							processorDeptList.addAll(listAll);
						}

						if (!"".equals(nextRoles)) {
							String[] roleStr = nextRoles.split(",");
							List<String> listAll = new ArrayList<String>();
							boolean isFirst = true;
							for (String r : roleStr) {
								BpmnIdGroup bpmnHqGroup = new BpmnIdGroup();
								bpmnHqGroup.setId(r);
								bpmnHqGroup.setType("2");
								List<String> list = bpmnHqGroupDao
										.selectBpmnUsersByType(bpmnHqGroup);
								if (list != null && list.size() > 0) {
									if (isFirst) {
										listAll.addAll(list);
										isFirst = false;
									} else {
										listAll = (List<String>) CollectionUtils
												.union(list, listAll);
									}
								}
							}
							processorRoleList.addAll(listAll);
						}

						processorList = (List<String>) CollectionUtils.union(
								processorList, processorUserList);
						processorList = (List<String>) CollectionUtils.union(
								processorList, processorRoleList);
						processorList = (List<String>) CollectionUtils.union(
								processorList, processorDeptList);
					}
				}
			} else {
				// A plain user id is passed through unchanged.
				processorList.add(userId);
			}
		}
		return processorList;
	}

	//根据taskKey获取审批人
	@Override
	public String getCandidateUserByTaskKey(String ProcessDefinitionId, String taskKey,boolean hasSubprocess) {
		// Resolves the node's processor configuration with no instance, task, user or ticket;
		// hasSubprocess is not passed on, and false is used instead.
		String processInstanceId = null;
		String taskId = null;
		String userId = null;
		String ticketId = null;
		return getCandidateUserByTaskKeyAndUserId(ProcessDefinitionId,processInstanceId, taskId,
				userId, ticketId, taskKey,false);
	}
	
	@Override
	public String getCandidateUserByProcessor(String processorStr,
			String processorExpression, String taskKey,boolean hasSubprocess) {
		// Convenience overload with no instance, user, task or ticket; hasSubprocess is passed
		// through.
		String processInstanceId = null;
		String userId = null;
		String taskId = null;
		String ticketId = null;
		return getCandidateUserByProcessor(processorStr, processorExpression,
				processInstanceId, userId, taskId, taskKey, ticketId,hasSubprocess);
	}
	
	/**
	 * @Description:根据用户Id获取用户名称
	 */
	@Override
	public String getUserNameFromUserId(String userId) {
		// Returns the first-name field of the matching identity user, or null when no user
		// matches.
		String userName = null;
		UserQuery userQuery = this.processEngine.getIdentityService()
				.createUserQuery();
		if (userQuery != null) {
			User user = userQuery.userId(userId).singleResult();
			if (user != null) {
				userName = user.getFirstName();
			} else {
				System.out.println("user is null");
			}
		} else {
			System.out.println("userQuery is null");
		}
		return userName;
	}

	@Override
	public Set<String> getCandidateUserFromUserandGroup(String ticketId,
														boolean hasSubprocess, String processDefinitionId,
														String taskDefinitionKey) {
		// Combines users from the node's processor configuration, resolved with no instance
		// context, with members of the groups declared on the task in the process model; ticketId
		// is only printed.
		String candidateUsers = getCandidateUserByTaskKey(processDefinitionId,
				taskDefinitionKey,hasSubprocess);
		System.out.println("candidateUsers:" + candidateUsers);
		Set<String> userSet = getCandidateUersFromGroup(processDefinitionId,
				taskDefinitionKey,hasSubprocess);
		System.out.println("ticketId:" + ticketId);
		// The comma-joined result is split back into ids before it is merged into the set, which
		// removes duplicates between the two sources.
		List<String> candidateUsersList = StringUtil.strToList(candidateUsers,
				",");
		userSet.addAll(candidateUsersList);
		return userSet;
	}

	/**
	 * 根据流程定义Id获取该节点的所有人员
	 *
	 * @param processDefinitionId
	 * @param taskKey
	 */
	@Override
	public Set<String> getCandidateUersFromGroup(String processDefinitionId,
												 String taskKey,boolean hasSubprocess) {
		// Returns an empty set when the task declares no candidate groups.
		Set<String> userSet = new HashSet<String>();
		// The definition is cast to the engine's read-only model so the activity for the task key
		// can be found and its task definition read.
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) this.processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
		PvmActivity pvmActivity = processDefinitionEntity.findActivity(taskKey);
		//节点分配的用户角色
		TaskDefinition td = (TaskDefinition) pvmActivity.getProperty("taskDefinition");
		@SuppressWarnings("unchecked")
		Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
		if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
			@SuppressWarnings("unchecked")
			List<String> groupIdListTemp = (List<String>) CollectionUtils.collect(candidateGroupIdExpressions, new Transformer() {
				@Override
				public Object transform(Object arg0) {
					Expression g = (Expression) arg0;
					return g.getExpressionText();
				}
			});
			userSet = getUsersFromGroups(this.processEngine, groupIdListTemp);
		} else
			System.out.println("group is null:");
		return userSet;
	}

	private Set<String> getUsersFromGroups(ProcessEngine processEngine,
										   List<String> groupList) {
		// Unions the members of each group; duplicates across groups collapse in the set, and a
		// null or empty group list yields an empty set.
		Set<String> userSet = new HashSet<String>();
		if (groupList != null && groupList.size() > 0) {
			for (String groupId : groupList) {
				List<User> userList = processEngine.getIdentityService()
						.createUserQuery().memberOfGroup(groupId).list();
				if (userList != null && userList.size() > 0) {
					for (User user : userList) {
						userSet.add(user.getId());
					}
				}
			}
		}
		return userSet;
	}
}
