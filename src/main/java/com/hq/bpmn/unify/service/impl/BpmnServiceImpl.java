/*
 * Routes each workflow operation to one of two BpmnService implementations, a simple one and a
 * full one. The choice depends on the batch type stored for the operation's process category.
 * getBpmnService asks the template-definition DAO, through isSimple, for the category's batch
 * type, where 1 means the simple backend. It falls back to the global default batch type through
 * isDefaultSimple when the category has none or no category is given. Most public methods make
 * that choice and forward their arguments unchanged, while three queries take several categories
 * or tickets, split them between the backends, call each backend at most once and merge the
 * answers.
 */
package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.service.BpmnService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered under the name bpmnService, while the two backends it wraps are separate beans
 * selected by qualifier, so injecting BpmnService by this name yields the router rather than
 * either backend.
 */
@Service("bpmnService")
public class BpmnServiceImpl implements BpmnService {

    /**
     * Backend chosen when the category's batch type, or the default batch type when the category
     * has none, equals 1.
     */
    @Autowired
    @Qualifier("bpmnServiceSimpleImpl")
    BpmnService bpmnServiceSimple;
    /**
     * Backend chosen for every other batch type value, including a default batch type other than
     * 1.
     */
    @Autowired
    @Qualifier("bpmnServiceFullImpl")
    BpmnService bpmnServiceFull;
    /**
     * Source of both the per-category batch type and the default batch type; every routing
     * decision queries it afresh, so nothing about the choice is cached in this class.
     */
    @Autowired
    BpmnTemplateDefDao bpmnTemplateDefDao;

    /**
     * No-argument constructor for Spring, which then fills the three fields through field
     * injection.
     */
    public BpmnServiceImpl() {
	super();
    }

    /**
     * Manual wiring path whose order is full backend first, then simple, then DAO; both backends
     * share the type BpmnService, so swapping the first two arguments compiles but inverts every
     * routing decision.
     */
    public BpmnServiceImpl(BpmnService bpmnServiceFull, BpmnService bpmnServiceSimple,
	    BpmnTemplateDefDao bpmnTemplateDefDao) {
	this.bpmnServiceFull = bpmnServiceFull;
	this.bpmnServiceSimple = bpmnServiceSimple;
	this.bpmnTemplateDefDao = bpmnTemplateDefDao;
    }

    /**
     * Returns the simple backend itself; calls made on it skip the batch-type lookup entirely.
     */
    public BpmnService getBpmnServiceSimple() {
	return bpmnServiceSimple;
    }

    public BpmnService getBpmnServiceFull() {
	return bpmnServiceFull;
    }

    /**
     * @return true:简版--false:全版
     */
    private boolean isSimple(String bpmnType) {
	// The batch type comes back as a String and is parsed as an integer, so only a value equal to
	// 1 selects the simple backend: "1" or "01" gives true, "2" or "0" gives false, and text that
	// is not a number makes Integer.parseInt throw NumberFormatException out of whichever
	// operation is being routed.
	String batchType = bpmnTemplateDefDao.queryBatchTypeByCategory(bpmnType);
	if (batchType != null) {
	    if (batchType != null && 1 == Integer.parseInt(batchType)) {
		System.out.println("Simple type: " + bpmnType);
		return true;
	    } else {
		System.out.println("full type: " + bpmnType);
		return false;
	    }
	} else {
	    // A category with no stored batch type, whether its template is not deployed or has no
	    // batch type, falls back to the global default, which costs a second DAO query for this
	    // decision.
	    if (isDefaultSimple()) {
		System.out.println("找不到部署的模板或没有批处理类型，取默认模式-简版: " + bpmnType);
		return true;
	    } else {
		System.out.println("找不到部署的模板或没有批处理类型，取默认模式-全版: " + bpmnType);
		return false;
	    }
	}
    }

    /**
     * 是否默认简版
     */
    private boolean isDefaultSimple() {
	// Read from the DAO on every call; only the value 1 means simple and any other integer means
	// full.
	int defaultBatchMode = bpmnTemplateDefDao.queryDefaultBatchType();
	if (1 == defaultBatchMode) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * 根据type切换接口
     */
    private BpmnService getBpmnService(String bpmnType) {
	int i = 0;
	// A null type skips the per-category lookup and goes straight to the default mode; all the
	// forwarders below that pass null depend on this branch.
	if (bpmnType == null) {
	    if (isDefaultSimple()) {
		System.out.println("没有输入模板类型，取默认模式-简版: " + bpmnType);
		return bpmnServiceSimple;
	    } else {
		System.out.println("没有输入模板类型，取默认模式-全版: " + bpmnType);
		return bpmnServiceFull;
	    }
	}
	BpmnService tempBpmnService = null;
	// With a type, the decision is isSimple's: the category's own batch type if one exists, else
	// the default, so each routed call costs one DAO query, or two when the category has no batch
	// type.
	if (isSimple(bpmnType)) {
	    tempBpmnService = bpmnServiceSimple;
	} else {
	    tempBpmnService = bpmnServiceFull;
	}
	return tempBpmnService;
    }

    /**
     * The field is read on each call, so later operations route to the replacement immediately.
     */
    public void setBpmnServiceSimple(BpmnService bpmnServiceSimple) {
	this.bpmnServiceSimple = bpmnServiceSimple;
    }

    public void setBpmnServiceFull(BpmnService bpmnServiceFull) {
	this.bpmnServiceFull = bpmnServiceFull;
    }

    /**
     * Most operations from here on share this shape: bpmnType both chooses the backend and is
     * passed on unchanged to it, and the backend's ProcessResult or BpmnException reaches the
     * caller untouched. Because routing itself queries the DAO, a failing lookup or a non-numeric
     * batch type surfaces here before the backend is reached.
     */
    @Override
    public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId,
	    String bpmnProcess) {
	return getBpmnService(bpmnType).queryBpmnPreAction(bpmnType, ticketId, bpmnProcess);
    }

    /**
     * The extra userId is only forwarded; routing still depends on bpmnType alone.
     */
    @Override
    public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(String bpmnType, String ticketId,
	    String bpmnProcess, String userId) {
	return getBpmnService(bpmnType).queryBpmnPreAction(bpmnType, ticketId, bpmnProcess, userId);
    }

    @Override
    public ProcessResult<List<BpmnVariable>> queryBpmnVariable(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnVariable(bpmnType, ticketId);
    }

    /**
     * Checked exceptions from the chosen backend pass straight through; no catch or retry is added
     * around runs, creations or batch operations.
     */
    @Override
    public ProcessResult<String> runBpmnProcess(String userId, String bpmnType, String ticketId, String bpmnProcess,
	    String variable) throws BpmnException {
	return getBpmnService(bpmnType).runBpmnProcess(userId, bpmnType, ticketId, bpmnProcess, variable);
    }

