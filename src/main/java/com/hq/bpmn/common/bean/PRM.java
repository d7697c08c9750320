/*
 * Holds the workflow service's user-facing result texts as compile-time String constants. Failure
 * cases come in pairs: a code of the form BPM_ plus digits, and a Chinese message, both named
 * alike except for the _CODE suffix. After the last pair, success messages follow with no codes.
 * Being an interface with only constants, it has no state and no call order; callers read PRM.NAME
 * directly or implement the interface to use the bare names.
 */
package com.hq.bpmn.common.bean;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing. Because each value is a compile-time constant, the compiler copies it into every class
 * that reads it, and changing a string here needs those classes recompiled.
 */
public interface PRM {
	/**
	 * Pairing rule for the failure section: the message constant X goes with X_CODE, and this
	 * first pair reports that the workflow type has no matching process definition.
	 */
	public static final String BPMN_TYPE_WITH_NONE_DEF_CODE = "BPM_0000";
	public static final String BPMN_TYPE_WITH_NONE_DEF = "该流程类型无对应的流程定义";
	
	/**
	 * The message says the current user may not start a workflow. Its text ends with a space, so
	 * any exact string comparison against it must include that space.
	 */
	public static final String USER_WITH_NONE_STARTABLE_CODE = "BPM_0001";
	public static final String USER_WITH_NONE_STARTABLE = "当前用户无权限开启工作流 ";
	
	/**
	 * Raised when a process instance already exists for this ticket number under this workflow
	 * type; the next pair covers a type with no enabled process version.
	 */
	public static final String PROCESS_INST_EXISTED_CODE = "BPM_0002";
	public static final String PROCESS_INST_EXISTED = "该流程类型工单号已经创建流程实例";
	
	public static final String BPMN_TYPE_WITH_NONE_STARTED_DEF_CODE = "BPM_0003";
	public static final String BPMN_TYPE_WITH_NONE_STARTED_DEF = "该流程类型无启用流程版本";
	
	/**
	 * The next four pairs are null-parameter checks: userId, bpmnType, bpmnBatchTransition, and
	 * the ticket numbers for batch handling.
	 */
	public static final String PARAM_USER_ID_IS_NULL_CODE = "BPM_0004";
	public static final String PARAM_USER_ID_IS_NULL = "参数userId为空";
	
	public static final String PARAM_BPMN_TYPE_IS_NULL_CODE = "BPM_0005";
	public static final String PARAM_BPMN_TYPE_IS_NULL = "参数bpmnType为空";
	
	public static final String PARAM_BPMN_BATCH_TRANSITION_IS_NULL_CODE = "BPM_0006";
	public static final String PARAM_BPMN_BATCH_TRANSITION_IS_NULL = "参数bpmnBatchTransition为空";
	
	public static final String PARAM_BPMN_BATCH_TICKET_IS_NULL_CODE = "BPM_0007";
	public static final String PARAM_BPMN_BATCH_TICKET_IS_NULL = "批量处理工单号为空";
	
	/**
	 * The definition has no matching transition line; the next pair reports a process instance
	 * with no node that can be revoked.
	 */
	public static final String BPMN_DEF_WITH_NONE_BATCH_TRANSITION_CODE = "BPM_0008";
	public static final String BPMN_DEF_WITH_NONE_BATCH_TRANSITION = "流程定义无对应连接线";
	
	public static final String PROCESS_INST_WITH_NONE_REVOKE_TASK_CODE = "BPM_0009";
	public static final String PROCESS_INST_WITH_NONE_REVOKE_TASK = "流程实例无可撤销节点";
	
	/**
	 * From ten onward the codes are formed as BPM_000 plus two digits, so BPM_00010 is one
	 * character longer than BPM_0009. Compare codes as whole strings rather than by fixed width or
	 * position.
	 */
	public static final String PROCESS_INST_START_FALSE_CODE = "BPM_00010";
	public static final String PROCESS_INST_START_FALSE = "流程实例发布失败";
	
	/**
	 * Migration failed because the target node could not be found; the next two pairs report stop
	 * and delete failing for lack of a matching instance.
	 */
	public static final String PROCESS_INST_CHANGE_TO_DESINATION_FALSE_CODE = "BPM_00011";
	public static final String PROCESS_INST_CHANGE_TO_DESINATION_FALSE = "迁移失败：无法找到目标节点";
	
	public static final String PROCESS_INST_CANNOT_FIND_STOP_FALSE_CODE = "BPM_00012";
	public static final String PROCESS_INST_CANNOT_FIND_STOP_FALSE = "终止流程实例失败：无对应流程实例";
	
	public static final String PROCESS_INST_CANNOT_FIND_DELETE_FALSE_CODE = "BPM_00013";
	public static final String PROCESS_INST_CANNOT_FIND_DELETE_FALSE = "删除流程实例失败：无对应流程实例";
	
	/**
	 * Permission denials for handling, revoking and returning a process instance, in that order.
	 */
	public static final String PROCESS_INST_WITH_NONE_COMPLETEABLE_CODE = "BPM_00014";
	public static final String PROCESS_INST_WITH_NONE_COMPLETEABLE = "流程实例无处理权限";
	
