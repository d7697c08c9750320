/*
 * Implements the unified workflow service interface for the simplified engine by routing a subset
 * of its operations to five injected services and refusing the rest. Most supported calls copy
 * their string arguments into a fresh BpmnExecutionInfo and hand it to one delegate, printing the
 * arguments, and for batch calls the elapsed milliseconds, to standard output. Write-style
 * operations pass the delegate's ProcessResult through throwException, which turns a failed result
 * into a BpmnException, so callers of those methods only ever get back successful results. Every
 * other interface method calls printLog and then throws UnsupportedOperationException. The only
 * state is the injected services; each call builds its own BpmnExecutionInfo, so nothing is shared
 * between calls.
 */
package com.hq.bpmn.unify.service.impl.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.processinstance.service.BpmnPathService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.service.BpmnService;
import com.hq.bpmn.unify.service.simple.FreeBpmnServiceSimple;
import com.hq.bpmn.unify.service.simple.UnifyServiceSimple;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 工作流统一接口的简版实现，不支持的方法会输出日志并抛出异常
 */
@Service
public class BpmnServiceSimpleImpl implements BpmnService{
    /**
     * Delegate for batch creation, the waiting-task and history-task queries, the whole-process
     * and current path queries, and the pretend and reconstruction batch completions. The
     * Qualifier wires the bean named informationDeskServiceSimpleImpl, so Spring can pick it when
     * more than one InformationDeskService bean is present.
     */
    @Autowired
    @Qualifier("informationDeskServiceSimpleImpl")
    InformationDeskService informationDeskService;
    
    /**
     * Delegate for jumping, extraction, deletion, batch deletion, one-step completion and the
     * batch revoke, return and pretend-revoke calls. Every result it returns except
     * oneStepComplete's passes through throwException before reaching the caller.
     */
    @Autowired
    FreeBpmnServiceSimple freeBpmnServiceSimple;
    /**
     * Delegate for the variable and pre-action queries and for pretend finish and its
     * cancellation. None of these results go through throwException, so a failure reaches the
     * caller as an unsuccessful ProcessResult, not as a BpmnException.
     */
    @Autowired
    UnifyServiceSimple unifyServiceSimple;
    /**
     * Used only by queryHistoryPath. The Qualifier selects the bean named
     * bpmnPathServiceSimpleImpl by name, as with the information desk field.
     */
    @Autowired
    @Qualifier("bpmnPathServiceSimpleImpl")
    BpmnPathService bpmnPathService;
    /**
     * Serves the two node-information queries: the layer-sequence query by type and the query by
     * user, type and ticket.
     */
    @Autowired
    BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService;
    
	/**
	 * These setters let the collaborators be assigned by hand, for example outside a Spring
	 * context. They overwrite whatever field injection set, so the last assignment wins.
	 */
	public void setInformationDeskService(InformationDeskService informationDeskService) {
		this.informationDeskService = informationDeskService;
	}
	
	public void setFreeBpmnServiceSimple(FreeBpmnServiceSimple freeBpmnServiceSimple) {
		this.freeBpmnServiceSimple = freeBpmnServiceSimple;
	}

	public void setUnifyServiceSimple(UnifyServiceSimple unifyServiceSimple) {
		this.unifyServiceSimple = unifyServiceSimple;
	}

	public void setBpmnPathService(BpmnPathService bpmnPathService) {
		this.bpmnPathService = bpmnPathService;
	}

	public void setBpmnTemplateDefSimpleService(BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService) {
		this.bpmnTemplateDefSimpleService = bpmnTemplateDefSimpleService;
	}

	/**
     * 输出不支持日志信息，一般是由于调用了简版不支持的操作引起的。
     */
    private void printLog() {
        // getClass reports the runtime class of this instance, so a subclass would log its own
        // name here, not this class's.
        String clazz = this.getClass().getName();
        // In the usual stack layout, index 0 is getStackTrace, index 1 is printLog and index 2 is
        // the interface method that called printLog. That is why every stub calls printLog
        // directly: calling it through another helper would shift the frame and log the helper's
        // name. The JVM is allowed to omit frames, in which case the name printed may differ.
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();
        // Output goes to System.out, not to a logger. printLog returns normally and never throws,
        // so each stub's own throw statement is what actually ends the call.
        System.out.println("不支持的操作，一般是由于调用了简版不支持的操作引起的。");
        System.out.println("调用类名: " + clazz + "调用方法名：" + method);
    }
	
    /**
     * 查询变量
     */
    @Override
    public ProcessResult<List<BpmnVariable>> queryBpmnVariable(
			String bpmnType, String ticketId) {
    	System.out.println("查询变量接口,queryBpmnVariable(" + "bpmnType: " + bpmnType +", ticketId: " + ticketId) ;
		System.out.println("========================================================================");
		// Only the process type and ticket id are set. The user id, variable and destination key
		// stay at whatever BpmnExecutionInfo leaves them, so the delegate must look the variables
		// up by type and ticket alone.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The delegate's result is returned as-is without throwException, so an empty or failed
		// lookup comes back as an unsuccessful ProcessResult instead of an exception.
		return unifyServiceSimple
				.queryBpmnVariable(bpmnExecutionInfo);
	}
    