    @Override
    public ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(String userId, String bpmnType, String ticketId,
	    String bpmnProcess,
	    String variable) throws BpmnException {
	return getBpmnService(bpmnType).runBpmnProcessWithNextTask(userId, bpmnType, ticketId, bpmnProcess, variable);
    }

    @Override
    public ProcessResult<String> createBpmnProcess(String userId, String bpmnType, String ticketId, String variable)
	    throws BpmnException {
	return getBpmnService(bpmnType).createBpmnProcess(userId, bpmnType, ticketId, variable);
    }

    @Override
    public ProcessResult<String> createBpmnProcessNotVerifyUser(String userId, String bpmnType, String ticketId,
	    String variable) throws BpmnException {
	return getBpmnService(bpmnType).createBpmnProcessNotVerifyUser(userId, bpmnType, ticketId, variable);
    }

    @Override
    public ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(String userId, String bpmnType,
	    String ticketId, String variable) throws BpmnException {
	return getBpmnService(bpmnType).createBpmnProcessWithNextTask(userId, bpmnType, ticketId, variable);
    }

    /**
     * ticketIds is forwarded as one string and routing uses the single bpmnType, so one call
     * reaches exactly one backend no matter how many tickets the string names.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(
	    String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchCreateBpmnProcessWithNextTask(userId, bpmnType, ticketIds, variable);
    }

    /**
     * The BatchTicketVariable list is forwarded whole to the backend chosen by bpmnType, with no
     * per-item routing.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType,
	    List<BatchTicketVariable> batchTicketVariables) throws BpmnException {
	return getBpmnService(bpmnType).batchCreateBpmnTaskWithNextTask(userId, bpmnType, batchTicketVariables);
    }

    @Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcess(String userId, String bpmnType, String ticketId,
	    String variable) {
	return getBpmnService(bpmnType).queryBpmnProcess(userId, bpmnType, ticketId, variable);
    }

    @Override
    public ProcessResult<String> queryPrevTaskAssignee(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryPrevTaskAssignee(bpmnType, ticketId);
    }

    /**
     * destinationKey and variable are not inspected here; the jump is handled entirely by the
     * routed backend.
     */
    @Override
    public ProcessResult<String> changeBpmnToDesinationTask(String bpmnType, String ticketId, String destinationKey,
	    String variable) throws BpmnException {
	return getBpmnService(bpmnType).changeBpmnToDesinationTask(bpmnType, ticketId, destinationKey, variable);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryHistoryPath(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryHistoryPaths(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryHistoryPaths(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnHistoryPath(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnHistoryPath(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryAllBpmnHistoryPath(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryHistoryPathBeforeCurrentTask(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryHistoryPathBeforeCurrentTask(bpmnType, ticketId);
    }

    /**
     * Batch operations take a single bpmnType, so unlike the multi-category queries further down
     * they are never split across the two backends.
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String userId, String bpmnType,
	    String ticketIds, String bpmnBatchTransition, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchCompleteBpmnTask(userId, bpmnType, ticketIds, bpmnBatchTransition,
		variable);

    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId,
	    String bpmnType, String ticketIds, String bpmnBatchTransition, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchCompleteBpmnTaskWithNextTask(userId, bpmnType, ticketIds,
		bpmnBatchTransition, variable);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId, String bpmnType,
	    String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchRevokeBpmnTask(userId, bpmnType, ticketIds, variable);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType,
	    String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchReturnBpmnTask(userId, bpmnType, ticketIds, variable);
    }

    /**
     * A user-wide query has no category, so it always goes to the backend named by the default
     * batch type, and only that backend is asked for the user's waiting tasks.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(String userId) {
	return getBpmnService(null).queryNativeWaitingTasksByUser(userId);
    }

    /**
     * Same default-backend routing, returning the backend's SQL text instead of rows.
     */
    @Override
    public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId) {
	return getBpmnService(null).queryNativeWaitingTasksByUserSql(userId);
    }

    /**
     * The bpmnType string is looked up as one category name here; a comma-separated list is split
     * only by queryNativeWaitingTasksByUserCategory.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryNativeWaitingTasksByUserAndCategory(userId, bpmnType);
    }

    /**
     * whereSql is forwarded untouched to the chosen backend.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(String userId,
	    String bpmnType, String whereSql) {
	return getBpmnService(bpmnType).queryNativeWaitingTasksByUserCategoryAndWhereSql(userId, bpmnType,
		whereSql);
    }

    @Override
    public ProcessResult<String> queryNativeWaitingTasksByUserCategorySql(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryNativeWaitingTasksByUserCategorySql(userId, bpmnType);
    }

    /**
     * Accepts a comma-separated list of categories, sorts each into the simple or full group with
     * isSimple, calls each backend at most once with its group and returns one result holding both
     * backends' rows. Example: for "A,B,C" where A and C have batch type 1 and B has batch type 2,
     * the simple backend receives "A,C", the full backend receives "B", and the merged list holds
     * the simple rows first. A null list returns failure code BPM_0005 without calling either
     * backend.
     */
    @Override
    public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(String userId,
	    String bpmnTypes) {

	System.out.println();
	System.out.println("查询代办接口总入口,queryNativeWaitingTasksByUserCategory()");
	System.out.println("userId:" + userId);
	System.out.println("bpmnTypes:" + bpmnTypes);

	// Each group is built as a run of "type," pieces; the trailing comma is cut off just before
	// the backend call.
	StringBuffer simpleListBpmnTypes = new StringBuffer();
	StringBuffer fullListBpmnTypes = new StringBuffer();
	// A string without a comma becomes the only element; String.split drops trailing empty pieces,
	// so "A,B," yields A and B, and "," yields no pieces at all.
	String[] split = new String[] { "" };
	if (bpmnTypes != null) {
	    if (bpmnTypes.contains(",")) {
		split = bpmnTypes.split(",");
	    } else {
		split[0] = bpmnTypes;
	    }

	    // Each type costs its own DAO lookup, and a repeated type is looked up and appended again,
	    // so it reaches its backend twice in the group string.
	    for (String bpmnType : split) {
		if (isSimple(bpmnType)) {
		    simpleListBpmnTypes.append(bpmnType).append(",");
		} else {
		    fullListBpmnTypes.append(bpmnType).append(",");
		}
	    }

	    // Both partial results start as successful with no rows, so a backend that is not called
	    // counts as success and adds nothing; otherwise a list whose types are all of one mode
	    // would always report failure.
	    ProcessResult<List<Map<String, Object>>> simplePr = new ProcessResult<List<Map<String, Object>>>();
	    simplePr.setSuccess(true);
	    ProcessResult<List<Map<String, Object>>> fullPr = new ProcessResult<List<Map<String, Object>>>();
	    fullPr.setSuccess(true);
	    // The merged result owns a fresh list, so adding the backends' rows below does not alter
	    // the lists they returned.
	    ProcessResult<List<Map<String, Object>>> allPr = new ProcessResult<List<Map<String, Object>>>();
	    List<Map<String, Object>> listPath = new ArrayList<Map<String, Object>>();
	    allPr.setResult(listPath);

	    // When the list splits into no pieces, as with ",", neither backend is called and the
	    // merged result reports success with an empty list.
	    if (simpleListBpmnTypes.length() > 0) {
		// substring removes only the final comma, for example "A,C," becomes "A,C".
		String simpleBpmnTypes = simpleListBpmnTypes.substring(0, simpleListBpmnTypes.length() - 1);
		simplePr = bpmnServiceSimple.queryNativeWaitingTasksByUserCategory(userId, simpleBpmnTypes);

		System.out.println("查询简版接口--查询代办接口");
		System.out.println("查询简版接口--" + simplePr.isSuccess());

	    } else {
		System.out.println("没有调用简版接口--查询代办接口");
	    }

	    if (fullListBpmnTypes.length() > 0) {
		String fullBpmnTypes = fullListBpmnTypes.substring(0, fullListBpmnTypes.length() - 1);
		fullPr = bpmnServiceFull.queryNativeWaitingTasksByUserCategory(userId, fullBpmnTypes);

		System.out.println("查询全版接口--查询代办接口");
		System.out.println("查询全版接口--查询代办接口" + fullPr.isSuccess());

	    } else {
		System.out.println("没有调用全版接口--查询代办接口");
	    }

	    // The merged result succeeds only when both sides do; after any failure it is marked
	    // failed, yet rows from the side that succeeded are still added below, and no code or
	    // message is copied from the failing side.
	    if (simplePr.isSuccess() && fullPr.isSuccess()) {
		allPr.setSuccess(true);

		System.out.println("简版和全版全部成功");
	    } else if (!simplePr.isSuccess() && !fullPr.isSuccess()) {
		allPr.setSuccess(false);

		System.out.println("简版和全版全部失败");
	    } else {
		allPr.setSuccess(false);

		System.out.println("简版和全版一个失败一个成功");
	    }

	    // A null result list is skipped, so a backend that returns no list contributes nothing
	    // instead of causing a NullPointerException in addAll.
	    if (simplePr.getResult() != null) {
		allPr.getResult().addAll(simplePr.getResult());
	    }

	    if (fullPr.getResult() != null) {
		allPr.getResult().addAll(fullPr.getResult());
	    }
	    return allPr;
	} else {
	    // Only a null list reaches this branch; neither backend is called.
	    System.out.println("bpmnType为空");
	    ProcessResult<List<Map<String, Object>>> pr = new ProcessResult<List<Map<String, Object>>>();
	    pr.setSuccess(false);
	    pr.setCode("BPM_0005");
	    pr.setMessage("参数bpmnType为空");
	    System.out.println("参数为空");
	    return pr;
	}
    }

    /**
     * History queries keyed only by user carry no category, so the default backend answers them
     * alone.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUser(String userId) {
	return getBpmnService(null).queryHisTasksByUser(userId);
    }

    @Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId) {
	return getBpmnService(null).queryHisTasksAndCreateProcessByUser(userId);
    }

    @Override
    public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId) {
	return getBpmnService(null).queryHisTasksAndCreateProcessByUserSql(userId);
    }

    @Override
    public ProcessResult<String> queryHisTasksByUserSql(String userId) {
	return getBpmnService(null).queryHisTasksByUserSql(userId);
    }

    /**
     * Single-category history routes by that one category; the two-argument SQL variant below
     * splits its list instead.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryHisTasksByUserAndCategory(userId, bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(String userId, String bpmnType,
	    String whereSql) {
	return getBpmnService(bpmnType).queryHisTasksByUserAndCategoryAndWhereSql(userId, bpmnType, whereSql);
    }

    /**
     * Builds history SQL for a comma-separated list of categories, split and grouped exactly as in
     * queryNativeWaitingTasksByUserCategory. When both groups are non-empty and both backends
     * succeed, the two SQL texts are joined with " UNION ", so simple SQL S and full SQL F give "S
     * UNION F". Unlike the waiting-task query, a null list does not return early: it leaves both
     * groups empty and ends in the BPM_00101 failure.
     */
    @Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId,
	    String bpmnTypes) {
	System.out.println("查询曾经办接口总入口,queryNativehisTasksByUserCategorySql()");
	System.out.println("userId:" + userId);
	System.out.println("bpmnTypes:" + bpmnTypes);

	StringBuffer simpleListBpmnTypes = new StringBuffer();
	StringBuffer fullListBpmnTypes = new StringBuffer();
	String[] split = new String[] { "" };
	if (bpmnTypes != null) {
	    if (bpmnTypes.contains(",")) {
		split = bpmnTypes.split(",");
	    } else {
		split[0] = bpmnTypes;
	    }

	    for (String bpmnType : split) {
		if (isSimple(bpmnType)) {
		    simpleListBpmnTypes.append(bpmnType).append(",");
		} else {
		    fullListBpmnTypes.append(bpmnType).append(",");
		}
	    }
	} else {
	    System.out.println("bpmnType为空");
	}

	// These are replaced by the backend results when the backends are called; the two flags record
	// which calls happened, because the branches below decide by the flags rather than by these
	// objects.
	ProcessResult<String> simpleResult = new ProcessResult<String>();
	ProcessResult<String> fullResult = new ProcessResult<String>();
	ProcessResult<String> pr = new ProcessResult<String>();
	boolean simple = false;
	boolean full = false;

	if (simpleListBpmnTypes.length() > 0) {
	    String simpleBpmnTypes = simpleListBpmnTypes.substring(0, simpleListBpmnTypes.length() - 1);
	    simpleResult = bpmnServiceSimple.queryNativehisTasksByUserCategorySql(userId, simpleBpmnTypes);
	    simple = true;
	}

	if (fullListBpmnTypes.length() > 0) {
	    String fullBpmnTypes = fullListBpmnTypes.substring(0, fullListBpmnTypes.length() - 1);
	    fullResult = bpmnServiceFull.queryNativehisTasksByUserCategorySql(userId, fullBpmnTypes);
	    full = true;
	}

	// Success is checked only when both backends were called; if one failed, that backend's own
	// result with its code and message is returned as is, the simple side checked first, and the
	// other side's SQL is discarded.
	if (simple && full) {
	    if (simpleResult.isSuccess() && fullResult.isSuccess()) {
		String result = simpleResult.getResult() + " UNION " + fullResult.getResult();
		pr.setSuccess(true);
		pr.setResult(result);
		return pr;
	    } else {
		if (!simpleResult.isSuccess()) {
		    System.out.println("简版调用错误");
		    return simpleResult;
		} else {
		    System.out.println("全版调用错误");
		    return fullResult;
		}
	    }
	} else if (simple) {
	    System.out.println("只调用简版");
	    return simpleResult;
	} else if (full) {
	    System.out.println("只调用全版");
	    return fullResult;
	} else {
	    // Reached when neither group got a type: a null list, or a list made only of commas, which
	    // String.split turns into no pieces.
	    System.out.println("传参错误");
	    pr.setSuccess(false);
	    pr.setCode("BPM_00101");
	    pr.setMessage("查询曾经办传参错误");
	    return pr;
	}
    }

    /**
     * This overload routes by bpmnType as one category, so a comma-separated list here is looked
     * up as a single category name instead of being split as in the two-argument version.
     */
    @Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String bpmnType, String year,
	    boolean currentYear) {
	return getBpmnService(bpmnType).queryNativehisTasksByUserCategorySql(userId, bpmnType, year, currentYear);
    }

    @Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryNativehisTasksByUserCategorySql_zhifu(userId, bpmnType);
    }

    /**
     * Both queryBathCompleteSequence overloads, with and without userId, route by bpmnType.
     */
    @Override
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String bpmnType) {
	return getBpmnService(bpmnType).queryBathCompleteSequence(bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryBathCompleteSequence(userId, bpmnType);
    }

    @Override
    public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(String bpmnType,
	    String bpmnBatchTransition) {
	return getBpmnService(bpmnType).queryBatchBpmnPreAction(bpmnType, bpmnBatchTransition);
    }

    @Override
    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryCustomButtonTask(userId, bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnTaskNodes(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId,
	    String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition)
	    throws BpmnException {
	return getBpmnService(bpmnType).batchCompleteBpmnTaskWithNextTask(userId, bpmnType, batchTicketVariables,
		bpmnBatchTransition);
    }

    /**
     * The ticket-based overload routes by bpmnType; the one below takes only a process instance id
     * and therefore always uses the default backend.
     */
    @Override
    public ProcessResult<List<BpmnTicket>> queryBpmnState(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnState(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnTicket>> queryBpmnState(String processInstanceId) {
	return getBpmnService(null).queryBpmnState(processInstanceId);
    }

    @Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryProcessVariables(bpmnType, ticketId);
    }

    /**
     * As with queryBpmnState, the id-only overload cannot see a category and goes to the default
     * backend.
     */
    @Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(String processInstanceId) {
	return getBpmnService(null).queryProcessVariables(processInstanceId);
    }

    /**
     * Stop and delete operations forward without any checks of their own here.
     */
    @Override
    public ProcessResult<String> stopBpmnProcess(String bpmnType, String ticketId, String variable)
	    throws BpmnException {
	return getBpmnService(bpmnType).stopBpmnProcess(bpmnType, ticketId, variable);
    }

    @Override
    public ProcessResult<String> deleteBpmnProcess(String bpmnType, String ticketId) throws BpmnException {
	return getBpmnService(bpmnType).deleteBpmnProcess(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(String bpmnType, String ticketIds)
	    throws BpmnException {
	return getBpmnService(bpmnType).batchDeleteBpmnProcess(bpmnType, ticketIds);
    }

    @Override
    public ProcessResult<String> deleteAllBpmnProcess(String bpmnType, String ticketId) throws BpmnException {
	return getBpmnService(bpmnType).deleteAllBpmnProcess(bpmnType, ticketId);
    }

    /**
     * The backend is chosen from the category's batch type before the deletion is forwarded, so
     * the lookup reads the definition that is about to be removed.
     */
    @Override
    public ProcessResult<String> deleteTemplateDefByCategory(String bpmnType) throws BpmnException {
	return getBpmnService(bpmnType).deleteTemplateDefByCategory(bpmnType);
    }

    @Override
    public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String userId, String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryPrivilege(userId, bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> oneStepCompleteBpmnProcess(String userId, String bpmnType,
	    String ticketId, String variable) throws BpmnException {
	return getBpmnService(bpmnType).oneStepCompleteBpmnProcess(userId, bpmnType, ticketId, variable);
    }

    /**
     * Task-id operations like this one carry no category and use the default backend, even when
     * the task belongs to a category whose own batch type would select the other backend.
     */
    @Override
    public ProcessResult<String> modifyTaskWaitingTransactor(String taskId, String groupIds, String userIds,
	    boolean isDelete) {
	return getBpmnService(null).modifyTaskWaitingTransactor(taskId, groupIds, userIds, isDelete);
    }

    @Override
    public ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryNodecandidateUsers(bpmnType, ticketId);
    }

    /**
     * The whole list goes to the default backend; entries are not routed by their own category.
     */
    @Override
    public ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtendList) {
	return getBpmnService(null).importHistoryTaskBatch(bpmnTicketExtendList);
    }

    @Override
    public ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(String bpmnType) {
	return getBpmnService(bpmnType).queryNodecandidateUsersByType(bpmnType);
    }

    /**
     * The category listing comes from the default backend alone.
     */
    @Override
    public ProcessResult<List<BpmnTempCategory>> queryBpmnCategory() {
	return getBpmnService(null).queryBpmnCategory();
    }

    @Override
    public ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType, String userId,
	    String ticketId) {
	return getBpmnService(bpmnType).queryStartEventSequence(bpmnType, userId, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String bpmnType, int queryType) {
	return getBpmnService(bpmnType).queryAllNodeInfoByType(bpmnType, queryType);
    }

    @Override
    public ProcessResult<List<BpmnTask>> queryAllNodeInfoByTypeOfLayerSequence(String bpmnType) {
	return getBpmnService(bpmnType).queryAllNodeInfoByTypeOfLayerSequence(bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId) {
	return getBpmnService(null).queryCanFireBpmnProcessByUserId(userId);
    }

    /**
     * Reading-task lookups and completions keyed by user or id use the default backend, while
     * createWaitingReading routes by its bpmnType, so creation and later lookup reach different
     * backends whenever the category's batch type differs from the default.
     */
    @Override
    public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(String userId) {
	return getBpmnService(null).queryWaitingReadingTasksByUser(userId);
    }

    @Override
    public ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(String userId) {
	return getBpmnService(null).queryHisReadingTasksByUser(userId);
    }

    @Override
    public ProcessResult<String> createWaitingReading(String ticketId, String taskId, String title, String userIds,
	    String bpmnType, String readingType, String lunchUser) throws BpmnException {
	return getBpmnService(bpmnType).createWaitingReading(ticketId, taskId, title, userIds, bpmnType, readingType,
		lunchUser);
    }

    /**
     * Routed by bpmnType; ticketId, taskId, userIds and toUserId are forwarded unchanged.
     */
    @Override
    public ProcessResult<String> createDelegateDetail(String ticketId, String taskId, String userIds, String bpmnType,
	    String toUserId) throws BpmnException {
	return getBpmnService(bpmnType).createDelegateDetail(ticketId, taskId, userIds, bpmnType, toUserId);
    }

    @Override
    public ProcessResult<String> completeWaitingReading(String taskId, String comment, String userId) {
	return getBpmnService(null).completeWaitingReading(taskId, comment, userId);
    }

    @Override
    public ProcessResult<String> completeWaitingReading(String id, String comment) {
	return getBpmnService(null).completeWaitingReading(id, comment);
    }

    /**
     * Two overloads with different routing: this one, keyed by task and ticket, uses the default
     * backend; the one with a bpmnType routes by it.
     */
    @Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKeys, String taskId, String ticketId,
	    String userId) {
	return getBpmnService(null).queryBpmnCustomButtonUsers(buttonKeys, taskId, ticketId, userId);
    }

    @Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId) {
	return getBpmnService(bpmnType).queryBpmnCustomButtonUsers(buttonKey, bpmnType, userId);
    }

    @Override
    public ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId) {
	return getBpmnService(null).queryWaitingReadingTasksByUserSql(userId);
    }

    /**
     * The three-user overloads forward all three ids to the default backend.
     */
    @Override
    public ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId1, String userId2, String userId3) {
	return getBpmnService(null).queryWaitingReadingTasksByUserSql(userId1, userId2, userId3);
    }

    @Override
    public ProcessResult<String> queryHisReadingTasksByUserSql(String userId) {
	return getBpmnService(null).queryHisReadingTasksByUserSql(userId);
    }

    @Override
    public ProcessResult<String> queryHisReadingTasksByUserSql(String userId1, String userId2, String userId3) {
	return getBpmnService(null).queryHisReadingTasksByUserSql(userId1, userId2, userId3);
    }

    /**
     * All eight arguments pass through unchanged; isDelete and the user lists are interpreted only
     * by the routed backend.
     */
    @Override
    public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(String bpmnType,
	    String ticketId, String destinationKey, String variable, String currntUser, String destinationUsers,
	    String taskId, boolean isDelete) throws BpmnException {
	return getBpmnService(bpmnType).changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnType,
		ticketId, destinationKey, variable, currntUser, destinationUsers, taskId, isDelete);
    }

    @Override
    public ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId, String userId,
	    String taskId, String variable) throws BpmnException {
	return getBpmnService(bpmnType).finishSubProcessProcessInstance(bpmnType, ticketId, userId, taskId, variable);
    }

    @Override
    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String taskKey, String bpmnType) {
	return getBpmnService(bpmnType).queryCustomButtonTaskByKey(taskKey, bpmnType);
    }

