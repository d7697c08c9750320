/*
 * Completes, previews and starts Activiti workflow tasks in bulk for one user and one process
 * category (bpmnType). It also wraps DAO queries that return task lists or SQL text. Most batch
 * paths parse the JSON variable array into a name-to-value map and take the single definition left
 * by ActivitiHelper.filterProcessDefinitionQuery, called the filtered definition below. They load
 * that definition's batch-key lines and their user and group grants. Then, for each ticket
 * (business key), they choose an outgoing line with verifySequenceIdentityLink and
 * verifySequenceCondition. Some variants call taskService.complete; others write runtime and
 * history tables directly through the DAOs.
 */
package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;
import com.hq.bpmn.common.command.ChangeNumberOfSubProcessMultiInstanceCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.NativeUserQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.NativeTaskQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

    /**
     * Class logger; the batch methods in this class report timings and evaluation errors with
     * System.out rather than through it.
     */
    Logger logger = Logger.getLogger(InformationDeskServiceImpl.class);

    /**
     * Source of the repository, runtime, task, identity and history services; several methods cast
     * its repository and task services to the Impl classes to reach cached deployed definitions
     * and the command executor.
     */
    @Autowired
    protected ProcessEngine processEngine;
    
    /**
     * Reads one node's extension row by processDefinitionId and taskKey; its processor and
     * processorExpression are what CandidateUsersService.getNodeProcessor receives when next-node
     * candidates are computed.
     */
    @Autowired
    protected BpmnTaskExtendDao bpmnTaskExtendDao;
    
    /**
     * selectBpmnSequencesByIdAndBath returns a definition's line extensions whose batch setting
     * matches the requested key; only lines found there may be taken by a batch, and their
     * needComment and openPanel flags come from these rows.
     */
    @Autowired
    protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
    
    /**
     * Supplies the line buttons of a definition for queryBathCompleteSequence.
     */
    @Autowired
    protected BpmnCustomButtonDao bpmnCustomButtonDao;
    
    /**
     * Provides the pre- and post-completion hooks and the current-activity lookup used by the
     * private batchCompleteBpmnTask and queryTaskOutSequenceExtend.
     */
    @Autowired
    @Qualifier("processInstanceServiceImpl")
    private ProcessInstanceService processInstanceService;
    
    /**
     * Backs the waiting-task and history list queries, the SQL-text builders, and the raw bulk
     * inserts, updates and deletes used by batchcomplete.
     */
    @Autowired
    private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
    
    /**
     * Passed to ActivitiHelper.filterProcessDefinitionQuery, which narrows a category query to the
     * single definition the batch paths work against.
     */
    @Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;
    
    /**
     * Computes candidate users for a node, both for the next task after completion and for a
     * subprocess's multi-instance list.
     */
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    protected CandidateUsersService candidateUsersService;
    
    /**
     * Reads per-line grants (a user id or group id per sequence key) that must hold before a batch
     * may take a line.
     */
    @Autowired
    private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
    
    /**
     * Reads one field of a business table by key; verifySequenceCondition uses it to fill H___Q
     * variables before a condition is evaluated.
     */
    @Autowired
    protected BpmnTableService bpmnTableService;
    
    /**
     * Adds and removes candidate user and group links of runtime tasks in bulk.
     */
    @Autowired
   	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
    
    /**
     * Bulk updates and inserts on history and runtime rows (task, activity, instance, variable)
     * for the direct-write batch paths.
     */
    @Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
   	
   	/**
   	 * batchQueryRuTaskIdsByPiIds maps process instance ids to their current runtime task ids; the
   	 * same DAO inserts history identity links when instances are started in bulk.
   	 */
   	@Autowired
	protected BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
   	
   	/**
   	 * Bulk insert, update and delete of runtime execution rows keyed by process instance id.
   	 */
   	@Autowired
	protected BpmnActRuExecutionDao bpmnActRuExecutionDao;

    public void setBpmnTableService(BpmnTableService bpmnTableService) {
        this.bpmnTableService = bpmnTableService;
    }

    public BpmnSequenceIdentityLinkDao getBpmnSequenceIdentityLinkDao() {
        return bpmnSequenceIdentityLinkDao;
    }

    public void setBpmnSequenceIdentityLinkDao(BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao) {
        this.bpmnSequenceIdentityLinkDao = bpmnSequenceIdentityLinkDao;
    }

    public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
        this.bpmnTemplateDefDao = bpmnTemplateDefDao;
    }

    public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
        this.candidateUsersService = candidateUsersService;
    }

    public void setBpmnInfomationDeskServiceDao(BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao) {
        this.bpmnInfomationDeskServiceDao = bpmnInfomationDeskServiceDao;
    }
    
    public void setBpmnCustomButtonDao(
            BpmnCustomButtonDao bpmnCustomButtonDao) {
        this.bpmnCustomButtonDao = bpmnCustomButtonDao;
    }

    public void setBpmnSequenceExtendDao(BpmnSequenceExtendDao bpmnSequenceExtendDao) {
        this.bpmnSequenceExtendDao = bpmnSequenceExtendDao;
    }

    public void setProcessInstanceService(ProcessInstanceService processInstanceService) {
        this.processInstanceService = processInstanceService;
    }

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
        this.bpmnTaskExtendDao = bpmnTaskExtendDao;
    }

    public void setBpmnActRuIdentityLinkDao(
			BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao) {
		this.bpmnActRuIdentityLinkDao = bpmnActRuIdentityLinkDao;
	}

	public void setBpmnActHiProcinstDao(BpmnActHiProcinstDao bpmnActHiProcinstDao) {
		this.bpmnActHiProcinstDao = bpmnActHiProcinstDao;
	}

	public void setBpmnActIdentityLinkEntityDao(
			BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao) {
		this.bpmnActIdentityLinkEntityDao = bpmnActIdentityLinkEntityDao;
	}

	public void setBpmnActRuExecutionDao(
			BpmnActRuExecutionDao bpmnActRuExecutionDao) {
		this.bpmnActRuExecutionDao = bpmnActRuExecutionDao;
	}

	/**
	 * Applies one shared variable list to every comma-separated ticket and runs the private
	 * batchCompleteBpmnTask with isContainSuccessInfo false, so a successful ticket comes back
	 * with only its ticket id and success flag set.
	 */
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(
            BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
        List<TicketVariable> batchTicketVariables = null;
        // An absent, empty or literal "null" payload skips JSON parsing and leaves each ticket
        // mapped to a null variable list; otherwise the JSON array is bound to TicketVariable
        // beans.
        if (bpmnExecutionInfo.getVariable() != null&&bpmnExecutionInfo.getVariable().length()>0&&!bpmnExecutionInfo.getVariable().equals("null")) {
            JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
            TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            batchTicketVariables = Arrays.asList(array);
        }
        // 将List<TicketVariable>转换为Map<String, List<TicketVariable>>
        Map<String, List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
        // Duplicate ticket ids collapse into one map key, so a ticket listed twice is processed
        // once; every key points at the same list instance.
        for (String tiecket : bpmnExecutionInfo.getTicketId().split(",")) {
            ticketVariableMap.put(tiecket, batchTicketVariables);
        }
        return batchCompleteBpmnTask(bpmnExecutionInfo.getUserId(),
                bpmnExecutionInfo.getBpmnType(), ticketVariableMap, bpmnBatchTransition, false);
    }

    /**
     * Each BatchTicketVariable pairs a group of tickets with its own variables, so tickets in one
     * call can carry different variables. The private batchCompleteBpmnTask then runs with
     * isContainSuccessInfo true, and successful results also describe the next task.
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
            String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition) {
        // 将List<BatchTicketVariable>转换为Map<String, List<TicketVariable>>
        Map<String, List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
        // A ticket named in two groups keeps the variables of the later group, because put
        // replaces the earlier entry.
        for (BatchTicketVariable batchTicketVariable : batchTicketVariables) {
            for (String tiecket : batchTicketVariable.getTickets()) {
                ticketVariableMap.put(tiecket, batchTicketVariable.getTicketVariables());
            }
        }
        return batchCompleteBpmnTask(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
    }



	/**
	 * 批量审批通过； 优化
	 * 
	 * @param bpmnExecutionInfo
	 * @param bpmnBatchTransition
	 *            :可批量审批的transitionId(require)
	 * @param isReturnNextNodeInfo
	 *            :是否返回下一个节点的信息(require)
	 * @return ProcessResult<List<BpmnBatchCompleteResult>>
	 */
	@SuppressWarnings({ "unchecked" })
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_optimize(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {
		// Millisecond counters accumulated around each phase and printed to standard output at the
		// end; they do not influence which tasks are completed or what is returned.
		long yanzhengxianshangquanxian = 0;// 验证线上处理人权限耗时
		long yanzhengxianshangtiaojian = 0;// 验证线上条件耗时
		long geidaibanfuzhichuliren = 0;// 设置待办任务赋值处理人
		long wanchengdaibanrenwu = 0;// 完成待办任务耗时
		long chaxunxindaibanrenwu = 0;// 查询新待办任务耗时
		long xindaibanrenwutianjiachuliren = 0;// 获取新任务处理人和设置权限耗时
		long youhuahouxindaibanrenwutianjiachuliren = 0;// 获取新任务处理人和设置权限耗时
		long youhuahougeidaibanfuzhichuliren = 0;// 优化后延迟批量设置待办任务赋值处理人

		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>(); // 存放返回得数据对象
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();
		String jsonVariables = bpmnExecutionInfo.getVariable();
		// Key of the first definition in the category; the per-ticket task query filters by this
		// key, so tasks running on any deployed version of the process are found.
		String processDefinitionKey = "";
		// pde is the definition used for the ticket being handled; pdeOfDisableAndOldVersion
		// caches the last definition loaded for a task not on the filtered definition, together
		// with the two line lists declared below.
		ProcessDefinitionEntity pde = null;
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();
		// Request variables parsed from JSON; stays null when no payload was sent.
		List<TicketVariable> ticketVariableList = null;

		// One map holds the request variables for the whole batch and is passed to every
		// taskService.complete call. Entries added while handling one ticket, such as
		// bpmnTransitionId or a subprocess candidate list, remain for every ticket after it.
		Map<String, Object> variablesMap = new HashMap<String, Object>();// 外部传递过来的参数，存放到这里
		// 转换参数
		if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (ticketVariableList != null && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				// Variables are keyed by TicketVariable name, so a later entry with the same name
				// overwrites an earlier one.
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}

		// 参数准备完毕，下面开始操作activiti流程
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();

		ActivitiHelper activitiHelper = null;
		ProcessDefinitionQuery processDefinitionQueryByCategory = null;

		// 批量办理
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType).list();
		// This first query only proves the category has some deployed definition and yields the
		// process key; without one the call returns BPM_00029 before any task is read.
		if (pdList == null || pdList.size() == 0) {
			pr.setSuccess(false);
			pr.setCode("BPM_00029");
			pr.setMessage("流程类型无部署的流程模板");
			return pr;
		} else {
			processDefinitionKey = pdList.get(0).getKey();
		}
		// ActivitiHelper narrows a fresh category query using the template table; when no
		// definition remains the call returns BPM_00060.
		activitiHelper = new ActivitiHelper();
		processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		if (processDefinitionQueryByCategory.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// 找到启用并且版本最新的流程定义
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		// 启用且版本最新的流程模板(这个用缓存了)
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// The filtered definition came from singleResult, which in Activiti throws when more than
		// one definition matches. Its batch-key lines and line grants are loaded once, before the
		// loop, and reused for every ticket whose task runs on it.
		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao
				.selectBpmnSequencesByIdAndBath(sqlCondition);
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao
				.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());
		// Next-node candidate cache: filled for the first ticket that needs it and recomputed only
		// when the pair (pdId, nodeId) differs from the definition id and destination node of the
		// current ticket.
		List<String> candidateUserList = null;
		// One expression context and factory serve every condition check in this call; names bound
		// while checking one ticket stay bound for later tickets unless bound again.
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();

		String pdId = "";
		String nodeId = "";
		// Each entry is a one-key map from "definitionId:sequenceId" to a one-element list,
		// holding a new task id here and the candidate list in userIdsMapList; the second phase
		// regroups the entries by that key.
		List<Map<String, List<String>>> taskIdsMapList = new ArrayList<Map<String, List<String>>>(); // 任务id
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>(); // 人员
		// Distinct "definitionId:sequenceId" keys reached in this call; the second phase iterates
		// over them.
		Set<String> pdIdAndSequenceIdSet = new HashSet<String>(); // 分组后的pdIdAndSequenceId
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Ids of every task completed in this call; after the loop their history rows get userId
		// as assignee in bulk.
		List<String> oldTaskIdsList = new ArrayList<String>(); // 把所有需要将任务转成权签的id放到一块优化
		// Tickets are handled in request order; an id repeated in the request is handled again on
		// its second occurrence.
		for (String ticketId : ticketIds.split(",")) {
			// success stays true when a line is chosen and completed, and also when the ticket has
			// two or more waiting tasks, which are left untouched.
			boolean success = true;
			BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();
			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
			// Waiting tasks of this ticket, within the process key, on which userId is a
			// candidate.
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId)
					.processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();

			// a.批量审批时不会代办多个流程任务，若userId的待办任务多于1个，则不代办
			if (waitingTaskList.size() > 0) {
				// Only a ticket with exactly one candidate task moves. With two or more, no branch
				// sets success to false, so the ticket gets no result entry even when
				// isReturnNextNodeInfo is true.
				if (waitingTaskList.size() == 1) {
					Task waitingTask = waitingTaskList.get(0);
					// A task on the filtered definition reuses the lines and grants loaded before
					// the loop.
					if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) { // 待办任务的流程版本是最新的
						pde = pdeOfEnabledOrLatestVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
					} else {
						// 连续多条待办流程实例的流程模板版本一样时，沿用上一次的结果，而不用再到缓存查询流程模板实体对象
						if (pdeOfDisableAndOldVersion == null
								|| (pdeOfDisableAndOldVersion != null && !waitingTask.getProcessDefinitionId()
										.equals(pdeOfDisableAndOldVersion.getId()))) {
							// Reloaded only when the task's definition differs from the cached
							// one, so consecutive tickets on the same other version share one
							// lookup, while alternating versions reload each time.
							pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
									.getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());
							Map<String, String> sqlConditionTemp = new HashMap<String, String>();
							sqlConditionTemp.put("processDefinitionId",
									waitingTask.getProcessDefinitionId());
							sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
							sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao
									.selectBpmnSequencesByIdAndBath(sqlConditionTemp);
							sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao
									.selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
						}
						// 流程模板版本并非最新时，要用废弃或旧版本的流程模板
						pde = pdeOfDisableAndOldVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
					}

					// The task's activity in its own definition version; only its outgoing
					// transitions are considered.
					ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
					List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
					// For each outgoing transition, the first batch-key extension with the same
					// sequence key is kept; transitions without one are not candidates. E.g.
					// outgoing flow1 and flow2 with an extension only for flow2 leaves just flow2.
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
							if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
								waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition,
										sequenceExtendOfBatchTransition);
								break;
							}
						}
					}

					// 真正的流程跳转
					if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) { // 代办Task的connector中含有可批量审批的transition
						// sequenceId stays empty until a candidate passes both checks; an empty
						// value after the loop marks the ticket as failed.
						String sequenceId = "";// 根据人及线上的限制条件得到的审批通过时可走的分支transitionId
						// Candidates are tried in HashMap key order, not diagram order, so when
						// several lines qualify, the one taken depends on that order.
						Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
						Iterator<PvmTransition> iterator = keySet.iterator();
						while (iterator.hasNext()) {
							boolean verifySequenceIdentityLink = true;
							boolean verifySequenceCondition = true;
							PvmTransition outgoingTransition = iterator.next();
							// A null or empty conditionText means the line has no condition. The
							// candidate's id is stored as bpmnTransitionId in the shared map so a
							// condition can test which line it sits on; the value left after the
							// loop is the last candidate tried.
							String conditionText = (String) outgoingTransition.getProperty("conditionText");
							// 外部传进来的变量中添加当前线key值，方便条件查询
							variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

							// 验证连线的处理人权限
							if (sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0) {
								// Grants are checked only when the definition has any;
								// verifySequenceIdentityLink also returns true for a line with no
								// grant of its own.
								long s = System.currentTimeMillis();
								verifySequenceIdentityLink = verifySequenceIdentityLink(userId,
										outgoingTransition.getId(), sequenceIdentityByPdIdList);// 验证是否有处理权限
								long e = System.currentTimeMillis();
								yanzhengxianshangquanxian += (e - s);
							}

							// For a conditional line, the instance's runtime variables are fetched
							// and overlaid with the request variables, so a request value wins
							// over a stored value with the same name.
							if (conditionText != null && !"".equals(conditionText)) { // 有条件的连线
								Map<String, Object> variables = runtimeService
										.getVariables(waitingTask.getProcessInstanceId());
								variables.putAll(variablesMap);
								long s = System.currentTimeMillis();
								verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory,
										context, waitingTask.getProcessInstanceId(), ticketId, userId);
								long e = System.currentTimeMillis();
								yanzhengxianshangtiaojian += (e - s);
							}

							// 权限和条件都满足时，选中当前线
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								// A line is chosen only when both checks hold; each check defaults
								// to true when it is skipped.
								sequenceId = outgoingTransition.getId();
							}

							// Once a line is chosen, a bpmnComment request variable is added as a
							// comment on the old task if the line's extension requires comments,
							// and no further candidates are tried.
							if (!"".equals(sequenceId)) {// 在某条线上找到了符合条件的线
								BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo
										.get(outgoingTransition);
								if (bpmnSequenceExtend.isNeedComment()) { // 该线需要评论
									Set<String> variablesKeySet = variablesMap.keySet();
									Iterator<String> variables = variablesKeySet.iterator();
									while (variables.hasNext()) {
										String variableKey = variables.next();
										if ("bpmnComment".equals(variableKey)) {
											taskService.addComment(waitingTask.getId(), null,
													(String) variablesMap.get(variableKey));
											break;
										}
									}
								}
								// Leaves the candidate loop at the first passing line, whether or
								// not a comment was added.
								break;
							}
						}
						// A ticket whose candidate lines all fail leaves sequenceId empty and is
						// reported as failed instead of completed.
						if (!"".equals(sequenceId)) { // 如果线为空，则不执行
							// 处理原流程
							BpmnProcess bpmnProcess = new BpmnProcess();
							bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
							bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
							bpmnProcess.setTaskId(waitingTask.getId());

							// Resolves the chosen id back to its PVM transition to reach the
							// destination activity.
							PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);
							// 下一步节点
							ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();
							// subprocess(子流程)
							if (destinationPvmActivity.getId().startsWith("subprocess")) { // 当有子流程时，置入子流程 候选人变量；
								// A destination whose id starts with "subprocess" gets its
								// candidates as variable "<id>_subProcessList", split from the
								// comma-separated users returned by CandidateUsersService. E.g.
								// "u1,u2" for subprocess1 gives subprocess1_subProcessList = [u1,
								// u2].
								List<String> subprocessList = new ArrayList<String>();
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(),
										waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									subprocessList.add(userStr.split(",")[i]);
								}
								// Stored in the shared map, so tickets completed later in this
								// call carry this list as well.
								variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
							}

							// 待办赋值批量处理人--begin
							long sa = System.currentTimeMillis();
							// Only the task id is recorded here; the history assignee is written
							// for all collected ids after the loop.
							oldTaskIdsList.add(waitingTask.getId());

							long ea = System.currentTimeMillis();
							geidaibanfuzhichuliren += (ea - sa);

							// 完成代办任务
							long sc = System.currentTimeMillis();
							// Completes with the whole shared map, which the engine stores as
							// process variables and uses when leaving the activity.
							taskService.complete(waitingTask.getId(), variablesMap);
							long ec = System.currentTimeMillis();
							wanchengdaibanrenwu += (ec - sc);

							// 获取接下来的处理人
							// endEvent没有处理人，所以不需要此操作
							if (destinationPvmActivity.getId().startsWith("endevent")) {
								// An end destination needs no candidates; its key is still
								// recorded so the group loop below runs the history update for it.
								pdIdAndSequenceIdSet
										.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
							} else {
								// Candidates are computed for the first non-end destination, and
								// again only when the definition or destination node changes,
								// using this ticket's instance and task ids as context for
								// getNodeProcessor.
								if (null == candidateUserList) {
									pdId = waitingTask.getProcessDefinitionId();
									nodeId = destinationPvmActivity.getId();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", pdId);
									map.put("taskKey", nodeId);
									// Node extension of the destination; getNodeProcessor receives
									// its processor and processorExpression.
									BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									candidateUserList = candidateUsersService.getNodeProcessor(
											bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
											waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
											destinationPvmActivity.getId(), userId);
								} else if (!pdId.equals(waitingTask.getProcessDefinitionId())
										|| !nodeId.equals(destinationPvmActivity.getId())) {
									pdId = waitingTask.getProcessDefinitionId();
									nodeId = destinationPvmActivity.getId();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", pdId);
									map.put("taskKey", nodeId);
									BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									candidateUserList = candidateUsersService.getNodeProcessor(
											bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
											waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
											destinationPvmActivity.getId(), userId);
								}
								// 给候选人添加配置权并设置处理人
								if (null != candidateUserList) {
									// 查询新的待办任务
									long st = System.currentTimeMillis();
									// The new task is the first task found for this ticket on pdId
									// after completion; the query must return one, since get(0) on
									// an empty list throws.
									Task task = taskService.createTaskQuery().processDefinitionId(pdId)
											.processInstanceBusinessKey(ticketId).list().get(0);
									long et = System.currentTimeMillis();
									chaxunxindaibanrenwu += (et - st);

									List<String> taskIdList = new ArrayList<String>();
									taskIdList.add(task.getId());

									// Pairs this ticket's new task with the current candidates
									// under one key, e.g. "proc:2:501:flow3".
									Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
									Map<String, List<String>> userIdsMap = new HashMap<String, List<String>>();

									taskIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
											taskIdList);
									userIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
											candidateUserList);

									taskIdsMapList.add(taskIdsMap);
									userIdsMapList.add(userIdsMap);

								}
								// Records the group key for the second phase.
								pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
							}
							// 待办赋值批量处理人--end

							// 返回下一节点信息-begin
							if (isReturnNextNodeInfo) {
								// Next-node summary: an end destination reports taskKey
								// "endEvent", any other destination reports its id, name and
								// documentation.
								String taskKey = "";
								String message = "";
								//将返回结果分门别类,以便前段做出相应的处理
								if (destinationPvmActivity.getId().startsWith("endevent")) {
									taskKey = "endEvent";
									message = "流程已经结束！";
								} else {
									taskKey = destinationPvmActivity.getId();
									message = "流程正在运行中！";
								}
								completeResult.setTicketId(ticketId); // 流程实例id
								completeResult.setSuccess(true); // 结果：成功
								completeResult.setTaskKey(taskKey); // 活动节点key
								completeResult.setTaskName((String) destinationPvmActivity.getProperty("name")); // ActivityName
								completeResult
										.setDescription((String) destinationPvmActivity.getProperty("documentation")); // ActivityDescription
								completeResult.setMessage(message); // 任务信息
								batchCompleteResultList.add(completeResult);
							}
						} else {
							success = false;
						}
					} else {
						success = false;
					}
				}
			} else {
				success = false;
			}
			// Failed tickets are reported only when next-node info was requested; otherwise they
			// are left out of the result.
			if (!success && isReturnNextNodeInfo) {
				completeResult.setTicketId(ticketId); // 流程实例
				completeResult.setSuccess(false); // 结果：失败
				completeResult.setCode("BPM_00014"); // 编码：BPM_00014
				completeResult.setMessage("流程实例无处理权限"); // 失败信息：流程实例无处理权限
				batchCompleteResultList.add(completeResult);
			}
		}

		// Second phase, once per group key: apply candidates to the group's new tasks, then write
		// history assignees.
		Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;
		// 添加候选人 && 批量处理待办任务
		for (String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
			// New task ids of the tickets in this group.
			List<String> currentTaskIdsList = new ArrayList<String>();
			List<String> userList = new ArrayList<String>();
			final String pdIdAndSequenceIdTemp = pdIdAndSequenceId;
			// Keeps the entries whose single key equals the group key; each holds exactly one task
			// id, read with get(0).
			@SuppressWarnings("rawtypes")
			List<Map<String, List<String>>> taskIdsList = (List) CollectionUtils.select(taskIdsMapList,
					new Predicate() {
						public boolean evaluate(Object arg0) {
							boolean flag = false;
							@SuppressWarnings({ "unchecked" })
							Map<String, List<String>> map = (Map<String, List<String>>) arg0;
							for (String key : map.keySet()) {
								if (pdIdAndSequenceIdTemp.equals(key)) {
									flag = true;
								}
							}
							return flag;
						}
					});
			for (Map<String, List<String>> map : taskIdsList) {
				currentTaskIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());
			}
			// 给候选人添加配置权并设置处理人
			if (null != userIdsMapList && userIdsMapList.size() > 0) {
				@SuppressWarnings("rawtypes")
				List<Map<String, List<String>>> userIdsList = (List) CollectionUtils.select(userIdsMapList,
						new Predicate() {
							public boolean evaluate(Object arg0) {
								boolean flag = false;
								@SuppressWarnings({ "unchecked" })
								Map<String, List<String>> map = (Map<String, List<String>>) arg0;
								for (String key : map.keySet()) {
									if (pdIdAndSequenceIdTemp.equals(key)) {
										flag = true;
									}
								}
								return flag;
							}
						});
				if (!userIdsList.isEmpty()) {
					for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
						userList.add(userIdString);
					}
				}
				long etm = System.currentTimeMillis();
				// Inserts one candidate link per user per task; addCandidateUserToCurrentTaks
				// splits large products into chunks.
				addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
				long etc = System.currentTimeMillis();
				youhuahouxindaibanrenwutianjiachuliren += (etc - etm);
			}
			// The history update below runs once per group key and each time covers every task
			// completed in this call, not only the group's tasks.
			paramMap.put("assignee", userId);
			// 待办赋值批量处理人--begin
			long sa = System.currentTimeMillis();
			// updateHiTaskByTaskId and updateHiActByTaskId get at most 1000 ids per call: 2500 ids
			// are sent as 1000, 1000 and 500, while 1000 or fewer go in one call.
			if (oldTaskIdsList.size() > 1000) {
				List<List<String>> containerList = new ArrayList<List<String>>();
				int num = 1000;
				setCollectionCapacity(num, oldTaskIdsList, containerList);
				long st = System.currentTimeMillis();
				for (List<String> temp : containerList) {
					paramMap.put("taskIdList", temp);
					bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
					bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				}
				long sm = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren += (sm - st);
			} else {
				paramMap.put("taskIdList", oldTaskIdsList);
				long aaa = System.currentTimeMillis();
				bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
				bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				long bbb = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren += (bbb - aaa);
			}
			long ea = System.currentTimeMillis();
			geidaibanfuzhichuliren += (ea - sa);
		}
		// Timing summary goes to standard output.
		System.out.println("========================================================================");
		System.out.println("验证线上处理人权限，耗时： " + yanzhengxianshangquanxian + " 毫秒！");
		System.out.println("验证线上条件，耗时： " + yanzhengxianshangtiaojian + " 毫秒！");
		System.out.println("优化后待办任务赋值处理人，耗时： " + youhuahougeidaibanfuzhichuliren + " 毫秒！");
		System.out.println("完成待办任务，耗时： " + wanchengdaibanrenwu + " 毫秒！");
		System.out.println("获取新的待办任务，耗时： " + chaxunxindaibanrenwu + " 毫秒！");
		System.out.println("优化后新待办任务添加候选人权限，耗时： " + youhuahouxindaibanrenwutianjiachuliren + " 毫秒！");
		System.out.println("========================================================================");
		// The call reports success even when every ticket failed; per-ticket outcomes are in the
		// list.
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}

	/**
	 * 批量完成符合指定审批键值的任务（优化方法）
	 */
	@SuppressWarnings("unchecked")
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_optimize1(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo){
		// Body of batchCompleteBpmnTaskWithNextTask(BpmnExecutionInfo, String). It follows the
		// ticket loop of batchCompleteBpmnTask_optimize but records process instance ids instead
		// of new task ids. bpmnCandidateUsers and bpmnCandidateGroups request variables can
		// replace the configured candidates, and candidate groups are added as well as users.
		// These counters only feed the printed timing summary.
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
		
		// pde is the definition for the current ticket; pdeOfDisableAndOldVersion caches the last
		// definition loaded for a task off the filtered one, so runs of tickets on the same
		// version share one lookup.
		ProcessDefinitionEntity pde = null,// 当前任务使用的流程定义
								pdeOfDisableAndOldVersion = null;// 当前流程定义的禁用版本或老版本
		
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>(),//关联某线且参数包含当前线批量完成的扩展属性
								 sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();//【流程定义的禁用版本或老版本】关联某线且参数包含当前线批量完成的扩展属性
		
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>(),//当前流程定义的线上处理人
									   sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();//【流程定义的禁用版本或老版本】当前流程定义的线上处理人
		
		List<TicketVariable> ticketVariableList = null;//业务对象变量
		Map<String, Object> variablesMap = new HashMap<String, Object>();// 流程变量MAP
		// The batch key becomes a process variable so conditions and later steps can read
		// bathCompleteVariable; a request variable of the same name replaces it, since request
		// values are added afterwards.
		variablesMap.put("bathCompleteVariable", bpmnBatchTransition);// 流程判断线
		// 将业务对象变量集合放入流程变量MAP
		if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (ticketVariableList != null && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		
		// Any deployed definition in the category is enough here; its key lets the task query find
		// tickets on every version. None returns BPM_00029.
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
		// The template filter leaves the definition the batch works against; none left returns
		// BPM_00060.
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
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();// 当前流程定义的最新版生效版本的最新版
		// Cached parsed definition; singleResult above throws in Activiti if the filter left more
		// than one.
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());// 当前流程定义的最新版生效版本的最新版
		
		// 查询【流程定义的生效版本或最新版】关联某线且参数包含当前线批量完成的扩展属性
		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		// Loaded once and reused for every ticket whose task runs on the filtered definition.
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);//【流程定义的生效版本或最新版】关联某线且参数包含当前线批量完成的扩展属性
		// 查询当前流程定义线上处理人权限
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());//【流程定义的生效版本或最新版】当前流程定义的线上处理人
		
		// 流程跳转所需变量定义
		List<String> candidateUserList = null;// 下级节点处理人候选用户
		
		// Shared expression context and factory for all condition checks of this call.
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();
		
		// pdId and nodeId record which definition and destination the cached candidateUserList was
		// computed for.
		String pdId = "";// 当前处理的流程定义
		String nodeId = "";// 当前处理的节点Id
		
		// Per-ticket one-key maps from "definitionId:sequenceId" to the ticket's instance id; the
		// second phase resolves these instance ids to new runtime task ids in bulk.
		List<Map<String, List<String>>> piIdsMapList = new ArrayList<Map<String, List<String>>>();//所有流程实例id数组
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>();//下一节点候选人
		Set<String> pdIdAndSequenceIdSet = new HashSet<String>();//[流程部署id:Sequence线编号]set
		
		Map<String, Object> paramMap = new HashMap<String, Object>();//sql参数
		
		// Completed task ids; their history rows get userId as assignee after the loop.
		List<String> oldTaskIdsList = new ArrayList<String>();//已处理的任务id集合(老任务)
		// 遍历任务编号进行处理
		for (String ticketId : ticketIds.split(",")) {
			// With two or more waiting tasks the ticket keeps success true and gets no result
			// entry.
			boolean success = true;
			BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();// 当前任务处理结果对象
			
			// 使用审批键值查询对应的线键值树，搜索键值相符的线组成Map集合，便于遍历寻找
			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
			
			/* （分步骤验证流程处理权限，遍历当前任务的出线，查询是否有相同的线键值扩展属性，有则将其添加到Map集合中，有一个就退出循环，没有则表示不能走此流程继续向下走） */
			// 1.验证流程处理权限
			// 查询指定用户id和任务编号的[等待中(还能处理)待办]流程任务集合
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
			
			// No candidate task means the user cannot act on this ticket.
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
						// Reload only when the task's definition differs from the cached one.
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
					List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();// 查询当前审批节点的出线
					// Keeps, per outgoing transition, the first batch-key extension with the same
					// sequence key.
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
							if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
								waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition, sequenceExtendOfBatchTransition);
								break;
							}
						}
					}
					
					// A task with no outgoing batch-key line fails the ticket.
					if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) {
						String sequenceId = "";// 被使用的线Id
						
						// Candidate lines are tried in HashMap key order.
						Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
						// Label used by break top in the comment branch to leave the candidate
						// loop directly; a plain break reaches the same point.
						top:
						for (Iterator<PvmTransition> iterator = keySet.iterator(); iterator.hasNext();) {
							// 线上处理人权限验证
							boolean verifySequenceIdentityLink = true;
							// 条件验证是否成功
							// 流程条件不存在时，认为是无条件执行该线的操作
							boolean verifySequenceCondition = true;
							
							PvmTransition outgoingTransition = iterator.next();
							// A null or empty conditionText means the line has no condition, so
							// verifySequenceCondition stays true.
							String conditionText = (String)outgoingTransition.getProperty("conditionText");
							// 将当前流程需要执行的线id放入流程实例中存储
							variablesMap.put("bpmnTransitionId", outgoingTransition.getId());
							// 流程出线处理人验证
							if (sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0) {
								long s = System.currentTimeMillis();
								// Grant check against this definition's line grants; a line with
								// no grants passes.
								verifySequenceIdentityLink = this.verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								long e = System.currentTimeMillis();
								yanzhengxianshangquanxian+=(e-s);
							}
							// 条件验证
							if (conditionText != null && !"".equals(conditionText)) {
								// Runtime variables of the instance overlaid with the request map,
								// request values winning on equal names.
								Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
								variables.putAll(variablesMap);
								long s = System.currentTimeMillis();
								verifySequenceCondition = this.verifySequenceCondition(conditionText, variables, factory, context, waitingTask.getProcessInstanceId(), ticketId, userId);
								long e = System.currentTimeMillis();
								yanzhengxianshangtiaojian+=(e-s);
							}
							// Chooses the candidate when both checks pass.
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								sequenceId = outgoingTransition.getId();
							}
							
							// After a choice, the comment is added if the line's extension asks
							// for one, and the candidate loop ends.
							if (!"".equals(sequenceId)) {// 找到要离开的线
								BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo.get(outgoingTransition);
								
								if(bpmnSequenceExtend.isNeedComment()){
									// 获取批量处理意见
									Set<String> variablesKeySet = variablesMap.keySet();
									String variableKey = "";
									// Scans for the bpmnComment key; its value is added as a
									// comment on the old task.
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
						
						// Only a chosen line leads to completion; otherwise the ticket is reported
						// as failed.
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
								// Subprocess destination: its candidates go into the shared map as
								// "<destinationId>_subProcessList", split from the comma-separated
								// user string.
								List<String> subprocessList = new ArrayList<String>();
								String userStr = this.candidateUsersService.getCandidateUserByTaskKeyAndUserId(waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(), waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									subprocessList.add(userStr.split(",")[i]);
								}
								variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
							}
							// 变量新增关联后已处理的的任务，遍历完成后更新流程实例的任务处理人
							long sa = System.currentTimeMillis();
							// Task id recorded for the history assignee update after the loop.
							oldTaskIdsList.add(waitingTask.getId());
							long ea = System.currentTimeMillis();
							geidaibanfuzhichuliren+=(ea-sa);
							
							// 执行完成任务
							long sc = System.currentTimeMillis();
							// Completes with the shared map, which includes bathCompleteVariable
							// and any subprocess lists added earlier in the call.
							taskService.complete(waitingTask.getId(), variablesMap);
							long ec = System.currentTimeMillis();
							wanchengdaibanrenwu+=(ec-sc);
							
							// Non-end destinations compute or reuse candidates; end destinations
							// only record their group key.
							if(!destinationPvmActivity.getId().startsWith("endevent")){// 保存下一节点，不是结束节点时才进行设置处理人
								if (candidateUserList == null) {
									//当存在变量流程处理人和审批人时，不需要更新下一节点处理人
									if(!variablesMap.containsKey("bpmnCandidateUsers") && !variablesMap.containsKey("bpmnCandidateGroups")){
										// Configured processors are looked up only when the
										// request supplies neither bpmnCandidateUsers nor
										// bpmnCandidateGroups. With either present and nothing
										// cached, candidateUserList stays null and the request
										// values are applied in the second phase.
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
									// Recomputes when the definition or destination differs from
									// the cached pair; with the same pair the earlier list is
									// reused even though it was computed for another instance.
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
								// Records the instance id and the candidate list under the group
								// key.
								if(candidateUserList != null){
									long st = System.currentTimeMillis();
									//添加下一节点待办任务候选人
									String processInstanceId = waitingTask.getProcessInstanceId();
									long et = System.currentTimeMillis();
									chaxunxindaibanrenwu+=(et-st);
									List<String> piIdList = new ArrayList<String>();
									piIdList.add(processInstanceId);
									
									Map<String, List<String>> piIdsMap = new HashMap<String, List<String>>();
									Map<String, List<String>> userIdsMap = new HashMap<String, List<String>>();
									piIdsMap.put(waitingTask.getProcessDefinitionId()+":"+sequenceId, piIdList);
									userIdsMap.put(waitingTask.getProcessDefinitionId()+":"+sequenceId, candidateUserList);
									piIdsMapList.add(piIdsMap);
									userIdsMapList.add(userIdsMap);
								}else{
									// Request-supplied candidates with no cached list: only the
									// instance id is recorded, so the second phase still finds the
									// new task and gives it the supplied users or groups.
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
								
								// Group key recorded whether or not candidates were found.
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
				// Failure entries are built only when next-node info is requested.
				completeResult.setTicketId(ticketId);// 任务编号
				completeResult.setSuccess(false);// 处理情况
				completeResult.setCode("BPM_00014");// 流程实例无处理权限
				completeResult.setMessage("流程实例无处理权限");
				
				batchCompleteResultList.add(completeResult);
				continue;
			}
		}
		
		// Second phase, once per distinct group key.
		Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;
		for (String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
			List<String> currentTaskIdsList = new ArrayList<String>();//当前待办任务id集合
			List<String> currentpiIdsList = new ArrayList<String>();//当前流程定义id与节点对应的processInstanceId集合
			List<String> userList = new ArrayList<String>();//待办任务候选人
			List<String> groupList = new ArrayList<String>();//待办任务候选组
			
			//查询当前流程定义id：sequence线编号相同的piIdsMapList
			String pdIdAndSequenceIdTemp = pdIdAndSequenceId;
			// Entries whose single key equals the group key; each holds one instance id.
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
				// Fewer than 1000 instance ids are resolved to runtime task ids in one query; 1000
				// or more go in chunks of 1000, e.g. 2300 ids as 1000, 1000 and 300.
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
				// The enclosing test is true unless both bpmnCandidateUsers and
				// bpmnCandidateGroups were supplied; then the first matching entry's candidates
				// become the user list, which the loop below may still replace.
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
				if(!userIdsList.isEmpty()){
					for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
						userList.add(userIdString);
					}
				}
			}
			
			// Each non-empty bpmnCandidateUsers or bpmnCandidateGroups value clears the existing
			// candidate links of every new task in the group and becomes the comma-split user or
			// group list. E.g. bpmnCandidateUsers="a,b" gives [a, b]; an empty value changes
			// nothing.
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
			// Inserts user links, then group links; each helper inserts nothing for an empty list.
			this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			this.addCandidateGroupToCurrentTaks(groupList, currentTaskIdsList);
			long etc = System.currentTimeMillis();
			youhuahouxindaibanrenwutianjiachuliren+=(etc-etm);
			
			//给历史流程候选人赋值
			paramMap.put("assignee", userId);
			
			long sa = System.currentTimeMillis();
			// History assignee update over all completed tasks of the call, repeated once per
			// group key; more than 1000 ids are sent in chunks of 1000.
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
		System.out.println("========================================================================");
		System.out.println("验证线上处理人权限，耗时： "+yanzhengxianshangquanxian+" 毫秒！");
		System.out.println("验证线上条件，耗时： "+yanzhengxianshangtiaojian+" 毫秒！");
		System.out.println("优化后待办任务赋值处理人，耗时： "+youhuahougeidaibanfuzhichuliren+" 毫秒！");
		System.out.println("完成待办任务，耗时： "+wanchengdaibanrenwu+" 毫秒！");
		System.out.println("获取新的待办任务，耗时： "+chaxunxindaibanrenwu+" 毫秒！");
		System.out.println("优化后新待办任务添加候选人权限，耗时： "+youhuahouxindaibanrenwutianjiachuliren+" 毫秒！");
		System.out.println("========================================================================");
		// Success is reported even when every ticket failed; details are per ticket.
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}

	// 批量将人员添加到多个任务上
	private void addCandidateUserToCurrentTaks(List<String> userList,
			List<String> currentTaskIdsList) {
		// Rows inserted per call are about users × tasks. Above 2000, the task ids are sent in
		// chunks of 2000 / users, at least 1. E.g. 300 users and 10 tasks: 3000 > 2000, chunk size 6, so two
		// calls with 6 and 4 tasks (1800 and 1200 rows). A null or empty user list inserts
		// nothing.
		int constantScope = 2000;
		// Nothing is inserted for a null or empty user list. With users but no task ids the
		// product is 0, so one call is still made with an empty task list. Every chunk call reuses
		// the same user list.
		if (userList != null && userList.size() > 0) {
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();

			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
			// 人员数*任务数大于常数时, 将currentTaskIdsList
			// 按照常数/人员的个数的大小拆分后分批添加
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				int section = Math.max(1, constantScope / userListSize);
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
		// Same rule as the user variant, with groups: group count times task count above 2000
		// splits the task ids into chunks of max(1, 2000 / groups). E.g. 5 groups and 1000 tasks
		// give 5000 > 2000 and chunks of 400, so calls with 400, 400 and 200 tasks.
		int constantScope = 2000;
		if (groupList != null && groupList.size() > 0) {
			int userListSize = groupList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();

			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				int section = Math.max(1, constantScope / userListSize);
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
		// Chunk count is the ceiling of source size over chunk size: 7 items with size 3 give 3
		// chunks, [0..2], [3..5] and [6]. size must be positive, or the modulo throws; an empty
		// source gives 0 chunks and adds nothing.
		int resultNo = (sourceCollection.size() % size == 0) ? (sourceCollection
				.size() / size) : (sourceCollection.size() / size + 1);

		// When one chunk suffices, the source list itself is added rather than a copy.
		if (resultNo == 1) {
			targetCollection.add(sourceCollection);
		}
		else {
			for (int i = 0; i < resultNo; i++) {
				List<String> collectionTemp = new ArrayList<String>();
				// Copies indices i*size to (i+1)*size-1, stopping after the last source index so
				// the final chunk can be short.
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

	private <T> void setCollectionCapacitySet(int size, Set<T> sourceCollection,
			List<List<T>> targetCollection) {
		// The set is copied into a list first, so chunks follow the set's iteration order, which
		// for a HashSet is not insertion order. Chunking is otherwise as for lists: 600 maps with
		// size 256 give 256, 256 and 88.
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

	private <T> void setCollectionCapacity(int size, List<T> sourceCollection,
			List<List<T>> targetCollection) {
		// Generic list version used by the completion paths; a single-chunk result is the caller's
		// own list, so later changes to the source show in that chunk.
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
		// Starts true and turns false at the first grant for lineId, so a line with no grants is
		// open to every user, while a line with grants needs a proven match.
		boolean result = true;
		String groupIdInStr = "";
		List<String> groupIds = new ArrayList<String>();
		for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdList) {
			if (!lineId.equals(bpmnSequenceIdentityLink.getSequenceKey())) {
				continue;
			}

			result = false;
			// A grant naming this user settles the check at once.
			if (userId != null
					&& userId.equals(bpmnSequenceIdentityLink.getUserId())) {
				result = true;
				break;
			}

			// Group grants become numbered placeholders for one membership query. E.g. grants g1
			// and g2 give "#{groupId0},#{groupId1}," and groupIds [g1, g2].
			if (bpmnSequenceIdentityLink.getGroupId() != null) {
				// 组编号以绑定参数传入
				groupIdInStr += "#{groupId" + groupIds.size() + "},";
				groupIds.add(bpmnSequenceIdentityLink.getGroupId());
			}
		}

		// The membership query runs only when no user grant matched and at least one group grant
		// exists; a line whose grants all name other users stays false.
		if (result == false && !("".equals(groupIdInStr))) {
			// Drops the trailing comma and builds a count over ACT_ID_MEMBERSHIP for the user in
			// any of the groups; the statement goes in as the "sql" parameter and the ids as the
			// named parameters its placeholders refer to.
			String groupIdIn = groupIdInStr.substring(0, groupIdInStr.length() - 1);
			String sql = "SELECT count(idm.user_id_) FROM ACT_ID_MEMBERSHIP IDM WHERE IDM.GROUP_ID_ IN ("
					+ groupIdIn + ") AND IDM.USER_ID_ = #{userId}";
			IdentityService identityService = processEngine.getIdentityService();
			NativeUserQuery query = identityService.createNativeUserQuery()
					.parameter("sql", sql).parameter("userId", String.valueOf(userId));
			// Binds groupId0 to groupIdN in the same order the placeholders were numbered.
			for (int i = 0; i < groupIds.size(); i++) {
				query.parameter("groupId" + i, groupIds.get(i));
			}
			// Any membership row grants the line.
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
		// Binds every variable into the shared context as a JUEL value expression, a null value as
		// an empty string. Names containing H___Q and bpmnTransitionId are bound only as written;
		// other names also get lower- and upper-case aliases, e.g. Amount with 5 becomes Amount,
		// amount and AMOUNT.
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

		// Evaluates the whole condition as a boolean; evaluation errors propagate to the caller.
		ValueExpression e = factory.createValueExpression(context, conditionText,
				boolean.class);
		return (Boolean) e.getValue(context);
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
		// Services are fetched per call; with a non-null piId, values found here are also written
		// to the running instance as process variables.
		RuntimeService runtimeService = this.processEngine.getRuntimeService();
		IdentityService identityService = this.processEngine.getIdentityService();
		// flag marks an unmet role or department requirement; when true the method returns false
		// after binding, without evaluating the expression.
		boolean flag = false;
		if (conditionText.contains("prevTransactorRole")
				|| conditionText.contains("prevTransactorDept")) {
			// A condition naming prevTransactorRole or prevTransactorDept needs a group of the
			// user whose id occurs in the condition text. The first such group of type "2" fills
			// prevTransactorRole, of type "1" prevTransactorDept, and clears flag; the id test is
			// a substring test on the text.
			List<Group> prevGroupList = identityService.createGroupQuery()
					.groupMember(userId).list();// 获取人员身份信息
			flag = true;
			for (Group group : prevGroupList) {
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
		// Splits on the words and/or with spaces around them, to find the parts that read
		// business-table values; parts joined by && or || stay in one piece.
		String[] conditionParts = conditionText.split(" and | or ");

		// 含H___Q的表达式从业务表中取值放入变量
		for (int i = 0; i < conditionParts.length; i++) {
			if (!"".equals(conditionParts[i].trim())) {
				String express = conditionParts[i].trim();

				// A part holding H___Q reads one business-table field. Split on H___Q, 3 pieces
				// give table and field, keyed by the ticket id; 4 pieces add a leading variable
				// whose value becomes the key; 5 pieces add a business table name before that
				// variable.
				if (express.indexOf("H___Q") > -1) {
					String[] expressArray = conditionParts[i].trim().split("H___Q");
					String tablePart = null;
					String fieldPart = null;
					String whereCondition = ticketId;
					String busField = null;
					String busTableName = null;

					// E.g. "${orderH___QamountH___Q > 100" splits into "${order", "amount" and " >
					// 100": table order, field amount, key ticketId, stored as
					// orderH___QamountH___Q.
					if (expressArray.length == 3) {
						tablePart = expressArray[0];
						fieldPart = expressArray[1];
					}
					else if (expressArray.length == 4) {
						tablePart = expressArray[1];
						fieldPart = expressArray[2];
						busField = expressArray[0].replace("$", "").replace("{", "")
								.replace("!", "").replace("(", "").replace(")", "");
						// The key variable is looked up upper-case first, then lower-case; when
						// both are absent the method prints a message and returns false.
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

					// Strips the $, {, !, ( and ) characters that the expression syntax leaves on
					// the table piece.
					String tableName = tablePart.replace("$", "").replace("{", "")
							.replace("!", "").replace("(", "").replace(")", "");
					String fieldName = fieldPart;

					// Reads the field value for the chosen key through BpmnTableService.
					String bpmnFiledValueByTicketId = bpmnTableService
							.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);

					// The 3-piece form stores the value under the short "table H___Q field H___Q"
					// name, the 4- and 5-piece forms under the full prefixed name.
					if (expressArray.length == 3) {
						variables.put(tableName + "H___Q" + fieldName + "H___Q",
								bpmnFiledValueByTicketId);
						// With a piId the value is also saved on the instance under the same name,
						// so later reads of the instance's variables include it.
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
		// Same binding as the four-argument overload, now including the H___Q values and
		// prev-transactor ids added above.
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

		// The expression is parsed before flag is tested, so a malformed condition still throws
		// here even when the role or department requirement already failed.
		ValueExpression e = factory.createValueExpression(context, conditionText,
				boolean.class);
		if (flag) {
			return false;
		}

		// Evaluation errors are printed and count as false.
		boolean result = false;
		try {
			result = (Boolean) e.getValue(context);
		}
		catch (Exception e1) {
			String message = e1.getMessage();
			System.out.println("流转异常信息为：" + message);
		}
		return result;
	}


    /**
     * 信息台批量处理任务
     * @param userId 当前登录人
     * @param bpmnType 工单类型(流程类型)
     * @param ticketVariableMap key工单号 value环境变量集合
     * @param bpmnBatchTransition 批量处理标识key
     * @param isContainSuccessInfo 是否需要批量处理成功的任务信息(false时,结果集成功的任务只包含工单信息)
     * @return 批量处理结果
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String userId, String bpmnType, 
    		Map<String, List<TicketVariable>> ticketVariableMap, String bpmnBatchTransition, boolean isContainSuccessInfo)  {
    	// Collects the result entries: failures for tickets with no waiting task first, then one
    	// entry per waiting task in query order.
    	List<BpmnBatchCompleteResult> list = new ArrayList<>();
    	//进行参数校验
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketVariableMap, bpmnBatchTransition);
    	// The result of validateParam is also reused as this call's result object.
    	if(!pr.isSuccess()){
    		return pr;
    	}
    	//验证是否有可处理流程图
    	//取出当前bpmnType的最新部署版本
    	ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService().createProcessDefinitionQuery().
        processDefinitionCategory(bpmnType);
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
    	// No definition left by the template filter returns BPM_00060; singleResult then needs
    	// exactly one, and a null result returns BPM_0003.
    	if(processDefinitionQuery.count()<1){
    		pr.setCode("BPM_00060");
    		pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
    		pr.setSuccess(false);
    		return pr;
    	}
        ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
        if (processDefinition == null) {
        	pr.setCode("BPM_0003");
    		pr.setMessage("该流程类型无启用流程版本");
    		pr.setSuccess(false);
    		return pr;
		}
        //查询N条线的环境变量
        Map<String,String> seqparam =new HashMap<>();
        seqparam.put("processDefinitionId", processDefinition.getId());
        seqparam.put("bathCompleteVariable", bpmnBatchTransition);
        // Batch-key lines of the filtered definition only; tasks on other versions are matched
        // against them by sequence key. No such line returns BPM_0008.
        List<BpmnSequenceExtend> bpmnSequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(seqparam);
        if(bpmnSequenceExtends.size()<1){
        	pr.setCode("BPM_0008");
    		pr.setMessage("流程定义无对应连接线");
    		pr.setSuccess(false);
    		return pr;
        }
        Map<String,Object> param = new HashMap<>();
        param.put("bpmnType", bpmnType);
        param.put("userId", userId);
        //目前，将批量处理的工单号分成1000一组进行查询
        Set<String> ticketIdsSet = ticketVariableMap.keySet();//注意：顺序可能会变
        // Ticket ids become quoted, comma-joined lists of at most 1000 ids each, passed under
        // "ticketIds" for the DAO statement.
        ticketIdsSet = transformToThousandTicketIds(new ArrayList<>(ticketIdsSet));
        param.put("ticketIds", ticketIdsSet);
        //查询当前用户等待任务，批量处理所有可处理等待任务
        List<Map<String, Object>> waitingTaskList = bpmnInfomationDeskServiceDao.selectWaitingTasksByTickets(param);
        //处理流程实例权限外异常返回信息
        filterOutOfPrivilege(list, waitingTaskList, ticketVariableMap.keySet());
        //循环批量处理任务，处理工单环境变量信息
        TaskService taskService = processEngine.getTaskService();
        // Rows from selectWaitingTasksByTickets carry BUSINESSKEY and TASKID; tickets with no row
        // were already reported as BPM_00014. One TaskQuery is reused, each iteration setting a
        // new taskId before singleResult.
        TaskQuery taskQuery = taskService.createTaskQuery();
    	// Every returned row is handled, so a ticket with several waiting tasks for this user is
    	// processed once per task.
    	for(Map<String, Object> waitingTask : waitingTaskList){
    		Map<String, Object> variables = new HashMap<>();
    		String ticketId = (String) waitingTask.get("BUSINESSKEY");
    		String taskId = (String)waitingTask.get("TASKID");
    		Task task = taskQuery.taskId(taskId).singleResult();
    		
    		//查询任务出线
    		List<BpmnSequenceExtend> taskOutSequenceExtendList = queryTaskOutSequenceExtend(task, bpmnSequenceExtends);
    		// Only tasks with at least one outgoing batch-key line proceed; others get a BPM_00014
    		// entry. queryTaskOutSequenceExtend returns the lines in outgoing-transition order.
    		if(taskOutSequenceExtendList.size()>0){
    			// The user becomes assignee before completion, so the completed task records who
    			// finished it.
    			taskService.setAssignee(task.getId(), userId);
    			//计算执行的connectLine
    			RuntimeService runtimeService = processEngine.getRuntimeService();
    			RepositoryServiceImpl repositoryService  = (RepositoryServiceImpl) processEngine.getRepositoryService();
    			ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(task.getProcessDefinitionId());
    			PvmActivity pvmActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
    			// 判断sequenceFlow权限
    			String sequenceId = taskOutSequenceExtendList.get(0).getSequenceKey();
    			// Defaults: the first batch-key line and its extension, kept when the grant passes
    			// below change nothing.
    			BpmnSequenceExtend sequenceExtendCandidate = taskOutSequenceExtendList.get(0);
    			boolean isContainSequenceFlowCandidate = false;
    			int oneSequence = 0;
    			// First pass: counts batch-key lines that grant the user, directly or through a
    			// group; each granting line counts once and becomes sequenceId. Exactly one
    			// granting line is taken as is, e.g. a grant only on flow2 gives oneSequence 1 and
    			// sequenceId flow2.
    			for (BpmnSequenceExtend bpmnSequenceExtend : taskOutSequenceExtendList) {
    				HashMap<String, Object> param2 = new HashMap<String, Object>();
		            param2.put("processDefinitionId",task.getProcessDefinitionId());
		            param2.put("sequenceKey",bpmnSequenceExtend.getSequenceKey());
		            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList=bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param2);
		            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
						if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
							oneSequence ++;
							sequenceId = bpmnSequenceExtend.getSequenceKey();
							break;
						}
						if (bpmnSequenceIdentityLink.getGroupId()!=null){
				    		// Non-null only when the user is a member of the grant's group.
				    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
							if(singleResult!=null){
								oneSequence ++;
								sequenceId = bpmnSequenceExtend.getSequenceKey();
								break;
							}
						}
						if(oneSequence>1){
							break;
						}
					}
	            }
	            // Zero or several granting lines: for each granting line, the conditions of all
	            // outgoing transitions are evaluated against the instance's runtime variables; the
	            // request map is still empty here. A true one sets sequenceId and the candidate
	            // extension, and a later granting line can overwrite that match.
	            if(oneSequence!=1){
	            	for (BpmnSequenceExtend bpmnSequenceExtend : taskOutSequenceExtendList) {
		    			HashMap<String, Object> param2 = new HashMap<String, Object>();
			            param2.put("processDefinitionId",task.getProcessDefinitionId());
			            param2.put("sequenceKey",bpmnSequenceExtend.getSequenceKey());
			            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param2);
			            if(bpmnSequenceIdentityList == null || bpmnSequenceIdentityList.size() == 0)
			            	continue;
			            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
							if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
								Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
								variables2.putAll(variables);
				    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
				    			for (PvmTransition pvmTransition:pvmTransitionList) {
			    	    			String conditionText = (String) pvmTransition.getProperty("conditionText");
			    	    			ExpressionFactory factory = new ExpressionFactoryImpl();
			   		                SimpleContext context = new SimpleContext();
									if (null != conditionText && !"".equals(conditionText)) {
			   		                // 将runtime的环境变量和临时变量传入表达式过滤条件
			   		                if(!variables2.isEmpty() && variables2.size()>0){
			   		                    Iterator<String> iterator = variables2.keySet().iterator();
			   		                    String key;
			   		                    Object obj;
			   		                    while (iterator.hasNext()) {
			   		                        key = iterator.next();
			   		                        obj = variables2.get(key);
			   		                        if(null != obj){
			   		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
			   		                            
			   		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
			   		                            	if (!key.toLowerCase().equals(key)) {
								                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
								                    }
			   					                 	if (!key.toUpperCase().equals(key)) {
			   					                 		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
			   					                 	}
			   		                            }
			   		                        }
			   		                    }
			   		                }try {
			   		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
											boolean setUniformVariableResult = (boolean)e.getValue(context);
				   		                if(setUniformVariableResult){
				   		                	sequenceExtendCandidate = bpmnSequenceExtend;
				   		                	sequenceId = pvmTransition.getId();
											isContainSequenceFlowCandidate = true;
											break;
				   		                }
				   		            } catch (Exception e) {
										// An expression that fails to evaluate just skips that
										// transition.
										continue;
									}
			   				     	}
			   					}
				            }
							if (bpmnSequenceIdentityLink.getGroupId()!=null){
					    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
								if(singleResult!=null){
									Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
									variables2.putAll(variables);
					    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
					    			for (PvmTransition pvmTransition:pvmTransitionList) {
				    	    			String conditionText = (String) pvmTransition.getProperty("conditionText");
				    	    			ExpressionFactory factory = new ExpressionFactoryImpl();
				   		                SimpleContext context = new SimpleContext();
										if (null != conditionText && !"".equals(conditionText)) {
				   		                // 将runtime的环境变量和临时变量传入表达式过滤条件
				   		                if(!variables2.isEmpty() && variables2.size()>0){
				   		                    Iterator<String> iterator = variables2.keySet().iterator();
				   		                    String key;
				   		                    Object obj;
				   		                    while (iterator.hasNext()) {
				   		                        key = iterator.next();
				   		                        obj = variables2.get(key);
				   		                        if(null != obj){
				   		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
				   		                            
				   		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
				   		                            	if (!key.toLowerCase().equals(key)) {
									                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
									                    }
				   					                 	if (!key.toUpperCase().equals(key)) {
				   					                 		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
				   					                 	}
				   		                            }
				   		                        }
				   		                    }
				   		                }try {
				   		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
											boolean setUniformVariableResult = (boolean)e.getValue(context);
					   		                if(setUniformVariableResult){
												sequenceExtendCandidate = bpmnSequenceExtend;
					   		                	sequenceId = pvmTransition.getId();
												isContainSequenceFlowCandidate = true;
												break;
					   		                }
					   		            } catch (Exception e) {
											continue;
										}
				   		            }
				   		        	}
				            	}
							}
						}
						if(isContainSequenceFlowCandidate){
							break;
						}
					}
		        } else {
		        	// One granting line: the condition pass below is skipped.
		        	isContainSequenceFlowCandidate = true;
		        }
	            //工单实例环境变量-参数集合
    			queryExecutionBpmnParam(variables, sequenceExtendCandidate, ticketVariableMap.get(ticketId));
    			//任务实例处理前事件处理
    			processInstanceService.executionPreAction(variables, taskService,userId,task.getProcessInstanceId(),task.getId());
    			
    			// By now bpmnTransitionId has been set from the candidate extension,
    			// queryBpmnParam has added its values and executionPreAction has run; this object
    			// carries definition, task and instance ids to executionPostAction.
    			BpmnProcess bpmnProcess= new BpmnProcess();
    			bpmnProcess.setProcessDefinitionId(task.getProcessDefinitionId());
    			bpmnProcess.setTaskId(task.getId());
    			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
    			// 当前用户所属组
    			List<Group> list2 = processEngine.getIdentityService().createGroupQuery().groupMember(userId).list();
    			// 设置用SQL判断后，正式进行线的判断条件
    			Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
    			// Runtime variables overlaid with this ticket's variables form the input for the
    			// final line choice.
    			variables2.putAll(variables);
    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
    			// Outgoing transitions with a batch-key line are re-examined only when no line was
    			// fixed by the grant passes; otherwise this list stays empty and sequenceId is
    			// kept.
    			List<PvmTransition> pvmTransitionList1 = new ArrayList<>();
    			for (PvmTransition pvmTransition : pvmTransitionList) {
    				for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtends) {
						if(bpmnSequenceExtend.getSequenceKey().equals(pvmTransition.getId())){
							if(!isContainSequenceFlowCandidate){
								pvmTransitionList1.add(pvmTransition);
							}
						}
					}
    			}
    			// 进行处理中中继点或可处理出线设置
    			String gatewayExitId = null;
    			// Each listed transition is tried in turn with bpmnTransitionId set to it.
    			if(pvmTransitionList1!=null && pvmTransitionList1.size()>0){
    				for (PvmTransition pvmTransition:pvmTransitionList1) {
    					variables2.put("bpmnTransitionId", pvmTransition.getId());
    					boolean isBreak = false;
    					// 出线是否是中继点
    					if("exclusiveGateway".equals((String)pvmTransition.getDestination().getProperty("type"))){
						    // For a transition into an exclusive gateway, the gateway's exits are
						    // scanned for one that grants the user; its id becomes gatewayExitId,
						    // which later replaces bpmnTransitionId.
						    List<PvmTransition> exclusiveGatewayOutgoingTransitions = pvmTransition.getDestination().getOutgoingTransitions();
						    for (PvmTransition pvmTransition2 : exclusiveGatewayOutgoingTransitions) {
								HashMap<String, Object> param1 = new HashMap<String, Object>();
					            param1.put("processDefinitionId",task.getProcessDefinitionId());
					            param1.put("sequenceKey",pvmTransition2.getId());
					            // 中继点出线权限验证
					            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList=bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param1);
					            if(bpmnSequenceIdentityList != null && bpmnSequenceIdentityList.size() != 0) {
						            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
										if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
											gatewayExitId = pvmTransition2.getId();
											isBreak = true;
											break;
										}
										if (bpmnSequenceIdentityLink.getGroupId()!=null){
								    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
											if(singleResult!=null){
												gatewayExitId = pvmTransition2.getId();
												isBreak = true;
												break;
											}
										}
									}
					            }
					            if(isBreak){
					            	break;
					            }
							}
						}
    					// Before evaluation, prevTransactorRole and prevTransactorDept are filled
    					// from the user's groups of type "2" and "1" whose id appears in the
    					// condition, in both the completion variables and the evaluation map.
    					String conditionText = (String) pvmTransition.getProperty("conditionText");
    					String stringPrevTransactorRole ="prevTransactorRole";
    					String stringPrevTransactorDept ="prevTransactorDept";
    					if(list2.size()>0&&!list2.isEmpty()&&conditionText!=null&&!conditionText.isEmpty()){
        					if(conditionText.contains(stringPrevTransactorRole)){
        						for (Group group : list2) {
    		            			if ("2".equals(group.getType())&& conditionText.contains(group.getId())) {
    		            				variables.put(stringPrevTransactorRole, group.getId());
    		            				variables2.put(stringPrevTransactorRole, group.getId());
    		            				break;
    		            			}
    		            		}
        					}
        					if(conditionText.contains(stringPrevTransactorDept)){
        						for (Group group : list2) {
    		            			if ("1".equals(group.getType())&& conditionText.contains(group.getId())) {
    		            				variables.put(stringPrevTransactorDept, group.getId());
    		            				variables2.put(stringPrevTransactorDept, group.getId());
    		            				break;
    		            			}
    		            		}
        					}
        				}
    					ExpressionFactory factory = new ExpressionFactoryImpl();
		                SimpleContext context = new SimpleContext();
    					// A true condition picks this transition and stops; a false or failing one
    					// moves on. If none is true, sequenceId keeps its earlier value.
    					if (null != conditionText && !"".equals(conditionText)) {
		                // 将runtime的环境变量和临时变量传入表达式过滤条件
		                if(!variables2.isEmpty() && variables2.size()>0){
		                    Iterator<String> iterator = variables2.keySet().iterator();
		                    String key;
		                    Object obj;
		                    while (iterator.hasNext()) {
		                        key = iterator.next();
		                        obj = variables2.get(key);
		                        if(null != obj){
		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
		                            
		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
		                            	if (!key.toLowerCase().equals(key)) {
			                        		context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
			                    		}
		                            	if (!key.toUpperCase().equals(key)) {
		                            		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
		                            	}
		                            }
		                        }
		                    }
		                }try {
		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
							boolean setUniformVariableResult = (boolean)e.getValue(context);
			                if(setUniformVariableResult) {
			                	sequenceId = pvmTransition.getId();
			                	break;
			                }
			            } catch (Exception e) {
							continue;
						}
		            }
    				}
    			}
                // A gateway exit chosen above reaches the engine as bpmnTransitionId; otherwise
                // sequenceId, whichever path chose it.
                variables.put("bpmnTransitionId",gatewayExitId != null ? gatewayExitId : sequenceId);
                //===================设置变量环境结束============================
                
                PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(sequenceId);
                // sequenceId must name an outgoing transition of the task's activity for this
                // lookup to succeed; the destination then decides the subprocess variable and the
                // end-event message.
                ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();
                // Subprocess destinations receive their candidate list as "<id>_subProcessList".
                if (destinationPvmActivity.getId().startsWith("subprocess")) {
                	// 子流程候选人列表写入环境变量
                	List<String> subprocessList = new ArrayList<>();
					String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), bpmnProcess.getTaskId(), userId, ticketId, destinationPvmActivity.getId(), false);
					for (int i = 0; i < userStr.split(",").length; i++) {
						subprocessList.add(userStr.split(",")[i]);
					}
					variables.put(destinationPvmActivity.getId()+"_"+"subProcessList",subprocessList);
				}
                
                //完成任务 
                taskService.complete(task.getId(),variables);
                //==================处理任务实例完成后的事件处理==========================
                processInstanceService.executionPostAction(bpmnProcess, destinationPvmActivity, taskService, ticketId, bpmnType, userId, task.getTaskDefinitionKey());
                // With success info, the next task is looked up on the same execution, then as the
                // newest task of the instance. Failing both, the process is reported as ended,
                // with the destination's name and documentation when its id starts with endevent.
                if(isContainSuccessInfo) {
                	//完成当前任务后，查询此工单实例下任务实例
                    Task nextTask = taskService.createTaskQuery().executionId(task.getExecutionId()).singleResult();
                    if(nextTask != null){
                        BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                        bpmnBatchCompleteResult.setTicketId(ticketId);
                        bpmnBatchCompleteResult.setSuccess(true);
                        bpmnBatchCompleteResult.setTaskKey(nextTask.getTaskDefinitionKey());
                        bpmnBatchCompleteResult.setTaskName(nextTask.getName());
                        bpmnBatchCompleteResult.setDescription(nextTask.getDescription());
                        list.add(bpmnBatchCompleteResult);
                    } else {
                    	List<Task> sameProcessInstOtherTaskList = taskService.createTaskQuery().
                        		processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
                        if(sameProcessInstOtherTaskList.size()>0) {
                        	nextTask = sameProcessInstOtherTaskList.get(0);
                        	BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                            bpmnBatchCompleteResult.setTicketId(ticketId);
                            bpmnBatchCompleteResult.setSuccess(true);
                            bpmnBatchCompleteResult.setTaskKey(nextTask.getTaskDefinitionKey());
                            bpmnBatchCompleteResult.setTaskName(nextTask.getName());
                            bpmnBatchCompleteResult.setDescription(nextTask.getDescription());
                            list.add(bpmnBatchCompleteResult);
                        } else {
                            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                            String endEventDescription = null;
                            String endEventName = null;
                            PvmActivity pvmActivity2 = pvmTransition.getDestination();
                            if(pvmActivity2.getId().startsWith("endevent")) {
                            	endEventDescription = (String) pvmActivity2.getProperty("documentation");
                            	endEventName =  (String) pvmActivity2.getProperty("name");
							}
                            bpmnBatchCompleteResult.setTicketId(ticketId);
                            bpmnBatchCompleteResult.setSuccess(true);
                            bpmnBatchCompleteResult.setTaskKey("endEvent");
                            bpmnBatchCompleteResult.setTaskName(endEventName);
                            bpmnBatchCompleteResult.setDescription(endEventDescription);
                            bpmnBatchCompleteResult.setMessage("流程已经结束！");
                            list.add(bpmnBatchCompleteResult);
                        }
                    }
                }else{
                	 // Without success info, a successful ticket carries only its id and success
                	 // flag.
                	 BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                     bpmnBatchCompleteResult.setTicketId(ticketId);
                     bpmnBatchCompleteResult.setSuccess(true);
                 	list.add(bpmnBatchCompleteResult);
                }
    		} else {//单个任务实例错误，返回错误
    			// A waiting task with no batch-key line is reported as BPM_00014.
    			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
    			bpmnBatchCompleteResult.setTicketId(ticketId);
    			bpmnBatchCompleteResult.setSuccess(false);
    			bpmnBatchCompleteResult.setCode("BPM_00014");
    			bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
    			list.add(bpmnBatchCompleteResult);
    		}
    	}
    	// Overall success once the checks passed, regardless of per-ticket outcomes.
    	pr.setResult(list);
    	pr.setSuccess(true);
        return pr;
    }

	//查询批量处理后的目标节点信息
	private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(String userId, String bpmnType, 
			Map<String,List<TicketVariable>> ticketVariableMap, final String bpmnBatchTransition, boolean isContainSuccessInfo) {
		// Predicts each ticket's destination node for the batch key without completing its task,
		// although it does set the user as task assignee;
		// queryBatchCompleteAfterTargetNodeInfo_old calls it.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
		//获取流程定义(正确的)
		ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService()
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
		// BPM_00060 when the template filter leaves no definition, BPM_0003 when singleResult is
		// null.
		if(processDefinitionQuery.count() < 1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
		if(processDefinition == null){
			pr.setCode("BPM_0003");
			pr.setMessage("该流程类型无启用流程版本");
			pr.setSuccess(false);
			return pr;
		}
		//连接线为空时，返回各工单最近完成的任务
		if("".equals(bpmnBatchTransition)){
			// An empty batch key switches to history: each ticket's most recently finished task on
			// the definition is returned. This branch runs before validateParam, which rejects an
			// empty key.
			HistoryService historyService = processEngine.getHistoryService();
			Set<String> keySet = ticketVariableMap.keySet();
			for (String businessKey : keySet) {
				
				List<HistoricTaskInstance> list2 = historyService
						.createHistoricTaskInstanceQuery().processDefinitionId(processDefinition.getId())
						.processInstanceBusinessKey(businessKey).finished().orderByHistoricTaskInstanceEndTime().desc() .list();
				
				// list2 is ordered by end time descending, so element 0 is the latest finished
				// task.
				if(list2.size() != 0 && !list2.isEmpty()){
					//通过order按照结束时间排序，list2的第零个元素就是工单的最新结束时间
					BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
					bpmnBatchCompleteResult.setDescription(list2.get(0).getDescription());
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setTaskKey(list2.get(0).getTaskDefinitionKey());
					bpmnBatchCompleteResult.setTaskName(list2.get(0).getName());
					bpmnBatchCompleteResult.setSuccess(true);
					list.add(bpmnBatchCompleteResult);
				}}
			pr.setResult(list);
			// Success only when at least one ticket has a finished task.
			if(list.size() == 0 || list.isEmpty()){
				pr.setSuccess(false);
			}else{
			pr.setSuccess(true);
			}
			return pr;
		}
		//参数合法性校验，如果合法进入后续环节，否则返回失败
		pr = validateParam(userId, bpmnType, ticketVariableMap, bpmnBatchTransition);
		// validateParam runs only for a non-empty batch key, and its result replaces pr.
		if(!pr.isSuccess()){
			return pr;
		}
		//查询出流程定义中对应批量处理连接线连接线关系
		Map<String,String> seqparam = new HashMap<String, String>();
		seqparam.put("processDefinitionId", processDefinition.getId());
		seqparam.put("bathCompleteVariable", bpmnBatchTransition);
		// Batch-key lines of the filtered definition; none returns BPM_0008.
		List<BpmnSequenceExtend> bpmnSequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(seqparam);
		if(bpmnSequenceExtends.size() < 1){
			pr.setCode("BPM_0008");
			pr.setMessage("流程定义无对应连接线");
			pr.setSuccess(false);
			return pr;
		}
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("bpmnType", bpmnType);
		param.put("userId", userId);
		
		//待办数据查询及过滤"可存在权限外情况"
		Set<String> ticketIdsSet = ticketVariableMap.keySet();
		List<String> ticketIdList = new ArrayList<String>(ticketIdsSet);
		// Quoted id chunks of at most 1000 for the waiting-task query.
		ticketIdsSet = this.transformToThousandTicketIds(ticketIdList);		
		param.put("ticketIds", ticketIdsSet);
		List<Map<String,Object>> waitingTaskList = bpmnInfomationDeskServiceDao.selectWaitingTasksByTickets(param);

		// Tickets without a waiting row are reported as BPM_00014.
		this.filterOutOfPrivilege(list, waitingTaskList, ticketVariableMap.keySet());		
		
		
		TaskService taskService = processEngine.getTaskService();
		TaskQuery taskQuery = taskService.createTaskQuery();
		//处理Tickets
		for (Map<String, Object> waitingTask : waitingTaskList) {
			
			Map<String,Object> variables = new HashMap<String,Object>();
			String ticketId = (String)waitingTask.get("BUSINESSKEY");
			String taskId = (String)waitingTask.get("TASKID");
			// The same TaskQuery is reused with a new taskId each time.
			Task task = taskQuery.taskId(taskId).singleResult();
			//获取待办任务出口数据
			List<BpmnSequenceExtend> taskOutSequenceExtendList = this.queryTaskOutSequenceExtend(task, bpmnSequenceExtends);
			if(taskOutSequenceExtendList.size() > 0){ 
				//设置任务处理人
				taskService.setAssignee(task.getId(), userId);
				// bpmnTransitionId starts as the first batch-key line, then queryBpmnParam may add
				// the ticket's values.
				this.queryExecutionBpmnParam(variables, taskOutSequenceExtendList.get(0), ticketVariableMap.get(ticketId));
				RuntimeService runtimeService = processEngine.getRuntimeService();
				// The activity comes from the task's execution rather than from the task key.
				ExecutionQuery executionQuery = runtimeService.createExecutionQuery().executionId(task.getExecutionId());
		        Execution execution = executionQuery.singleResult();
		        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
		        ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(task.getProcessDefinitionId());
		        PvmActivity pvmActivity = processDefinitionEntity.findActivity(execution.getActivityId());
		        // Evaluation input: runtime variables overlaid with this ticket's variables.
		        Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
		        //修改流程变量
				variables2.putAll(variables);
				//对应流程定义连接线获取链接
		        String sequenceId = taskOutSequenceExtendList.get(0).getSequenceKey();
		        // 获取当前工作流节点出去的分支
				List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
				
				// The default destination is the first batch-key line; the first outgoing
				// transition whose condition is true replaces it. Transitions without a condition,
				// or whose evaluation throws, are skipped.
				for (PvmTransition pvmTransition : pvmTransitionList) {
					// 获取流程定义对应连接线的判断条件，然后获取出口连接线
					String conditionText = (String) pvmTransition.getProperty("conditionText");
					ExpressionFactory factory = new ExpressionFactoryImpl();
					SimpleContext context = new SimpleContext();

					// 先判断连接线取值表达式
					if (null == conditionText || "".equals(conditionText)) {
						continue;
					}

					// 设置变量的时候兼容变量的大小写
					if (!variables2.isEmpty() && variables2.size() > 0) {
						Iterator<String> iterator = variables2.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Object obj = variables2.get(key);
							if (null != obj) {
								// Bound with the alias rule of verifySequenceCondition: names with
								// H___Q and bpmnTransitionId only as written, others also lower-
								// and upper-case. Null values are left unbound here.
								context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
								if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
									if (!key.toLowerCase().equals(key)) {
										context.setVariable(key.toLowerCase(),
												factory.createValueExpression(obj, obj.getClass()));
									}
									if (!key.toUpperCase().equals(key)) {
										context.setVariable(key.toUpperCase(),
												factory.createValueExpression(obj, obj.getClass()));
									}
								}
							}
						}
					}
					try {
						ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
						if ((Boolean) e.getValue(context) == false) {
							continue;
						}
						sequenceId = pvmTransition.getId();
						break;
					} catch (Exception e) {
						continue;
					}
				}
		        // The chosen id must be an outgoing transition of the current activity; its
		        // destination's id, name and documentation form the result.
		        PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(sequenceId);
		        ActivityImpl destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();
		        
		        BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
		        bpmnBatchCompleteResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));
		        bpmnBatchCompleteResult.setTicketId(ticketId);
		        bpmnBatchCompleteResult.setTaskKey(destinationPvmActivity.getId());
		        bpmnBatchCompleteResult.setTaskName((String)destinationPvmActivity.getProperty("name"));
		        bpmnBatchCompleteResult.setSuccess(true);
		        list.add(bpmnBatchCompleteResult);
			}else{
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00014");
				bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
				list.add(bpmnBatchCompleteResult);
			}
			
		}
		pr.setResult(list);
		pr.setSuccess(true);
		return pr;
	}
	
	//tickets超过1000时，分批拼接成多条语句处理
	private Set<String> transformToThousandTicketIds(List<String> ticketList){
		// Builds SQL list text: each id in single quotes with inner quotes doubled, joined by
		// commas, at most 1000 ids per string. E.g. [a, b'c] gives 'a','b''c'; 2500 ids give
		// strings of 1000, 1000 and 500 ids through recursion on the rest.
		Set<String> thousandTicketIdSet = new HashSet<String>();
		StringBuilder builder = new StringBuilder();
		if(ticketList.size() > 1000){
			for(int i=0;i<1000;i++){
				builder.append("'");
				builder.append(String.valueOf(ticketList.get(i)).replace("'", "''"));
				builder.append("',");
			}
			// Strings are returned in a HashSet, so chunk order is not kept and identical chunk
			// texts merge.
			thousandTicketIdSet.addAll(this.transformToThousandTicketIds(ticketList.subList(1000, ticketList.size())));;
		}else{
			for(int i=0;i<ticketList.size();i++){
				builder.append("'");
				builder.append(String.valueOf(ticketList.get(i)).replace("'", "''"));
				builder.append("',");
			}
		}
		// Cuts the trailing comma; the list must hold at least one id, since substring(0, -1)
		// throws on an empty builder. Callers reach this after validateParam has required a
		// non-empty ticket map.
		thousandTicketIdSet.add(builder.substring(0, builder.length()-1));
		return thousandTicketIdSet;
	}
	
	//待办数据查询及过滤"可存在权限外情况"
	private void filterOutOfPrivilege(List<BpmnBatchCompleteResult> list,
			List<Map<String, Object>> waitingTaskList, Set<String> ticketIds) {
		// Adds a BPM_00014 failure for each requested ticket with no row in waitingTaskList,
		// comparing the ticket id with each row's BUSINESSKEY.
		for (String ticketId : ticketIds) {
			boolean isOutOfPrivilege = true;
			for (Map<String, Object> waitingTask : waitingTaskList) {
				if(ticketId.equals(waitingTask.get("BUSINESSKEY"))){
					isOutOfPrivilege = false;
					break;
				}
			}
			if(isOutOfPrivilege){
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00014");
				bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
				list.add(bpmnBatchCompleteResult);
			}
		}
	}
	
	private ProcessResult<List<BpmnBatchCompleteResult>> validateParam(String userId, String bpmnType, 
			Map<String,List<TicketVariable>> ticketVariableMap, final String bpmnBatchTransition){
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Checks in order userId (BPM_0004), bpmnType (BPM_0005), non-empty ticket map (BPM_0007)
		// and batch key (BPM_0006); null, empty and the literal "null" all count as missing, and
		// the first failure is returned.
		if(userId != null && userId.length() >= 1 && !userId.equals("null")){
			if(bpmnType != null && bpmnType.length() >= 1 && !bpmnType.equals("null")){
				if(ticketVariableMap.keySet().size() < 1){
					pr.setCode("BPM_0007");
					pr.setMessage("批量处理工单号为空");
					pr.setSuccess(false);
					return pr;
				}else{
					if(bpmnBatchTransition == null || bpmnBatchTransition.length() < 1 || bpmnBatchTransition.equals("null")){
						pr.setCode("BPM_0006");
						pr.setMessage("参数bpmnBatchTransition为空");
						pr.setSuccess(false);
						return pr;
					}
				}
			}else{
				pr.setCode("BPM_0005");
				pr.setMessage("参数bpmnType为空");
				pr.setSuccess(false);
				return pr;
			}
		}else{
			pr.setCode("BPM_0004");
			pr.setMessage("参数userId为空");
			pr.setSuccess(false);
			return pr;
		}
		// All checks passed: a success result with no payload, which callers reuse as their result
		// object.
		pr.setSuccess(true);
		return pr;
	}
	
	//包含下一环节任务信息
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_old(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		// Same parsing as the public batchCompleteBpmnTask, but runs the private
		// batchCompleteBpmnTask with isContainSuccessInfo true, so results describe the next task.
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		List<TicketVariable> batchTicketVariables = null;
		if(bpmnExecutionInfo.getVariable() != null && bpmnExecutionInfo.getVariable().length() > 0 && !bpmnExecutionInfo.getVariable().equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			batchTicketVariables = Arrays.asList(array);
		}
		Map<String,List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
		for (String tiecket : tickets.split(",")) {
			ticketVariableMap.put(tiecket, batchTicketVariables);
		}
		return this.
				batchCompleteBpmnTask(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
	}
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Delegates to batchCompleteBpmnTask_optimize1 with next-node info on, so failed tickets
		// also come back as entries.
		pr = this.batchCompleteBpmnTask_optimize1(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		// Delegates to queryBatchCompleteAfterTargetNodeInfo_optimize with next-node info on.
		return this.queryBatchCompleteAfterTargetNodeInfo_optimize(bpmnExecutionInfo, bpmnBatchTransition, true);
	}

	private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo_old(BpmnExecutionInfo bpmnExecutionInfo,
			String bpmnBatchTransition) {
		// Parses like batchCompleteBpmnTaskWithNextTask_old and runs the private
		// queryBatchCompleteAfterTargetNodeInfo with every ticket sharing the same variables.
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		List<TicketVariable> batchTicketVariables = null;
		if(bpmnExecutionInfo.getVariable() != null && bpmnExecutionInfo.getVariable().length() > 0 && !bpmnExecutionInfo.getVariable().equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			batchTicketVariables = Arrays.asList(array);
		}
		Map<String,List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
		for (String tiecket : tickets.split(",")) {
			ticketVariableMap.put(tiecket, batchTicketVariables);
		}
		return this.
				queryBatchCompleteAfterTargetNodeInfo(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
	}
	
	//流程变量设置，非主流程变量直接用Map就行,流程引擎自动转化
	private void queryExecutionBpmnParam(Map<String,Object> variables, BpmnSequenceExtend bpmnSequenceExtend, List<TicketVariable> ticketVariables){
		// The line's sequence key becomes bpmnTransitionId before queryBpmnParam may add more.
		variables.put("bpmnTransitionId", bpmnSequenceExtend.getSequenceKey());
    	this.queryBpmnParam(variables, bpmnSequenceExtend, ticketVariables);
	}
	
	/**
	 * Hook for extra completion variables from the chosen line and the ticket's variables; it does
	 * nothing in this class and, being protected, can be overridden by a subclass.
	 */
	protected void queryBpmnParam(Map<String,Object> variables, BpmnSequenceExtend bpmnSequenceExtend, 
			List<TicketVariable> ticketVariables){
	}
	
	/**
	 * Returns the batch-key extensions on the task's current outgoing transitions, in transition
	 * order and at most one per transition; the activity comes from
	 * ProcessInstanceService.queryCurrentPvmActivity.
	 */
	protected List<BpmnSequenceExtend> queryTaskOutSequenceExtend(Task task,List<BpmnSequenceExtend> bpmnSequenceExtends){
		List<BpmnSequenceExtend> list = new ArrayList<BpmnSequenceExtend>();
		BpmnProcess bpmnProcess = new BpmnProcess();
		bpmnProcess.setTaskId(task.getId());
		bpmnProcess.setProcessDefinitionId(task.getProcessDefinitionId());
		PvmActivity pvmActivity = processInstanceService.queryCurrentPvmActivity(bpmnProcess);
		List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
		for (PvmTransition pvmTransition : pvmTransitions) {
			for (BpmnSequenceExtend sequenceExtend : bpmnSequenceExtends) {
				if(pvmTransition.getId().equals(sequenceExtend.getSequenceKey())){
					list.add(sequenceExtend);
					break;
				}
			}
		}
		return list;
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTaskByUser(String userId) {
		// Pass-through: wraps the DAO result in a successful ProcessResult without further checks.
		ProcessResult<List<BpmnTicket>> pr=new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> hisTasks = bpmnInfomationDeskServiceDao.selectHisTasksByUser(userId);
		pr.setResult(hisTasks);
		pr.setSuccess(true);
		pr.setMessage("根据用户查询已办成功");
		return pr;
	}
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId) {
		ProcessResult<List<BpmnTicket>> pr=new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> hisTasks = bpmnInfomationDeskServiceDao.selectHisTasksAndCreateProcessByUser(userId);
		pr.setResult(hisTasks);
		pr.setSuccess(true);
		pr.setMessage("根据用户查询已办成功");
		return pr;
	}
	@Override
	public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId) {
		ProcessResult<String> pr=new ProcessResult<String>();
		// Returns the SQL text the DAO builds, not its rows.
		String selectHisTasksAndCreateProcessByUserSql = bpmnInfomationDeskServiceDao.selectHisTasksAndCreateProcessByUserSql(userId);
		pr.setResult(selectHisTasksAndCreateProcessByUserSql);
		pr.setSuccess(true);
		pr.setMessage("获取根据用户查询已办任务sql成功");
		return pr;
	}

	@Override
	public ProcessResult<String> queryHisTaskByUserSql(String userId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		String sql = bpmnInfomationDeskServiceDao.selectHisTasksByUserSql(userId);
		pr.setResult(sql);
		pr.setSuccess(true);
		pr.setMessage("获取根据用户查询已办任务sql成功");
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTaskByUserAndCategory(String userId,String bpmnType) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		// Only userId and bpmnType are set on the query bean.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		List<BpmnTicket> hisTasks = bpmnInfomationDeskServiceDao.selectHisTasksByUserAndCategory(bpmnExecutionInfo);
		pr.setResult(hisTasks);
		pr.setSuccess(true);
		pr.setMessage("获取根据用户和工作流类型查询已办任务sql成功");
		return pr;
	}
	
	
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String bpmnType) {
		ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();
		RepositoryService repositoryService = this.processEngine.getRepositoryService();
		// Buttons come from the first definition left by the template filter; an empty list after
		// a positive count is reported the same way as an empty filter, BPM_00060.
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		
		ActivitiHelper activitiHelper = new ActivitiHelper();
		
		processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, 
				processDefinitionQuery, this.bpmnTemplateDefDao);
		
		if(processDefinitionQuery.count() < 1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.list();
		if(processDefinitions.size()>0){
			ProcessDefinition processDefinition = processDefinitions.get(0);
			
			List<BpmnCustomButton> bpmnCustomButtons = bpmnCustomButtonDao.selectSequenceButtonsById(processDefinition.getId());	
			pr.setResult(bpmnCustomButtons);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
		}
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		// The query bean carries only the user id.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		List<BpmnTicket> bpmnTickets = bpmnInfomationDeskServiceDao.selectWaitingTasksByUserId(bpmnExecutionInfo);
		
		pr.setResult(bpmnTickets);
		pr.setSuccess(true);
		
		return pr;
	}


	@Override
	public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		String sql = this.bpmnInfomationDeskServiceDao.selectWaitingTasksByUserSql(userId);
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}


	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTickets = bpmnInfomationDeskServiceDao.selectWaitingTasksByCategoryAndUser(bpmnExecutionInfo);
		pr.setResult(bpmnTickets);
		pr.setSuccess(true);
		return pr;
	}


	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(
			Map<String, String> paramMap) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTickets = this.bpmnInfomationDeskServiceDao.selectWaitingTasksByUserCategoryAndWhereSql(paramMap);
		pr.setResult(bpmnTickets);
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<String> querySqlOfNativeWaitingTasksByUserCategory(BpmnExecutionInfo bpmnExecutionInfo) {
		String sql = this.bpmnInfomationDeskServiceDao.selectSqlOfNativeWaitingTasksByUserCategory(bpmnExecutionInfo);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<Map<String, Object>>> pr = new ProcessResult<List<Map<String, Object>>>();
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		
		RepositoryService repositoryService = this.processEngine.getRepositoryService();
		IdentityService identityService = this.processEngine.getIdentityService();
		ActivitiHelper activitiHelper = new ActivitiHelper();
		
		String bpmnTypeStr = bpmnExecutionInfo.getBpmnType();
		String userId = bpmnExecutionInfo.getUserId();
		
		//查询该用户所在组
		List<Group> groupList = identityService.createGroupQuery().groupMember(userId).list();
		// Ids of the user's groups, compared below with the literal text of each node's
		// candidate-group expressions.
		List<String> groupIdList = (List<String>) CollectionUtils.collect(groupList, new Transformer() {  
			  public Object transform(Object arg0) {  
							Group g = (Group) arg0;
					   return g.getId(); }  
			   });
		
		if(groupIdList != null){
				// Each non-blank comma-separated category is checked; a category with no
				// definition left by the filter adds nothing.
				String[] split = bpmnTypeStr.split(",");
				for (String bpmnType : split) {
					if(bpmnType != null && !"".equals(bpmnType.trim())){
						ProcessDefinitionQuery processDefinitionQuery = repositoryService
							.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
						
						processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, 
								processDefinitionQuery, this.bpmnTemplateDefDao);
						
						if (processDefinitionQuery.count() > 0) {
							//一种流程分类只允许定义一个流程模板。
							ProcessDefinition pd = processDefinitionQuery.singleResult();
							// singleResult needs the filter to leave one definition per category.
							ProcessDefinitionEntity pde = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pd.getId());
							// Every activity is scanned; only userTask nodes other than
							// startevent_userTask are considered.
							List<ActivityImpl> activities = pde.getActivities();
							//查询配置有用户或组的人工节点
							for (ActivityImpl activityImpl : activities) {
								// 判断节点是否为userTask
								if ("userTask".equals(activityImpl.getProperty("type")) && !"startevent_userTask".equals(activityImpl.getId())) {
									// 转型为具体的TaskDefinition
									TaskDefinition td = (TaskDefinition) activityImpl.getProperty("taskDefinition");
									// Candidate-group expression texts are intersected with the
									// user's groups; any overlap plus non-null documentation adds
									// {BPMNTYPE, DESCRIPTION}. A group written as an expression
									// such as ${...} never equals a plain group id.
									Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
									boolean flag = true;
									//查到组
									if(candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0){
										List<String> groupIdListTemp = (List<String>) CollectionUtils.collect(candidateGroupIdExpressions, new Transformer() {  
									        public Object transform(Object arg0) {  
									                Expression g = (Expression) arg0;
									           return g.getExpressionText(); }  
									       });
										
										groupIdListTemp.retainAll(groupIdList);
										
										if(groupIdListTemp != null && groupIdListTemp.size() > 0){
											Object propertyDocumentation = activityImpl.getProperty("documentation");
											if(propertyDocumentation != null){
												Map<String, Object> map = new HashMap<String, Object>();
													map.put("BPMNTYPE", bpmnType);
													map.put("DESCRIPTION", propertyDocumentation);
													mapList.add(map);
													flag = false;
											}
										}
										
									}
									
									// Without a group match or documentation, the node's
									// configured candidate users are checked for the exact user
									// id, and a match with documentation adds the same kind of
									// entry; a node adds at most one entry.
									if(flag){
										//查询配置有多个Assignee的人工节点
										String candidateUserByTaskKey = this.candidateUsersService.getCandidateUserByTaskKey(pd.getId(), activityImpl.getId(), false);
										if(candidateUserByTaskKey != null && !"".equals(candidateUserByTaskKey)){
											String[] split2 = candidateUserByTaskKey.split(",");
											List asList = Arrays.asList(split2);
											boolean contains = asList.contains(userId);
											if(contains){
												Object propertyDocumentation = activityImpl.getProperty("documentation");
												if(propertyDocumentation != null){
													Map<String, Object> map = new HashMap<String, Object>();
														map.put("BPMNTYPE", bpmnType);
														map.put("DESCRIPTION", propertyDocumentation);
														mapList.add(map);
												}
											}
										}
									}
								}
							}
						}
					}
				}
		}
		
		// An empty outcome still reports success, with no result and a message.
		if(mapList != null && mapList.size() > 0){
			pr.setResult(mapList);
		}else{
			pr.setMessage("查询结果为空！");
		}
		
		pr.setSuccess(true);
		
		return pr;
	}


	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTickets = this.bpmnInfomationDeskServiceDao.selectHisTasksByUserAndCategory(bpmnExecutionInfo);
		pr.setResult(bpmnTickets);
		pr.setSuccess(true);
		return pr;
	}


	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(
			Map<String, String> paramMap) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTickets = this.bpmnInfomationDeskServiceDao.selectHisTasksByUserAndCategoryAndWhereSql(paramMap);
		pr.setResult(bpmnTickets);
		pr.setSuccess(true);
		return pr;
	}
	

	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo bpmnExecutionInfo,
			String year, boolean currentYear) {
		ProcessResult<String> pr = new ProcessResult<String>();
		
		// Builds the current-year SQL first; for another year, once that succeeded, the year must
		// be all digits and both history table names get the suffix, e.g. ACT_HI_TASKINST becomes
		// ACT_HI_TASKINST_<year>.
		pr = this.queryNativehisTasksByUserCategorySql(bpmnExecutionInfo);
		
		if(!currentYear && pr.isSuccess()){
			if(year == null || !year.matches("\\d+")){
				pr.setSuccess(false);
				pr.setMessage("年份格式不正确");
				return pr;
			}
			String queryCurrentYearHiTasksSql = pr.getResult();
			// 非当年时改查按年份归档的历史表
			String queryHistoryYearHiTasksSql = queryCurrentYearHiTasksSql.replace("ACT_HI_PROCINST", "ACT_HI_PROCINST_"+year).replace("ACT_HI_TASKINST", "ACT_HI_TASKINST_"+year);
			pr.setResult(queryHistoryYearHiTasksSql);
		}
		
		return pr;
	}
	

	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		
		List<ProcessDefinition> pdList = new ArrayList<ProcessDefinition>();
		
		RepositoryService repositoryService = this.processEngine.getRepositoryService();
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnTypeStr = bpmnExecutionInfo.getBpmnType();
		
		// Several categories: a native query over ACT_RE_PROCDEF with the non-empty names quoted
		// and inner quotes doubled, e.g. "a,b" gives IN ('a','b'). One category: the standard
		// query. If every name is empty, pdList stays empty.
		if(bpmnTypeStr.contains(",")){
			String[] split = bpmnTypeStr.split(",");
			String bpmnTypes = "";
			for(String bpmnType : split){
				if(bpmnType != null && !"".equals(bpmnType)){
					bpmnTypes += "'"+bpmnType.replace("'", "''")+"',";
				}
			}
			if(bpmnTypes != null && !"".equals(bpmnTypes)){
				String bpmnTypeIn = bpmnTypes.substring(0, bpmnTypes.length()-1);
				System.out.println("流程定义ID条件为："+bpmnTypeIn);
				
				String sql = "SELECT * FROM ACT_RE_PROCDEF REP WHERE rep.category_ IN ("+bpmnTypeIn+")";
				pdList = repositoryService.createNativeProcessDefinitionQuery().parameter("sql", sql).list();
			}
		}else{
			pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnTypeStr).list();
		}
		
		// Fallback SQL that returns one empty TICKETID, returned with success false when no
		// definition exists.
		String returnStr = "SELECT '' AS TICKETID FROM dual";
		if(pdList != null && pdList.size()>0){
			List<String> pdIdList = (List<String>) CollectionUtils.collect(pdList, new Transformer() {  
		        public Object transform(Object arg0) {  
		                ProcessDefinition pd = (ProcessDefinition) arg0;
		           return pd.getId(); }  
		       });
			String pdIdsIn = "";
			
			int length = pdIdList.size();
			
			// Joins definition ids as 'id1','id2' without a trailing comma.
			for(int i=0;i<length;i++){
				if(i!=length-1){
					pdIdsIn+="'"+pdIdList.get(i)+"',";
				}else{
					pdIdsIn+="'"+pdIdList.get(i)+"'";
				}
			}
			
			// The SQL selects business keys of history instances that have a task on these
			// definitions assigned to the user; quotes in the user id are doubled, and a null id
			// is written as the text null between quotes.
			StringBuffer sb = new StringBuffer();
			sb.append(" SELECT HIP.BUSINESS_KEY_ AS TICKETID ");
			sb.append(" FROM ACT_HI_PROCINST HIP ");
			sb.append(" WHERE PROC_INST_ID_ IN ");
			sb.append(" (SELECT PROC_INST_ID_ ");
			sb.append(" FROM ACT_HI_TASKINST HIT ");
			sb.append(" WHERE HIT.PROC_DEF_ID_ IN ( ");
			sb.append(pdIdsIn);
			sb.append(" ) AND HIT.ASSIGNEE_ = '"+(userId == null ? null : userId.replace("'", "''"))+"') ");
			returnStr = sb.toString();
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
		}
		
		pr.setResult(returnStr);
		
		return pr;
	}

	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(BpmnExecutionInfo bpmnExecutionInfo) {
		
		// Pass-through of the DAO's SQL text.
		String sql = this.bpmnInfomationDeskServiceDao.selectSqlOfNativeHisTasksByUserCategoryOfZhiFu(bpmnExecutionInfo);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		
		return pr;
	}


	@Override
	public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String bpmnType, String bpmnBatchTransition) {
		ProcessResult<BpmnSequenceExtend> pr = new ProcessResult<BpmnSequenceExtend>();
		// 1、根据流程类型，查询当前版本下具有批量提交动作能力的流程
		RepositoryService repositoryService = this.processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		
		ActivitiHelper activitiHelper = new ActivitiHelper();
		
		processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, 
				processDefinitionQuery, this.bpmnTemplateDefDao);
		

		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}

		// Uses the first definition left by the template filter.
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.list();
		if (processDefinitions.size() > 0) {
			ProcessDefinition processDefinition = processDefinitions.get(0);
			Map<String,String> param = new HashMap<String,String>();
			param.put("processDefinitionId", processDefinition.getId());
			param.put("bathCompleteVariable", bpmnBatchTransition);
			List<BpmnSequenceExtend> bpmnSequenceExtends = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(param);
			// Merges all batch-key lines into one summary: needComment true if any line needs a
			// comment, openPanel the first non-empty value. E.g. lines (false, null) and (true,
			// "p1") give needComment true and openPanel p1; with no lines a fresh object is
			// returned.
			BpmnSequenceExtend bpmnSequenceExtend = new BpmnSequenceExtend();
			for(BpmnSequenceExtend bse : bpmnSequenceExtends){
				if(!bpmnSequenceExtend.isNeedComment() && bse.isNeedComment()){
					bpmnSequenceExtend.setNeedComment(true);
				}
				if(bpmnSequenceExtend.getOpenPanel() == null && bse.getOpenPanel() != null && bse.getOpenPanel().length() > 0){
					bpmnSequenceExtend.setOpenPanel(bse.getOpenPanel());
				}
			}
			pr.setResult(bpmnSequenceExtend);
			pr.setSuccess(true);
		} else {
			pr.setSuccess(false);
			pr.setMessage("此流程类型无对应流程版本定义信息");
		}
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(BpmnExecutionInfo bpmnExecutionInfo) {
			throw new RuntimeException("调用空方法"); 
	}
	
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(BpmnExecutionInfo bpmnExecutionInfo) {
		throw new RuntimeException("调用空方法");
	}


	@Override
	public ProcessResult<String> importHistoryTaskBatch(
			List<BpmnTicketExtend> bpmnTicketExtendList) {
		ProcessResult<String> pr = new ProcessResult<String>();
		List<BpmnTicketExtend> bpmnTicketExtendListForPd = new ArrayList<BpmnTicketExtend>();
		List<BpmnTicketExtend> bpmnTicketExtendListForPi = new ArrayList<BpmnTicketExtend>();
		Map<String , String> pdMap = new HashMap<String , String>();
		Map<String , String> piMap = new HashMap<String , String>();
		// Rows are deduplicated twice, keeping the first seen: one per procDefId for definition
		// rows and one per executionId for instance rows; identity links and tasks use every row.
		for (BpmnTicketExtend bpmnTicketExtend : bpmnTicketExtendList) {
			String procDefId = bpmnTicketExtend.getProcDefId();
			String executionId = bpmnTicketExtend.getExecutionId();
			if(pdMap.keySet().contains(procDefId) == false){
				pdMap.put(procDefId , "");
				bpmnTicketExtendListForPd.add(bpmnTicketExtend);
			} 
			
			if(piMap.keySet().contains(executionId) == false){
				piMap.put(executionId , "");
				bpmnTicketExtendListForPi.add(bpmnTicketExtend);
			}
		}
		// Inserts definitions, then instances, then identity links and tasks; the message reports
		// the task insert count.
		bpmnInfomationDeskServiceDao.addReProcDefBatch(bpmnTicketExtendListForPd);
		bpmnInfomationDeskServiceDao.addHiProcInstBatch(bpmnTicketExtendListForPi);
		bpmnInfomationDeskServiceDao.addHiIdentityLinkBatch(bpmnTicketExtendList);
		int addHiTaskBatch = bpmnInfomationDeskServiceDao.addHiTaskBatch(bpmnTicketExtendList);
		pr.setResult("批量导入："+ addHiTaskBatch +"条已办数据");
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnTaskExtend>> selectAllTaskExtendInfo() {
		ProcessResult<List<BpmnTaskExtend>> pr = new ProcessResult<List<BpmnTaskExtend>>();
		List<BpmnTaskExtend> result = bpmnTaskExtendDao.selectAllTaskExtendInfo();
		// A null or empty list reports failure with no result.
		if (result != null && result.size() > 0){
			pr.setSuccess(true);
			pr.setResult(result);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}

	@Override
	public ProcessResult<String> addNumberOfSubProcessMultiInstance(String bpmnType,
			String ticketId, String actId, List<String> candidateUserIds,
			List<String> candidateGroupIds) {
		// Names of Activiti's multi-instance counters, read from the subprocess execution.
		String nrOfInstances = "nrOfInstances";
		String nrOfActiveInstances = "nrOfActiveInstances";
		ProcessResult<String> pr = new ProcessResult<String>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		ProcessInstance pi = null;
		List<ProcessDefinition> pdList = repositoryService
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnType)
				.list();
		ProcessInstanceQuery processInstanceQuery = runtimeService
				.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
		// The instance is searched across every definition of the category; the same query object
		// gets a new definition id each time and the first hit ends the search.
		for (ProcessDefinition processDefinition : pdList) {
			pi = processInstanceQuery.processDefinitionId(processDefinition.getId())
					.singleResult();
			if (pi != null) {
				break;
			}
		}
		
		if (pi != null) {
			// The instance's first child execution is taken as the multi-instance execution; none
			// means the subprocess is not running.
			List<Execution> executionList = runtimeService.createExecutionQuery()
					.parentId(pi.getProcessInstanceId()).list();
			if (executionList == null || executionList.size() == 0) {
				pr.setSuccess(false);
				pr.setMessage("当前子流程节点没有执行！");
				return pr;
			}
			String executionId = executionList.get(0).getId();
			RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
			ProcessDefinitionEntity pde =
					(ProcessDefinitionEntity) repositoryServiceImpl
							.getDeployedProcessDefinition(pi.getProcessDefinitionId());
			int oldNrOfInstances;
			int oldNrOfActiveInstances;
			List<String> variableNames = new ArrayList<String>();
			variableNames.add(nrOfInstances);
			variableNames.add(nrOfActiveInstances);
			// Current counters are read from that execution and unboxed, so both must be present.
			oldNrOfInstances = (Integer) runtimeService
					.getVariables(executionId, variableNames).get(nrOfInstances);
			oldNrOfActiveInstances = (Integer) runtimeService
					.getVariables(executionId, variableNames).get(nrOfActiveInstances);
			// The change runs as an engine command through the task service's command executor,
			// receiving the old counters, the definition, the new candidates and the DAO.
			CommandExecutor commandExecutor =
					((TaskServiceImpl) taskService).getCommandExecutor();
			pr = commandExecutor.execute(
					new ChangeNumberOfSubProcessMultiInstanceCmd(executionId, actId,
							oldNrOfInstances, oldNrOfActiveInstances, pde,
							candidateUserIds, candidateGroupIds,
							bpmnInfomationDeskServiceDao, true));
		}
		else {
			pr.setSuccess(false);
			pr.setMessage("该工单号没有没有对应的流程实例！");
		}
		return pr;
	}
	
	//批量完成前查询各工单下一节点信息
    private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo_optimize(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo){
    	// Preview counterpart of batchCompleteBpmnTask_optimize: same task lookup and line choice,
    	// but nothing is completed and no comment is added. With a piId, verifySequenceCondition
    	// still stores the values it fetches (H___Q fields, prev-transactor ids) on the instance.
    	long yanzhengxianshangquanxian = 0;
    	long yanzhengxianshangtiaojian = 0;
    	
    	List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
    	String userId = bpmnExecutionInfo.getUserId();
    	String bpmnType = bpmnExecutionInfo.getBpmnType();
    	String ticketIds = bpmnExecutionInfo.getTicketId();
    	String jsonVariables = bpmnExecutionInfo.getVariable();
    	String processDefinitionKey = "";
    	ProcessDefinitionEntity pde = null;
    	ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>();
    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();
    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();
    	List<TicketVariable> ticketVariableList = null;//条件参数
    	// Request variables shared by every ticket; bpmnTransitionId and subprocess lists added
    	// for one ticket stay for later ones.
    	Map<String, Object> variablesMap = new HashMap<String, Object>();//条件参数
    	if(jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")){
	    	JSONArray jsonArray = JSONArray.fromObject(jsonVariables);//JSON串改为JSON数组
	    	TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray , TicketVariable.class);//JSON数组转换为数组对象
	    	ticketVariableList = Arrays.asList(array);
    	}
    	if(ticketVariableList != null && ticketVariableList.size() > 0){
    		for (TicketVariable ticketVariable : ticketVariableList) {
        		variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
    		}
    	}
		RepositoryService repositoryService = processEngine.getRepositoryService();//获取引擎层资源管理服务对象
		RuntimeService runtimeService = processEngine.getRuntimeService();//获取引擎层流程实例管理服务对象
		TaskService taskService = processEngine.getTaskService();//获取引擎层任务管理服务对象
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();//查询流程定义
		// A category with no deployed definition ends in the else branch at the bottom with
		// BPM_0003.
		if(pdList != null && pdList.size() != 0){
    		processDefinitionKey = pdList.get(0).getKey();//取一个流程定义获取流程定义的KEY
			//获取当前最新激活版本流程定义
	    	ActivitiHelper activitiHelper = new ActivitiHelper();
			ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
			activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);//根据状态和版本，查询流程部署模板即最新的或激活的流程定义
			// No definition left by the template filter returns BPM_00060.
			if(processDefinitionQueryByCategory.count() < 1L){
				pr.setCode("BPM_00060");
				pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
	 			pr.setSuccess(false);
	 			return pr;
			}
			ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();//已部署到引擎层的流程定义
	    	ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());//引擎层流程定义对象
	    	//查询批量跳转符匹配的连接线
	    	Map<String, String> sqlCondition = new HashMap<String,String>();
	    	sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
	    	sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
	    	List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);//批量节点移动选择连接线信息
	    	List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());
	    	SimpleContext context = new SimpleContext();
        	ExpressionFactory factory = new ExpressionFactoryImpl();
        	// Same per-ticket rules as the completing variants: exactly one candidate task and a
        	// batch-key line passing grant and condition checks; with several tasks the ticket
        	// gets no entry.
        	for (String ticketId : ticketIds.split(",")) {
        		boolean success = true;
        		BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();
    			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
    	    	//查询对应ticketId的待完成任务
            	List<Task> waitingTaskList= taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
            	if(waitingTaskList.size() > 0){
    	    		//校验工单的流程是否处于一个未结束的状态，且只有一个节点任务（自流转）
            		if(waitingTaskList.size() == 1){
    	    			Task waitingTask = waitingTaskList.get(0);
    	    			if(waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){//新建工单走的都是启用或最新版本流程定义
    			    		pde = pdeOfEnabledOrLatestVersion;
    			    		sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
    			    		sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
    	    			}else{
    	    				// Reload only when the task's definition differs from the cached one.
    	    				if(pdeOfDisableAndOldVersion == null || (pdeOfDisableAndOldVersion != null && !waitingTask.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
			        			pdeOfDisableAndOldVersion = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());//引擎层流程定义对象
				    	    	//查询批量跳转符匹配的连接线
				    	    	Map<String, String> sqlConditionTemp = new HashMap<String,String>();
				    	    	sqlConditionTemp.put("processDefinitionId", waitingTask.getProcessDefinitionId());
				    	    	sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
				    	    	sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlConditionTemp);//批量节点移动选择连接线信息
				    	    	sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
    	    				}
			    	    	pde = pdeOfDisableAndOldVersion;
			    	    	sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
			    	    	sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
    	    			}
    		    		//查找到当前任务对应节点id
    			  	    ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
    			  	    List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();//获取从某个节点出来的所有线路
    			  	    //获取批量流转出线扩展信息
    			  	    for (PvmTransition outgoingTransition : outgoingTransitions) {
        			  	    // First batch-key extension per outgoing transition.
        			  	    for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
        			  	    	if(outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())){
        			  	    		waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition, sequenceExtendOfBatchTransition);
        			  	    		break;
        			  	    	}
							}
						}
    			  	    if(!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()){//有可执行的批量动作
        				  	String sequenceId = "";
        					Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
        					Iterator<PvmTransition> iterator = keySet.iterator();
        					// The first candidate, in HashMap key order, whose grant and condition
        					// checks pass is taken.
        					while(iterator.hasNext()){
        						boolean verifySequenceIdentityLink = true;
        						boolean verifySequenceCondition = true;
        						PvmTransition outgoingTransition = iterator.next();
        						String conditionText = (String) outgoingTransition.getProperty("conditionText");
        						variablesMap.put("bpmnTransitionId", outgoingTransition.getId());//条件参数(存放连线id)
        						if(sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0){
        							long s = System.currentTimeMillis();
	        						verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
    								long e = System.currentTimeMillis();
    								yanzhengxianshangquanxian += (e - s);
        						}
        						if(conditionText != null && !"".equals(conditionText)){
        							Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
						        	variables.putAll(variablesMap);
						        	long s = System.currentTimeMillis();
	        						verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory, context, waitingTask.getProcessInstanceId(), ticketId, userId);
	        						long e = System.currentTimeMillis();
	        						yanzhengxianshangtiaojian += (e - s);
	        					}
        						if(verifySequenceIdentityLink && verifySequenceCondition){
        							sequenceId = outgoingTransition.getId();
        						}
        						if(!"".equals(sequenceId)){
        							break;
        						}
							}
        					if(!"".equals(sequenceId)){
        	    		    	BpmnProcess bpmnProcess = new BpmnProcess();
        					  	bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
        					  	bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
        					  	bpmnProcess.setTaskId(waitingTask.getId());
        					  	// The destination of the chosen line is reported as the predicted
        					  	// next node.
        					  	PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);//当前节点有且只有一条待跳转连线
        					  	ActivityImpl destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();//获取要跳转到的目的节点
        					  	//如果是子流程，则获取所有子流程信息做封装同时线上获取下级人
    							if(destinationPvmActivity.getId().startsWith("subprocess")){
    								// Subprocess candidates are computed into the shared map even
    								// though nothing is completed here, so condition checks of
    								// later tickets see them.
    								List<String> subprocessList = new ArrayList<String>();
    		    		    		String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(), waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
    		    		    		for (int i = 0; i < userStr.split(",").length; i++) {
    		    		    			subprocessList.add(userStr.split(",")[i]);
    								}
    		    		    		variablesMap.put(destinationPvmActivity.getId()+"_"+"subProcessList", subprocessList);//子流程参数
    							}
    							//返回待完成任务信息
    							if(isReturnNextNodeInfo){
		    						String taskKey = "";
		    						String message = "";
	        			  	    	if(destinationPvmActivity.getId().startsWith("endevent")){
	    			    				taskKey = "endEvent";
	    			        			message = "流程已经结束！";
	        			  	    	}else{
	        			  	    		taskKey = destinationPvmActivity.getId();
	        			    			message = "流程正在运行中！";
	        			  	    	}
		        					completeResult.setTicketId(ticketId);
		        					completeResult.setSuccess(true);
		        					completeResult.setTaskKey(taskKey);
		        					completeResult.setTaskName((String)destinationPvmActivity.getProperty("name"));//name属性
		        					completeResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));//documentation元素
		        					completeResult.setMessage(message);
		        					batchCompleteResultList.add(completeResult);
    							}
        					}else{
        						success = false;
        					}
    			  	    }else{
            				success = false;
    			  	    }
    	    		}
    		    		
            	}else{
					success = false;
		    	}
        		// Failure entries only when next-node info is requested.
        		if(!success && isReturnNextNodeInfo){
	    	    	//没有权限
	        		completeResult.setTicketId(ticketId);
	        		completeResult.setSuccess(false);
	        		completeResult.setCode("BPM_00014");
	        		completeResult.setMessage("流程实例无处理权限");
	    			batchCompleteResultList.add(completeResult);
        		}
			}
        	System.out.println("========================================================================");
    		System.out.println("验证线上处理人权限，耗时： "+ yanzhengxianshangquanxian + " 毫秒！");
    		System.out.println("验证线上条件，耗时： "+ yanzhengxianshangtiaojian + " 毫秒！");
    		System.out.println("========================================================================");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_0003");
			pr.setMessage("该流程类型无部署的流程模板！");
			return pr;
		}
		// Success even when every ticket failed.
		pr.setSuccess(true);
     	pr.setResult(batchCompleteResultList);
     	return pr;
    }

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Runs batchCompleteBpmnTask_pretendFinishProcess with next-node info on.
		pr = batchCompleteBpmnTask_pretendFinishProcess(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}


    /*
     * @purpose 批量推阶段线，不返回下阶段候选人信息；下一节点为结束事件时挂起流程，并将历史记录标记为完成
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_pretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition,
                                                                                                 boolean isReturnNextNodeInfo) {

        // 参数定义
        long yanzhengxianshangquanxian = 0L;
        // Same line choice as batchCompleteBpmnTask_optimize, with two differences: a ticket whose
        // chosen line reaches an end event is handled by DAO history updates instead of complete,
        // and the new-task lookup keeps only active tasks. These counters feed the printed timing
        // summary.
        long yanzhengxianshangtiaojian = 0L;
        long geidaibanfuzhichuliren = 0L;
        long wanchengdaibanrenwu = 0L;
        long chaxunxindaibanrenwu = 0L;
        long xindaibanrenwutianjiachuliren = 0L;
        long youhuahouxindaibanrenwutianjiachuliren = 0L;
        long youhuahougeidaibanfuzhichuliren = 0L;
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<>();// 结果集(处理节点信息)
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();// 返回结果
        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketIds = bpmnExecutionInfo.getTicketId();
        String jsonVariables = bpmnExecutionInfo.getVariable();
        String processDefinitionKey = "";// 流程定义
        // 外层放对象
        ProcessDefinitionEntity pde = null;// 当前待办所用的流程模板对象
        ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;// 流程模板对象（禁用状态/旧版本）
        // 外层放对象集合
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<>();
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<>();
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<>();
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<>();
        // json转换集合
        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<>();// 条件变量集合
        // Batch key made available to conditions and stored with completed tasks.
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);

        // json转换对象集合过程
        if ((null != jsonVariables) && (jsonVariables.length() > 0) && (!jsonVariables.equals("null"))) {
            JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
            TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            ticketVariableList = Arrays.asList(array);
        }

        // 条件变量赋值过程
        if ((null != ticketVariableList) && (ticketVariableList.size() > 0)) {
            for (TicketVariable ticketVariable : ticketVariableList) {
                variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
            }
        }

        // 获取三大组件对象 --- activiti 框架
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
            .processDefinitionCategory(bpmnType).list();

        // 流程定义集合验证
        if ((null == pdList) || (pdList.size() == 0)) {
            // No deployed definition in the category: BPM_0003.
            pr.setSuccess(false);
            pr.setCode("BPM_0003");
            pr.setMessage("该流程类型无部署的流程模板！");
            return pr;
        }

        // 流程定义key
        processDefinitionKey = pdList.get(0).getKey();

        //获取模版状态，启用或停用
        ActivitiHelper activitiHelper = new ActivitiHelper();
        // 根据流程类型查询流程对象(最新版本/启用状态)
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
            .processDefinitionCategory(bpmnType);

        //过滤流程定义查询，只保留启用或最新版本
        activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionQueryByCategory, bpmnTemplateDefDao);

        // No definition left by the template filter: BPM_00060.
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        // singleResult needs exactly one remaining definition; the cached parsed entity serves the
        // activity lookups.
        ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
        ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
            .getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());

        // 可推阶段线
        Map<String, String> sqlCondition = new HashMap<>();
        sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
        sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao
            .selectBpmnSequencesByIdAndBath(sqlCondition);

        // 可推阶段线设置过权限的
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao
            .selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());

        List<String> candidateUserList = null;// 下一阶段候选人集合
        // 定义满足条件的表达式所需的参数
        SimpleContext context = new SimpleContext();
        ExpressionFactory factory = new ExpressionFactoryImpl();

        String pdId = "";
        String nodeId = "";

        List<Map<String, List<String>>> taskIdsMapList = new ArrayList<>();// 存在待办任务的id和参数
        List<Map<String, List<String>>> userIdsMapList = new ArrayList<>();// 存在待办任务的处理人信息和key
        Set<String> pdIdAndSequenceIdSet = new HashSet<>();// pdId:sequenceId

        Map<String, Object> paramMap = new HashMap<>();
        List<String> oldTaskIdsList = new ArrayList<>();

        // Per ticket: one candidate task, the first passing batch-key line, then completion or the
        // end handling.
        for (String ticketId : ticketIds.split(",")) {

            boolean success = true;// 是否受理成功
            BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();// 结果实体类
            Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<>();// 待办任务可推阶段线
            List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId)
                .processDefinitionKey(processDefinitionKey)// 根据流程定义
                .taskCandidateUser(userId)// 根据userId
                .list();

            if (waitingTaskList.size() > 0) {
                // Two or more waiting tasks: no result entry, and success stays true.
                if (waitingTaskList.size() == 1) {
                    Task waitingTask = waitingTaskList.get(0);

                    // 流程定义对象的值匹配
                    if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
                        pde = pdeOfEnabledOrLatestVersion;
                        sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
                        sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
                    } else {
                        // Reload only when the task's definition differs from the cached one.
                        if ((null == pdeOfDisableAndOldVersion)
                            || ((null != pdeOfDisableAndOldVersion) && (!waitingTask.getProcessDefinitionId()
                                .equals(pdeOfDisableAndOldVersion.getId())))) {
                            pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                                .getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());

                            // 可推阶段线
                            Map<String, String> sqlConditionTemp = new HashMap<>();
                            sqlConditionTemp.put("processDefinitionId", waitingTask.getProcessDefinitionId());
                            sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
                            sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao
                                .selectBpmnSequencesByIdAndBath(sqlConditionTemp);

                            // 可推阶段线设置过权限的
                            sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao
                                .selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
                        }
                        pde = pdeOfDisableAndOldVersion;
                        sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
                        sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
                    }

                    ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
                    List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
                    // 找出可批量推阶段线
                    for (PvmTransition outgoingTransition : outgoingTransitions) {
                        for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
                            if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
                                waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition,
                                    sequenceExtendOfBatchTransition);// 保存可批量推阶段线符合条件的信息，key：outgoingTransition，value：sequenceExtendOfBatchTransition
                                break;// 每个出口无论有多少可批量推阶段线，只取第一个符合条件的即可
                            }
                        }
                    }

                    // 累计完成一次判别过程
                    if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) {

                        String sequenceId = "";// 满足条件的出口
                        Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();// 可推阶段线对象
                        Iterator<PvmTransition> iterator = keySet.iterator();

                        // Candidates in HashMap key order; the first passing one is kept and the
                        // loop ends.
                        while (iterator.hasNext()) {
                            boolean verifySequenceIdentityLink = true;// 是否有处理权限
                            boolean verifySequenceCondition = true;// 是否满足条件
                            PvmTransition outgoingTransition = iterator.next();
                            String conditionText = (String) outgoingTransition.getProperty("conditionText");
                            variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

                            if ((null != sequenceIdentityByPdIdList) && sequenceIdentityByPdIdList.size() > 0) {
                                long s = System.currentTimeMillis();

                                // 设置了权限的推阶段线判断是否有权限处理任务
                                verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(),
                                    sequenceIdentityByPdIdList);

                                long e = System.currentTimeMillis();
                                yanzhengxianshangquanxian = yanzhengxianshangquanxian + (e - s);
                            }

                            // 判断阶段线上是否有条件
                            if ((null != conditionText) && !"".equals(conditionText)) {
                                // 条件表达式不为空时，判断是否满足条件表达式
                                Map<String, Object> variables = runtimeService
                                    .getVariables(waitingTask.getProcessInstanceId());
                                variables.putAll(variablesMap);

                                long s = System.currentTimeMillis();

                                verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory,
                                    context, waitingTask.getProcessInstanceId(), ticketId, userId);

                                long e = System.currentTimeMillis();
                                yanzhengxianshangtiaojian = yanzhengxianshangtiaojian + (e - s);
                            }

                            // 有权限且满足条件的线
                            if (verifySequenceIdentityLink && verifySequenceCondition) {
                                // sequenceId is set only here, so a non-empty value after the loop
                                // means a line passed.
                                sequenceId = outgoingTransition.getId();
                            }
                            // 未找到满足条件的线时继续下一条
                            if ("".equals(sequenceId)) {
                                continue;
                            }

                            BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo
                                .get(outgoingTransition);

                            // 添加审批意见过程
                            if (bpmnSequenceExtend.isNeedComment()) {

                                // A bpmnComment request variable becomes a comment on the old task
                                // when the line needs comments.
                                Set<String> variablesKeySet = variablesMap.keySet();
                                for (String variableKey : variablesKeySet) {
                                    if ("bpmnComment".equals(variableKey)) {
                                        taskService.addComment(waitingTask.getId(), null,
                                            (String) variablesMap.get(variableKey));
                                        break;
                                    }
                                }
                            }
                            // outgoingTransition找到后跳出循环
                            break;
                        }

                        // 有sequenceId，说明有满足条件的阶段线
                        if (!"".equals(sequenceId)) {

                            BpmnProcess bpmnProcess = new BpmnProcess();
                            bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
                            bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
                            bpmnProcess.setTaskId(waitingTask.getId());

                            // 通过sequenceId找到下一个流程节点
                            PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);

                            ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();

                            // Subprocess destination: candidates stored as "<id>_subProcessList"
                            // in the shared map.
                            if (destinationPvmActivity.getId().startsWith("subprocess")) {
                                List<String> subprocessList = new ArrayList<>();
                                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
                                    waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(),
                                    waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
                                for (int i = 0; i < userStr.split(",").length; i++) {
                                    subprocessList.add(userStr.split(",")[i]);
                                }
                                variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
                            }

                            long sa = System.currentTimeMillis();

                            // Recorded for the history assignee update; removed again if the end
                            // handling fails.
                            oldTaskIdsList.add(waitingTask.getId());

                            long ea = System.currentTimeMillis();
                            geidaibanfuzhichuliren = geidaibanfuzhichuliren + (ea - sa);
                            
                            // 完成待办任务
                            long sc = System.currentTimeMillis();
                            
                            // End destination: the instance is suspended and its history rows are
                            // rewritten to show it finished; the task is not completed, so its
                            // runtime task and execution remain.
                            if (destinationPvmActivity.getId().startsWith("endevent")) {
                                //挂起流程
                                runtimeService.suspendProcessInstanceById(waitingTask.getProcessInstanceId());
                                //参数
                                Map<String,Object> param = new HashMap<>();
                                // Parameters for the history DAO calls: user, instance, end time,
                                // delete reason "completed" and the task's description, empty when
                                // null.
                                param.put("userId", bpmnExecutionInfo.getUserId());
                                param.put("piId", waitingTask.getProcessInstanceId());
                                param.put("endTime", new Date());
                                param.put("deleteReason", "completed");
                                if(null!=waitingTask.getDescription()){
                                    param.put("description", waitingTask.getDescription());
                                }else{
                                    param.put("description", "");
                                }
                                // If a history update throws, the failure is recorded on this
                                // ticket's result and pr keeps the exception message. The instance
                                // is reactivated and the loop then moves on to the next ticket.
                                try{
                                    //更新历史节点表
                                    bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(param);
                                    //更新历史任务表
                                    bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(param);
                                    //在模版所有的节点中找出第一个结束节点
                                    List<ActivityImpl> activities = pde.getActivities();
                                    // The first activity in pde's list whose id starts with
                                    // endevent provides the end-event row and the instance's end
                                    // activity; the row id is a UUID without dashes.
                                    for(ActivityImpl  activityImpl  : activities){
                                        if(activityImpl.getId().startsWith("endevent")){
                                            //插入结束事件
                                            param.put("id", UUID.randomUUID().toString().replace("-",""));
                                            param.put("pdId", pde.getId());
                                            param.put("actId", activityImpl.getId());
                                            param.put("actName",(String)activityImpl.getProperty("name"));
                                            param.put("actType", "endEvent");
                                            bpmnActHiProcinstDao.insertHiActEndEventInfoToPretendFinishProcess(param);
                                            //更新流程实例表
                                            param.put("actId", activityImpl.getId());
                                            bpmnActHiProcinstDao.updateHiProcInstToPretendFinishProcess(param);
                                            break;
                                        }
                                    }
                                    pr.setSuccess(true);

                                }catch(Exception e){
                                    pr.setMessage(e.getMessage());
                                    System.out.println(e.getMessage());
                                     runtimeService.activateProcessInstanceById(waitingTask.getProcessInstanceId());
                                     oldTaskIdsList.remove(waitingTask.getId());
                                     completeResult.setTicketId(ticketId);
                                     completeResult.setMessage("执行sql异常！");
                                     completeResult.setSuccess(false);
                                     batchCompleteResultList.add(completeResult);
                                     pr.setResult(batchCompleteResultList);
                                     continue;
                                }
                            } else {
                                // Other destinations complete normally with the shared variables.
                                taskService.complete(waitingTask.getId(), variablesMap);
                            }

                            long ec = System.currentTimeMillis();
                            wanchengdaibanrenwu = wanchengdaibanrenwu + (ec - sc);

                            // 不为endevent时获取代办任务id
                            if (!destinationPvmActivity.getId().startsWith("endevent")) {

                                // Candidate cache as in the other variants: computed for the first
                                // non-end destination, recomputed when the definition or
                                // destination changes.
                                if (candidateUserList == null) {
                                    // 如果是第一个待办的下一阶段候选人信息
                                    pdId = waitingTask.getProcessDefinitionId();
                                    nodeId = destinationPvmActivity.getId();

                                    // 获取节点处理人配置表
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("processDefinitionId", pdId);
                                    map.put("taskKey", nodeId);
                                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
                                        .selectTaskExtendByProDefIdAndTaskKey(map);

                                    // 获取候选人集合
                                    candidateUserList = candidateUsersService.getNodeProcessor(
                                        bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
                                        waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
                                        destinationPvmActivity.getId(), userId);

                                } else if ((!pdId.equals(waitingTask.getProcessDefinitionId()))
                                    || (!nodeId.equals(destinationPvmActivity.getId()))) {
                                    // 流程定义或目标节点与上一次不同
                                    // 重新初始化当前节点处理人集合
                                    pdId = waitingTask.getProcessDefinitionId();
                                    nodeId = destinationPvmActivity.getId();

                                    // 获取节点处理人配置表
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("processDefinitionId", pdId);
                                    map.put("taskKey", nodeId);
                                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
                                        .selectTaskExtendByProDefIdAndTaskKey(map);

                                    // 获取候选人集合
                                    candidateUserList = candidateUsersService.getNodeProcessor(
                                        bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
                                        waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
                                        destinationPvmActivity.getId(), userId);
                                }

                                // Active tasks of this ticket on pdId, queried only when
                                // candidates exist; an empty result records no new task for the
                                // ticket, so no candidates are applied.
                                List<Task> activeTaskList = (candidateUserList == null) ? null : taskService.createTaskQuery()
                                    .processDefinitionId(pdId).processInstanceBusinessKey(ticketId).active().list();
                                if (candidateUserList != null && !activeTaskList.isEmpty()) {
                                    // 根据流程定义id和业务id查找新的待办，取第一个
                                    long st = System.currentTimeMillis();

                                    Task task = activeTaskList.get(0);

                                    long et = System.currentTimeMillis();
                                    chaxunxindaibanrenwu = chaxunxindaibanrenwu + (et - st);

                                    List<String> taskIdList = new ArrayList<>();
                                    taskIdList.add(task.getId());

                                    Map<String, List<String>> taskIdsMap = new HashMap<>();
                                    Map<String, List<String>> userIdsMap = new HashMap<>();

                                    // One-key maps under "definitionId:sequenceId" pairing the new
                                    // task with the candidate list.
                                    taskIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId, taskIdList);
                                    userIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
                                        candidateUserList);

                                    taskIdsMapList.add(taskIdsMap);
                                    userIdsMapList.add(userIdsMap);
                                }

                                // Group key recorded for end and non-end destinations alike.
                                pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
                            } else {
                                pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
                            }

                            // 封装受理信息
                            if (isReturnNextNodeInfo) {
                                // 下一节点信息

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
                                completeResult.setTaskName((String) destinationPvmActivity.getProperty("name"));
                                completeResult.setDescription((String) destinationPvmActivity.getProperty("documentation"));// 任务描述
                                completeResult.setMessage(message);
                                batchCompleteResultList.add(completeResult);
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }

                } // 一个待办的结束括号
            } else {
                success = false;
            }

            // success=false会进入以下逻辑
            if ((!success) && isReturnNextNodeInfo) {
                // 无权限或者无该票号信息，下一环节和下一环节处理人为空
                completeResult.setTicketId(ticketId);
                // Failure entry for a ticket with no candidate task or no passing line.
                completeResult.setSuccess(false);
                completeResult.setCode("BPM_00014");
                completeResult.setMessage("流程实例无处理权限");
                batchCompleteResultList.add(completeResult);
            }

        } // 遍历ticketId结束循环

        // 为下一环节处理人赋值过程
        
        
        Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;// 临时变量，保证集合遍历的final性质
        // Second phase per group key: candidates of the first matching entry go to all new tasks
        // in the group, then the history assignee update runs over every collected task id, in
        // chunks of 1000 above 1000 ids.
        for (final String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
            List<String> currentTaskIdsList = new ArrayList<>();
            List<String> userList = new ArrayList<>();// 候选人信息

            String pdIdAndSequenceIdTemp = pdIdAndSequenceId;

            // 找到与当前待办任务符合条件的待办id，添加到列表中
            List<Map<String, List<String>>> taskIdsList = (List<Map<String, List<String>>>) CollectionUtils
                .select(taskIdsMapList, new Predicate() {
                    public boolean evaluate(Object arg0) {
                        boolean flag = false;
                        Map<String, List<String>> map = (Map<String, List<String>>) arg0;
                        for (String key : map.keySet()) {
                            if (pdIdAndSequenceIdTemp.equals(key)) {
                                flag = true;
                            }
                        }
                        return flag;
                    }
                });

            // 存在下一节点待办，为候选人赋权限过程
            for (Map<String, List<String>> map : taskIdsList) {
                // Each matching entry holds exactly one new task id.
                currentTaskIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());

            }

        	if (null != userIdsMapList && userIdsMapList.size() > 0) {
        		// 找到下一环节处理组
        		List<Map<String, List<String>>> userIdsList = (List<Map<String, List<String>>>) CollectionUtils
        				.select(userIdsMapList, new Predicate() {
        					public boolean evaluate(Object arg0) {
        						boolean flag = false;
        						Map<String, List<String>> map = (Map<String, List<String>>) arg0;
        						for (String key : map.keySet()) {
        							if (pdIdAndSequenceIdTemp.equals(key)) {
        								flag = true;
        							}
        						}
        						return flag;
        					}
        				});

        		if (!userIdsList.isEmpty()) {
        			for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
        				userList.add(userIdString);
        			}
        		}

        		// 为新产生的任务添加候选人
        		long etm = System.currentTimeMillis();
        		addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
        		long etc = System.currentTimeMillis();
        		youhuahouxindaibanrenwutianjiachuliren = youhuahouxindaibanrenwutianjiachuliren + (etc - etm);
        	}

            // The update repeats for every group key and covers all completed tasks, not only this
            // group's.
            paramMap.put("assignee", userId);
            
            long sa = System.currentTimeMillis();
            
            if(oldTaskIdsList.size() > 1000 ){
            	List<List<String>> containerList = new ArrayList<List<String>>();
                int num = 1000;
                setCollectionCapacity(num, oldTaskIdsList, containerList);
                long st = System.currentTimeMillis();
                for(List<String> temp : containerList){
                    paramMap.put("taskIdList", temp);
                    bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
                    bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
                }
                long sm = System.currentTimeMillis();
                youhuahougeidaibanfuzhichuliren = youhuahougeidaibanfuzhichuliren + (sm - st);
            }else{
            	paramMap.put("taskIdList", oldTaskIdsList);
            	 
                long aaa =  System.currentTimeMillis();
            	
            	bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
            	
                 bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
                 
                 long bbb = System.currentTimeMillis();
      			
     			youhuahougeidaibanfuzhichuliren = youhuahougeidaibanfuzhichuliren + (bbb - aaa);
            }
            
          
            long ea = System.currentTimeMillis();
            geidaibanfuzhichuliren = geidaibanfuzhichuliren + (ea - sa);

        }

        
        System.out.println("========================================================================");
        System.out.println("验证线上处理人权限，耗时： " + yanzhengxianshangquanxian + " 毫秒！");
        System.out.println("验证线上条件，耗时： " + yanzhengxianshangtiaojian + " 毫秒！");
        System.out.println("优化后待办任务赋值处理人，耗时： " + youhuahougeidaibanfuzhichuliren + " 毫秒！");
        System.out.println("完成待办任务，耗时： " + wanchengdaibanrenwu + " 毫秒！");
        System.out.println("获取新的待办任务，耗时： " + chaxunxindaibanrenwu + " 毫秒！");
        System.out.println("优化后新待办任务添加候选人权限，耗时： " + youhuahouxindaibanrenwutianjiachuliren + " 毫秒！");
        System.out.println("========================================================================");
        // Success even when individual tickets failed.
        pr.setSuccess(true);
        pr.setResult(batchCompleteResultList);
        return pr;
    }

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		// Delegates to batchCompleteBpmnTask_Reconstruction, which groups tasks by destination and
		// writes tables through batchcomplete.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		//重构批量推阶段线方法
		pr = batchCompleteBpmnTask_Reconstruction(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}

	/*
	 * 办理工具服务实现类
	 */

	/**
	 * 批量完成待办
	 * @param bpmnExecutionInfo
	 * @param bpmnBatchTransition
	 * @param isReturnNextNodeInfo
	 * @return
	 */
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction2(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {

		// Direct-write variant: the line choice follows the other variants, but completion happens
		// through DAO statements, not taskService.complete: history updates, deletes of runtime
		// tasks and links, variable rows, execution moves and new task rows with ids generated
		// here.
		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		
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

		
		// Per-ticket one-key maps from "definitionId:transitionId" to the instance id, with the
		// matching candidate lists, regrouped in the second phase.
		List<Map<String,List<String>>> piIdsMapList=new ArrayList<Map<String,List<String>>>();
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>();
		Set<String> pdIdAndSequenceIdSet=new HashSet<String>();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
//		筛选完之后，需要更新运行环节的variable的变量值
		List<Map<String,Object>> currentInstanceVariableByPiIdsList=new ArrayList<Map<String,Object>>();

		
		//按批分组的已完成待办任务Id
		List<List<String>> currentAllTaskIdsListContainer = new ArrayList<List<String>>();
		
		// A list holding one map from destination activity to the instance ids sent there, filled
		// while tickets are handled.
		List<Map<Object,List<String>>> allTaskKeyAndPiIdList=new ArrayList<Map<Object,List<String>>>();
		
		//变量值
		List<TicketVariable> ticketVariableList = null;
		Map<String, Object> variablesMap = new HashMap<String, Object>();

		// The batch key is stored among the variables written for each instance.
		variablesMap.put("bathCompleteVariable", bpmnBatchTransition);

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

		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());

		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
		
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());

		for (String ticketId : ticketIds.split(",")) {
			boolean success=true;
			
			BpmnBatchCompleteResult completeResult=new  BpmnBatchCompleteResult();
			
			Map<PvmTransition,BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo=new HashMap<PvmTransition,BpmnSequenceExtend>();
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId).processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();
			if (!(waitingTaskList.size() > 0)) {
				success=false;
			}else if(waitingTaskList.size()==1){
				Task waitingTask = waitingTaskList.get(0);
				// Only a task on the filtered definition switches pde and the line lists to that
				// definition's data.
				if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
					pde = pdeOfEnabledOrLatestVersion;
					sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
					sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
				} 
				ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
				List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
				// Every batch-key extension matching an outgoing transition is put in the map, so
				// a later match replaces an earlier one for the same transition.
				for (PvmTransition outgoingTransition : outgoingTransitions) {
					for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
						if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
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
						PvmTransition outgoingTransition = iterator.next();
						String conditionText = (String) outgoingTransition.getProperty("conditionText");
						variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

						// With a single candidate line only its grant is checked and its condition
						// is not evaluated; with several, grant and condition must both pass.
						if (waitingTaskSequenceExtendOfBatchTransitionInfo.size() == 1) {
							if (null != sequenceIdentityByPdIdList && sequenceIdentityByPdIdList.size() > 0) {
								long s=System.currentTimeMillis();
								verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								long e=System.currentTimeMillis();
								yanzhengxianshangquanxian+=(e-s);
							}
							if (verifySequenceIdentityLink) {
								sequenceId = outgoingTransition.getId();
								
								// The instance id is added in place under its destination in each
								// map of the list; the first qualifying ticket creates the single
								// map. E.g. two tickets going to usertask2 give {usertask2: [pi1,
								// pi2]}.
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
						// After a choice, a required comment is added and the candidate loop ends.
						if (!"".equals(sequenceId)) {
							BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo.get(outgoingTransition);
							if (bpmnSequenceExtend.isNeedComment()) {
								Set<String> variablesKeySet = variablesMap.keySet();
								for (Iterator iterator1 = variablesKeySet.iterator(); iterator1.hasNext();) {
									String variableKey = (String) iterator1.next();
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
						
						// Old task id recorded for the bulk history and runtime updates.
						oldTaskIdsList.add(waitingTask.getId());
						
						BpmnProcess bpmnProcess = new BpmnProcess();
						bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
						bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
						bpmnProcess.setTaskId(waitingTask.getId());
						PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);
						ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();

						// Records the instance with a reference to the shared variablesMap itself,
						// so each instance later receives the map's contents as they are when the
						// rows are written.
						Map<String,Object> temp=new HashMap<String,Object>();
						temp.put(waitingTask.getProcessInstanceId(), variablesMap);
						currentInstanceVariableByPiIdsList.add(temp);
						
						
						
						// Candidate lookup as in batchCompleteBpmnTask_optimize1: request
						// candidates suppress the configured ones while nothing is cached.
						if (!destinationPvmActivity.getId().startsWith("endevent")) {
							if (null == candidateUserList) {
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
							// The group key uses the transition id, which equals sequenceId.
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
			if(!success&&isReturnNextNodeInfo){
				completeResult.setTicketId(ticketId);
				completeResult.setSuccess(false);
				completeResult.setCode("BPM_00014");
				completeResult.setMessage("流程实例无处理权限");
				
				batchCompleteResultList.add(completeResult);
			}
		}
		
		
		
		
		Set<String> pdIdAndSequenceIdTempSet=pdIdAndSequenceIdSet;
		
		
		
		//记录正在运行的流程实例下的执行的流程变量
		List<Map<String,Object>> paramTempList=new  ArrayList<Map<String,Object>>();
		// One variable row per instance and variable name, with the instance id also used as
		// execution id; the rows go to the runtime and history variable tables in one call each.
		for (Map<String, Object> map : currentInstanceVariableByPiIdsList) {
			
			for (String mapKey : map.keySet()) {
				
				Map<String,String> objectValues = (Map<String, String>) map.get(mapKey);
				for (String mapKey2 : objectValues.keySet()) {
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

		// Old task ids in chunks of 1000; up to 1000 ids form one chunk.
		if (oldTaskIdsList.size() > 1000) {
			setCollectionCapacity(1000, oldTaskIdsList, currentAllTaskIdsListContainer);
		}else if (null != oldTaskIdsList && 0 != oldTaskIdsList.size() && oldTaskIdsList.size() <= 1000) {
			currentAllTaskIdsListContainer.add(oldTaskIdsList);
		}
		
		if(currentAllTaskIdsListContainer.size()>0){
			for (List<String> tempList : currentAllTaskIdsListContainer) {
				if(tempList.size()>0){
					long st=System.currentTimeMillis();
					// Per chunk: close history activity and task rows, delete the tasks' identity
					// links, then delete the runtime tasks, links before tasks.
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
				waitingPvmActivity = iterator3.next();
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
							 long diff = date2.getTime() - date1.getTime();
							tempParamMap.put("duration", diff);
							
							arrayListMapTemp.add(tempParamMap);
							
						}
				
					long st=System.currentTimeMillis();
					if(arrayListMapTemp.size()>0){
						bpmnActHiProcinstDao.batchInsertHiActOfEndEventInfor(arrayListMapTemp);
						bpmnActHiProcinstDao.batchUpdateHiProcInstByPiId(arrayListMapTemp);
					}
					if(piIdAlList.size()>0){
						// 先删实例的变量和权限链接（外键引用执行）
						bpmnInfomationDeskServiceDao.batchDeleteRuVariableByPiId(piIdAlList);
						bpmnInfomationDeskServiceDao.batchDeleteRuIdentitylinkByPiId(piIdAlList);
						bpmnActRuExecutionDao.batchDeleteRuExecutionByPiId(piIdAlList);
					}
					long et=System.currentTimeMillis();
					youhuahoupiliangjieshuliuchenghaoshi+=(et-st);
					
				}else if(null!=newWaitingActivity&&newWaitingActivity.getId().startsWith("usertask")){//为等待下阶段执行
					List<Map<String,Object>> arrayListMap=new ArrayList<Map<String,Object>>();
					
					List<List<Map<String,Object>>> arrayListMapContainer=new ArrayList<List<Map<String,Object>>>();
					for (String piIdTemp : currentPiIdList) {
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
						for (String piIdTemp : currentPiIdList) {
							tempParamMap=new HashMap<String,Object>();
							tempParamMap.put("pdId", pdeOfEnabledOrLatestVersion.getId());
							tempParamMap.put("piId", piIdTemp);
							
							tempParamMap.put("executionId", piIdTemp);
							tempParamMap.put("actId",newWaitingActivity.getId());
							tempParamMap.put("actName", newWaitingActivity.getProperty("name"));
							tempParamMap.put("startTime", new Date());
							tempParamMap.put("actType", "userTask");
							
							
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
					currentpiIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());
				}
				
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
						for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
							userList.add(userIdString);
						}
					}
				}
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
		
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> BatchQueryWaitTaskList(String errorNum,String businessKey,String userId,List<String> strValList,TaskService taskService,long r1,long r2,long r3
			,ProcessDefinitionEntity pdeEnable,ProcessDefinitionEntity pde,List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList,List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList
			,List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable,List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable
			,Map<PvmTransition,BpmnSequenceExtend> outgoingTransitionAndSequenceExtendMap
			,Map<String, Object> variablesMap,String bpmnBatchTransition,RepositoryService repositoryService,RuntimeService runtimeService
			,SimpleContext context, ExpressionFactory factory, BpmnBatchCompleteResult completeResult, String prMessage, boolean prSuccess, boolean isReturnNextNodeInfo
			,Map<PvmActivity,List<Task>> destinationNodeAndOldWaitingTaskListOfMap,List<BpmnBatchCompleteResult> batchCompleteResultList) {
		Map<String,Object> map = new HashMap<String,Object>();
		businessKey = strValList.toString().replace("[", "").replace("]", "");
		List<String> totail = strValList;
		long s3= System.currentTimeMillis() ;
		
		StringBuilder businessKeyPlaceholders = new StringBuilder();
		for (int i = 0; i < strValList.size(); i++) {
			if (i > 0) {
				businessKeyPlaceholders.append(", ");
			}
			businessKeyPlaceholders.append("#{businessKey").append(i).append("}");
		}
		String sql = "select distinct rut.id_, rut.rev_ ,rut.execution_id_ ,rut.proc_inst_id_,rut.proc_def_id_,rut.name_,\n" + 
				"rut.parent_task_id_,rut.description_,rut.task_def_key_,rue.business_key_ as owner_,rut.assignee_,\n" + 
				"rut.delegation_,rut.priority_,rut.create_time_,rut.due_date_,rut.suspension_state_\n" + 
				" \tfrom act_ru_task rut \n" + 
				" \tinner join act_ru_execution rue \n" + 
				" \ton rut.proc_inst_id_ = rue.id_ \n" + 
				" \tinner join act_ru_identitylink ruil \n" + 
				" \ton rut.id_ = ruil.task_id_ \n" + 
				" \twhere rue.business_key_ in (" + businessKeyPlaceholders + ") \n" + 
				" \tand (ruil.user_id_ = #{userId} or exists \n" + 
				"     \t(select idm.group_id_ \n" + 
				"       \t from act_id_membership idm \n" + 
				"       \twhere idm.user_id_ = #{userId} \n" + 
				"        \t and idm.group_id_ = ruil.group_id_))\n";
		NativeTaskQuery nativeTaskQuery = taskService.createNativeTaskQuery().parameter("sql", sql).parameter("userId", userId);
		for (int i = 0; i < strValList.size(); i++) {
			nativeTaskQuery.parameter("businessKey" + i, unquoteBusinessKey(strValList.get(i)));
		}
		List<Task> waitingTaskList = nativeTaskQuery.list();
		long e3= System.currentTimeMillis();
		r3 += e3-s3;
		if(waitingTaskList != null){
			if(waitingTaskList.size() >= 1){
				for(int k=0;k<waitingTaskList.size();k++) {//得到前台任务数据
					BpmnBatchCompleteResult tempCompleteResult = new BpmnBatchCompleteResult();
					PvmActivity destinationNode = null;
					boolean verifySequenceCondition = true;
					boolean verifySequenceIdentityLink = true;
					Task waitingTask = waitingTaskList.get(k);
					totail.remove("'"+waitingTask.getOwner()+"'");
					String waitingTaskPdId = waitingTask.getProcessDefinitionId();
					long s1 = System.currentTimeMillis();
					if(waitingTaskPdId.equals(pdeEnable.getId())) {
						if(pde==null) {
							pde = pdeEnable;
							sequenceExtendsByBatTraAndPdIdList.addAll(sequenceExtendsByBatTraAndPdIdListEnable);
							sequenceIdentityByPdIdList.addAll(sequenceIdentityByPdIdListEnable);
						}else if(!waitingTaskPdId.equals(pde.getId())) {
							pde = pdeEnable;
							sequenceExtendsByBatTraAndPdIdList = new ArrayList<BpmnSequenceExtend>();
							for(BpmnSequenceExtend bpmnSequenceExtend:sequenceExtendsByBatTraAndPdIdListEnable) {
								sequenceExtendsByBatTraAndPdIdList.add(bpmnSequenceExtend);
							}
							sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
							for(BpmnSequenceIdentityLink bpmnSequenceIdentityLink:sequenceIdentityByPdIdListEnable) {
								sequenceIdentityByPdIdList.add(bpmnSequenceIdentityLink);
							}
							
						}
					}else {
						if(pde==null || !waitingTaskPdId.equals(pde.getId())) {
							pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTaskPdId);
							Map<String, String> tempSqlCondition = new HashMap<String, String>();
							tempSqlCondition.put("processDefinitionId", waitingTaskPdId);
							tempSqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
							sequenceExtendsByBatTraAndPdIdList = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(tempSqlCondition);
							sequenceIdentityByPdIdList = this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTaskPdId);	
						}
					}
					long e1 = System.currentTimeMillis();
					r1 += e1-s1;
					ActivityImpl findActivity = pde.findActivity(waitingTask.getTaskDefinitionKey());//提交任务页面的节点名称
					List<PvmTransition> outgoingTransitions =  findActivity.getOutgoingTransitions();
					outgoingTransitionAndSequenceExtendMap.clear();
					for(PvmTransition outgoingTransition:outgoingTransitions){
						for(BpmnSequenceExtend bpmnSequenceExtend:sequenceExtendsByBatTraAndPdIdList){
							if(outgoingTransition.getId().equals( bpmnSequenceExtend.getSequenceKey())){
								// This caller-supplied map is cleared for each waiting task, so
								// only this task's transitions are tested.
								outgoingTransitionAndSequenceExtendMap.put(outgoingTransition, bpmnSequenceExtend);
							}	
						}
					}
					if(!outgoingTransitionAndSequenceExtendMap.isEmpty()){
						Set<PvmTransition> keySet = outgoingTransitionAndSequenceExtendMap.keySet();
						Iterator<PvmTransition> iterator =keySet.iterator();
						while(iterator.hasNext()) {
							PvmTransition outgoingTransition = iterator.next();
							String conditionText = (String)outgoingTransition.getProperty("conditionText");//获取顺序流的线上条件的配置
							verifySequenceCondition = true;
							if(!(sequenceIdentityByPdIdList==null)){
								if(sequenceIdentityByPdIdList.size()>0){
									// The condition flag is reset for each transition. With an
									// empty identity list, the identity flag keeps its initial
									// true value.
									verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								}
							}
							if(!(conditionText==null) && !"".equals(conditionText)){
								Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
								variables.put("bpmnTransitionId", outgoingTransition.getId());
								variables.putAll(variablesMap);
								verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory, context,
										waitingTask.getProcessInstanceId(), waitingTask.getOwner(), userId);//验证线上条件是否满足
							}
							if(verifySequenceIdentityLink&&verifySequenceCondition){//判断线上条件和线上权限否满足
								destinationNode = outgoingTransition.getDestination();//得到目标节点
								BpmnSequenceExtend bpmnSequenceExtend = outgoingTransitionAndSequenceExtendMap.get(outgoingTransition);
								if(bpmnSequenceExtend.isNeedComment()==true){//判断当前线是否需要备注信息
									Object comment;
									Set<String> variablesKeySet = variablesMap.keySet();
									Iterator iterator1 = variablesKeySet.iterator();
									while(iterator1.hasNext()){
										String variableKey = (String) iterator1.next();
										if("bpmnComment".equals(variableKey)){
											comment = variablesMap.get(variableKey);
											taskService.addComment(waitingTask.getId(), null, (String)comment);
											break;
										}
									}
								}
								break;
							}
							continue;
						}
						if(!(destinationNode==null)){//判断是否满足线上条件和线上权限的条件
							if(destinationNodeAndOldWaitingTaskListOfMap.containsKey(destinationNode)) {//判断目标节点如果存在节点
								destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).add(waitingTask);//获取list直接添加 
							}else{//否则重新分配内存
								List<Task> oldWaitingTaskList = new ArrayList<Task>();
								oldWaitingTaskList.add(waitingTask);
								destinationNodeAndOldWaitingTaskListOfMap.put(destinationNode, oldWaitingTaskList);
							}
							if(isReturnNextNodeInfo){//判断是否需要返回进入的下一个节点信息
								String destinationNodeId = destinationNode.getId();
								if (destinationNodeId.startsWith("endevent")) {
									destinationNodeId = "endEvent";
									prMessage="流程已经结束！";
								}else{
									prMessage="流程正在运行中！";
								}
								long sb = System.currentTimeMillis();
								if ("back".equals(bpmnBatchTransition)) {
									List<HistoricTaskInstance> list = this.processEngine.getHistoryService()
											.createHistoricTaskInstanceQuery()
											.processInstanceId(waitingTask.getProcessInstanceId())
											.taskDeleteReason("completed")
											.orderByHistoricTaskInstanceEndTime()
											.desc().list();
									List<PvmTransition> incomingTransitions = destinationNode.getIncomingTransitions();
									String prevHiTaskUserId = "";
									
									for (int i=0,u= list.size(); i < u; i++) {
										for (PvmTransition pvmTransition : incomingTransitions) {
											if (list.get(i).getTaskDefinitionKey().equals(pvmTransition.getSource().getId())) {
												prevHiTaskUserId = list.get(i).getAssignee();
												break;
											}
										}
										if (!"".equals(prevHiTaskUserId)) {
											// Stored on this task's own result entry.
											tempCompleteResult.setPrevHiTaskUserId(prevHiTaskUserId);
											break;
										}
									}
								}
								long se = System.currentTimeMillis();
								r2 += (se-sb);
								tempCompleteResult.setTicketId(waitingTask.getOwner());
								tempCompleteResult.setSuccess(true);
								tempCompleteResult.setTaskKey(destinationNodeId);
								tempCompleteResult.setTaskName((String) destinationNode.getProperty("name"));
								tempCompleteResult.setDescription((String) destinationNode.getProperty("documentation"));
								tempCompleteResult.setMessage(prMessage);
								batchCompleteResultList.add(tempCompleteResult);
							}
						}else{
							prSuccess = false;
							prMessage="线上条件或线上权限不满足";
						}
						
					}else{
						prSuccess = false;
						prMessage="线上的批量处理类型与传参的批处理类型不匹配";
					}
					if(destinationNode==null && isReturnNextNodeInfo){
						tempCompleteResult.setTicketId(waitingTask.getOwner());
						tempCompleteResult.setSuccess(false);
						tempCompleteResult.setCode("BPM_00014");
						tempCompleteResult.setMessage(prMessage);
						batchCompleteResultList.add(tempCompleteResult);
					}
					
				}
				if(totail.size()>0 && isReturnNextNodeInfo){
					BpmnBatchCompleteResult tempCompleteResult = new BpmnBatchCompleteResult();
					prMessage = "用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！";
					errorNum=totail.toString();
					tempCompleteResult.setTicketId(totail.toString());
					tempCompleteResult.setSuccess(false);
					tempCompleteResult.setCode("BPM_00014");
					tempCompleteResult.setMessage(prMessage);
					batchCompleteResultList.add(tempCompleteResult);
				}
			}else if(waitingTaskList.size() == 0){
					prSuccess = false;
					prMessage = "用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！";
					errorNum=totail.toString();
					if(!prSuccess && isReturnNextNodeInfo){
						completeResult.setSuccess(false);
						completeResult.setCode("BPM_00014");
						completeResult.setMessage(prMessage);
						batchCompleteResultList.add(completeResult);
					}
			}
		}else{
			if(isReturnNextNodeInfo){
				completeResult.setSuccess(false);
				completeResult.setCode("BPM_00014");
				completeResult.setMessage("用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！");
				errorNum=totail.toString();
				batchCompleteResultList.add(completeResult);
			}
		}

		map.put("r11", r1);
		map.put("r22", r2);
		map.put("r33", r3);
		map.put("errorNum", errorNum);
		return map;
	}

	private static String unquoteBusinessKey(String value) {
		if (value != null && value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/*
	 * @describe 信息台服务实现类
	 */

    /**
     * 相同节点批量完成的优化
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {
        //统计
        long sumQueryWaitTask = 0, sumGetDestinationNode = 0, sumBatchQueryWaitTask = 0, sumBatchcomplete = 0;
        //存储所有单子的目标节点和所有旧的代办任务
        Map<PvmActivity, List<Task>> destinationNodeAndOldWaitingTaskListOfMap = new HashMap<>();
        //本方法的完成结果列表
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<>();
        //本方法的返回集
        ProcessResult<List<BpmnBatchCompleteResult>> processResult = new ProcessResult<>();
        //repositoryService
        RepositoryService repositoryService = processEngine.getRepositoryService();
        //runtimeService
        RuntimeService runtimeService = processEngine.getRuntimeService();
        //taskService
        TaskService taskService = processEngine.getTaskService();
        //上下文变量集合
        SimpleContext context = new SimpleContext();
        ExpressionFactory factory = new ExpressionFactoryImpl();
        //获取用户ID
        String userId = bpmnExecutionInfo.getUserId();
        //获取模板类型
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        //获取单子列表
        String ticketIds = bpmnExecutionInfo.getTicketId();
        //获取单子变量
        String jsonVariables = bpmnExecutionInfo.getVariable();

        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<>();
        //需要复用的变量
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);
        //解析ticketVariableString
        if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
            JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
            TicketVariable[] arr = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            ticketVariableList = Arrays.asList(arr);
        }
        //赋值流程的参数
        if (ticketVariableList != null && ticketVariableList.size() > 0) {
            for (TicketVariable ticketVariable : ticketVariableList) {
                variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
            }
        }
        //ActivitiHelper
        ActivitiHelper activitiHelper = new ActivitiHelper();
        //查询流程定义
        ProcessDefinitionQuery processDefinitionCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        //获取可用流程定义
        ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(
                bpmnType, processDefinitionCategory, bpmnTemplateDefDao);
        if (filterProcessDefinitionQuery.count() == 0) {
            processResult.setCode("BPM_00060");
            processResult.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            processResult.setSuccess(false);
            return processResult;
        }
        ProcessDefinitionEntity processDefinitionEntity = null;
        //存放查询单子条件的节点顺序集合
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList = new ArrayList<>();
        //存放查询单子条件的节点操作权限集合
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<>();

        ProcessDefinition enabledProcessDefinition = filterProcessDefinitionQuery.singleResult();
        ProcessDefinitionEntity enabledProcessDefinitionEntity = (ProcessDefinitionEntity) (((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(enabledProcessDefinition.getId()));
        Map<String, String> sqlCondition = new HashMap<>();
        sqlCondition.put("processDefinitionId", enabledProcessDefinition.getId());
        sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
        //存放查询单子条件的节点顺序集合
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
        //存放查询单子条件的节点操作权限集合
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(enabledProcessDefinition.getId());

        Set<String> ticketSet = new HashSet<>(Arrays.asList(ticketIds.split(",")));
        List<String> ticketIdsList = new ArrayList<>();

        int index = 1;
        String currentNodeName = null;
        String currentElementName = null;
        for (String ticket : ticketSet) {
            String message = null;
            boolean success = true;
            //当前步骤单子的计算完成结果（也是最终结果）
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            //当前需要走的顺线<Transition对象,当前需要走的顺线>
            Map<PvmTransition, BpmnSequenceExtend> pvmTransitionAndSequenceExtendMap = new HashMap<>();

            //所有单子的总数，用来排除单子不足100的情况
            int size = ticketSet.size();
            //余数
            int tip = size % 100;
            int quotient = size / 100;

            ticketIdsList.add("'" + ticket + "'");

            if (size <= 100) {
                //如果本次单子数量和单子总数相同，说明处理的是单子总数范围内的情况
                if (ticketIdsList.size() == size) {

                } else if ((index > quotient && ticketIdsList.size() == tip)) {
                    //整批处理完后，剩余不足100的单子已全部加入

                } else {
                    continue;
                }//未满足上面的条件时跳过，满足时进入下面的方法操作
                long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                        enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                        sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                        repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                        message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                long batchQueryWaitTask_endTime = System.currentTimeMillis();
                sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
            }else if (size > 100) {
                //每满100个单子处理一批
                if (index <= quotient && ticketIdsList.size() == 100) {
                    long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                    BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                            enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                            sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                            repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                            message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                    long batchQueryWaitTask_endTime = System.currentTimeMillis();
                    sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
                    index++;
                    ticketIdsList = new ArrayList<>();
                } else if (index > quotient && ticketIdsList.size() == tip) {
                    long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                    BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                            enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                            sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                            repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                            message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                    long batchQueryWaitTask_endTime = System.currentTimeMillis();
                    sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
                }
            }
        }
        //批量完成单子
        Set<PvmActivity> destinationNodeSet = destinationNodeAndOldWaitingTaskListOfMap.keySet();
        for (Iterator<PvmActivity> it = destinationNodeSet.iterator(); it.hasNext(); ) {
            List<String> candidateUserIds = new ArrayList<>();
            List<String> candidateGroupIds = new ArrayList<>();
            boolean finishProcess = false;
            PvmActivity destinationNode = it.next();
            if (!destinationNode.getId().startsWith("endevent")) {//非结束
                //可以和一个节点计算出的processor一样
                if (variablesMap.containsKey("bpmnCandidateUsers") || variablesMap.containsKey("bpmnCandidateGroups")) {
                    if (variablesMap.containsKey("bpmnCandidateUsers")) {
                        String bpmnCandidateUsers = (String) variablesMap.get("bpmnCandidateUsers");
                        candidateUserIds = Arrays.asList(bpmnCandidateUsers.split(","));
                    }
                    if (variablesMap.containsKey("bpmnCandidateGroups")) {
                        String bpmnCandidateGroups = (String) variablesMap.get("bpmnCandidateGroups");
                        candidateGroupIds = Arrays.asList(bpmnCandidateGroups.split(","));
                    }
                } else {
                    TaskDefinition td = (TaskDefinition) destinationNode.getProperty("taskDefinition");
                    Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
                    if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
                        for (Expression expression : candidateGroupIdExpressions) {
                            candidateGroupIds.add(expression.getExpressionText());
                        }
                    }
                    Task oldWaitingTask = destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).get(0);
                    Map<String, Object> map = new HashMap<>();
                    map.put("processDefinitionId", oldWaitingTask.getProcessDefinitionId());
                    map.put("taskKey", destinationNode.getId());
                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                    candidateUserIds = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),
                            bpmnTaskExtend.getProcessorExpression(),
                            oldWaitingTask.getProcessInstanceId(), oldWaitingTask.getId(),
                            "", destinationNode.getId(), userId);
                }
            } else
                finishProcess = true;
            long beginTime = System.currentTimeMillis();
            batchcomplete(userId, destinationNode, destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode), candidateUserIds, candidateGroupIds, variablesMap, bpmnBatchTransition, finishProcess);
            long endTime = System.currentTimeMillis();
            sumBatchcomplete += endTime - beginTime;
        }
        //打印统计耗时
        System.out.println("===============查询所有单据待办任务和获取目标节点信息耗时：" + sumBatchQueryWaitTask + " 毫秒！");
        System.out.println("===============批量完成待办任务操作表耗时：" + sumBatchcomplete + " 毫秒！");

        processResult.setSuccess(true);
        processResult.setResult(batchCompleteResultList);
        return processResult;
    }


	/**
	 * 批量 完成任务或者批量回退任务
	 * 
	 * @param currentUserId
	 *            操作人
	 * @param destinationPvmActivity
	 *            下一节点
	 * @param oldWaitingTaskList
	 *            当前任务
	 * @param candidateUserIds
	 *            新任务 候选用户
	 * @param candidateGroupIds
	 *            新任务 候选组
	 * @param variablesMap
	 *            流程变量
	 * @param bpmnBatchTransition
	 *            back 批量 回退任务；其他 批量 完成任务
	 * @param finishProcess
	 *            是否结束流程
	 */
	private void batchcomplete(String currentUserId, PvmActivity destinationPvmActivity,
			List<Task> oldWaitingTaskList, List<String> candidateUserIds, List<String> candidateGroupIds,
			Map<String, Object> variablesMap, String bpmnBatchTransition, boolean finishProcess) {
		// 定义（varialbes 表相关）
		long insertVariableMs = 0;
		// 日志（actinst 表相关）
		long insertHiActinstMs = 0;
		// 运行时（task 表相关）
		long insertRuTaskMs = 0;
		// 历史（task 表相关）
		long insertHiTaskMs = 0;
		// 权限（identityLink 表相关）
		long insertIdentityMs = 0;
		// 业务 标记 运行时为历史库
		long updateExecutionMs = 0;
		long updateHiProcinstMs = 0;
		// 业务 标记 任务完成
		long updateHiActinstMs = 0;
		long updateHiTaskMs = 0;
		// 清理 任务完成
		long deleteIdentityMs = 0;
		long deleteVariableMs = 0;
		long deleteTaskMs = 0;
		// 清理 流程完成
		long deleteVariableByPiMs = 0;
		long deleteIdentityByPiMs = 0;
		long deleteExecutionByPiMs = 0;

		// 定义（varialbes 表相关）
		int insertVariableCount = 0;
		// 日志（actinst 表相关）
		int insertHiActinstCount = 0;
		// 运行时（task 表相关）
		int insertRuTaskCount = 0;
		// 历史（task 表相关）
		int insertHiTaskCount = 0;
		// 权限（identityLink 表相关）
		int insertIdentityCount = 0;
		// 业务 标记 运行时为历史库
		int updateExecutionCount = 0;
		int updateHiProcinstCount = 0;
		// 业务 标记 任务完成
		int updateHiActinstCount = 0;
		int updateHiTaskCount = 0;
		// 清理 任务完成
		int deleteIdentityCount = 0;
		int deleteVariableCount = 0;
		int deleteTaskCount = 0;
		// 清理 流程完成
		int deleteVariableByPiCount = 0;
		int deleteIdentityByPiCount = 0;
		int deleteExecutionByPiCount = 0;

		// 每批 分组容量
		int maxNum = 256;
		// 存放当前任务 id 集合
		Set<String> oldTaskIds = new HashSet<>();
		// 存放新任务id集合
		List<String> newTaskIds = new ArrayList<>();
		// 存放流程实例id集合
		Set<String> piIds = new HashSet<>();
		// 无重复存放 批量Map
		Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		// 分组后 用来循环拼批量
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();

		/**
		 * 第一步、根据当前任务 往运行时表 ru_variable_(PROC_INST_ID_,EXECUTION_ID_,TASK_ID_,NAME_,TEXT_) 插入流程变量
		 */

		if (!finishProcess) {
			// 拼接批量
			Set<String> variablesKeySet = variablesMap.keySet();
			// 拼接批量
			for (Task oldWaitingTask : oldWaitingTaskList) {
				// 循环 当前的流程变量
				for (String key : variablesKeySet) {
					
					// One process variable row per (execution, variable) pair. Rows go into a HashSet
					// of HashMaps, so tasks of one execution give equal maps and a single insert. An
					// empty variablesMap inserts nothing.
					Map<String, Object> map = new HashMap<>();
					// NAME_ key
					map.put("NAME_", key);
					// PROC_INST_ID_
					map.put("PROC_INST_ID_", oldWaitingTask.getProcessInstanceId());
					// EXECUTION_ID_
					map.put("EXECUTION_ID_", oldWaitingTask.getExecutionId());
					// TASK_ID_
					map.put("TASK_ID_", "");
					// TEXT_ value
					map.put("TEXT_", variablesMap.get(key));
					// 准备插入 sourceMapSet
					sourceMapSet.add(map);
				}
			}
			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

			// 循环 targetCollection 批量插入运行时表ru_variable_(PROC_INST_ID_,EXECUTION_ID_,TASK_ID_,NAME_,TEXT_)
			for (List<Map<String, Object>> list : targetCollection) {
				long insertVariableStart = System.currentTimeMillis();
				bpmnInfomationDeskServiceDao.batchDeleteRuVariableByExecutionIdAndName(list);
				insertVariableCount = insertVariableCount + bpmnInfomationDeskServiceDao.batchInsertRuVariableByTaskId(list);
				long insertVariableEnd = System.currentTimeMillis();
				insertVariableMs = insertVariableMs + (insertVariableEnd - insertVariableStart);
			}
		}

		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第二步、新任务 hi_actinst_(TASK_ID_,ACT_ID_,ACT_NAME_,ACT_TYPE_,START_TIME_,END_TIME_)
		for (Task oldWaitingTask : oldWaitingTaskList) {
			// 新任务 id
			String newTaskId = UUID.randomUUID().toString().replace("-", "");
			// 新的日志 start_time_ 与 end_time_
			Date newTaskCreateTime = new Date();
			// 任务新id集合
			newTaskIds.add(newTaskId);
			// 任务当前id集合
			oldTaskIds.add(oldWaitingTask.getId());

			// 批量 完成 流程 存放流程实例id
			piIds.add(oldWaitingTask.getProcessInstanceId());

			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// PROC_DEF_ID_
			map.put("PROC_DEF_ID_", oldWaitingTask.getProcessDefinitionId());
			// PROC_INST_ID_
			map.put("PROC_INST_ID_", oldWaitingTask.getProcessInstanceId());
			// EXECUTION_ID_
			map.put("EXECUTION_ID_", oldWaitingTask.getExecutionId());
			// 下一节点act_id_
			map.put("ACT_ID_", destinationPvmActivity.getId());
			// 下一节点act_name_
			map.put("ACT_NAME_", destinationPvmActivity.getProperty("name"));
			// START_TIME_
			map.put("START_TIME_", newTaskCreateTime);
			if (!finishProcess) {
				// ACT_TYPE_
				map.put("ACT_TYPE_", "userTask");
				// END_TIME_
				map.put("END_TIME_", "");
				// TASK_ID_
				map.put("TASK_ID_", newTaskId);
			} else {
				// ACT_TYPE_
				map.put("ACT_TYPE_", "endEvent");
				// END_TIME_
				map.put("END_TIME_", newTaskCreateTime);
				// TASK_ID_
				map.put("TASK_ID_", "");
			}
			// DESCRIPTION_
			if (destinationPvmActivity.getProperty("documentation") == null) {
				map.put("DESCRIPTION_", "");
			} else {
				map.put("DESCRIPTION_", destinationPvmActivity.getProperty("documentation"));
			}

			// 准备插入sourceMapSet
			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

		// 循环 targetCollection 批量插入日志库 hi_actinst_(TASK_ID_,ACT_ID_,ACT_NAME_,ACT_TYPE_,START_TIME_,END_TIME_)
		for (List<Map<String, Object>> list : targetCollection) {
			// 批量插入 hi_actinst_
			long insertHiActinstStart = System.currentTimeMillis();
			insertHiActinstCount = insertHiActinstCount + bpmnInfomationDeskServiceDao.batchInsertHiActinstByTaskId(list);
			long insertHiActinstEnd = System.currentTimeMillis();
			insertHiActinstMs = insertHiActinstMs + (insertHiActinstEnd - insertHiActinstStart);

			if (!finishProcess) {
				// 循环 targetCollection 批量插入运行时表 ru_task_(阶段1)
				long insertRuTaskStart = System.currentTimeMillis();
				insertRuTaskCount = insertRuTaskCount + bpmnInfomationDeskServiceDao.batchInsertRuTaskByTaskId(list);
				long insertRuTaskEnd = System.currentTimeMillis();
				insertRuTaskMs = insertRuTaskMs + (insertRuTaskEnd - insertRuTaskStart);

				// 循环 targetCollection 批量插入历史表 hi_taskinst_(阶段1)
				long insertHiTaskStart = System.currentTimeMillis();
				insertHiTaskCount = insertHiTaskCount + bpmnInfomationDeskServiceDao.batchInsertHiTaskinstByTaskId(list);
				long insertHiTaskEnd = System.currentTimeMillis();
				insertHiTaskMs = insertHiTaskMs + (insertHiTaskEnd - insertHiTaskStart);
			}
		}

		if (!finishProcess) {
			// 第三步、执行插入 ru_identitylink 任务审核人
			sourceMapSet = new HashSet<>();
			targetCollection = new ArrayList<>();

			// 拼接插入 ru_identitylink（阶段1） 每个新任务 按候选用户与候选组各一行
			for (String newTaskId : newTaskIds) {
				if ((candidateUserIds != null) && (candidateUserIds.size() > 0)) {
					// candidateUserIds
					for (String userId : candidateUserIds) {
						// 拼接批量
						Map<String, Object> map = new HashMap<>();
						// USER_ID_
						map.put("USER_ID_", userId);
						// GROUP_ID_
						map.put("GROUP_ID_", "");
						// TASK_ID_
						map.put("TASK_ID_", newTaskId);
						// 准备插入 sourceMapSet
						sourceMapSet.add(map);
					}
				}
				if ((candidateGroupIds != null) && (candidateGroupIds.size() > 0)) {
					for (String groupId : candidateGroupIds) {
						// 拼接批量
						Map<String, Object> map = new HashMap<>();
						// USER_ID_
						map.put("USER_ID_", "");
						// GROUP_ID_
						map.put("GROUP_ID_", groupId);
						// TASK_ID_
						map.put("TASK_ID_", newTaskId);
						// 准备插入 sourceMapSet
						sourceMapSet.add(map);
					}
				}
			}

			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

			// 循环 targetCollection 批量插入运行时表 ru_identitylink(USER_ID_,GROUP_ID_,TASK_ID_)
			for (List<Map<String, Object>> list : targetCollection) {
				long insertIdentityStart = System.currentTimeMillis();
				insertIdentityCount = insertIdentityCount + bpmnInfomationDeskServiceDao.batchInsertRuIdentitylinkByTaskId(list);
				long insertIdentityEnd = System.currentTimeMillis();
				insertIdentityMs = insertIdentityMs + (insertIdentityEnd - insertIdentityStart);
			}
		}

		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第四步、更新 流程实例(阶段1) ru_execution_、 hi_procinst_
		for (String piId : piIds) {
			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// PROC_INST_ID_
			map.put("PROC_INST_ID_", piId);
			if (!finishProcess) {
				// ACT_ID_
				map.put("ACT_ID_", destinationPvmActivity.getId());
			} else {
				// END_TIME_
				map.put("END_TIME_", new Date());
				// END_ACT_ID_
				map.put("END_ACT_ID_", destinationPvmActivity.getId());
			}

			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			if (!finishProcess) {
				// 标记 运行时流程实例 ru_execution 下一节点 act_id_
				long updateExecutionStart = System.currentTimeMillis();
				// 更新 运行时表 根据流程实例id ru_execution_(阶段1) ACT_ID_
				updateExecutionCount = updateExecutionCount + bpmnInfomationDeskServiceDao.batchUpdateRuExecutionByPiId(list);
				long updateExecutionEnd = System.currentTimeMillis();
				updateExecutionMs = updateExecutionMs + (updateExecutionEnd - updateExecutionStart);
			} else {
				// 标记 完成 结束流程实例 (1 更新 hi_procinst_ END_TIME_ END_ACT_ID_;
				// 2 删除 in 轨迹变量；3删除 in 权限链路；4删除 in 运行实例链路)
				long updateHiProcinstStart = System.currentTimeMillis();
				updateHiProcinstCount = updateHiProcinstCount + bpmnInfomationDeskServiceDao.batchUpdateHiProcinstByPiId(list);
				long updateHiProcinstEnd = System.currentTimeMillis();
				updateHiProcinstMs = updateHiProcinstMs + (updateHiProcinstEnd - updateHiProcinstStart);
			}
		}

		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第5步、标记 任务完成（阶段2） 更新历史表 hi_actinst_、hi_taskinst_(ASSIGNEE_,END_TIME_,ID_,DELETE_REASON_)
		for (String oldTaskId : oldTaskIds) {
			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// 当前时间作为 结束任务结束时间
			Date oldTaskEndTime = new Date();
			// ASSIGNEE_
			map.put("ASSIGNEE_", currentUserId);
			// END_TIME_
			map.put("END_TIME_", oldTaskEndTime);
			// DELETE_REASON_
			if ("back".equals(bpmnBatchTransition)) {
				map.put("DELETE_REASON_", "returned");
			} else {
				map.put("DELETE_REASON_", "completed");
			}
			// ID_
			map.put("ID_", oldTaskId);

			// 准备插入sourceMapSet
			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

		// 循环 targetCollection 批量 更新 历史表 hi_actinst_、hi_taskinst_
		for (List<Map<String, Object>> list : targetCollection) {
			long updateHiActinstStart = System.currentTimeMillis();
			// 更新 hi_actinst_ 根据批量 taskId
			updateHiActinstCount = updateHiActinstCount + bpmnInfomationDeskServiceDao.batchUpdateHiActinstByTaskId(list);
			long updateHiActinstEnd = System.currentTimeMillis();
			updateHiActinstMs = updateHiActinstMs + (updateHiActinstEnd - updateHiActinstStart);

			long updateHiTaskStart = System.currentTimeMillis();
			updateHiTaskCount = updateHiTaskCount + bpmnInfomationDeskServiceDao.batchUpdateHiTaskinstByTaskId(list);
			long updateHiTaskEnd = System.currentTimeMillis();
			updateHiTaskMs = updateHiTaskMs + (updateHiTaskEnd - updateHiTaskStart);
		}

		// batch 后置动作
		List<List<String>> targetListList = new ArrayList<>();
		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, oldTaskIds, targetListList);

		// 循环 targetListList 批量 清理老数据
		for (List<String> list : targetListList) {
			// 第6步 删除 任务
			long deleteIdentityStart = System.currentTimeMillis();
			// 删除 ru_identitylink(阶段4) 根据 TASK_ID_
			deleteIdentityCount = deleteIdentityCount + bpmnInfomationDeskServiceDao.batchDeleteRuIdentitylinkByTaskId(list);
			long deleteIdentityEnd = System.currentTimeMillis();
			deleteIdentityMs = deleteIdentityMs + (deleteIdentityEnd - deleteIdentityStart);

			long deleteVariableStart = System.currentTimeMillis();
			// 删除 ru_variable(阶段4) 根据 TASK_ID_
			deleteVariableCount = deleteVariableCount + bpmnInfomationDeskServiceDao.batchDeleteRuVariableByTaskId(list);
			long deleteVariableEnd = System.currentTimeMillis();
			deleteVariableMs = deleteVariableMs + (deleteVariableEnd - deleteVariableStart);

			long deleteTaskStart = System.currentTimeMillis();
			// 删除ru_task(阶段4) 根据 id_ TASK_ID_
			deleteTaskCount = deleteTaskCount + bpmnInfomationDeskServiceDao.batchDeleteRuTaskByTaskId(list);
			long deleteTaskEnd = System.currentTimeMillis();
			deleteTaskMs = deleteTaskMs + (deleteTaskEnd - deleteTaskStart);
		}

		if (finishProcess) {
			// 第7步 删除 流程实例
			targetListList = new ArrayList<>();
			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, piIds, targetListList);

			// 循环 targetListList 批量 清理老数据
			for (List<String> list : targetListList) {
				long deleteVariableByPiStart = System.currentTimeMillis();
				// 删除 in 轨迹变量 ru_variable 根据批量piId
				deleteVariableByPiCount = deleteVariableByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuVariableByPiId(list);
				long deleteVariableByPiEnd = System.currentTimeMillis();
				deleteVariableByPiMs = deleteVariableByPiMs + (deleteVariableByPiEnd - deleteVariableByPiStart);

				long deleteIdentityByPiStart = System.currentTimeMillis();
				// 删除 in 权限链路（任务审批角色或用户） ru_identitylink 根据批量piId
				deleteIdentityByPiCount = deleteIdentityByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuIdentitylinkByPiId(list);
				long deleteIdentityByPiEnd = System.currentTimeMillis();
				deleteIdentityByPiMs = deleteIdentityByPiMs + (deleteIdentityByPiEnd - deleteIdentityByPiStart);

				long deleteExecutionByPiStart = System.currentTimeMillis();
				// 删除 in 运行实例（运行时流程当前执行节点条线） ru_execution 根据批量piId
				deleteExecutionByPiCount = deleteExecutionByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuExecutionByPiId(list);
				long deleteExecutionByPiEnd = System.currentTimeMillis();
				deleteExecutionByPiMs = deleteExecutionByPiMs + (deleteExecutionByPiEnd - deleteExecutionByPiStart);
			}
		}

		System.out.println("=================================");
		System.out.println("=====");
		System.out.println("c运行时流程变量耗时：" + insertVariableMs + "毫秒!+++数量：" + insertVariableCount);
		System.out.println("c历史节点耗时：" + insertHiActinstMs + "毫秒!+++数量：" + insertHiActinstCount);
		System.out.println("c运行时任务耗时：" + insertRuTaskMs + "毫秒!+++数量：" + insertRuTaskCount);
		System.out.println("c历史任务耗时：" + insertHiTaskMs + "毫秒!+++数量：" + insertHiTaskCount);
		System.out.println("c运行时权限耗时：" + insertIdentityMs + "毫秒!+++数量：" + insertIdentityCount);
		System.out.println("u运行时流程实例（piId）耗时：" + updateExecutionMs + "毫秒!+++数量：" + updateExecutionCount);
		System.out.println("u历史流程实例（piId）耗时：" + updateHiProcinstMs + "毫秒!+++数量：" + updateHiProcinstCount);
		System.out.println("u历史节点（taskId）耗时：" + updateHiActinstMs + "毫秒!+++数量：" + updateHiActinstCount);
		System.out.println("u历史任务（taskId）耗时：" + updateHiTaskMs + "毫秒!+++数量：" + updateHiTaskCount);
		System.out.println("d运行时任务权限（taskId）耗时：" + deleteIdentityMs + "毫秒!+++数量：" + deleteIdentityCount);
		System.out.println("d运行时流程变量（taskId）耗时：" + deleteVariableMs + "毫秒!+++数量：" + deleteVariableCount);
		System.out.println("d运行时任务（taskId）耗时：" + deleteTaskMs + "毫秒!+++数量：" + deleteTaskCount);
		System.out.println("d运行时流程变量（piId）耗时：" + deleteVariableByPiMs + "毫秒!+++数量：" + deleteVariableByPiCount);
		System.out.println("d运行时权限（piId）耗时：" + deleteIdentityByPiMs + "毫秒!+++数量：" + deleteIdentityByPiCount);
		System.out.println("d运行时执行实例（piId）耗时：" + deleteExecutionByPiMs + "毫秒!+++数量：" + deleteExecutionByPiCount);
		System.out.println("=====");
	}

	
	/**
	* 获取拼接处理的已办sql 返回前端分页
	*/
	@Override
	public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(Map<String, String> map) {
		String sql = bpmnInfomationDeskServiceDao.queryNativeHiTasksByGroupCategorySql(map);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}

	
	/**
	* 获取拼接处理的已参与流程sql 返回前端分页
	*/
	@Override
	public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(Map<String, String> map) {
		String sql = bpmnInfomationDeskServiceDao.queryNativeEverHiTasksByGroupCategorySql(map);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}
	
	/**
	 * @Description: 根据连线id 获取连线源节点与目标节点信息
	 * @param sequenceId 流转id
	 * @param bpmnType 流程类型
	 */
	@Override
	public ProcessResult<List<BpmnTask>> querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<>();

		// Step 1: 初始化流程定义模板相关参数
		RepositoryService repositoryService = processEngine.getRepositoryService();

		// 筛选流程定义
		ProcessDefinitionQuery processDefinitionQueryByCategory =  repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		
		//过滤模板version
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		
		//验证存在性
		if(processDefinitionQueryByCategory.count() < 1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		//过滤流程定义
		ProcessDefinition processDefinition =  processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinition.getId());

		BpmnModel bpmnModel = new BpmnModel();
		List<BpmnTask> bpmnTaskList = new ArrayList<>();
		BpmnTask bpmnTask = null;
		BpmnTaskExtend bpmnTaskExtend = null;

		Map<String, Object> map = null;

		bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinition.getId());
		org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
		Collection<FlowElement> flowElements = process.getFlowElements();
		// 遍历流程模型中的元素
		for (FlowElement flowElement : flowElements) {

			// 流转连线
			if (flowElement instanceof SequenceFlow && sequenceId.equals(flowElement.getId())) {
				SequenceFlow sequenceFlow = (SequenceFlow)flowElement;
				// 源节点
				String sourceTaskKey = sequenceFlow.getSourceRef();
				// 目标节点
				String targetTaskKey = sequenceFlow.getTargetRef();

				// 源节点
				ActivityImpl sourceActivity = processDefinitionEntity.findActivity(sourceTaskKey);
				
				bpmnTask = new BpmnTask();
				bpmnTask.setName(sourceActivity.getProperty("name").toString());
				bpmnTask.setKey( sourceTaskKey );
				bpmnTask.setDescription((String)sourceActivity.getProperty("documentation"));

				// 获取节点扩展
				map = new HashMap<>();
				map.put("processDefinitionId", processDefinition.getId());
				map.put("taskKey", sourceTaskKey);
				// 查询扩展节点对象
				bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
				// 附加 扩展节点扩展信息
				bpmnTask.setBpmnTaskExtend(bpmnTaskExtend);

				// 附加 模板节点信息
				bpmnTaskList.add(bpmnTask);
				
				
				// 目标节点
				ActivityImpl targetActivity = processDefinitionEntity.findActivity(targetTaskKey);
				
				bpmnTask = new BpmnTask();
				bpmnTask.setName(targetActivity.getProperty("name").toString());
				bpmnTask.setKey( targetTaskKey );
				bpmnTask.setDescription((String)targetActivity.getProperty("documentation"));

				// 获取节点扩展
				map = new HashMap<>();
				map.put("processDefinitionId", processDefinition.getId());
				map.put("taskKey", targetTaskKey);
				// 查询扩展节点对象
				bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
				// 附加 扩展节点扩展信息
				bpmnTask.setBpmnTaskExtend(bpmnTaskExtend);

				// 附加 模板节点信息
				bpmnTaskList.add(bpmnTask);
			}

		}

		pr.setResult(bpmnTaskList);
		pr.setSuccess(true);
		return pr;

	}

	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(BpmnExecutionInfo bpmnExecutionInfo) {
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		String param = bpmnExecutionInfo.getVariable();
    	ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
    	
		ProcessDefinition processDefinition = null;
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {	//未发布的模板不允许创建流程
			pr.setSuccess(false);
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			return pr;
		}
		processDefinitionQuery.startableByUser(bpmnExecutionInfo.getUserId());
		long c = processDefinitionQuery.count();
		if (c > 0) {
	    	String[] ticketsArray=tickets.split(",");		//工单数组
			processDefinition = processDefinitionQuery.singleResult();
			pr = batchStartProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray, processDefinition.getId());
		} else {
			pr.setSuccess(false);
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setCode("BPM_0001");
		}
		return pr;
	}
	
	private ProcessResult<List<BpmnTicket>> batchStartProcessInstanceWithNextTask(String userId, String bpmnType, String variable, String[] ticketsArray, String processDefinitionId) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTicketList = new ArrayList<BpmnTicket>();
		//流程类型有设定条件，则需要判断当前提交人是否拥有此条件的权限
		Map<PvmActivity,List<String>> destinationNodeAndTicketIdListOfMap = new HashMap<PvmActivity, List<String>>();
		
		long r = 0;
		
		//表单相关初始化
		SimpleContext context  = new SimpleContext();
		//实例化表达式 用于执行表单相关操作
		ExpressionFactory factory = new ExpressionFactoryImpl();
		//【流程变量参数处理】
		//1.1 解析参数格式,变量顺序和变量值必须一一对应
		List<TicketVariable> ticketVariableList = null;
		Map<String,Object> variablesMap = new HashMap<String, Object>();
		if(variable!=null&&variable.length()>0&&!variable.equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[])	JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList =Arrays.asList(array);
		}
		
		//1.2 如果参数不为空，转换成Map对象，便于在服务器中处理(以流程引擎为服务器，非应用服务器)
		if(ticketVariableList!=null&&ticketVariableList.size()>0){
			for(TicketVariable ticketVariable : ticketVariableList){
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}

		//2.根据流程定义ID获取ProcessDefinitionEntity,因为ProcessDefinitionEntity是ProcessDefinition 的实现类
		ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
		//3.根据节点id获取ActivityImpl,相当于token流转到了那个节点
		ActivityImpl findActivity = pde.findActivity("startevent_userTask");
		//4.获取节点的findActivity
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();		//获取起点线路
		List<PvmTransition> incomingTransitions = findActivity.getIncomingTransitions();
		PvmActivity sourceNode = incomingTransitions.get(0).getSource();
		
		List<String> ticketIdList = new ArrayList<String>();
		CollectionUtils.addAll(ticketIdList, ticketsArray);//工单列表
		String conditionText = "";
		boolean formField = false;		//判断判断同时是具备权限和form表单才能走的线
		
		//判断起点目标是否只有一条线路
		if(outgoingTransitions.size() != 1){
			//5.起点线路多条，要筛选出那条去执行
			List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(processDefinitionId);
			PvmActivity destinationNode = null;
			
			//直接在循环中 处理，如果出现token流转不到节点的情况直接return
			for(String ticketId: ticketsArray){
				destinationNode = null;
				for(PvmTransition outgoingTransition : outgoingTransitions){
					conditionText = (String) outgoingTransition.getProperty("conditionText");
					boolean verifySequenceIdentityLink = true;
					boolean verifySequenceCondition = true;
					if(sequenceIdentityByPdIdList!=null&&sequenceIdentityByPdIdList.size()>0){	//只有设置了权限的流程才去判断条件权限，提升流程发起时的效率
						verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
					}
					if(conditionText!=null&&!"".equals(conditionText)){
						variablesMap.put("bpmnTransitionId",outgoingTransition.getId());
						verifySequenceCondition = verifySequenceCondition(conditionText,variablesMap,factory,context,null,ticketId,userId);
					}
					
					if(verifySequenceIdentityLink&&verifySequenceCondition){
						destinationNode = outgoingTransition.getDestination();
						if(conditionText!=null&&conditionText.contains("H___Q")){
							formField=true;
						}
						break;
					}
				}
				if(!formField&&destinationNode!=null){
					//不依赖表单的线路，所有工单都走同一节点
					destinationNodeAndTicketIdListOfMap.put(destinationNode, ticketIdList);
					break;
				}else if(destinationNode==null){
					pr.setSuccess(false);
					pr.setMessage("传参与当前用户信息不满足线上的条件或权限！");
					return pr;
				}
				if(destinationNodeAndTicketIdListOfMap.containsKey(destinationNode)){
					destinationNodeAndTicketIdListOfMap.get(destinationNode).add(ticketId);
				}else{
					List<String> ticketIdListTemp = new ArrayList<String>();
					ticketIdListTemp.add(ticketId);
					destinationNodeAndTicketIdListOfMap.put(destinationNode, ticketIdListTemp);
				}
			}
		}else{
			PvmActivity destination = outgoingTransitions.get(0).getDestination();
			destinationNodeAndTicketIdListOfMap.put(destination, ticketIdList);
		}
		
		if(!destinationNodeAndTicketIdListOfMap.isEmpty()){
			Set<PvmActivity> keySet = destinationNodeAndTicketIdListOfMap.keySet();
			Iterator<PvmActivity> iterator = keySet.iterator();
			while(iterator.hasNext()){
				PvmActivity next = iterator.next();
				List<String> nextTicketIdList = destinationNodeAndTicketIdListOfMap.get(next);
				BpmnTicket bpmnTicket = new BpmnTicket();
				if(next.getProperty("documentation")!=null){
					bpmnTicket.setDescription(next.getProperty("documentation").toString());
				}
				bpmnTicket.setBpmnType(bpmnType);
				bpmnTicket.setStateKey(next.getId());
				if(next.getProperty("name")!=null){
					bpmnTicket.setState(next.getProperty("name").toString());
				}
				bpmnTicket.setTicketId(nextTicketIdList.toString().substring(1, nextTicketIdList.toString().length()-1));
				bpmnTicketList.add(bpmnTicket);
				
				
				//准备执行参数
				List<String> candidateUserIds = new ArrayList<String>();		//候选人
				List<String> candidateGroupIds = new ArrayList<String>();		//候选人组
				if(!variablesMap.containsKey("bpmnCandidateUsers")&&!variablesMap.containsKey("bpmnCandidateGroups")){
					//没有以流程引擎为服务器（非应用服务器）传参的方式，这里需要直接从下一节点的TaskDefinition对象中获取办理人与组
					TaskDefinition td = (TaskDefinition) next.getProperty("taskDefinition");
					Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
					if(candidateGroupIdExpressions!=null&&candidateGroupIdExpressions.size()>0){
						for(Expression expression : candidateGroupIdExpressions){
							candidateGroupIds.add(expression.getExpressionText());
						}
					}
					
					Map<String,Object> map = new HashMap<String,Object>();			//查询扩展表SQL参数
					map.put("processDefinitionId", processDefinitionId);
					map.put("taskKey", next.getId());
					BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
					
					candidateUserIds = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),"","","",next.getId(),userId);
				}else{
					//以流程引擎为服务器（非应用服务器）传参
					if(variablesMap.containsKey("bpmnCandidateUsers")){
						String candidateUserIdsStr=(String) variablesMap.get("bpmnCandidateUsers");
						candidateUserIds=Arrays.asList(candidateUserIdsStr.split(","));
					}
					if(variablesMap.containsKey("bpmnCandidateGroups")){
						String candidateGroupIdsStr=(String) variablesMap.get("bpmnCandidateGroups");
						candidateGroupIds=Arrays.asList(candidateGroupIdsStr.split(","));
					}
				}
				long s = System.currentTimeMillis();
				batchstartInstance(processDefinitionId, sourceNode, next, userId, candidateUserIds, candidateGroupIds, nextTicketIdList, variablesMap);
				long e = System.currentTimeMillis();
				
				r = r + (e - s);
			}
			pr.setResult(bpmnTicketList);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setMessage("工单号为空，请传递业务单据信息！");
		}
		System.out.println("=====");
		System.out.println("创建流程实例批量插入表操作，耗时：" + r + " 毫秒！");
		System.out.println("=====");
		return pr;
	}

	/*
	 * 信息台接口实现
	 */

	private void batchstartInstance(String processDefinitionId, PvmActivity sourcePvmActivity,
			PvmActivity destinationPvmActivity, String startUserId, List<String> candidateUserIds,
			List<String> candidateGroupIds, List<String> ticketIds, Map<String, Object> variablesMap) {

		int maxNum = 256; // 限定批量插入条数
		long timeMillis1 = 0L; // 记录ru_execution表时间
		long timeMillis2 = 0L; // 记录hi_procinst时间
		long timeMillis3 = 0L; // 记录ru_identitylin时间
		long timeMillis4 = 0L; // 记录hi_identitylink时间
		long timeMillis5 = 0L; // 记录hi_actinst时间
		long timeMillis6 = 0L; // 记录hi_taskinst时间
		long timeMillis7 = 0L; // 记录虚拟节点hi_actinst时间
		long timeMillis8 = 0L; // 记录ru_variable时间
		long timeMillis9 = 0L; // 记录hi_varinst时间
		long timeMillis10 = 0L; // 记录正式环节ru_task时间
		long timeMillis11 = 0L; // 记录正式环节hi_taskinst时间
		long timeMillis12 = 0L; // 记录正式环节hi_actinst时间
		long timeMillis13 = 0L; // 记录正式环节ru_identitylink时间

		int returnNum1 = 0; // 记录ru_execution表条数
		int returnNum2 = 0; // 记录hi_procinst条数
		int returnNum3 = 0; // 记录ru_identitylin条数
		int returnNum4 = 0; // 记录hi_identitylink条数
		int returnNum5 = 0; // 记录hi_actinst条数
		int returnNum6 = 0; // 记录hi_taskinst条数
		int returnNum7 = 0; // 记录虚拟节点hi_actinst条数
		int returnNum8 = 0; // 记录ru_variable条数
		int returnNum9 = 0; // 记录hi_varinst条数
		int returnNum10 = 0; // 记录正式环节act_ru_task条数
		int returnNum11 = 0; // 记录正式环节act_hi_taskinst条数
		int returnNum12 = 0; // 记录正式环节act_hi_actinst条数
		int returnNum13 = 0; // 记录正式环节act_ru_identitylink条数

		String startNodeKey = sourcePvmActivity.getId();
		String startNodeName = null;
		if (sourcePvmActivity.getProperty("name") != null) {
			startNodeName = sourcePvmActivity.getProperty("name").toString();
		} else {
			startNodeName = startNodeKey;
		}

		Date piStartTime = new Date();
		Date startEventNodeStartTime = new Date(piStartTime.getTime() + 1L);
		Date startEventNodeEndTime = new Date(piStartTime.getTime() + 2L);
		Date virtualNodeStartTime = new Date(piStartTime.getTime() + 3L);
		Date virtualNodeEndTime = new Date(piStartTime.getTime() + 4L);
		Date firstNodeStartTime = new Date(piStartTime.getTime() + 5L);

		Set<Map<String, Object>> sourceMapSet = new HashSet<Map<String, Object>>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();

		List<String> piIdAll = new ArrayList<String>(); // 记录所有procInstId
		List<String> newTaskIdList = new ArrayList<String>(); // 记录所有第一环节taskId

		// 先插入act_ru_execution表
		for (String ticketId : ticketIds) {
			String id = UUID.randomUUID().toString().replace("-", "");
			piIdAll.add(id);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("piId", id); // 流程实例id
			map.put("businessKey", ticketId); // 业务id
			map.put("pdId", processDefinitionId); // 流程定义id
			map.put("actId", destinationPvmActivity.getId());
			map.put("startTime", piStartTime);
			map.put("startUserId", startUserId);
			map.put("startActId", startNodeKey);
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis1 = System.currentTimeMillis();
			returnNum1 += this.bpmnActRuExecutionDao.batchInsertRuExecution(list);
			long endMillis1 = System.currentTimeMillis();
			timeMillis1 += (endMillis1 - startMillis1);

			long startMillis2 = System.currentTimeMillis();
			returnNum2 += this.bpmnActHiProcinstDao.batchInsertHiProcInstance(list);
			long endMillis2 = System.currentTimeMillis();
			timeMillis2 += (endMillis2 - startMillis2);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入act_ru_identitylink表
		for (String piId : piIdAll) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("userId", startUserId);
			map.put("piId", piId);
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis3 = System.currentTimeMillis();
			returnNum3 += this.bpmnActRuIdentityLinkDao.batchInsertRuIdentityLink(list);
			long endMillis3 = System.currentTimeMillis();
			timeMillis3 += (endMillis3 - startMillis3);

			long startMillis4 = System.currentTimeMillis();
			returnNum4 += this.bpmnActIdentityLinkEntityDao.batchInsertHiIdentityLink(list);
			long endMillis4 = System.currentTimeMillis();
			timeMillis4 += (endMillis4 - startMillis4);
		}
		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入hi_actinst表
		for (String piId : piIdAll) {
			// 插入hi_actinst表:StartEvent环节
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("piId", piId); // 流程id
			map.put("executionId", piId); // executionId
			map.put("pdId", processDefinitionId); // pdid
			map.put("startTime", startEventNodeStartTime); // 开始时间
			map.put("endTime", startEventNodeEndTime); // 结束时间
			map.put("startUserId", startUserId);
			map.put("actId", startNodeKey);
			map.put("actName", startNodeName);
			// 插入hi_actinst表:StartEvent后面的虚拟节点
			String virtualNodeTaskId = UUID.randomUUID().toString().replace("-", "");
			map.put("virtualNodeStartTime", virtualNodeStartTime);
			map.put("virtualNodeEndTime", virtualNodeEndTime);
			map.put("taskId", virtualNodeTaskId);
			map.put("assignee", startUserId);
			map.put("virtualNodeActId", "startevent_userTask");
			map.put("deleteReason", "completed");
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis5 = System.currentTimeMillis();
			returnNum5 += this.bpmnActHiProcinstDao.batchInsertActHiInst(list);
			long endMillis5 = System.currentTimeMillis();
			timeMillis5 += (endMillis5 - startMillis5);

			long startMillis6 = System.currentTimeMillis();
			returnNum6 += this.bpmnActHiProcinstDao.batchInsertVirtualNodeHiTaskInst(list);
			long endMillis6 = System.currentTimeMillis();
			timeMillis6 += (endMillis6 - startMillis6);

			long startMillis7 = System.currentTimeMillis();
			returnNum7 += this.bpmnActHiProcinstDao.batchInsertVirtualNodeActHiInst(list);
			long endMillis7 = System.currentTimeMillis();
			timeMillis7 += (endMillis7 - startMillis7);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入act_ru_variable表、hi_varinst表
		for (String piId : piIdAll) {
			Set<String> keySet = variablesMap.keySet();
			for (String variableKey : keySet) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("piId", piId); // 流程id
				map.put("executionId", piId); // executionId
				map.put("type", "string");// 类型
				map.put("name", variableKey);
				map.put("text", variablesMap.get(variableKey));
				sourceMapSet.add(map);
			}
		}
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {

			long startMillis8 = System.currentTimeMillis();
			returnNum8 += this.bpmnActHiProcinstDao.batchInsertRuVariable(list);
			long endMillis8 = System.currentTimeMillis();
			timeMillis8 += (endMillis8 - startMillis8);

			long startMillis9 = System.currentTimeMillis();
			returnNum9 += this.bpmnActHiProcinstDao.batchInsertHiVariable(list);
			long endMillis9 = System.currentTimeMillis();
			timeMillis9 += (endMillis9 - startMillis9);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();
		// 插入第一个环节相关表。ru_task、hi_taskinst、hi_actinst
		for (String piId : piIdAll) {
			Map<String, Object> map = new HashMap<String, Object>();
			String waittingTaskId = UUID.randomUUID().toString().replace("-", "");
			newTaskIdList.add(waittingTaskId);
			String actName = ""; // 当前环节名称
			String description = ""; // 当前环节描述
			if (destinationPvmActivity.getProperty("name") != null) {
				actName = (String) destinationPvmActivity.getProperty("name");
			}
			if (destinationPvmActivity.getProperty("documentation") != null) {
				description = (String) destinationPvmActivity.getProperty("documentation");
			}
			// 第一步环节act_ru_task、act_hi_taskinst表
			map.put("taskId", waittingTaskId);
			map.put("actName", actName);
			map.put("description", description);
			map.put("startTime", firstNodeStartTime); // 开始时间
			map.put("executionId", piId); // executionId
			map.put("piId", piId); // 流程id
			map.put("pdId", processDefinitionId); // 流程定义id
			map.put("actId", destinationPvmActivity.getId()); // 待办节点id
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis10 = System.currentTimeMillis();
			returnNum10 += this.bpmnActHiProcinstDao.batchInsertFirsNodeRuTask(list);
			long endMillis10 = System.currentTimeMillis();
			timeMillis10 += (endMillis10 - startMillis10);

			long startMillis11 = System.currentTimeMillis();
			returnNum11 += this.bpmnActHiProcinstDao.batchInsertFirsNodeHiInst(list);
			long endMillis11 = System.currentTimeMillis();
			timeMillis11 += (endMillis11 - startMillis11);

			long startMillis12 = System.currentTimeMillis();
			returnNum12 += this.bpmnActHiProcinstDao.batchInsertFirsNodeActHiInst(list);
			long endMillis12 = System.currentTimeMillis();
			timeMillis12 += (endMillis12 - startMillis12);

		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();
		// 插入第一个环节相关表。ru_identitylink
		for (String newTaskId : newTaskIdList) {
			// 插入act_ru_identitylink表，人员
			if (candidateUserIds != null && candidateUserIds.size() > 0) {
				for (String userId : candidateUserIds) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("USER_ID_", userId); // 人员id
					map.put("GROUP_ID_", ""); // 用户组id
					map.put("TASK_ID_", newTaskId); // 任务id
					sourceMapSet.add(map);
				}
			}
			// 插入act_ru_identitylink表，角色
			if (candidateGroupIds != null && candidateGroupIds.size() > 0) {
				for (String groupId : candidateGroupIds) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("USER_ID_", ""); // 人员id
					map.put("GROUP_ID_", groupId); // 用户组id
					map.put("TASK_ID_", newTaskId); // 任务id
					sourceMapSet.add(map);
				}
			}

		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis13 = System.currentTimeMillis();
			returnNum13 += this.bpmnInfomationDeskServiceDao.batchInsertRuIdentitylinkByTaskId(list);
			long endMillis13 = System.currentTimeMillis();
			timeMillis13 += (endMillis13 - startMillis13);
		}

		System.out.println("c表：act_ru_execution，耗时：" + (timeMillis1) + "毫秒！+++数量：" + returnNum1 + "条");
		System.out.println("c表：act_hi_procinst，耗时：" + (timeMillis2) + "毫秒！+++数量：" + returnNum2 + "条");
		System.out.println("c表：act_ru_identitylink(piid)，耗时：" + (timeMillis3) + "毫秒！+++数量：" + returnNum3 + "条");
		System.out.println("c表：act_hi_identitylink(piid)，耗时：" + (timeMillis4) + "毫秒！+++数量：" + returnNum4 + "条");
		System.out.println("c表：act_hi_actinst(startEvent)，耗时：" + (timeMillis5) + "毫秒！+++数量：" + returnNum5 + "条");
		System.out.println(
				"c表：act_hi_taskinst(startevent_userTask)，耗时：" + (timeMillis6) + "毫秒！+++数量：" + returnNum6 + "条");
		System.out
				.println("c表：act_hi_actinst(startevent_userTask)，耗时：" + (timeMillis7) + "毫秒！+++数量：" + returnNum7 + "条");
		System.out.println("c表：act_ru_variable(piid)，耗时：" + (timeMillis8) + "毫秒！+++数量：" + returnNum8 + "条");
		System.out.println("c表：act_hi_varinst(piid)，耗时：" + (timeMillis9) + "毫秒！+++数量：" + returnNum9 + "条");
		System.out.println("c表：act_ru_task(firstNode)，耗时：" + (timeMillis10) + "毫秒！+++数量：" + returnNum10 + "条");
		System.out.println("c表：act_hi_taskinst(firstNode)，耗时：" + (timeMillis11) + "毫秒！+++数量：" + returnNum11 + "条");
		System.out.println("c表：act_hi_actinst(firstNode)，耗时：" + (timeMillis12) + "毫秒！+++数量：" + returnNum12 + "条");
		System.out
				.println("c表：act_ru_identitylink(firstNode)，耗时：" + (timeMillis13) + "毫秒！+++数量：" + returnNum13 + "条");

	}

	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String string) {
		return null;
	}

	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnCurrntPathSimple(String bpmnType, String ticketId) {
		throw new UnsupportedOperationException();

	}

}