	public static final String PROCESS_INST_WITH_NONE_REVOKEABLE_CODE = "BPM_00015";
	public static final String PROCESS_INST_WITH_NONE_REVOKEABLE = "流程实例无撤销权限";
	
	public static final String PROCESS_INST_WITH_NONE_RETURNABLE_CODE = "BPM_00016";
	public static final String PROCESS_INST_WITH_NONE_RETURNABLE = "流程实例无退回权限";
	
	/**
	 * The instance has no node it can be returned to.
	 */
	public static final String PROCESS_INST_WITH_NONE_RETURN_TASK_CODE = "BPM_00017";
	public static final String PROCESS_INST_WITH_NONE_RETURN_TASK = "流程实例无可退回节点";
	
	
	
	/**
	 * Reports deleting a task node that already exists in a process template.
	 */
	public static final String BPMN_DEF_WITH_DELETE_ALREADYEXISTS_USERTASK_CODE = "BPM_00020";
	public static final String BPMN_DEF_WITH_DELETE_ALREADYEXISTS_USERTASK = "删除流程模板已经存在的任务节点";
	
	/**
	 * The one-step-to-end completion path has three failure pairs: no candidate user or group set,
	 * no default flow set, and a wrongly set default flow.
	 */
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_CANDIDATE_CODE = "BPM_00021";
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_CANDIDATE = "一步到底没有设置候选人或者候选组";
	
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_DEFAULT_FLOW_CODE = "BPM_00022";
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_DEFAULT_FLOW = "一步到底任务没有设置默认连线";
	
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW_CODE = "BPM_00023";
	public static final String BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW = "一步到底任务默认连线设置错误";
	
	/**
	 * A countersign task has no participants; the next pair says the current user has no right to
	 * run the task.
	 */
	public static final String BPMN_COUNTERSIGN_WITH_NONE_PARTICIPANTS_CODE = "BPM_00024";
	public static final String BPMN_COUNTERSIGN_WITH_NONE_PARTICIPANTS = "会签任务没有参与人";
	
	public static final String BPMN_TASK_WITH_NONE_PRIVILEGE_CODE = "BPM_00025";
	public static final String BPMN_TASK_WITH_NONE_PRIVILEGE = "当前用户任务没有权限执行";
	
	/**
	 * The message text reports a failure to export a BPMN 2.0 XML standard file.
	 */
	public static final String BPMN_IMPORT_XML_WITH_BPMN_CODE = "BPM_00026";
	public static final String BPMN_IMPORT_XML_WITH_BPMN = "导出BPMN2.0XML标准文件失败";
	
	/**
	 * The target node has no handler; the next pair says the current process definition has no
	 * matching instance.
	 */
	public static final String BPMN_DESTINATION_NODE_WITH_NONE_PARTICIPANTS_CODE = "BPM_00027";
	public static final String BPMN_DESTINATION_NODE_WITH_NONE_PARTICIPANTS = "目标节点没有处理人";
	
	public static final String PROCESS_INST_CANNOT_FIND_CODE = "BPM_00028";
	public static final String PROCESS_INST_CANNOT_FIND = "当前流程定义无对应的流程实例";
	
	/**
	 * The workflow type has no deployed process template.
	 */
	public static final String BPMN_TYPE_WITH_NONE_DEPLOYED_DEF_CODE = "BPM_00029";
	public static final String BPMN_TYPE_WITH_NONE_DEPLOYED_DEF = "流程类型无部署的流程模板";
	
	/**
	 * No process instance could be found for the ticket number, so no permission data could be
	 * loaded.
	 */
	public static final String PROCESS_INST_INFO_IS_NULL_CODE = "BPM_00030";
	public static final String PROCESS_INST_INFO_IS_NULL = "根据工单号查询不到对应的流程实例，查询不到权限信息";
	
	public static final String NO_TASK_TO_SEND_INFO_TO_THIS_TASK_CODE = "BPM_00031";
	public static final String NO_TASK_TO_SEND_INFO_TO_THIS_TASK = "没有任务给该任务发送消息";
	
	public static final String THE_USER_IS_NOT_CANDIDATE_FOR_THIS_TASK_CODE = "BPM_00032";
	public static final String THE_USER_IS_NOT_CANDIDATE_FOR_THIS_TASK ="该用户不是此任务的候选人 ";

	/**
	 * The ticket is not yet finished; the next pair says the ticket has no history task records.
	 */
	public static final String THE_TICKTE_IS_NOT_FINISHED_CODE = "BPM_00033";
	public static final String THE_TICKTE_IS_NOT_FINISHED ="此工单还没有完结";
	
	public static final String HTE_TICKTE_HAVE_NO_HIS_TASK_CODE = "BPM_00034";
	public static final String HTE_TICKTE_HAVE_NO_HIS_TASK ="此工单没有历史任务记录信息";
	
	/**
	 * The definition has no running instances; the next pair reports an exception while executing
	 * SQL.
	 */
	public static final String PROCESS_DEF_HAVE_NO_RUN_INST_CODE = "BPM_00035";
	public static final String PROCESS_DEF_HAVE_NO_RUN_INST = "无运行的流程实例";
	