    /**
     * This method shows the pattern shared by every unsupported operation: log the caller's name
     * through printLog, then throw UnsupportedOperationException. That exception is unchecked, so
     * it escapes even from methods with no throws clause, and no ProcessResult is ever returned.
     * None of the parameters are read.
     */
    @Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcess(String userId,
            String bpmnType, String ticketId, String variable) {
        printLog();
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessResult<String> queryPrevTaskAssignee(String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }

    /**
     * 前置动作查询
     */
	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(
			String bpmnType, String ticketId, String bpmnProcess) {
		System.out.println("查询前置动作接口,queryBpmnPreAction(" + "bpmnType: " + bpmnType +", bpmnProcess: " + bpmnProcess +", ticketId: " + ticketId) ;
		System.out.println("========================================================================");
		// bpmnProcess arrives as JSON text. json-lib parses it into a JSONObject and then maps
		// matching keys onto a new BpmnProcess bean. Text that is not a JSON object makes
		// fromObject throw, so the delegate is never reached. A null string goes to json-lib
		// unchanged.
		BpmnProcess bpmnPro = (BpmnProcess)JSONObject.toBean(JSONObject.fromObject(bpmnProcess), BpmnProcess.class);
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// The delegate receives the type and ticket id wrapped in BpmnExecutionInfo and the parsed
		// process as a separate argument. No user id is supplied; the four-argument overload that
		// accepts one is unsupported.
		return unifyServiceSimple
				.queryBpmnPreAction(bpmnExecutionInfo, bpmnPro);
	}
	
	@Override
    public ProcessResult<String> runBpmnProcess(String userId,
            String bpmnType, String ticketId, String bpmnProcess, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 自由人工目的地操作
	 * @param ticketId 目标工单号
	 * @param bpmnType 流程类型
	 * @param variable 变量信息
	 * @param userId 操作用户Id
	 * @param destinationUserIds 目标节点用户Ids
	 * @param taskId 操作任务Id
	 * @param isFinished 是否结束
	 * @return
	 * @throws BpmnException
	 */
	@Override
    public ProcessResult<String> runFreeDomBpmnProcess(String ticketId,String bpmnType, String variable, String userId,String destinationUserIds, String taskId,boolean isFinished) throws BpmnException {
    	// The Javadoc above describes the parameters, but this implementation reads none of them.
    	// It logs the method name and throws, so the freedom-destination operation cannot run on
    	// the simplified engine.
    	printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(
            String userId, String bpmnType, String ticketId,
            String bpmnProcess, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    @Deprecated
    public ProcessResult<String> createBpmnProcess(String userId,
            String bpmnType, String ticketId, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<String> createBpmnProcessNotVerifyUser(String userId,
            String bpmnType, String ticketId, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    @Deprecated
    public ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(
            String userId, String bpmnType, String ticketId, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * 批量创建流程实例
	 */
    @Override
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(
    		String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
		// The start time is taken before the execution info is built, so r covers building the
		// info plus the delegate call, not the log output that follows.
		long s = System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// The whole comma-separated ticket list is stored in the single ticketId field unchanged.
		// Splitting it into individual tickets is left to the delegate.
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// The result is returned without throwException, so a failed batch creation reaches the
		// caller as an unsuccessful ProcessResult, unlike the batch complete, revoke and return
		// methods, which throw.
		ProcessResult<List<BpmnTicket>> pr = informationDeskService
				.batchCreateBpmnProcessWithNextTask(bpmnExecutionInfo);
		long e = System.currentTimeMillis();
		long r = e - s;
		String ticketIdsInfo=null;
		try{
			// The list is summarized only when splitting on commas gives more than one piece. For
			// example, "A1,B2,C3" has three pieces and takes this branch, while "A1" or "A1," has
			// one piece (split drops a trailing empty string) and is logged as-is.
			if(ticketIds!=null && !ticketIds.isEmpty() && ticketIds.split(",").length>1){
				int length = ticketIds.split(",").length;
				// For "A1, B2 ,C3": indexOf finds the first comma, so first is "A1". lastIndexOf
				// plus one starts after the last comma, so last is "C3" after trimming. The logged
				// text is "size:3  firstTicketId:A1  lastTicketId:C3". For ",A1" the first piece
				// is empty, so first becomes an empty string.
				String first = ticketIds.substring(0, ticketIds.indexOf(",")).trim();
				String last = ticketIds.substring(ticketIds.lastIndexOf(",")+1, ticketIds.length()).trim();
				ticketIdsInfo="size:"+length+"  firstTicketId:"+first+"  lastTicketId:"+last;
			}else{
				ticketIdsInfo=ticketIds;
			}
		}catch(Exception e1){
			ticketIdsInfo=ticketIds;
		}
		// The log line is printed only after the delegate returns normally. If the delegate
		// throws, neither the arguments nor the elapsed time are printed.
		System.out.println("批量创建流程实例接口,batchCreateBpmnProcessWithNextTask(userId: " + userId +", bpmnType: " + bpmnType
				+ ", ticketIdsInfo: " + ticketIdsInfo + ", variable: " + variable + ")");
		System.out.println("总耗时： " + r + " 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

    /**
     * 批量创建任务
     */
	@Override
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(
            String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables) throws BpmnException {
        // Batch creation here is served only through the comma-joined ticket list in
        // batchCreateBpmnProcessWithNextTask. This overload, which takes per-ticket variables,
        // reads nothing and throws.
        printLog();
        throw new UnsupportedOperationException();
    }
	
    @Override
    @Deprecated
    public ProcessResult<String> changeBpmnToDesinationTask(String bpmnType,
            String ticketId, String destinationKey, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
    
	@Override
	public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
			String bpmnType, String ticketId, String destinationKey, String variable,
			String userId, String destinationUserIds, String taskId, boolean isDelete) throws BpmnException {
		// The arguments are printed before any work is done, so they appear even when the jump
		// later fails in the delegate or in throwException.
		System.out.println("跳转接口,changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(" 
				+ "bpmnType: " + bpmnType
				+ ", ticketId: " + ticketId 
				+ ", destinationKey: " + destinationKey 
				+ ", variable: " + variable
				+ ", userId: " + userId 
				+ ", destinationUserIds: " + destinationUserIds
				+ ", taskId: " + taskId 
				+ ", isDelete: " + isDelete
				);
		System.out.println("========================================================================");
		// Five arguments travel inside BpmnExecutionInfo. The destination users, the current task
		// id and the isDelete flag are passed to the delegate as separate arguments because the
		// info object is not given them here.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setDestinationKey(destinationKey);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<String> pr = freeBpmnServiceSimple
				.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
						bpmnExecutionInfo,destinationUserIds, taskId,isDelete);
		// throwException runs before the return. A failed jump therefore surfaces as a
		// BpmnException carrying the mapped code and message, and any result this method returns
		// reports success.
		this.throwException(pr);
		return pr;
	}
	
	@Override
    public ProcessResult<String> finishSubProcessProcessInstance(
            String bpmnType, String ticketId,String userId, String taskId, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType,
            String ticketId) {
		System.out.println("查询历史路径接口,queryHistoryPath(" + "bpmnType: " + bpmnType +", ticketId: " + ticketId) ;
		System.out.println("========================================================================");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// Of the history-path queries, only this one is served. It goes to the qualified path
		// service with type and ticket, and its result is returned without throwException.
		return bpmnPathService
				.queryBpmnPath(bpmnExecutionInfo);
	}
	
	@Override
    public ProcessResult<List<BpmnPath>> queryHistoryPaths(String bpmnType,
            String ticketId) {
        // The plural history-path variant is not served by the simplified engine. Callers needing
        // a path must use queryHistoryPath instead.
        printLog();
        throw new UnsupportedOperationException();
    }
	
    /**
     * 全流程查询
     */
	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(
			List<Map<String, Object>> listMap) {
		// Unlike the other supported methods, no separator line is printed and the list argument
		// itself is not logged.
		System.out.println("查询简版全流程接口,queryAllProcessHistoryPath()");
		// The caller's list of maps is forwarded untouched. The second argument is fixed, so
		// callers of this method cannot choose any other value for it.
		return informationDeskService.queryAllProcessHistoryPath(listMap, "1");
	}
	
	@Override
    public ProcessResult<List<BpmnPath>> queryBpmnHistoryPath(String bpmnType,
            String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnPath>> queryHistoryPathBeforeCurrentTask(
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUser(
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryNativeWaitingTasksByUserSql(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserAndCategory(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(
            String userId, String bpmnType, String whereSql) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryNativeWaitingTasksByUserCategorySql(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<Map<String, Object>>> queryNativeWaitingTasksByUserCategory(String userId, String bpmnType) {
		// Only the user id and process type are set, so the delegate selects waiting tasks by
		// those two fields with no ticket filter.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// Timing starts after the info object is built and ends right after the delegate returns,
		// so the printed milliseconds measure the delegate call alone.
		long s = System.currentTimeMillis();
		ProcessResult<List<Map<String, Object>>> pr = informationDeskService
				.queryNativeWaitingTasksByUserCategory(bpmnExecutionInfo);
		long e = System.currentTimeMillis();
		// The log is printed after the call, so a delegate exception suppresses it. The result is
		// returned without throwException.
		System.out.println("简版queryNativeWaitingTasksByUserCategory(" + "bpmnType: " + bpmnType +", userId: " + userId) ;
		System.out.println("工作流获取待办集合条件耗时：" + (e - s)+ "毫秒！");
		System.out.println("========================================================================");
		return pr;
	}
    
	@Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUser(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
    @Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
    
	@Override
    public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryHisTasksByUserSql(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(
            String userId, String bpmnType, String whereSql) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * The two zhifu-suffixed history queries are unsupported. Only the unsuffixed
	 * queryNativehisTasksByUserCategorySql overloads below reach the delegate.
	 */
	@Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryHiTasksByUserAndBpmnTypeSql_zhifu(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * 查询曾经办接口
	 */
	@Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(
            String userId, String bpmnType) {
		System.out.println("简版查询曾经办接口,queryNativehisTasksByUserCategorySql(" + "bpmnType: " + bpmnType +", userId: " + userId) ;
		System.out.println("========================================================================");
		// Two fields are filled, the user and the type. The delegate's String result is passed
		// back unchanged, with no success check.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		return informationDeskService
				.queryNativehisTasksByUserCategorySql(bpmnExecutionInfo);
	}
	
	/**
	 * 按年度查询历史任务SQL
	 */
	@Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(String userId, String bpmnType, String year, boolean currentYear) {
		System.out.println("通过用户分类SQL查询历史任务接口,queryNativehisTasksByUserCategorySql(" + "bpmnType: " + bpmnType +", year: "
				+ year + ", currentYear: " + currentYear + ", userId: " + userId) ;
		System.out.println("========================================================================");
		// year and currentYear are not stored in BpmnExecutionInfo. They go to the delegate as
		// extra arguments, so the info object describes only who and which process type.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		return informationDeskService
				.queryNativehisTasksByUserCategorySql(bpmnExecutionInfo,year,currentYear);
	}
	
	/**
	 * Querying batch-complete sequences is unsupported in both overloads, so callers cannot
	 * discover transition buttons through this implementation and must already know
	 * bpmnBatchTransition.
	 */
	@Override
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(
            String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
    @Override
    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
    @Override
    public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(
            String bpmnType, String bpmnBatchTransition) {
        printLog();
        throw new UnsupportedOperationException();
    }
    /**
     * Both comma-list overloads of plain batch completion are unsupported. Batch completion on
     * this engine goes through batchCompleteBpmnTaskWithNextTask_Reconstruction or the _Pretend
     * variant, both of which also take bpmnBatchTransition.
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(
            String userId, String bpmnType, String ticketIds,
            String bpmnBatchTransition, String variable) throws BpmnException {
    	printLog();
        throw new UnsupportedOperationException();
    }
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
            String userId, String bpmnType, String ticketIds,
            String bpmnBatchTransition, String variable) throws BpmnException {
    	printLog();
        throw new UnsupportedOperationException();
    }
    
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
            String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables,
            String bpmnBatchTransition) throws BpmnException {
		// The list-of-variables overload of batch completion is also unsupported, so per-ticket
		// variables cannot be supplied for batch completion here.
		printLog();
    	throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(
            String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
    	// Here the raw strings go straight to the delegate, with no BpmnExecutionInfo built.
    	long s = System.currentTimeMillis();
    	pr = freeBpmnServiceSimple.batchRevokeBpmnTask(userId, bpmnType, ticketIds, variable);
    	// The check runs before the end time is taken. If the revoke fails, BpmnException
    	// propagates and neither the arguments nor the timing are printed. The code "BPM_0009" is
    	// mapped to a fixed message meaning the instance has no revocable node.
    	this.throwException(pr);
    	long e = System.currentTimeMillis();
    	long r = e - s;
		// The arguments are printed after success, each prefixed with the word String, not the
		// parameter name.
		System.out.println("批量撤销接口,batchRevokeBpmnTask(String " + userId + ", String "
				+ bpmnType + ", String " + ticketIds + ", String " + variable + ")");
		System.out.println("总耗时： " + r + " 毫秒！");
		System.out.println("========================================================================");
		return pr;
    }
	
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(
            String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
    	long s = System.currentTimeMillis();
    	pr = freeBpmnServiceSimple.batchReturnBpmnTask(userId, bpmnType, ticketIds, variable);
    	// As with revoke, a failed return throws before any logging. A delegate code of
    	// "BPM_00016" or "BPM_00017" is rewritten to the fixed return-permission or
    	// no-returnable-node message.
    	this.throwException(pr);
    	long e = System.currentTimeMillis();
    	long r = e - s;
		System.out.println("批量退回接口,batchReturnBpmnTask(userId: " + userId + ", bpmnType: "
				+ bpmnType + ", ticketIds: " + ticketIds + ", variable: " + variable + ")");
		System.out.println("总耗时： " + r + " 毫秒！");
		System.out.println("========================================================================");
		return pr;
    }
	
	@Override
    public ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(String bpmnType,String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Querying process state is unsupported in both overloads, by type and ticket or by process
	 * instance id.
	 */
	@Override
    public ProcessResult<List<BpmnTicket>> queryBpmnState(String bpmnType,
            String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTicket>> queryBpmnState(String processInstanceId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Reading process variables is unsupported in every form here: by type and ticket, by instance
	 * id, by task id, or for the previous task. Variables are available only through
	 * queryBpmnVariable.
	 */
	@Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(String processInstanceId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<Map<String, Object>>> queryProcessVariablesByTaskId(String taskId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<Map<String, Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Stopping an instance is unsupported. Only deletion, single or batch, and pretend finishing
	 * can end a process on this engine.
	 */
	@Override
    public ProcessResult<String> stopBpmnProcess(String bpmnType,
            String ticketId, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * 删除实例接口
	 */
	@Override
    public ProcessResult<String> deleteBpmnProcess(String bpmnType,
            String ticketId) throws BpmnException {
		System.out.println("删除实例接口,deleteBpmnProcess(" + "bpmnType: " + bpmnType
				+ ", ticketId: " + ticketId);
		System.out.println("========================================================================");
		// Only the process type and ticket id identify the instance to delete. No user is
		// recorded, so the delegate cannot check the caller's permission from this info.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		ProcessResult<String> pr = freeBpmnServiceSimple.deleteBpmnProcess(bpmnExecutionInfo);
		// A failed delete throws. If the delegate reports "BPM_00013", the caller sees the fixed
		// no-matching-instance message, not the delegate's own text.
		this.throwException(pr);
		return pr;
    }
	
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(
            String bpmnType, String ticketIds) throws BpmnException {
		// Timing starts before anything is printed, so the reported milliseconds include writing
		// the first two log lines as well as the delegate call.
		long s = System.currentTimeMillis();
		System.out.println("批量删除实例接口,batchDeleteBpmnProcess(" + "bpmnType: " + bpmnType
				+ ", ticketIds: " + ticketIds);
		System.out.println("========================================================================");
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		// All ticket ids stay comma-joined in one field. Per-ticket outcomes come back inside the
		// BpmnBatchCompleteResult list, and the delegate handles any splitting.
		bpmnExecutionInfo.setTicketId(ticketIds);
		ProcessResult<List<BpmnBatchCompleteResult>> pr = freeBpmnServiceSimple
				.batchDeleteBpmnProcess(bpmnExecutionInfo);
		long e = System.currentTimeMillis();
		// The elapsed time is printed before throwException, so it is logged even when the batch
		// delete then fails.
		System.out.println("总耗时： " + (e - s) + " 毫秒！");
		this.throwException(pr);
		return pr;
	}
	
	@Override
    public ProcessResult<String> deleteAllBpmnProcess(String bpmnType,
            String ticketId) throws BpmnException {
        // Deleting all instances for a ticket and deleting template definitions by category are
        // both unsupported here.
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> deleteTemplateDefByCategory(String bpmnType) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String userId,
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> oneStepCompleteBpmnProcess(
            String userId, String bpmnType, String ticketId, String variable) throws BpmnException {
		System.out.println("一步到底接口,oneStepCompleteBpmnProcess(" + "bpmnType: " + bpmnType
				+ ", userId: " + userId
				+ ", variable: " + variable
				+ ", ticketId: " + ticketId);
		System.out.println("========================================================================");
		// All four inputs go into the execution info, including the variable string, which the
		// other delete and query paths leave unset.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setVariable(variable);
		// The one-step result is returned without throwException. It is the only
		// freeBpmnServiceSimple call here whose failure reaches the caller as a ProcessResult
		// rather than a BpmnException.
		return freeBpmnServiceSimple
				.oneStepComplete(bpmnExecutionInfo);
	}
	
	@Override
    public ProcessResult<String> modifyTaskWaitingTransactor(String taskId,
            String groupIds, String userIds, boolean isDelete) {
		// Changing a task's waiting handlers is unsupported, as are the candidate-user queries
		// that follow.
		printLog();
		throw new UnsupportedOperationException();
	}
	
	@Override
    public ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(
            String bpmnType, String ticketId) {
		printLog();
		throw new UnsupportedOperationException();
	}
	
	@Override
    public ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(
            String bpmnType) {
		printLog();
		throw new UnsupportedOperationException();
	}
	
	@Override
    public ProcessResult<String> importHistoryTaskBatch(List<BpmnTicketExtend> bpmnTicketExtendList) {
		printLog();
		throw new UnsupportedOperationException();
	}
	@Override
    public ProcessResult<List<BpmnTempCategory>> queryBpmnCategory() {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(
            String bpmnType, String userId, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * The plain queryAllNodeInfoByType with a query type is unsupported. Node listing by type is
	 * served only by the layer-sequence method below.
	 */
	@Override
    public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String bpmnType, int queryType) {
		printLog();
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 通过线上分类查询所有节点
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByTypeOfLayerSequence(
			String bpmnType) {
		System.out.println("通过线上分类查询所有节点接口,queryAllNodeInfoByTypeOfLayerSequence(" + "bpmnType: " + bpmnType) ;
		System.out.println("========================================================================");
        // The call delegates to the recursive template-definition query, which takes only the
        // process type. No ticket or user narrows the returned node list.
        return bpmnTemplateDefSimpleService.queryAllNodeInfoByType_recursive(bpmnType);
	}
	
	@Override
    public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(
            String bpmnType, String ticketId, String bpmnProcess,
            String userId) {
        // Only the three-argument queryBpmnPreAction, which has no user id, is served. This
        // user-aware overload throws.
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * All waiting-reading and reading-history queries, including the three-user overloads, are
	 * unsupported by the simplified engine.
	 */
	@Override
    public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryWaitingReadingTasksByUserSql(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryWaitingReadingTasksByUserSql(
            String userId1, String userId2, String userId3) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryHisReadingTasksByUserSql(String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryHisReadingTasksByUserSql(String userId1,
            String userId2, String userId3) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Creating and completing reading tasks is unsupported, so no reading workflow can be started
	 * or closed through this implementation.
	 */
	@Override
    public ProcessResult<String> createWaitingReading(String ticketId,
            String taskId, String title, String userIds, String bpmnType,
            String readingType, String lunchUser) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> completeWaitingReading(String taskId,
            String comment, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> completeWaitingReading(String id, String comment) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Custom-button user and node lookups are unsupported in all their overloads here.
	 */
	@Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(
            String buttonKey, String taskId, String ticketId, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(
            String buttonKey, String bpmnType, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(
            String taskKey, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(
            String buttonKey, String taskId) {
		printLog();
        throw new UnsupportedOperationException();
	}
	@Override
    public ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(
            String taskId, String taskKey) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(String bpmnType,String ticketId) {
		System.out.println("查询前置动作接口,queryBpmnCurrntPath(" + "bpmnType: " + bpmnType +", ticketId: " + ticketId) ;
		System.out.println("========================================================================");
        // Unlike most supported queries, the raw type and ticket strings go to a dedicated
        // Simple-suffixed method on the information desk service without being wrapped, and its
        // result is returned unchecked.
        return  informationDeskService.queryBpmnCurrntPathSimple(bpmnType,ticketId);
    }
	
	@Override
    public ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnCode>> queryAllocationAll() {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<String>> queryUIdsByAllocation(
            List<String> ids, String allocationId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnCodePersonnelAllocation>> queryAllocationByType(
            String allocationType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(
            String currentTaskId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(
            String currentExecId, String piId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId,
            String userId, String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Lifecycle operations that address an instance by piId (delete, finish, suspend, activate)
	 * are all unsupported. The supported delete works only by type and ticket.
	 */
	@Override
    public ProcessResult<String> deleteProcessInstanceByPiId(String piId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> finishProcessInstanceByPiId(String piId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> suspendProcessInstanceByPiId(String piId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> activateProcessInstanceByPiId(String piId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(
            String bpmnType, String processTitle, String processPdName,
            String processStartUser, String currentTaskUser,
            String processState) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Every delegation-rule operation, whether create, query, delete, state change or save, is
	 * unsupported.
	 */
	@Override
    public ProcessResult<String> createDelegateRule(String delegateUserId,
            String toUserIds, String bpmnTypes, Date startTime, Date endTime) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnDelegate>> queryDelegateRules() {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnDelegate>> queryDelegateRules(
            BpmnDelegate bpmnDelegate) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<BpmnDelegate> queryDelegateRuleById(String id) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> deleteDelegateRuleById(String id) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> changeDelegateStateById(String id,
            String state) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> saveOrUpdateDelegate(BpmnDelegate bpmnDelegate) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> receiveTask(String taskId, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> verifyTaskPrivilege(String taskId,
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<Map<String, Object>>> verifyDeptRoleUserExistPersonnelAllocation(
            List<String> listOfDeptRoleUser) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(
            String currentTaskId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * Inner countersign creation, completion and lookup are unsupported.
	 */
	@Override
    public ProcessResult<String> createWaitingInnerCountersign(String taskId,
            String pId, String userIds, String lunchUserId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> completeWaitingInnerCountersign(String id,
            String comment) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<List<BpmnCountersign>> queryInnerCountersignInfo(
            String taskId, String pId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(
            String taskId, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> queryInnerCountersignTaskKeyId(String taskId,
            String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	/**
	 * Both handleEnd overloads, by task and user or by user, type and ticket, are unsupported.
	 */
	@Override
    public ProcessResult<String> handleEnd(String taskId, String userId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> handleEnd(String userId, String bpmnType,
            String tickedId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public ProcessResult<String> createDelegateDetail(String ticketId,
            String taskId, String userIds, String bpmnType, String toUserId)
            throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	@Override
    public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(
            String taskId, String userId) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * Even though the return type is boolean, this never returns false. It throws
	 * UnsupportedOperationException, so callers cannot use it as a probe.
	 */
	@Override
    public boolean isReceiveByTaskIdAndUserid(String taskId)
            throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 抽取至指定节点
	 */
	@Override
	public ProcessResult<String> extractBpmnProcessToDestinationNode(String bpmnType,
			String ticketId, String destinationKey, String variable,
			String userId,boolean isDelete) throws BpmnException {

		// The extraction arguments are printed one per line before any work, so they appear even
		// if extraction fails.
		System.out.println("抽取接口,");
		System.out.println("calling extractBpmnProcessToDestinationNode()" ) ;
		System.out.println("bpmnType: "+bpmnType) ;
		System.out.println("ticketId: "+ticketId) ;
		System.out.println("destinationKey: "+destinationKey) ;
		System.out.println("variable: "+variable) ;
		System.out.println("userId: "+userId) ;
		System.out.println("isDelete: "+isDelete) ;
		System.out.println("========================================================================");
		// The five identifying fields go into the info object. isDelete travels as a separate
		// argument, as in the jump method.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setDestinationKey(destinationKey);
		bpmnExecutionInfo.setVariable(variable);
		ProcessResult<String> pr = freeBpmnServiceSimple.extractBpmnProcessToDestinationNode(bpmnExecutionInfo,isDelete);
		// A failed extraction throws. "BPM_00011" is mapped to the fixed message saying the target
		// node cannot be found.
		this.throwException(pr);
		return pr;
	}

	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(
            String userId, String bpmnType, String ticketIds,
            String bpmnBatchTransition, String variable) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 通过用户信息查询节点
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId,
			String bpmnType, String ticketId) {
		System.out.println("通过用户信息查询节点接口,");
		System.out.println("calling queryNodeInfoByUserId()" ) ;
		System.out.println("userId: "+userId) ;
		System.out.println("bpmnType: "+bpmnType) ;
		System.out.println("ticketId: "+ticketId) ;
		System.out.println("========================================================================");
		// Node lookup by user is served by the template-definition service using all three raw
		// strings. Its result is returned without a success check.
		return bpmnTemplateDefSimpleService
				.queryNodeInfoByUserId(userId, bpmnType, ticketId);
	}

	/**
	 * Previewing the target nodes after a batch revoke or return is unsupported, even though the
	 * revoke and return operations themselves are supported.
	 */
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(
            String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(
            String userId, String bpmnType, String ticketIds, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<String> addNumberOfSubProcessMultiInstance(
            String bpmnType, String ticketId, String actId,
            List<String> candidateUserIds, List<String> candidateGroupIds) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<String> queryDelegateToUserIds(String userIds,
            String ticketId, String bpmnType, String taskId)
            throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(
            String tickedId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * Asking whether a process has ended is unsupported.
	 */
	@Override
    public ProcessResult<Boolean> queryBpmnEndState(String bpmnType,
            String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<String>> querySubProcessEndEventList(
            String processDefinitionId) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<String> finishProcessProcessInstance(String bpmnType,
            String ticketId, String userId, String taskId) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 伪办结接口
	 */
	@Override
	public ProcessResult<String> pretendFinishProcess(String bpmnType, String ticketId, String userId) {
		System.out.println("伪办结接口,pretendFinishProcess(" + "bpmnType: " + bpmnType
				+ ", userId: " + userId + ", ticketId: " + ticketId);
		System.out.println("========================================================================");
		// The user id is recorded along with the type and ticket, so the delegate knows who marked
		// the instance as finished.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setUserId(userId);
		// The pretend-finish result is returned without throwException, so a failure reaches the
		// caller as an unsuccessful ProcessResult.
		return unifyServiceSimple.pretendFinishProcess(bpmnExecutionInfo);
	}

	@Override
	public ProcessResult<String> pretendFinishProcess_Reconstruction(String bpmnType, String ticketId, String userId) {
		// The _Reconstruction variant of pretend finish is unsupported. Only pretendFinishProcess
		// above reaches the delegate.
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> cancelPretendFinishProcess(String bpmnType,String ticketId) {
		System.out.println("取消伪办结接口,cancelPretendFinishProcess(" + "bpmnType: " + bpmnType
				+ ", ticketId: " + ticketId);
		System.out.println("========================================================================");
		// Cancelling needs only type and ticket. No user is recorded, unlike pretendFinishProcess.
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		// As with pretend finish, the cancel result is returned unchecked.
		return unifyServiceSimple.cancelPretendFinishProcess(bpmnExecutionInfo);
	}

	/**
	 * Both overloads that ask whether a pretend-finished process's last history task qualifies are
	 * unsupported.
	 */
	@Override
    public ProcessResult<String> isPretendFinishProcessLastHistoryTask(
            String taskId) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<String> isPretendFinishProcessLastHistoryTask(
            String bpmnType, String ticketId) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(
            String taskId) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * Jumping back to the start task is unsupported. Arbitrary jumps go through
	 * changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser.
	 */
	@Override
    public ProcessResult<String> changeBpmnToStartTask(String bpmnType,
            String ticketId) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(
            String userId,String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * 批量伪办结
	 */
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(
            String userId, String bpmnType, String ticketIds, String bpmnBatchTransition, String variable)
            throws BpmnException {
    	System.out.println("批量伪办结接口,batchCompleteBpmnTaskWithNextTask_Pretend(userId: " + userId + ", bpmnType: " + bpmnType
    			+ ", bpmnBatchTransition: " + bpmnBatchTransition
    			+ ", variable: " + variable
    			+ ", ticketIds: " + ticketIds
    			);
		System.out.println("========================================================================");
    	// The transition name is not stored in the info object. It goes to the delegate as a
    	// separate argument alongside it.
    	BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
        bpmnExecutionInfo.setVariable(variable);
        ProcessResult<List<BpmnBatchCompleteResult>> pr = informationDeskService
				.batchCompleteBpmnTaskWithNextTask_Pretend(
						bpmnExecutionInfo, bpmnBatchTransition);
        // A failed pretend batch completion throws before return. No timing is recorded for this
        // method, unlike the other batch calls.
        this.throwException(pr);
        return pr;
    }
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(
			String userId, String bpmnType, String ticketIds, String variable)
			throws BpmnException {
		// r starts at zero and has the single interval added once, so the printed value equals e
		// minus s.
		long r=0l;
		long s = System.currentTimeMillis();
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
    	// The raw strings go to the delegate without a BpmnExecutionInfo.
    	pr = freeBpmnServiceSimple.batchRevokeBpmnTask_Pretend(userId, bpmnType, ticketIds, variable);
    	// The check runs before the end time is taken and before the log, so a failed cancel
    	// prints nothing and throws the mapped BpmnException.
    	this.throwException(pr);
    	long e = System.currentTimeMillis();
    	r+=(e-s);
		System.out.println("取消批量伪办结接口,batchRevokeBpmnTask_Pretend(userId: " + userId + ", bpmnType: " + bpmnType
				+ ", variable: " + variable
				+ ", ticketIds: " + ticketIds
                );
		System.out.println("总耗时： " + r + " 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	@Override
    public ProcessResult<String> deleteBpmnProcessVariables(String bpmnType,
            String ticketId, List<String> variable) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * Querying instances by their starting user is unsupported.
	 */
	@Override
    public ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(
            String userId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 批量流转接口
	 */
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(String userId, String bpmnType,
            String ticketIds, String bpmnBatchTransition, String variable) throws BpmnException {
		// The start time covers building the info object, the delegate call and throwException.
		// The summary and log work come after the end time is taken.
		long s = System.currentTimeMillis();
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setUserId(userId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketIds);
		bpmnExecutionInfo.setVariable(variable);
		// The transition name goes beside the info object, as in the pretend variant, and the
		// comma-joined ticket list sits in ticketId.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = informationDeskService
				.batchCompleteBpmnTaskWithNextTask_Reconstruction(
						bpmnExecutionInfo, bpmnBatchTransition);
		// Because the check precedes logging, a failed batch throws BpmnException with nothing
		// printed. Only successful batches produce the summary and timing lines.
		this.throwException(pr);
		long e = System.currentTimeMillis();
		long r = e - s;
		String ticketIdsInfo = null;
		try {
			// The summary uses the same rule as batch creation: "T1,T2" becomes "size:2
			// firstTicketId:T1  lastTicketId:T2", while a single id or a null list is logged
			// unchanged.
			if (ticketIds != null && !ticketIds.isEmpty()
					&& ticketIds.split(",").length > 1) {
				int length = ticketIds.split(",").length;
				String first = ticketIds.substring(0, ticketIds.indexOf(","))
						.trim();
				// The last id is everything after the final comma, trimmed. For "T1,T2 , T3 " that
				// gives "T3".
				String last = ticketIds.substring(ticketIds.lastIndexOf(",")+1,ticketIds.length()).trim();
				ticketIdsInfo = "size:" + length + "  firstTicketId:" + first
						+ "  lastTicketId:" + last;
			} else {
				ticketIdsInfo = ticketIds;
			}
		} catch (Exception e1) {
			ticketIdsInfo = ticketIds;
		}
		System.out.println("批量流转接口,batchCompleteBpmnTaskWithNextTask_Reconstruction(userId: "
				+ userId + ", bpmnType: " + bpmnType + ", ticketIdsInfo: "
				+ ticketIdsInfo + ", bpmnBatchTransition: " + bpmnBatchTransition
				+ ", variable: " + variable
				+")");
		System.out.println("总耗时： " + r + " 毫秒！");
		System.out.println("========================================================================");
		return pr;
	}

	/**
	 * The two group-based history SQL queries are unsupported. The history queries served here are
	 * keyed by user.
	 */
	@Override
    public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(
            String groupId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(
            String groupId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<List<BpmnTask>> querySourceAndDestinationNodeInfoBySequenceIdAndBpmnType(
            String sequenceId, String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }
	
	@Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId,String bpmnType) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * Creating an instance directly at a destination node is unsupported, as is every create
	 * variant except the batch one.
	 */
	@Override
    public ProcessResult<String> createBpmnProcessToDestinationNode(
            String userId, String bpmnType, String ticketId,
            String destinationTaskKey, String variable) throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
    public ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String bpmnType)
            throws BpmnException {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * Changing or deleting process variables is unsupported. Variables can only be read, through
	 * queryBpmnVariable.
	 */
	@Override
    public ProcessResult<String> changeVariablesInfo(String bpmnType,
            String ticketId, Map<String, Object> variables) {
        printLog();
        throw new UnsupportedOperationException();
    }

	/**
	 * 查询历史路径接口
	 */
	@Override
    public ProcessResult<List<BpmnPath>> queryAllBpmnHistoryPath(
            String bpmnType, String ticketId, String year,
            boolean currentYear) {
        // This year-scoped overload, despite its Javadoc, only logs and throws, like the
        // two-argument queryAllBpmnHistoryPath.
        printLog();
        throw new UnsupportedOperationException();
    }
	
	/**
	 * 结果异常处理
	 * @param pr
	 */
	private void throwException(ProcessResult<?> pr) throws BpmnException{
		//异常提示
		if (!pr.isSuccess()) {
			// A successful result passes through untouched. For a failed one, getCode must be
			// non-null, because equals is called on it and a null code would raise
			// NullPointerException before any mapping. The codes are tested one by one, and the
			// first exact match throws with a fixed message that replaces the delegate's own text.
			if(pr.getCode().equals("BPM_0009")){
				throw new BpmnException("BPM_0009","流程实例无可撤销节点");
			}
			if(pr.getCode().equals("BPM_0002"))
			{
				throw new BpmnException("BPM_0002","该流程类型工单号已经创建流程实例");
			}
			if(pr.getCode().equals("BPM_0001"))
			{
				throw new BpmnException("BPM_0001","当前用户无权限开启工作流 ");
			}
			if(pr.getCode().equals("BPM_0000"))
			{
				throw new BpmnException("BPM_0000","该流程类型无对应的流程定义");
			}
			if(pr.getCode().equals("BPM_0003"))
			{
				throw new BpmnException("BPM_0003","该流程类型无启用流程版本");
			}
			// The comparisons use exact equality, so "BPM_00011" does not match the earlier
			// "BPM_0001" test even though it begins with it. A result coded "BPM_00011" reaches
			// this branch and gets the target-node message.
			if(pr.getCode().equals("BPM_00011"))
			{
				throw new BpmnException("BPM_00011","迁移失败：无法找到目标节点");
			}
			if(pr.getCode().equals("BPM_00012"))
			{
				throw new BpmnException("BPM_00012","终止流程实例失败：无对应流程实例");
			}
			if(pr.getCode().equals("BPM_00013"))
			{
				throw new BpmnException("BPM_00013","删除流程实例失败：无对应流程实例");
			}
			if(pr.getCode().equals("BPM_00014"))
			{
				throw new BpmnException("BPM_00014","流程实例无处理权限");
			}
			if(pr.getCode().equals("BPM_00015"))
			{
				throw new BpmnException("BPM_00015","流程实例无撤销权限");
			}
			if(pr.getCode().equals("BPM_00016"))
			{
				throw new BpmnException("BPM_00016","流程实例无退回权限");
			}
			if(pr.getCode().equals("BPM_00017"))
			{
				// A failed result with any code not listed, for example "BPM_0004", falls through
				// to the final throw. That throw keeps the delegate's own code and message, so
				// every failed result ends in a BpmnException.
				throw new BpmnException("BPM_00017","流程实例无可退回节点");
			}
			//其他异常错误信息
			throw new BpmnException(pr.getCode(),pr.getMessage());
		}
	}
}