    @Override
    public ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey) {
	return getBpmnService(null).queryHistoryTaskByTaskIdAndTaskKey(taskId, taskKey);
    }

    @Override
    public ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId) {
	return getBpmnService(null).queryBpmnBackButtonNodes(buttonKey, taskId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnCurrntPath(bpmnType, ticketId);
    }

    /**
     * Routed by bpmnType; isFinished and destinationUserIds are not examined here.
     */
    @Override
    public ProcessResult<String> runFreeDomBpmnProcess(String ticketId, String bpmnType, String variable, String userId,
	    String destinationUserIds, String taskId, boolean isFinished) throws BpmnException {
	return getBpmnService(bpmnType).runFreeDomBpmnProcess(ticketId, bpmnType, variable, userId, destinationUserIds,
		taskId, isFinished);
    }

    /**
     * Personnel allocation lookups have no category and use the default backend.
     */
    @Override
    public ProcessResult<List<BpmnCode>> queryAllocationAll() {
	return getBpmnService(null).queryAllocationAll();
    }

    @Override
    public ProcessResult<List<String>> queryUIdsByAllocation(List<String> ids, String allocationId) {
	return getBpmnService(null).queryUIdsByAllocation(ids, allocationId);
    }

    @Override
    public ProcessResult<List<BpmnCodePersonnelAllocation>> queryAllocationByType(String allocationType) {
	return getBpmnService(null).queryAllocationByType(allocationType);
    }

    @Override
    public ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String currentTaskId) {
	return getBpmnService(null).queryPrevTaskCommentByCurrentTaskId(currentTaskId);
    }

    @Override
    public ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String currentExecId, String piId) {
	return getBpmnService(null).queryPrevTaskCommentByCurrentExecIdAndPiId(currentExecId, piId);
    }

    /**
     * This four-argument queryPrivilege starts with taskId while the three-argument one above
     * starts with userId; all parameters are Strings, so a mixed-up overload or argument order
     * compiles silently.
     */
    @Override
    public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId, String userId, String bpmnType,
	    String ticketId) {
	return getBpmnService(bpmnType).queryPrivilege(taskId, userId, bpmnType, ticketId);
    }

    /**
     * Lifecycle changes by process instance id (delete, finish, suspend, activate) all go to the
     * default backend.
     */
    @Override
    public ProcessResult<String> deleteProcessInstanceByPiId(String piId) {
	return getBpmnService(null).deleteProcessInstanceByPiId(piId);
    }

    @Override
    public ProcessResult<String> finishProcessInstanceByPiId(String piId) {
	return getBpmnService(null).finishProcessInstanceByPiId(piId);
    }

    @Override
    public ProcessResult<String> suspendProcessInstanceByPiId(String piId) {
	return getBpmnService(null).suspendProcessInstanceByPiId(piId);
    }

    @Override
    public ProcessResult<String> activateProcessInstanceByPiId(String piId) {
	return getBpmnService(null).activateProcessInstanceByPiId(piId);
    }

    /**
     * Routed by bpmnType alone; the title, name, user and state filters are forwarded unchanged.
     */
    @Override
    public ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(String bpmnType, String processTitle,
	    String processPdName, String processStartUser, String currentTaskUser, String processState) {
	return getBpmnService(bpmnType).queryProcInstAllInfoByCondition(bpmnType, processTitle, processPdName,
		processStartUser, currentTaskUser, processState);
    }

    /**
     * bpmnTypes is forwarded as one string to the default backend; it is neither split nor used
     * for routing here.
     */
    @Override
    public ProcessResult<String> createDelegateRule(String delegateUserId, String toUserIds, String bpmnTypes,
	    Date startTime, Date endTime) {
	return getBpmnService(null).createDelegateRule(delegateUserId, toUserIds, bpmnTypes, startTime, endTime);
    }

    /**
     * Delegate rule queries and updates carry no category and use the default backend.
     */
    @Override
    public ProcessResult<List<BpmnDelegate>> queryDelegateRules() {
	return getBpmnService(null).queryDelegateRules();
    }

    @Override
    public ProcessResult<List<BpmnDelegate>> queryDelegateRules(BpmnDelegate bpmnDelegate) {
	return getBpmnService(null).queryDelegateRules(bpmnDelegate);
    }

    @Override
    public ProcessResult<String> deleteDelegateRuleById(String id) {
	return getBpmnService(null).deleteDelegateRuleById(id);
    }

    @Override
    public ProcessResult<String> changeDelegateStateById(String id, String state) {
	return getBpmnService(null).changeDelegateStateById(id, state);
    }

    @Override
    public ProcessResult<String> saveOrUpdateDelegate(BpmnDelegate bpmnDelegate) {
	return getBpmnService(null).saveOrUpdateDelegate(bpmnDelegate);
    }

    @Override
    public ProcessResult<BpmnDelegate> queryDelegateRuleById(String id) {
	return getBpmnService(null).queryDelegateRuleById(id);
    }

    @Override
    public ProcessResult<List<Map<String, Object>>> queryProcessVariablesByTaskId(String taskId) {
	return getBpmnService(null).queryProcessVariablesByTaskId(taskId);
    }

    @Override
    public ProcessResult<List<Map<String, Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId) {
	return getBpmnService(null).queryPrevTaskProcessVariablesByTaskId(taskId);
    }

    @Override
    public ProcessResult<String> receiveTask(String taskId, String userId) {
	return getBpmnService(null).receiveTask(taskId, userId);
    }

    @Override
    public ProcessResult<String> verifyTaskPrivilege(String taskId, String userId) {
	return getBpmnService(null).verifyTaskPrivilege(taskId, userId);
    }

    @Override
    public ProcessResult<List<Map<String, Object>>> verifyDeptRoleUserExistPersonnelAllocation(List<String> listOfDeptRoleUser) {
	return getBpmnService(null).verifyDeptRoleUserExistPersonnelAllocation(listOfDeptRoleUser);
    }

    @Override
    public ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String currentTaskId) {
	return getBpmnService(null).queryPrevTaskInfoByCurrentTaskId(currentTaskId);
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryComleteProcInstOfLastTaskInfo(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType) {
	return getBpmnService(bpmnType).queryBpmnDescriptionByCategory(bpmnType);
    }

    /**
     * Countersign operations are keyed by task and process ids only, so the default backend
     * handles them.
     */
    @Override
    public ProcessResult<String> createWaitingInnerCountersign(String taskId, String pId, String userIds,
	    String lunchUserId) {
	return getBpmnService(null).createWaitingInnerCountersign(taskId, pId, userIds, lunchUserId);
    }

    @Override
    public ProcessResult<String> completeWaitingInnerCountersign(String id, String comment) {
	return getBpmnService(null).completeWaitingInnerCountersign(id, comment);
    }

    @Override
    public ProcessResult<List<BpmnCountersign>> queryInnerCountersignInfo(String taskId, String pId) {
	return getBpmnService(null).queryInnerCountersignInfo(taskId, pId);
    }

    @Override
    public ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(
	    String taskId, String userId) {
	return getBpmnService(null).queryWaittingTaskTypeByTaskIdAndUserId(taskId, userId);
    }

    @Override
    public ProcessResult<String> queryInnerCountersignTaskKeyId(String taskId, String userId) {
	return getBpmnService(null).queryInnerCountersignTaskKeyId(taskId, userId);
    }

    @Override
    public ProcessResult<String> handleEnd(String taskId, String userId) {
	return getBpmnService(null).handleEnd(taskId, userId);
    }

    /**
     * handleEnd has two overloads: the task-based one uses the default backend, this ticket-based
     * one routes by bpmnType.
     */
    @Override
    public ProcessResult<String> handleEnd(String userId, String bpmnType, String tickedId) {
	return getBpmnService(bpmnType).handleEnd(userId, bpmnType, tickedId);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(
	    String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable) {
	return getBpmnService(bpmnType).queryBatchCompleteAfterTargetNodeInfo(userId, bpmnType, ticketIds,
		bpmnBatchTransition, variable);
    }

    /**
     * Returns the backend's list directly rather than a ProcessResult, and a BpmnException from
     * the default backend passes straight through.
     */
    @Override
    public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(
	    String taskId, String userId) throws BpmnException {
	return getBpmnService(null).selectDelegateDetailByTaskIdAndUserId(taskId, userId);
    }

    /**
     * The boolean comes straight from the default backend.
     */
    @Override
    public boolean isReceiveByTaskIdAndUserid(String taskId) throws BpmnException {
	return getBpmnService(null).isReceiveByTaskIdAndUserid(taskId);
    }

    @Override
    public ProcessResult<String> extractBpmnProcessToDestinationNode(String bpmnType,
	    String ticketId, String destinationKey, String variable, String userId, boolean isDelete)
	    throws BpmnException {
	return getBpmnService(bpmnType).extractBpmnProcessToDestinationNode(bpmnType, ticketId, destinationKey,
		variable, userId, isDelete);
    }

    @Override
    public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType,
	    String ticketId) {
	return getBpmnService(bpmnType).queryNodeInfoByUserId(userId, bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(String userId,
	    String bpmnType, String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).queryBatchRevokeAfterTargetNodeInfo(userId, bpmnType, ticketIds, variable);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(String userId,
	    String bpmnType, String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).queryBatchReturnAfterTargetNodeInfo(userId, bpmnType, ticketIds, variable);
    }

    /**
     * Routed by bpmnType; both candidate lists are forwarded as given.
     */
    @Override
    public ProcessResult<String> addNumberOfSubProcessMultiInstance(
	    String bpmnType, String ticketId, String actId, List<String> candidateUserIds,
	    List<String> candidateGroupIds) {
	return getBpmnService(bpmnType).addNumberOfSubProcessMultiInstance(bpmnType, ticketId, actId, candidateUserIds,
		candidateGroupIds);
    }

    @Override
    public ProcessResult<String> queryDelegateToUserIds(String userIds, String ticketId,
	    String bpmnType, String taskId) throws BpmnException {
	return getBpmnService(bpmnType).queryDelegateToUserIds(userIds, ticketId, bpmnType, taskId);
    }

    @Override
    public ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String tickedId, String bpmnType) {
	return getBpmnService(bpmnType).queryCandidateUserByTaskId(tickedId, bpmnType);
    }

    /**
     * The wrapped Boolean is passed back from the routed backend as is.
     */
    @Override
    public ProcessResult<Boolean> queryBpmnEndState(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).queryBpmnEndState(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<String>> querySubProcessEndEventList(String processDefinitionId) {
	return getBpmnService(null).querySubProcessEndEventList(processDefinitionId);
    }

    @Override
    public ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId,
	    String taskId) {
	return getBpmnService(bpmnType).finishProcessProcessInstance(bpmnType, ticketId, userId, taskId);
    }

    /**
     * Routed by bpmnType, like the other pretend-finish operations that take a ticket.
     */
    @Override
    public ProcessResult<String> pretendFinishProcess(String bpmnType, String ticketId, String userId) {
	return getBpmnService(bpmnType).pretendFinishProcess(bpmnType, ticketId, userId);
    }

    @Override
    public ProcessResult<String> pretendFinishProcess_Reconstruction(String bpmnType, String ticketId, String userId) {
	return getBpmnService(bpmnType).pretendFinishProcess_Reconstruction(bpmnType, ticketId, userId);
    }

    @Override
    public ProcessResult<String> cancelPretendFinishProcess(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).cancelPretendFinishProcess(bpmnType, ticketId);
    }

    /**
     * The task-id overload uses the default backend; the ticket-based overload further down routes
     * by bpmnType.
     */
    @Override
    public ProcessResult<String> isPretendFinishProcessLastHistoryTask(String taskId) {
	return getBpmnService(null).isPretendFinishProcessLastHistoryTask(taskId);
    }

    @Override
    public ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId) {
	return getBpmnService(null).isFreedomNodeAndEnableAllUserTask(taskId);
    }

    @Override
    public ProcessResult<String> changeBpmnToStartTask(String bpmnType, String ticketId) throws BpmnException {
	return getBpmnService(bpmnType).changeBpmnToStartTask(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<String> isPretendFinishProcessLastHistoryTask(String bpmnType, String ticketId) {
	return getBpmnService(bpmnType).isPretendFinishProcessLastHistoryTask(bpmnType, ticketId);
    }

    @Override
    public ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId, String bpmnType) {
	return getBpmnService(bpmnType).queryNodeInfoByUserIdAndBpmnType(userId, bpmnType);
    }

    /**
     * The pretend batch variants take one bpmnType and are never split across backends.
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(String userId,
	    String bpmnType, String ticketIds, String bpmnBatchTransition, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchCompleteBpmnTaskWithNextTask_Pretend(userId, bpmnType, ticketIds,
		bpmnBatchTransition, variable);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType,
	    String ticketIds, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchRevokeBpmnTask_Pretend(userId, bpmnType, ticketIds, variable);
    }

    @Override
    public ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId,
	    List<String> variable) {
	return getBpmnService(bpmnType).deleteBpmnProcessVariables(bpmnType, ticketId, variable);
    }

    @Override
    public ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String userId,
	    String bpmnType) {
	return getBpmnService(bpmnType).queryProcInstByStartUserIdAndBpmnType(userId, bpmnType);
    }

    /**
     * Forwarded like the other single-category history SQL builders, routed by bpmnType.
     */
    @Override
    public ProcessResult<String> queryHiTasksByUserAndBpmnTypeSql_zhifu(String userId,
	    String bpmnType) {
	return getBpmnService(bpmnType).queryHiTasksByUserAndBpmnTypeSql_zhifu(userId, bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(
	    String userId,
	    String bpmnType, String ticketIds, String bpmnBatchTransition, String variable) throws BpmnException {
	return getBpmnService(bpmnType).batchCompleteBpmnTaskWithNextTask_Reconstruction(userId,
		bpmnType, ticketIds, bpmnBatchTransition, variable);
    }

    /**
     * groupId is forwarded unchanged; only bpmnType affects routing.
     */
    @Override
    public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(
	    String groupId, String bpmnType) {
	return getBpmnService(bpmnType).queryNativeHiTasksByGroupCategorySql(groupId, bpmnType);
    }

    @Override
    public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(String groupId, String bpmnType) {
	return getBpmnService(bpmnType).queryNativeEverHiTasksByGroupCategorySql(groupId, bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnTask>> querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(
	    String sequenceId,
	    String bpmnType) {
	return getBpmnService(bpmnType).querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(sequenceId, bpmnType);
    }

    @Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId,
	    String bpmnType) {
	return getBpmnService(bpmnType).queryBpmnProcessByNodeId(nodeId, bpmnType);
    }

    /**
     * Routed by bpmnType; destinationTaskKey is passed on without checks here.
     */
    @Override
    public ProcessResult<String> createBpmnProcessToDestinationNode(
	    String userId, String bpmnType, String ticketId, String destinationTaskKey, String variable)
	    throws BpmnException {
	return getBpmnService(bpmnType).createBpmnProcessToDestinationNode(userId, bpmnType,
		ticketId, destinationTaskKey, variable);
    }

    @Override
    public ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String bpmnType) throws BpmnException {
	return getBpmnService(bpmnType).queryBpmnProcessDefinitionInfo(bpmnType);
    }

    /**
     * Takes one map per process and returns the history paths of all of them in a single list.
     * Maps are partitioned by their bpmnType entry, each backend is called at most once with its
     * own maps, and the results are merged as in queryNativeWaitingTasksByUserCategory. Example:
     * three maps typed A, B, A, where only A has batch type 1, send the first and third maps to
     * the simple backend and the second to the full one. A null or empty list returns BPM_0005
     * without calling either backend.
     */
    @Override
    public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap) {
	System.out.println();
	System.out.println("查询所有实例历史接口,queryAllProcessHistoryPath()");
	// This first pass only prints the bpmnType and ticketId entries of each map, with count as the
	// map's position in the list; it changes nothing.
	int count = 0;
	if (listMap != null && listMap.size() > 0) {
	    for (Map<String, Object> tempMap : listMap) {
		if (tempMap != null) {
		    Set<String> tempSet = tempMap.keySet();
		    for (String tempKey : tempSet) {
			if ("bpmnType".equals(tempKey) || "ticketId".equals(tempKey)) {
			    System.out.println(count + "|key:" + tempKey + "|value:" + tempMap.get(tempKey));
			}
		    }
		} else {
		    System.out.println("tempMap 是null");
		}
		count++;
	    }

	    List<Map<String, Object>> simpleListMap = new ArrayList<Map<String, Object>>();
	    List<Map<String, Object>> fullListMap = new ArrayList<Map<String, Object>>();
	    for (Map<String, Object> map : listMap) {
		if (map != null) {
		    // The value is cast to String, so a non-String bpmnType throws ClassCastException, and
		    // a missing entry yields null, which isSimple hands straight to the DAO lookup rather
		    // than taking the null branch of getBpmnService.
		    String bpmnType = (String) map.get("bpmnType");
		    if (isSimple(bpmnType)) {
			simpleListMap.add(map);
			continue;
		    } else {
			fullListMap.add(map);
			continue;
		    }
		} else {
		    // A null map cannot be classified, so it is added to the full group and the full
		    // backend receives it as a null element.
		    System.out.println("tempMap 是null，默认全版");
		    fullListMap.add(map);
		    continue;
		}
	    }

	    // Same setup as the waiting-task query: a backend that is not called counts as success
	    // with no rows.
	    ProcessResult<List<BpmnPath>> simplePr = new ProcessResult<List<BpmnPath>>();
	    simplePr.setSuccess(true);
	    ProcessResult<List<BpmnPath>> fullPr = new ProcessResult<List<BpmnPath>>();
	    fullPr.setSuccess(true);
	    ProcessResult<List<BpmnPath>> allPr = new ProcessResult<List<BpmnPath>>();
	    List<BpmnPath> listPath = new ArrayList<BpmnPath>();
	    allPr.setResult(listPath);

	    if (simpleListMap.size() > 0) {
		simplePr = bpmnServiceSimple.queryAllProcessHistoryPath(simpleListMap);
		System.out.println("查询简版接口--全流程接口");
	    } else {
		System.out.println("没有调用简版接口--全流程接口");
	    }

	    if (fullListMap.size() > 0) {
		fullPr = bpmnServiceFull.queryAllProcessHistoryPath(fullListMap);
		System.out.println("查询全版接口--全流程接口");
	    } else {
		System.out.println("没有调用全版接口--全流程接口");
	    }

	    // Overall success needs both sides; on a partial failure the paths from the successful
	    // side are still returned, with no code or message set on the merged result.
	    if (simplePr.isSuccess() && fullPr.isSuccess()) {
		allPr.setSuccess(true);
		System.out.println("简版和全版全部成功");
	    } else if (!simplePr.isSuccess() && !fullPr.isSuccess()) {
		allPr.setSuccess(false);
		System.out.println("简版和全版全部失败");
	    } else {
		allPr.setSuccess(false);
		System.out.println("简版和全版一个失败一个成功");
	    }

	    if (simplePr.getResult() != null) {
		allPr.getResult().addAll(simplePr.getResult());
	    }

	    if (fullPr.getResult() != null) {
		allPr.getResult().addAll(fullPr.getResult());
	    }

	    // Logging only: each merged path's instance id, node id, node name and description is
	    // printed.
	    List<BpmnPath> result = allPr.getResult();
	    if (result != null) {
		System.out.println("-------------------------------------工作流返回全流程节点信息（start）：-------------------------------------");
		for (BpmnPath bpmnPath : result) {
		    System.out.println("piid is ："+bpmnPath.getProcInstId()+" || 节点id："+ bpmnPath.getTaskKey()+" || 节点name："+bpmnPath.getTaskName()+" || 状态："+bpmnPath.getDescription());
		}
		System.out.println("-------------------------------------工作流返回全流程节点信息（end）：-------------------------------------");
	    }

	    return allPr;
	} else {
	    // Reached for a null or empty list; neither backend is called.
	    ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
	    pr.setSuccess(false);
	    pr.setCode("BPM_0005");
	    pr.setMessage("参数bpmnType为空");
	    System.out.println("参数为空");
	    return pr;
	}
    }

    /**
     * Routed by bpmnType; year and currentYear are forwarded untouched.
     */
    @Override
    public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(String bpmnType, String ticketId, String year,
	    boolean currentYear) {
	return getBpmnService(bpmnType).queryAllBpmnHistoryPath(bpmnType, ticketId, year, currentYear);
    }

    /**
     * The variables map is passed on as is; this class neither copies nor validates it.
     */
    @Override
    public ProcessResult<String> changeVariablesInfo(String bpmnType, String ticketId,
	    Map<String, Object> variables) {
	return getBpmnService(bpmnType).changeVariablesInfo(bpmnType, ticketId, variables);
    }

    /**
     * Builds a flow whose id joins both ends with an underscore, for example from "a" to "b" gives
     * id "a_b"; two flows between the same pair of nodes therefore get the same id.
     */
    protected SequenceFlow createSequenceFlow(String from, String to) {
	SequenceFlow flow = new SequenceFlow();
	flow.setId(from + "_" + to);
	flow.setSourceRef(from);
	flow.setTargetRef(to);
	return flow;
    }

    /**
     * Each call returns a new start event, always with the fixed id "start".
     */
    protected StartEvent createStartEvent() {
	StartEvent startEvent = new StartEvent();
	startEvent.setId("start");
	return startEvent;
    }

    /**
     * Each call returns a new end event, always with the fixed id "end".
     */
    protected EndEvent createEndEvent() {
	EndEvent endEvent = new EndEvent();
	endEvent.setId("end");
	return endEvent;
    }

    /**
     * Converts a failed ProcessResult into a BpmnException carrying one of twelve known codes with
     * a fixed message. A successful result, or a failed one whose code is none of these, returns
     * normally without throwing; a failed result with a null code makes the first equals call
     * throw NullPointerException.
     */
    private void throwException(ProcessResult<?> pr) throws BpmnException {
	if (!pr.isSuccess()) {

	    // Codes are compared in sequence and the first match throws, so at most one exception
	    // results, and any message already in pr is ignored in favour of the fixed text.
	    if (pr.getCode().equals("BPM_0009")) {
		throw new BpmnException("BPM_0009", "流程实例无可撤销节点");
	    }

	    if (pr.getCode().equals("BPM_0002")) {
		throw new BpmnException("BPM_0002", "该流程类型工单号已经创建流程实例");
	    }

	    if (pr.getCode().equals("BPM_0001")) {
		throw new BpmnException("BPM_0001", "当前用户无权限开启工作流 ");
	    }

	    if (pr.getCode().equals("BPM_0000")) {
		throw new BpmnException("BPM_0000", "该流程类型无对应的流程定义");
	    }

	    if (pr.getCode().equals("BPM_0003")) {
		throw new BpmnException("BPM_0003", "该流程类型无启用流程版本");
	    }

	    // BPM_00011 and BPM_0001 are different strings compared by exact equality, so neither
	    // check matches the other's code.
	    if (pr.getCode().equals("BPM_00011")) {
		throw new BpmnException("BPM_00011", "迁移失败：无法找到目标节点");
	    }

	    if (pr.getCode().equals("BPM_00012")) {
		throw new BpmnException("BPM_00012", "终止流程实例失败：无对应流程实例");
	    }

	    if (pr.getCode().equals("BPM_00013")) {
		throw new BpmnException("BPM_00013", "删除流程实例失败：无对应流程实例");
	    }

	    if (pr.getCode().equals("BPM_00014")) {
		throw new BpmnException("BPM_00014", "流程实例无处理权限");
	    }

	    if (pr.getCode().equals("BPM_00015")) {
		throw new BpmnException("BPM_00015", "流程实例无撤销权限");
	    }

	    if (pr.getCode().equals("BPM_00016")) {
		throw new BpmnException("BPM_00016", "流程实例无退回权限");
	    }

	    if (pr.getCode().equals("BPM_00017")) {
		throw new BpmnException("BPM_00017", "流程实例无可退回节点");
	    }
	}
    }
}