	public static final String EXEC_SQL_FAILURE_CODE = "BPM_00036";
	public static final String EXEC_SQL_FAILURE = "执行sql异常";
	
	/**
	 * No suspended process instance; the next pair says the query returned no data.
	 */
	public static final String PEND_PROCESS_INST_IS_NULL_CODE = "BPM_00037";
	public static final String PEND_PROCESS_INST_IS_NULL = "无挂起流程实例";
	
	public static final String QUERY_RESULT_IS_NULL_CODE = "BPM_00038";
	public static final String QUERY_RESULT_IS_NULL = "没有查询出数据";
	
	/**
	 * No process definition information; the next pair says no transition options were found.
	 */
	public static final String PROCESS_HAVE_NO_DEF_INFO_CODE = "BPM_00039";
	public static final String PROCESS_HAVE_NO_DEF_INFO = "无流程定义信息";
	
	public static final String PROCESS_TRAN_OPTIONS_IS_FAILURE_CODE = "BPM_00040";
	public static final String PROCESS_TRAN_OPTIONS_IS_FAILURE = "没有查到流程选项";
	
	/**
	 * A generic wrong-parameter message.
	 */
	public static final String PROCESS_INCOME_PARAM_ERROR_CODE = "BPM_00041";
	public static final String PROCESS_INCOME_PARAM_ERROR = "传参错误";
	
	/**
	 * Finishing is refused because there is no sub-process instance; the next pair reports failure
	 * to complete an inner countersign task.
	 */
	public static final String PROCESS_HAVA_NO_SUB_INST_CODE = "BPM_00042";
	public static final String PROCESS_HAVA_NO_SUB_INST = "没有子流程实例，不能办结";
	
	public static final String PROCESS_FINISH_INNER_COUNTERSIGN_FAILURE_CODE = "BPM_00043";
	public static final String PROCESS_FINISH_INNER_COUNTERSIGN_FAILURE = "完成内部会签任务失败";
	
	/**
	 * Adding a delegation failed; the next pair says the task instance was not found.
	 */
	public static final String PROCESS_ADD_DELEGATE_FAILURE_CODE = "BPM_00044";
	public static final String PROCESS_ADD_DELEGATE_FAILURE = "添加委托失败！";
	
	public static final String PROCESS_TASK_INST_IS_NULL_CODE = "BPM_00045";
	public static final String PROCESS_TASK_INST_IS_NULL = "任务实例未找到！";
	
	/**
	 * Reports an exception during code conversion.
	 */
	public static final String PROCESS_CODE_TRANS_ERROR_CODE = "BPM_00045";
	public static final String PROCESS_CODE_TRANS_ERROR = "编码转换异常！";
	
	/**
	 * Code-table lookups by code_type, and by code type, found no records.
	 */
	public static final String QUERY_HQ_TEMP_CODE_INFO_BY_CODE_TYPE_FAILURE_CODE = "BPM_00046";
	public static final String QUERY_HQ_TEMP_CODE_INFO_BY_CODE_TYPE_FAILURE = "根据code_type类型没有查询到代码表记录";
	
	public static final String QUERY_HQ_CODE_INFO_BY_CODE_TYPE_FAILURE_CODE = "BPM_00047";
	public static final String QUERY_HQ_CODE_INFO_BY_CODE_TYPE_FAILURE = "根据代码类型没有查询到代码表记录";
	
	/**
	 * Adding a code failed; the next pair covers updating one. The matching delete pair sits
	 * further down under BPM_00063.
	 */
	public static final String BPMN_ADD_HQ_CODE_FAILURE_CODE = "BPM_00048";
	public static final String BPMN_ADD_HQ_CODE_FAILURE = "编码添加失败!";
	
	public static final String BPMN_UPDATE_HQ_CODE_FAILURE_CODE = "BPM_00049";
	public static final String BPMN_UPDATE_HQ_CODE_FAILURE = "编码修改失败!";
	
	/**
	 * Start of the template validation pairs: the process id is empty, the category is empty, the
	 * process has no initiator, and the process has no nodes.
	 */
	public static final String BPMN_VALIDATOR_WITH_PROCESSID_NULL_CODE = "BPM_00050";
	public static final String BPMN_VALIDATOR_WITH_PROCESSID_NULL = "流程ID为空";
	
	public static final String BPMN_VALIDATOR_WITH_CATEGORY_NULL_CODE = "BPM_00051";
	public static final String BPMN_VALIDATOR_WITH_CATEGORY_NULL = "流程分类为空";
	
	public static final String BPMN_VALIDATOR_WITH_CANDIDATE_NULL_CODE = "BPM_00052";
	public static final String BPMN_VALIDATOR_WITH_CANDIDATE_NULL = "流程没有发起人";
	
	public static final String BPMN_VALIDATOR_WITH_FLOWELEMENTS_NULL_CODE = "BPM_00053";
	public static final String BPMN_VALIDATOR_WITH_FLOWELEMENTS_NULL = "流程没有任何节点";
	
	/**
	 * A user task has no candidate group or user, or its default flow is set wrongly.
	 */
	public static final String BPMN_VALIDATOR_WITH_USERTASK_CANDIDATE_NULL_CODE = "BPM_00054";
	public static final String BPMN_VALIDATOR_WITH_USERTASK_CANDIDATE_NULL = "任务节点没有设置候选组或者候选人";
	
	public static final String BPMN_VALIDATOR_WITH_USERTASK_DEFAULTFLOW_ERROR_CODE = "BPM_00055";
	public static final String BPMN_VALIDATOR_WITH_USERTASK_DEFAULTFLOW_ERROR = "默认连线设置错误";
	
	/**
	 * A process may have only one start node.
	 */
	public static final String BPMN_VALIDATOR_WITH_MORE_ONE_START_CODE = "BPM_00056";
	public static final String BPMN_VALIDATOR_WITH_MORE_ONE_START = "流程只能有一个开始节点";
	
	/**
	 * Every outgoing line of a gateway must carry a condition.
	 */
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_NOT_CONDITION_CODE = "BPM_00057";
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_NOT_CONDITION = "关口出线必须设置条件";
	
	/**
	 * On an exclusive gateway the default line must not carry a condition, while each non-default
	 * line, per the BPM_00059 pair below, must.
	 */
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_DEFAULT_FLOW__HAS_CONDITION_CODE = "BPM_00058";
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_DEFAULT_FLOW__HAS_CONDITION = "exclusivegateway关口默认的连线不能设置条件";
	
	/**
	 * The referenced sub-process is not defined or not deployed.
	 */
	public static final String PROCESS_DEF_SUBPROCESS_CANNOT_FIND_DEPLOY_CODE = "BPM_00060";
	public static final String PROCESS_DEF_SUBPROCESS_CANNOT_FIND_DEPLOY = "对应的子流程没有定义或部署";
	
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_NOT_DEFAULT_FLOW_NO_CONDITION_CODE = "BPM_00059";
	public static final String BPMN_VALIDATOR_WITH_EXCLUSIVEGATEWAY_NOT_DEFAULT_FLOW_NO_CONDITION = "exclusivegateway关口非默认的连线没有设置条件";
	
	/**
	 * The template is disabled, or the workflow type has no process definition.
	 */
	public static final String PROCESS_TEMP_DEF_IS_DISABLED_CODE = "BPM_00060";
	public static final String PROCESS_TEMP_DEF_IS_DISABLED = "模板处于禁用状态或该流程类型没有流程定义";
	
	/**
	 * No free-flow template exists; the next pair says the "choose candidate" option was not
	 * ticked.
	 */
	public static final String PROCESS_FREE_FLOW_TEMP_IS_NOT_EXIST_CODE = "BPM_00061";
	public static final String PROCESS_FREE_FLOW_TEMP_IS_NOT_EXIST = "没有自由流模板";
	
	public static final String PROCESS_TEMP_WHETHER_TO_SELECT_CANDIDATE_OPTION_IS_NOT_CHECKED_CODE = "BPM_00062";
	public static final String PROCESS_TEMP_WHETHER_TO_SELECT_CANDIDATE_OPTION_IS_NOT_CHECKED = "没有勾选是否选候选人";
	
	/**
	 * Deleting a code failed.
	 */
	public static final String BPMN_DELETE_HQ_CODE_FAILURE_CODE = "BPM_00063";
	public static final String BPMN_DELETE_HQ_CODE_FAILURE = "编码删除失败!";
	
	/**
	 * Person-allocation failures follow: lookup by code key, listing all, add, update, single and
	 * batch delete, and lookup by type id and name. The single and batch delete pairs carry the
	 * same message text.
	 */
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_CODE_TYPEID_FAILURE_CODE = "BPM_00064";
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_CODE_TYPEID_FAILURE = "根据代码键没有查询到人员配置信息";
	
	public static final String PROCESS_SELECT_ALL_PERSON_ALLOCATION_FAILURE_CODE = "BPM_00065";
	public static final String PROCESS_SELECT_ALL_PERSON_ALLOCATION_FAILURE = "查询人员配置全部信息失败";
	
	public static final String BPMN_ADD_PERSON_ALLOCATION_FAILURE_CODE = "BPM_00066";
	public static final String BPMN_ADD_PERSON_ALLOCATION_FAILURE = "添加人员配置信息失败";
	
	public static final String BPMN_UPDATE_PERSON_ALLOCATION_BY_ID_FAILURE_CODE = "BPM_00067";
	public static final String BPMN_UPDATE_PERSON_ALLOCATION_BY_ID_FAILURE = "修改人员配置信息失败";
	
	public static final String BPMN_DELETE_PERSON_ALLOCATION_BY_ID_FAILURE_CODE = "BPM_00068";
	public static final String BPMN_DELETE_PERSON_ALLOCATION_BY_ID_FAILURE = "删除人员配置信息失败";
	
	public static final String BPMN_BATCH_DELETE_PERSON_ALLOCATION_BY_ID_FAILURE_CODE = "BPM_00069";
	public static final String BPMN_BATCH_DELETE_PERSON_ALLOCATION_BY_ID_FAILURE = "删除人员配置信息失败";
	
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_TYPEID_AND_NAME_FAILURE_CODE = "BPM_00070";
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_TYPEID_AND_NAME_FAILURE = "没有对应值！";
	
	/**
	 * Adding, updating and deleting a custom button failed, in that order.
	 */
	public static final String BPMN_ADD_TEMP_CUSTOM_BUTTOM_FAILURE_CODE = "BPM_00071";
	public static final String BPMN_ADD_TEMP_CUSTOM_BUTTOM_FAILURE = "自定义按钮添加失败";
	
	public static final String BPMN_UPDATE_TEMP_CUSTOM_BUTTOM_BY_ID_FAILURE_CODE = "BPM_00072";
	public static final String BPMN_UPDATE_TEMP_CUSTOM_BUTTOM_BY_ID_FAILURE = "自定义按钮修改失败";
	
	public static final String BPMN_DELETE_TEMP_CUSTOM_BUTTOM_BY_ID_FAILURE_CODE = "BPM_00073";
	public static final String BPMN_DELETE_TEMP_CUSTOM_BUTTOM_BY_ID_FAILURE = "自定义按钮删除失败";
	
	/**
	 * The submitted content has no changes.
	 */
	public static final String BPMN_CONTENT_MAKE_NO_CHANGES_CODE = "BPM_00073";
	public static final String BPMN_CONTENT_MAKE_NO_CHANGES = "该内容没有任何修改!";
	
	/**
	 * Updating a template definition category failed; the next pair refuses to delete a category
	 * that still holds templates.
	 */
	public static final String BPMN_UPDATE_TEMP_DEF_TYPE_FAILURE_CODE = "BPM_00074";
	public static final String BPMN_UPDATE_TEMP_DEF_TYPE_FAILURE = "修改流程模版定义分类失败！";
	
	public static final String BPMN_DELETE_TEMP_DEF_TYPE_FAILURE_CODE = "BPM_00075";
	public static final String BPMN_DELETE_TEMP_DEF_TYPE_FAILURE = "此类型存在流程模板,不能删除！";
	
	/**
	 * Lookups by name and by category that found nothing. The success section reuses these checks
	 * with "already exists" texts.
	 */
	public static final String BPMN_QUERY_TEMP_NAME_BY_NAME_IS_NULL_CODE = "BPM_00076";
	public static final String BPMN_QUERY_TEMP_NAME_BY_NAME_IS_NULL = "查无此名称!";
	
	public static final String BPMN_QUERY_TEMP_CATEGORY_BY_CATEGORY_IS_NULL_CODE = "BPM_00077";
	public static final String BPMN_QUERY_TEMP_CATEGORY_BY_CATEGORY_IS_NULL = "查无此类型！";
	
	/**
	 * The user has no process they may start.
	 */
	public static final String PROCESS_INST_STARTED_BY_USERID_IS_NULL_CODE = "BPM_00078";
	public static final String PROCESS_INST_STARTED_BY_USERID_IS_NULL = "该用户没有可以发起的流程！";
	
	/**
	 * Plain add, update and delete failures; the last pair refuses a delete while the code table
	 * still holds matching values.
	 */
	public static final String BPMN_ADD_HQ_TEMP_CODE_FAILURE_CODE = "BPM_00079";
	public static final String BPMN_ADD_HQ_TEMP_CODE_FAILURE = "添加失败!";
	
	public static final String BPMN_UPDATE_HQ_TEMP_CODE_FAILURE_CODE = "BPM_00080";
	public static final String BPMN_UPDATE_HQ_TEMP_CODE_FAILURE = "修改失败!";
	
	public static final String BPMN_DELETE_HQ_TEMP_CODE_FAILURE_CODE = "BPM_00081";
	public static final String BPMN_DELETE_HQ_TEMP_CODE_FAILURE = "删除失败!";
	
	public static final String BPMN_DELETE_HQ_TEMP_CODE_FAILURE2_CODE = "BPM_00082";
	public static final String BPMN_DELETE_HQ_TEMP_CODE_FAILURE2 = "代码表有对应值，不能删除！";
	
	/**
	 * No group found, user query failed, and migration information for the instance is empty.
	 */
	public static final String PROCESS_QUERY_GROUP_IS_NULL_CODE = "BPM_00083";
	public static final String PROCESS_QUERY_GROUP_IS_NULL = "查询不到分组";
	
	public static final String QUERY_ALL_USER_FAILURE_CODE = "BPM_00084";
	public static final String QUERY_ALL_USER_FAILURE = "查询用户失败！";
	
	public static final String PROCESS_INST_TRANS_INFO_IS_NULL_CODE = "BPM_00085";
	public static final String PROCESS_INST_TRANS_INFO_IS_NULL = "流程实例迁移信息为空";
	
	/**
	 * No user found by user name.
	 */
	public static final String QUERY_USER_BY_UESER_NAME_IS_FAILURE_CODE = "BPM_00086";
	public static final String QUERY_USER_BY_UESER_NAME_IS_FAILURE = "查询不到用户";
	
	/**
	 * Deployment failed because the template definition does not exist.
	 */
	public static final String BPMN_PROCESS_TEMP_DEF_IS_NULL_CODE = "BPM_00087";
	public static final String BPMN_PROCESS_TEMP_DEF_IS_NULL = "部署失败，该流程定义模版不存在！";
	
	/**
	 * Templates that are deployed and enabled cannot be deleted; two pairs share this text under
	 * different codes, and the third pair is a plain delete failure.
	 */
	public static final String BPMN_DELETE_TEMP_IS_FAILURE_CODE = "BPM_00088";
	public static final String BPMN_DELETE_TEMP_IS_FAILURE = "已部署且开启的流程模板不能删除！";
	
	public static final String BPMN_DELETE_TEMP_IS_FAILURE2_CODE = "BPM_00089";
	public static final String BPMN_DELETE_TEMP_IS_FAILURE2 = "已部署且开启的流程模板不能删除！";
	
	public static final String BPMN_DELETE_TEMP_IS_FAILURE3_CODE = "BPM_00090";
	public static final String BPMN_DELETE_TEMP_IS_FAILURE3 = "删除失败！";
	
	/**
	 * The workflow type does not exist; the next pair says the type parameter passed in is empty.
	 */
	public static final String BPMN_TEMP_CATEGORY_IS_NULL_CODE = "BPM_00091";
	public static final String BPMN_TEMP_CATEGORY_IS_NULL = "该流程类型不存在!";
	
	public static final String BPMN_TEMP_CATEGORY_PARAM_IS_NULL_CODE = "BPM_00092";
	public static final String BPMN_TEMP_CATEGORY_PARAM_IS_NULL = "传入的参数流程类型为空";
	
	/**
	 * Template state-change rules: no change in state, undeployed templates cannot be enabled or
	 * disabled, and a template cannot go straight from enabled to disabled or from disabled to
	 * enabled.
	 */
	public static final String BPMN_TEMP_STATE_IS_NOT_CHANGED_CODE = "BPM_00093";
	public static final String BPMN_TEMP_STATE_IS_NOT_CHANGED = "无状态变化，请做其他操作编码";
	
	public static final String BPMN_TEMP_START_OR_FORBID_FAILURE_CODE = "BPM_00094";
	public static final String BPMN_TEMP_START_OR_FORBID_FAILURE = "未部署流程不能启用、禁用";
	
	public static final String BPMN_TEMP_FROM_START_TO_FORBID_FAILURE_CODE = "BPM_00095";
	public static final String BPMN_TEMP_FROM_START_TO_FORBID_FAILURE = "流程模板不能从启用直接变为禁用！";
	
	public static final String BPMN_TEMP_FROM_FORBID_TO_START_FAILURE_CODE = "BPM_00096";
	public static final String BPMN_TEMP_FROM_FORBID_TO_START_FAILURE = "流程模板不能从禁用直接变为启用！";
	
	/**
	 * A category that still holds templates cannot be deleted; the next pair reports a delete that
	 * failed because the parameter was empty.
	 */
	public static final String BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_FAILURE_CODE = "BPM_00097";
	public static final String BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_FAILURE = "此类型存在流程模板,不能删除！";
	
	public static final String BPMN_TEMP_CATEGORY_PARAM_IS_NULL2_CODE = "BPM_00098";
	public static final String BPMN_TEMP_CATEGORY_PARAM_IS_NULL2 = "删除失败，传入参数为空！";
	
	/**
	 * The process key must not be empty. This text begins with a leading space.
	 */
	public static final String BPMN_PRO_DEF_KEY_IS_NULL_CODE = "BPM_00099";
	public static final String BPMN_PRO_DEF_KEY_IS_NULL = " 流程主键不能为空!";
	
	/**
	 * The pending task is null; the next pair reports a wrong parameter when querying handled
	 * items.
	 */
	public static final String BPMN_WAITING_TASK_IS_NULL_CODE = "BPM_00100";
	public static final String BPMN_WAITING_TASK_IS_NULL = "待办任务为null";
	
	public static final String BPMN_QUERY_HISTORY_NODE_PARAM_CODE = "BPM_00101";
	public static final String BPMN_QUERY_HISTORY_NODE_PARAM = "查询曾经办传参错误";
	

	/**
	 * Success texts start here and have no codes. Several share identical text, such as query or
	 * delete succeeded, so the text alone does not tell which operation ran.
	 */
	public static final String ONESTEPCOMPLETEBPMNPROCESS_INST_COMPLETE_SUCCESS = "一步到底流程流转成功";
	public static final String PROCESS_INST_COMPLETE_SUCCESS = "流程实例流转成功";
	public static final String PROCESS_INST_FINISHED_SUCCESS = "流程实例办结成功";
	/**
	 * Successful countersign transition, revoke, return, delete, receive and publish of a process
	 * instance.
	 */
	public static final String COUNTERSIGN_INST_COMPLETE_SUCCESS = "会签实例流转成功";
	public static final String PROCESS_INST_REVOKE_SUCCESS = "流程实例撤销成功"; 
	public static final String PROCESS_INST_RETURN_SUCCESS = "流程实例退回成功"; 
	public static final String PROCESS_INST_DELETE_SUCCESS = "流程实例删除成功"; 
	public static final String PROCESS_INST_RECEIVE_SUCCESS = "接收成功";
	public static final String PROCESS_INST_START_SUCCESS = "流程实例发布成功";
	/**
	 * Save, save-as and deployment of a process definition succeeded.
	 */
	public static final String PROCESS_DEF_SAVE_SUCCESS = "保存成功";
	public static final String PROCESS_DEF_SAVE_AS_SUCCESS = "另存成功";
	public static final String PROCESS_DEF_DEPLOYMENT_SUCCESS = "部署成功";
	/**
	 * Free-flow outcomes: started, finished, and moved to the next node.
	 */
	public static final String FREE_FLOW_START_SUCCESS = "自由流程发起成功";
	public static final String FREE_FLOW_COMPLETE_SUCCESS = "自由流程结束";
	public static final String FREE_FLOW_COMPLETE_TO_NEXT_NODE_SUCCESS = "自由流程成功流向下个节点";
	/**
	 * The process has already ended; the later message covers a process that ends as soon as it is
	 * started.
	 */
	public static final String PROCESS_INST_IS_FINISHED = "流程已经结束"; 
	public static final String PROCESS_TRAN_OPTIONS_IS_SUCCESS = "流程迁移选项获取成功";
	public static final String PROCESS_INST_CREATE_OPTIONS_IS_SUCCESS = "创建流程实例选项获取成功";
	public static final String PROCESS_IS_END_AFTER_THE_PROCESS_IS_STARTED = "发起流程后就结束了该流程！";
	/**
	 * A sub-task was created or handled.
	 */
	public static final String PROCESS_INST_SUB_TASK_CREATE_SUCCESS = "子任务创建成功";
	public static final String PROCESS_INST_SUB_TASK_COMPLETE_SUCCESS = "处理子任务成功";
	/**
	 * Retrieving handled tasks by user, and retrieving the SQL for that query by user alone or by
	 * user and workflow type.
	 */
	public static final String SELECT_HIS_TASK_SUCCESS = "根据用户查询已办成功";
	public static final String SELECT_HIS_TASK_SQL_SUCCESS = "获取根据用户查询已办任务sql成功";
	public static final String SELECT_HIS_TASK_SQL_BY_USER_AND_BPMNTYPE_SUCCESS = "获取根据用户和工作流类型查询已办任务sql成功";
	/**
	 * Successful lookups of table info by process type, fields by table id, and code records by
	 * code type or code_type.
	 */
	public static final String QUERY_HQ_TABLE_INFO_BY_TEMP_TYPE_SUCCESS = "通过流程类型查询表信息成功";
	public static final String QUERY_FIELD_BY_TABLEID_SUCCESS = "根据表id查询表字段信息成功";
	public static final String QUERY_HQ_CODE_INFO_BY_CODE_TYPE_SUCCESS = "根据代码类型查询代码表记录成功";
	public static final String QUERY_HQ_TEM_CODE_INFO_BY_CODE_TYPE_SUCCESS = "根据code_type类型查询代码表记录成功";
	/**
	 * Variable pool by category, permission info, and previous-task comments were retrieved; the
	 * last line confirms handlers were set.
	 */
	public static final String QUERY_VARIBLES_BY_PDID_SUCCESS = "根据类别查询参数池成功";
	public static final String SELECT_PRIVI_INFO_SUCCESS = "查询权限信息成功"; 
	public static final String QUERY_PRE_TASK_COMMENT_SUCCESS = "获取评论成功";
	public static final String BPMN_VALIDATOR_USERTASK_CANDAIDATE_SUCCESS = "处理人设置成功！";
	
	/**
	 * A sub-process instance finished successfully.
	 */
	public static final String SUB_PROCESS_INST_COMPLETE_SUCCESS = "子流程实例办结成功！";
	/**
	 * These two constants hold identical text, reporting that all template-category records in the
	 * code table were queried.
	 */
	public static final String BPMN_SELECT_TEMP_TYPE_OF_HQ_CODE_SUCCESS = "查询所有的编码表中模版定义分类记录成功";
	public static final String BPMN_SELECT_TEMP_TYPE_OF_HQ_TEMP_CODE_SUCCESS = "查询所有的编码表中模版定义分类记录成功";
	
	/**
	 * Add, update and delete of a code succeeded; the next three lines are the shorter generic
	 * versions.
	 */
	public static final String BPMN_ADD_HQ_CODE_SUCCESS = "编码添加成功!";
	public static final String BPMN_UPDATE_HQ_CODE_SUCCESS = "编码修改成功!";
	public static final String BPMN_DELETE_HQ_CODE_SUCCESS = "编码删除成功!";
	
	
	public static final String BPMN_ADD_HQ_TEMP_CODE_SUCCESS = "添加成功!";
	public static final String BPMN_UPDATE_HQ_TEMP_CODE_SUCCESS = "修改成功!";
	public static final String BPMN_DELETE_HQ_TEMP_CODE_SUCCESS = "删除成功!"; 
	
	/**
	 * Person-allocation successes, mirroring the BPM_00064 to BPM_00070 failure pairs one for one.
	 */
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_CODE_TYPEID_SUCCESS = "查询成功！";
	
	public static final String PROCESS_SELECT_ALL_PERSON_ALLOCATION_SUCCESS = "查询成功！";
	
	public static final String BPMN_ADD_PERSON_ALLOCATION_SUCCESS = "添加成功！";
	
	public static final String BPMN_UPDATE_PERSON_ALLOCATION_BY_ID_SUCCESS = "修改成功！";
	
	public static final String BPMN_DELETE_PERSON_ALLOCATION_BY_ID_SUCCESS = "删除成功！";
	
	public static final String BPMN_BATCH_DELETE_PERSON_ALLOCATION_BY_ID_SUCCESS = "删除成功！";
	
	public static final String PROCESS_SELECT_PERSON_ALLOCATION_BY_TYPEID_AND_NAME_SUCCESS = "查询成功！";
	
	/**
	 * Custom-button successes, mirroring the BPM_00071 to BPM_00073 failures plus three queries.
	 */
	public static final String BPMN_SELECT_TEMP_CUSTOM_BUTTOM_BY_ID_SUCCESS = "查询成功！";
	
	public static final String BPMN_SELECT_TEMP_CUSTOM_BUTTOM_BY_BUTTON_TYPE_SUCCESS = "查询成功！";
	
	public static final String BPMN_SELECT_ALL_TEMP_CUSTOM_BUTTOM_BY_ID_SUCCESS = "查询成功！";
	
	public static final String BPMN_ADD_TEMP_CUSTOM_BUTTOM_SUCCESS = "添加成功！";
	
	public static final String BPMN_UPDATE_TEMP_CUSTOM_BUTTOM_BY_ID_SUCCESS = "修改成功！";
	
	public static final String BPMN_DELETE_TEMP_CUSTOM_BUTTOM_BY_ID_SUCCESS = "删除成功！";
	
	/**
	 * Template definition category queries and adding a category succeeded.
	 */
	public static final String BPMN_QUERY_ALL_TEMP_DEF_TYPE_SUCCESS = "查询成功！";
	
	public static final String BPMN_QUERY_TEMP_DEF_TYPE_BY_CATEGORY_SUCCESS = "查询成功！";
	
	public static final String BPMN_ADD_TEMP_DEF_TYPE_SUCCESS = "添加成功！";
	
	/**
	 * This success constant and the three after it report that a name, category, code name or code
	 * category already exists. Here finding a match is the outcome, the opposite of the not-found
	 * texts at BPM_00076 and BPM_00077.
	 */
	public static final String BPMN_QUERY_TEMP_NAME_BY_NAME_SUCCESS = "该名称已存在";
	
	public static final String BPMN_QUERY_TEMP_CATEGORY_BY_CATEGORY_SUCCESS = "该类型已存在";
	
	public static final String BPMN_QUERY_TEMP_NAME_BY_TEMP_CODE_NAME_SUCCESS = "代码名称已存在";
	
	public static final String BPMN_QUERY_TEMP_CATEGORY_BY_TEMP_CODE_CATEGORY_SUCCESS = "代码类型已存在";
	
	/**
	 * Updating and deleting a template definition category succeeded.
	 */
	public static final String BPMN_UPDATE_TEMP_DEF_TYPE_SUCCESS = "修改流程模版定义分类成功！";
	
	public static final String BPMN_DELETE_TEMP_DEF_TYPE_SUCCESS = "删除流程模版定义分类成功！";
	
	public static final String BPMN_QUERY_TEMP_DEF_EXCLUDE_TYPE_SUCCESS = "查询成功！";

	/**
	 * User queries, the process id lookup, the template count by type, and the group query
	 * succeeded.
	 */
	public static final String QUERY_ALL_USER_SUCCESS = "查询用户成功！";
	
	public static final String QUERY_USER_BY_UESER_NAME_SUCCESS = "查询用户成功！";
	
	public static final String QUERY_PROCESS_DEF_ID_SUCCESS = "查询流程Id信息成功";
	
	public static final String QUERY_COUNT_OF_TEMP_BY_TYPE_SUCCESS = "查询总数成功！";
	
	public static final String PROCESS_QUERY_GROUP_SUCCESS = "查询分组成功！";
	
	/**
	 * Template definitions were retrieved as a whole list, by parameter, or by type.
	 */
	public static final String QUERY_ALL_TEMP_DEF_SUCCESS = "获取成功！";
	
	public static final String QUERY_TEMP_DEF_BY_PARAM_SUCCESS = "获取成功！";
	
	public static final String QUERY_TEMP_DEF_BY_TYPE_SUCCESS = "获取成功！";
	
	/**
	 * Deleting a template succeeded; the next line is a generic confirmation for a version state
	 * change.
	 */
	public static final String BPMN_DELETE_TEMP_IS_SUCCESS = "删除流程模板成功！";
	
	public static final String BPMN_UPDATE_VERSION_STATE_SUCCESS = "操作成功！";
	
	public static final String BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_SUCCESS = "删除成功！";
	
	/**
	 * The template was modified on the server side.
	 */
	public static final String BPMN_TEMPLATEDEF_MODIFICATION_SUCCESS = "服务端模板修改成功！";

	
	
}
