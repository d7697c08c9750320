/*
 * Runs batch workflow operations using Activiti process definitions, but writes process instances
 * and tasks through this module's own batch DAOs and services; the engine supplies only
 * definitions, definition queries and user groups. Batch start finds the enabled definition of a
 * process type and the node each ticket reaches first. It then inserts, per destination node, the
 * process instances, a start-node task, a virtual start task and the first waiting task. Batch
 * completion checks each ticket's single waiting task against the user's rights and the outgoing
 * flows set up for the requested batch transition, groups the tasks by destination node, and has
 * batchcomplete close and replace each group in bulk. Path queries join recorded tasks with a walk
 * over the definition that predicts the remaining nodes, and two builders return SQL text for
 * tickets the user already handled; many other interface methods only print a notice and throw
 * UnsupportedOperationException.
 */
package com.hq.bpmn.processinstance.service.impl.simple;

import com.hq.bpmn.bpmnanalysis.bean.BpmnLogIncrease;
import com.hq.bpmn.bpmnanalysis.service.BpmnLogAnalysisService;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.common.simpleutil.BpmnCollectionUtil;
import com.hq.bpmn.common.simpleutil.CollectionCapacityUtil;
import com.hq.bpmn.common.simpleutil.VerifySequenceUtil;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleProcessInstance;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuExecutionDaoSimple;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnSimpleProcessInstanceService;
import com.hq.bpmn.processinstance.service.BpmnSimpleTaskService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.impl.InformationDeskServiceImpl;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.TicketVariable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONArray;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/*
 * InformationDeskService \u4e1a\u52a1\u63d0\u4f9b\u52a8\u4f5c\u6027\u63a5\u53e3
 * */
@Service
public class InformationDeskServiceSimpleImpl extends WebApplicationObjectSupport implements
        InformationDeskService {
    /**
     * Chunk size for the waiting-task queries in batchCompleteBpmnTask_Reconstruction1: tickets go
     * to batchQueryWaitTaskList in groups of this many, plus one smaller final group for any
     * remainder.
     */
    private static int TICKET_COUNT=1000; 
	private static final Logger logger = LoggerFactory
			.getLogger(InformationDeskServiceImpl.class);
	@Autowired
    protected ProcessEngine processEngine;	
	@Autowired
    protected BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
    protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;
    /**
     * The simple-variant candidate service, used here to fill candidates for the first node of a
     * new instance, to work out node processors, and to read the configured candidate users of a
     * task key.
     */
    @Autowired
    @Qualifier("candidateUsersServiceSimpleImpl")
    protected CandidateUsersService candidateUsersServiceSimple;
    
    /**
     * The other candidate service bean; it is only handed to
     * ActivitiHelper.VerifyUserTaskIdentityLink when checking whether the user may act on a
     * waiting task.
     */
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    protected CandidateUsersService candidateUsersService;
    @Autowired
    private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
    @Autowired
    protected BpmnTableService bpmnTableService;   
    /**
     * Batch DAO over this module's process instance records: looked up by ticket and type for path
     * queries, and updated in bulk when processes finish.
     */
    @Autowired
    protected BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple;
    /**
     * Task DAO over this module's task rows: waiting tasks per ticket, all nodes per ticket or per
     * instance, and current tasks per ticket.
     */
    @Autowired
    protected BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;
    @Autowired
    protected BpmnTemplateDefSimpleService  bpmnTemplateDefSimpleService;
    @Autowired
    protected BpmnSimpleTaskService  bpmnSimpleTaskService;
    @Autowired
    protected BpmnSimpleProcessInstanceService bpmnSimpleProcessInstanceService;
    
    /**
     * Receives the BpmnLogIncrease records built after every batch insert and every batch
     * completion in this class.
     */
    @Autowired
    private BpmnLogAnalysisService bpmnLogAnalysisService;

	/**
	 * Starts one process instance per ticket in the comma-separated ticket id string, using the
	 * enabled definition of the given type. It fails with BPM_00060 when the type has no enabled
	 * definition, and with BPM_0001 when the user may not start that definition; otherwise the
	 * split ticket ids go to batchStartProcessInstanceWithNextTask together with the definition
	 * id. Only the time of the template lookup is measured and printed here.
	 */
	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(
			BpmnExecutionInfo bpmnExecutionInfo) {
		long r=0;	
		long s = System.currentTimeMillis();		
		String userId=bpmnExecutionInfo.getUserId();
		String bpmnType=bpmnExecutionInfo.getBpmnType();
		String tickets=bpmnExecutionInfo.getTicketId();
		String param = bpmnExecutionInfo.getVariable();			
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(
				bpmnExecutionInfo.getBpmnType());
		// keep only the enabled template version
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(),
		        processDefinitionQuery, bpmnTemplateDefDao);
		// count() is checked before singleResult(), which in Activiti expects at most one match,
		// so the filter is relied on to leave a single enabled definition.
		if (processDefinitionQuery.count() < 1) {
			pr.setSuccess(false);
			pr.setCode("BPM_00060");
			pr.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
			String msg = "\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49"
					+ " ";
			System.out.println(msg);
			return pr;
		}
		// Narrows the same query to definitions the user may start, so the second count tells
		// missing permission apart from a missing or disabled definition.
		processDefinitionQuery = processDefinitionQuery
				.startableByUser(bpmnExecutionInfo.getUserId());	
		long e = System.currentTimeMillis();
		r+=e-s;
		System.out.println("\u67e5\u8be2\u6a21\u677f\uff0c\u8017\u65f6\uff1a"+r+" \u6beb\u79d2\uff01");
		if (processDefinitionQuery.count() > 0) {
			// Each split entry is treated as a ticket id, so "a,b,,c" yields four entries, one of
			// them empty, while String.split drops trailing empty entries such as the one after
			// "a,b,".
			String[] ticketsArray=tickets.split(",");
			pr = this.batchStartProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray, processDefinitionQuery.singleResult().getId());			
		}else{
			pr.setSuccess(false);			
			pr.setMessage("\u5f53\u524d\u7528\u6237\u65e0\u6743\u9650\u5f00\u542f\u5de5\u4f5c\u6d41 ");
			pr.setCode("BPM_0001");
			String msg = "\u5f53\u524d\u7528\u6237\u65e0\u6743\u9650\u5f00\u542f\u5de5\u4f5c\u6d41"
					+ " ";
			System.out.println(msg);
		}
		return pr;
	
	}
	
	/**
	 * Turns the request variables into a map, asks the template service which node each ticket
	 * reaches after the start node, and starts the instances one destination node at a time. The
	 * result holds one BpmnTicket per destination node, not per ticket. The printed times split
	 * the work into variable parsing, next-node lookup, candidate lookup and batch inserts, each
	 * summed over all destination nodes.
	 */
	private ProcessResult<List<BpmnTicket>> batchStartProcessInstanceWithNextTask(
			String userId, String bpmnType, String variable,String[] ticketsArray,
			String processDefinitionId) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> bpmnTicketList=new ArrayList<BpmnTicket>();
		Map<PvmActivity, List<String>> destinationNodeAndTicketIdListOfMap=new HashMap<PvmActivity, List<String>>();
		long r=0,r1=0,r2=0,r3=0;
		long s3 = System.currentTimeMillis();	
		List<TicketVariable> ticketVariableList = null;		
		Map<String, Object> variablesMap = new HashMap<String, Object>();			
		// The literal text null counts as no variables. Otherwise the string must be a JSON array
		// whose objects map onto TicketVariable.
		if (variable != null && variable.length() > 0
				&& !variable.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(
					jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);			
		}
		// Later entries with the same name replace earlier ones, since every entry is put into the
		// same map.
		if (ticketVariableList != null && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				variablesMap.put(ticketVariable.getName(),
						ticketVariable.getValue());
			}
		}		
		long e3 = System.currentTimeMillis();
		r3+=e3-s3;	
		ProcessResult<Map<PvmActivity, List<String>>> pr1 = new ProcessResult<Map<PvmActivity, List<String>>>();
		long s2 = System.currentTimeMillis();
		// Failure is reported through pr1. On success pr1's result maps each destination node to
		// the ticket ids that reach it, and the returned node is the source node all those tickets
		// leave from.
		PvmActivity sourceNode= bpmnTemplateDefSimpleService.retrieveNextNodeFromProcessDef(pr1,
				processDefinitionId,ticketsArray,variablesMap,userId);		
		long e2 = System.currentTimeMillis();		
		r2+=e2-s2;			
		if(!pr1.isSuccess()){
		    pr.setMessage(pr1.getMessage());
		    pr.setSuccess(pr1.isSuccess());
		    System.out.println("\u83b7\u53d6sourceNode\u5931\u8d25");
		    return pr;
		}
		destinationNodeAndTicketIdListOfMap=pr1.getResult();		
		// An empty map means no ticket reached any node; this is reported as a failure with no
		// ticket list.
		if(!destinationNodeAndTicketIdListOfMap.isEmpty()){	
			Set<PvmActivity> keySet=destinationNodeAndTicketIdListOfMap.keySet();
			Iterator<PvmActivity> iterator=keySet.iterator();
			while(iterator.hasNext()){		
				PvmActivity next=iterator.next();	
				List<String> nextTicketIdList = destinationNodeAndTicketIdListOfMap.get(next);			
				BpmnTicket bpmnTicket =new BpmnTicket();
				if(next.getProperty("documentation")!=null){
					bpmnTicket.setDescription(next.getProperty("documentation").toString());
				}			
				bpmnTicket.setBpmnType(bpmnType);
				bpmnTicket.setStateKey(next.getId());
				if(next.getProperty("name")!=null){	
					bpmnTicket.setState(next.getProperty("name").toString());			
				}
				// Cuts the brackets off List.toString, so the list [t1, t2] becomes "t1, t2"; ids
				// in the result are separated by a comma and a space, not by the bare comma used
				// in the request.
				bpmnTicket.setTicketId(nextTicketIdList.toString().substring(1,nextTicketIdList.toString().length()-1));   				
				bpmnTicketList.add(bpmnTicket);
				List<String> candidateUserIds = new ArrayList<String>();
				List<String> candidateGroupIds = new ArrayList<String>();				
				long s1 = System.currentTimeMillis();
				// The two candidate lists are filled in place by the service from the node, the
				// variables, the starting user and the definition.
				candidateUsersServiceSimple.retrieveCandidateUserAndGroup(candidateUserIds, candidateGroupIds,
						variablesMap, next,userId,processDefinitionId);
				long e1 = System.currentTimeMillis();
				r1+=e1-s1;
				long s = System.currentTimeMillis();
				// Each destination node gets its own batch of inserts that covers only the tickets
				// routed to it, with the same source node and variables.
				this.batchStartInstance(processDefinitionId, sourceNode, next, userId,
						candidateUserIds,candidateGroupIds,nextTicketIdList, variablesMap,bpmnType);
				long e = System.currentTimeMillis();
				r+=e-s;		
			}		
			pr.setResult(bpmnTicketList);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);		
			pr.setMessage("\u5de5\u5355\u53f7\u4e3a\u7a7a\uff0c\u8bf7\u4f20\u9012\u4e1a\u52a1\u5355\u636e\u4fe1\u606f\uff01");
		}		
		System.out.println("=====");			
		System.out.println("\u5904\u7406\u53d8\u91cf\uff0c\u8017\u65f6\uff1a"+r3+" \u6beb\u79d2\uff01");
		System.out.println("=====");
		System.out.println("=====");	
		System.out.println("\u67e5\u8be2\u4e0b\u4e00\u8282\u70b9\uff0c\u8017\u65f6\uff1a"+r2+" \u6beb\u79d2\uff01");
		System.out.println("=====");
		System.out.println("=====");		
		System.out.println("\u67e5\u8be2\u7528\u6237\u548c\u7ec4\uff0c\u8017\u65f6\uff1a"+r1+" \u6beb\u79d2\uff01");
		System.out.println("=====");
		System.out.println("=====");		
		System.out.println("\u521b\u5efa\u6d41\u7a0b\u5b9e\u4f8b\u6279\u91cf\u63d2\u5165\u8868\u64cd\u4f5c\uff0c\u8017\u65f6\uff1a"+r+" \u6beb\u79d2\uff01");
		System.out.println("=====");	
		return pr;
	}	
	/**
	 * Batch-inserts the process instances, the start node task, the virtual start task
	 * and the first waiting task for the given tickets, then records the log increments.
	 * */	
	private void batchStartInstance(String processDefinitionId,
			PvmActivity sourcePvmActivity, PvmActivity destinationPvmActivity, String startUserId,
			List<String> candidateUserIds,List<String> candidateGroupIds,List<String> ticketIds,Map<String, Object> variablesMap,String bpmnType ) {
		// Batch size handed to every insert call in this method.
		int maxNum=256;	
		Set<Map<String, Object>> sourceMapSet = new HashSet<Map<String, Object>>();	
		List<List<Map<String, Object>>> targetCollection=new ArrayList<List<Map<String, Object>>>();		
		List<String> piIdAll=new ArrayList<String>();
		Date piStartTime=new Date();
		int procStatus=0;			
		// Inserts one process instance per ticket with status 0 and one shared start time. piIdAll
		// and the returned ticket map are filled here and reused by the three task inserts that
		// follow.
		BatchRecordResult br1 = 	bpmnSimpleProcessInstanceService.batchInsertProcessInstance(processDefinitionId, procStatus, startUserId, ticketIds, bpmnType,maxNum, piStartTime, sourceMapSet, targetCollection, piIdAll);
		Map<String, String> procTicketIdMap=br1.getProcTicketIdMap();		 
		// Process instance ids are logged with data type 1 and task ids with data type 2; action 1
		// goes with creation here, while batchcomplete uses action 3 for completion.
		List<BpmnLogIncrease> piBpmnLogIncreaseList = createBpmnLogIncreaseList(piIdAll,1,1,1);
		String startNodeKey=sourcePvmActivity.getId();
		Map<String, String> procTaskMap=null;
		int hasTaskCandidate=0;
		String createReason="created";		
		String taskDefKey=startNodeKey;		
		PvmActivity startEventDestinationPvmActivity =null;
		String startEventUserId=null;		
		String message = null;
		// First insert: a task on the start node, with no destination node and no assignee. Its
		// returned process-to-task map is passed into the next insert, and each later insert
		// receives the map of the one before, so the three inserts must run in this order.
		BatchRecordResult br2=bpmnSimpleTaskService.batchInsertRuTaskWithDestination(processDefinitionId, startEventDestinationPvmActivity, bpmnType, procTicketIdMap, 
				maxNum, piIdAll, startEventUserId,procTaskMap, taskDefKey, hasTaskCandidate, createReason);		
		procTaskMap=br2.getProcTaskMap();			
		hasTaskCandidate=0;
		createReason="created";
		// Second insert: the virtual start task under the fixed key startevent_userTask, assigned
		// to the starting user.
		taskDefKey="startevent_userTask";	
		PvmActivity virtualNodeDestinationPvmActivity =null;
		String virtualNodeUserId=startUserId;	
		BatchRecordResult br3=bpmnSimpleTaskService.batchInsertRuTaskWithDestination(processDefinitionId, virtualNodeDestinationPvmActivity, bpmnType, procTicketIdMap, 
				maxNum, piIdAll, virtualNodeUserId,procTaskMap, taskDefKey, hasTaskCandidate, createReason);		
		procTaskMap=br3.getProcTaskMap();
		List<BpmnLogIncrease> virtualNodeBpmnLogIncreaseList = createBpmnLogIncreaseList(br3.getDataIdList(),2,1,1);
		hasTaskCandidate=0;
		createReason="created";
		// Third insert: the first waiting task, at the destination node and with no assignee.
		taskDefKey=destinationPvmActivity.getId();	
		String taskAssignee=null;	
		BatchRecordResult br4=bpmnSimpleTaskService.batchInsertRuTaskWithDestination(processDefinitionId, destinationPvmActivity, bpmnType, procTicketIdMap, 
				maxNum, piIdAll, taskAssignee,procTaskMap, taskDefKey, hasTaskCandidate, createReason);	
		// The saved list holds the destination tasks, then the process instances, then the virtual
		// tasks; the start-node tasks from the first insert get no log record here.
		List<BpmnLogIncrease> newTaskBpmnLogIncreaseList = createBpmnLogIncreaseList(br4.getDataIdList(),2,1,1);
		newTaskBpmnLogIncreaseList.addAll(piBpmnLogIncreaseList);	
		newTaskBpmnLogIncreaseList.addAll(virtualNodeBpmnLogIncreaseList);
		this.bpmnLogAnalysisService.saveBpmnLogAnalysis(newTaskBpmnLogIncreaseList);
		// Counts and times printed below come from the BatchRecordResult of each of the four
		// insert steps.
		System.out.println("c\u8868\uff1aact_hq_procinst\uff0c\u8017\u65f6\uff1a"+br1.getTimeSpend()+"\u6beb\u79d2\uff01+++\u6570\u91cf\uff1a"+br1.getNumberOfRecords()+"\u6761");	
		System.out.println("c\u8868\uff1aact_hq_tastinst\uff0c\u5f00\u59cb\u8282\u70b9,\u8017\u65f6\uff1a"+br2.getTimeSpend()+"\u6beb\u79d2\uff01+++\u6570\u91cf\uff1a"+br2.getNumberOfRecords()+"\u6761");
		System.out.println("c\u8868\uff1aact_hq_tastinst\uff0c\u865a\u62df\u4efb\u52a1\u8282\u70b9,\u8017\u65f6\uff1a"+br3.getTimeSpend()+"\u6beb\u79d2\uff01+++\u6570\u91cf\uff1a"+br3.getNumberOfRecords()+"\u6761");
		System.out.println("c\u8868\uff1aact_hq_tastinst\uff0c\u4efb\u52a1\u8282\u70b9, \u8017\u65f6\uff1a"+br4.getTimeSpend()+"\u6beb\u79d2\uff01+++\u6570\u91cf\uff1a"+br4.getNumberOfRecords()+"\u6761");
	}
	
	/**
	 * Runs the per-ticket batch completion with next-node details requested, and prints the total
	 * time of the call.
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();			
		long s = System.currentTimeMillis();			
		pr= batchCompleteBpmnTask_Reconstruction(bpmnExecutionInfo,bpmnBatchTransition, true);
		long e = System.currentTimeMillis();
		long r = 0;
		r+=e-s;
		System.out.println("\u6279\u91cf\u6d41\u8f6cInformationDeskServiceSimpleImpl\uff0c\u8017\u65f6\uff1a"+r+" \u6beb\u79d2\uff01");
		return pr;
	}
	/*
     * Variant that queries the waiting tasks in chunks of TICKET_COUNT tickets
     * through the simple task service before completing them.
     * */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction1(
            BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition,boolean isReturnNextNodeInfo) {
        
        long r1 = 0;
        long r2 = 0;
        long r3 = 0;
        long r4 = 0;
        long r5 = 0;
        long r6 = 0;
        long r7=0;
        long r8=0;
        
        // Holds the last chunk's result; the chunk loop below reads from it after each query.
        BpmnBatchProcessResult bpmnBatchProcessResult = null;
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();       
        long s6 = System.currentTimeMillis();
        RepositoryService repositoryService = processEngine.getRepositoryService();        
        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketIds = bpmnExecutionInfo.getTicketId();
        String jsonVariables = bpmnExecutionInfo.getVariable();
        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<String, Object>();
        // Stored before the request variables are copied in, so a request variable of the same
        // name replaces the transition value.
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);
        if (jsonVariables != null && jsonVariables.length() > 0
                && !jsonVariables.equals("null")) {
            JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
            TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(
                    jsonArray, TicketVariable.class);
            ticketVariableList = Arrays.asList(array);
        }
        if (ticketVariableList != null && ticketVariableList.size() > 0) {
            for (TicketVariable ticketVariable : ticketVariableList) {
                variablesMap.put(ticketVariable.getName(),
                        ticketVariable.getValue());
            }
        }
        ActivitiHelper activitiHelper = new ActivitiHelper();        
        ProcessDefinitionQuery processDefinitionCategory = repositoryService
                .createProcessDefinitionQuery().processDefinitionCategory(
                        bpmnType);
        ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper
                .filterProcessDefinitionQuery(bpmnType,
                        processDefinitionCategory, bpmnTemplateDefDao);
        // Without an enabled definition nothing is queried or completed, and the failure carries
        // code BPM_00060.
        if (filterProcessDefinitionQuery.count() == 0) {
            pr.setCode("BPM_00060");
            pr.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
            pr.setSuccess(false);
            String msg = "\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49";
            System.out.println(msg);
            return pr;
        }
        ProcessDefinitionEntity pde = null;
        ProcessDefinition pdEnable =null;
        pdEnable=filterProcessDefinitionQuery.singleResult();
        // The deployed entity of the enabled definition and its sequence settings for this
        // transition are loaded once and handed to every chunk query.
        ProcessDefinitionEntity pdeEnable = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService)
                .getDeployedProcessDefinition(pdEnable.getId());
        Map<String, String> sqlCondition=new HashMap<String,String>();
        sqlCondition.put("processDefinitionId",pdEnable.getId());
        sqlCondition.put("bathCompleteVariable",bpmnBatchTransition);
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable=this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
        
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable=this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdEnable.getId());
        long e6 = System.currentTimeMillis();
        r6+=e6-s6;
        // Duplicate ticket ids collapse in the set, and iteration follows HashSet order, not the
        // order given in the request.
        Set<String> ticketIdSet=new HashSet<String>(Arrays.asList(ticketIds.split(",")));
        List<String> ticketIdList=new ArrayList<String>();
        int j = 1;
	    Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap =new HashMap<PvmActivity, List<BpmnSimpleTask>>(); 	    
        Map<String,Map<String,Boolean>>resultMap =new HashMap<String,Map<String,Boolean>>();
        for(String ticketId:ticketIdSet){
	        String prMessage=null;
	        boolean prSuccess=true; 	    	        
	        BpmnBatchCompleteResult completeResult=new BpmnBatchCompleteResult();
	        // Worked example: 2500 distinct tickets give results2 = 2 full chunks of 1000 and
	        // results1 = 500 left over. Queries run when the list reaches 1000 while j is 1 and
	        // then 2; j becomes 3 and the last query runs once 500 more ids are collected. With
	        // 2000 tickets results1 is 0, so only the two full chunks run.
	        int ticktetNum=ticketIdSet.size();
	    	int results1 = ticktetNum%TICKET_COUNT;
            int results2 = ticktetNum/TICKET_COUNT;    		    		        	        	        	    		            		    	       
	        ticketIdList.add(ticketId);     		    	    
	    	// With at most TICKET_COUNT tickets, results2 is 0 and results1 equals the ticket
	    	// count, so both conditions mean the list now holds every ticket, and a single query
	    	// runs without resetting the list.
	    	if(ticktetNum<=TICKET_COUNT){
	        	if(ticketIdList.size()==ticktetNum||(j>results2&&ticketIdList.size()==results1)){
	        		long s7 = System.currentTimeMillis();
	        		// Besides this chunk, the service receives the whole ticket set and the shared
	        		// resultMap; it returns per-ticket outcomes in its result list and the waiting
	        		// tasks grouped by destination node.
	        		bpmnBatchProcessResult = this.bpmnSimpleTaskService.batchQueryWaitTaskList(userId, ticketIdList, pdeEnable, pde, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, variablesMap, bpmnBatchTransition, isReturnNextNodeInfo, ticketIdSet,resultMap);
	        		if(bpmnBatchProcessResult!=null&&bpmnBatchProcessResult.getBatchCompleteResultList()!=null){
	        			batchCompleteResultList.addAll(bpmnBatchProcessResult.getBatchCompleteResultList());
	         		}	        			
	    			Map<PvmActivity, List<BpmnSimpleTask>> sourceMap=bpmnBatchProcessResult.getDestinationNodeAndOldWaitingTaskListOfMap();	    		
	    		    if(!sourceMap.isEmpty()&&sourceMap.size()>0){
	    		    	// Merges this chunk's destination groups into the map shared by all
	    		    	// chunks, so the completion phase sees every ticket at once.
	    		    	BpmnCollectionUtil.addMap(sourceMap, destinationNodeAndOldWaitingTaskListOfMap);	    		    
	    		    }		    		    
	        		long e7 = System.currentTimeMillis();
	        		// The service reports its own timings by key; its r4 value is summed into r8,
	        		// not into r4, which here measures completion.
	        		r1+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r1");
	        		r2+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r2");
	        		r3+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r3");
	        		r8+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r4");
        		    r7+=e7-s7;    		    
	        	}
	        }else if(ticktetNum>TICKET_COUNT){		        	
	        	// Full chunk: after the query the chunk counter moves on and a fresh list is
	        	// started, so the following ids form the next chunk.
	        	if(j<=results2&&ticketIdList.size()==TICKET_COUNT){
	        		long s7 = System.currentTimeMillis();
	        		bpmnBatchProcessResult = this.bpmnSimpleTaskService.batchQueryWaitTaskList(userId, ticketIdList, pdeEnable, pde, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, variablesMap, bpmnBatchTransition, isReturnNextNodeInfo, ticketIdSet, resultMap);
	        		if(bpmnBatchProcessResult!=null&&bpmnBatchProcessResult.getBatchCompleteResultList()!=null){
	        			batchCompleteResultList.addAll(bpmnBatchProcessResult.getBatchCompleteResultList());
	         		}	        			
	    			Map<PvmActivity, List<BpmnSimpleTask>> sourceMap=bpmnBatchProcessResult.getDestinationNodeAndOldWaitingTaskListOfMap();	    		
	    		    if(!sourceMap.isEmpty()&&sourceMap.size()>0){
	    		    	BpmnCollectionUtil.addMap(sourceMap, destinationNodeAndOldWaitingTaskListOfMap);	    		    
	    		    }		    		    
	        		long e7 = System.currentTimeMillis();
	        		r1+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r1");
	        		r2+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r2");
	        		r3+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r3");
	        		r8+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r4");
	        		r7+=e7-s7;
	         		j++;  		    	        	
	        		ticketIdList=new ArrayList<String>();	    		    
	        	}else if(j>results2&&ticketIdList.size()==results1){
	        		long s7 = System.currentTimeMillis();
	        		bpmnBatchProcessResult = this.bpmnSimpleTaskService.batchQueryWaitTaskList(userId, ticketIdList, pdeEnable, pde, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, variablesMap, bpmnBatchTransition, isReturnNextNodeInfo, ticketIdSet, resultMap);
	        		if(bpmnBatchProcessResult!=null&&bpmnBatchProcessResult.getBatchCompleteResultList()!=null){
	        			batchCompleteResultList.addAll(bpmnBatchProcessResult.getBatchCompleteResultList());
	         		}	        			
	    			Map<PvmActivity, List<BpmnSimpleTask>> sourceMap=bpmnBatchProcessResult.getDestinationNodeAndOldWaitingTaskListOfMap();	    		
	    		    if(!sourceMap.isEmpty()&&sourceMap.size()>0){
	    		    	BpmnCollectionUtil.addMap(sourceMap, destinationNodeAndOldWaitingTaskListOfMap);	    		    
	    		    }		    		    
	        		long e7 = System.currentTimeMillis();
	        		r1+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r1");
	        		r2+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r2");
	        		r3+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r3");
	        		r8+=(long)bpmnBatchProcessResult.getPerformanceResult().get("r4");
	        		r7+=e7-s7;  		    	        	
	        	}		          
	        }            
        }
		// Second phase: for each destination node, candidates are resolved, then all waiting tasks
		// grouped under that node are completed together.
		Set<PvmActivity> keySet=destinationNodeAndOldWaitingTaskListOfMap.keySet();
		Iterator<PvmActivity> iterator=keySet.iterator();		
		while(iterator.hasNext()){
		    List<String> candidateUserIds = new ArrayList<String>();
		    List<String> candidateGroupIds = new ArrayList<String>();
			boolean finishProcess=false;
			PvmActivity destinationNode=iterator.next();			
			long s5= System.currentTimeMillis();
			if(!destinationNode.getId().startsWith("endevent")){									
				// candidates passed in the variables take precedence over the node configuration
				if(variablesMap.containsKey("bpmnCandidateUsers")||variablesMap.containsKey("bpmnCandidateGroups")){									
				    if(variablesMap.containsKey("bpmnCandidateUsers")){                         
                        // Both variables hold comma-separated ids; Arrays.asList yields fixed-size
                        // lists that replace the empty lists created above.
                        String candidateUserIdsStr = (String)variablesMap.get("bpmnCandidateUsers");					
					    candidateUserIds = Arrays.asList(candidateUserIdsStr.split(","));
                    }
                    if(variablesMap.containsKey("bpmnCandidateGroups")){
                        String candidateGroupIdsStr = (String)variablesMap.get("bpmnCandidateGroups");
                        candidateGroupIds = Arrays.asList(candidateGroupIdsStr.split(","));
                    }			
				}else{
                    // Otherwise groups come from the literal texts of the node's candidate group
                    // expressions, and users from the processor settings stored in BpmnTaskExtend
                    // for that node.
                    TaskDefinition td = (TaskDefinition) destinationNode.getProperty("taskDefinition");
                    Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
                    if (candidateGroupIdExpressions != null
                            && candidateGroupIdExpressions.size() > 0) {
                        for (Expression expression : candidateGroupIdExpressions) {
                            candidateGroupIds.add(expression.getExpressionText());
                        }
                    }
				    // Only the first waiting task of the group is used to look up and evaluate the
				    // processor, so the same users are computed for every task in the group.
				    BpmnSimpleTask oldWaitingTask=destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).get(0);
				    Map<String,Object> map=new HashMap<String,Object>();
				    map.put("processDefinitionId",oldWaitingTask.getProcessDefinitionId());
	                map.put("taskKey",destinationNode.getId());			             
	                BpmnTaskExtend bpmnTaskExtend =this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);		    
	                if(bpmnTaskExtend!=null){
	                candidateUserIds =
	                        candidateUsersServiceSimple.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), 
	                        		oldWaitingTask.getProcessInstanceId(), oldWaitingTask.getId(),"",
	                        		destinationNode.getId(), userId);
	                }
				}	          					    				
		    }else{
			    // End-event destinations skip candidate lookup and mark the group's processes to
			    // be closed.
			    finishProcess=true;
		    }
			long e5= System.currentTimeMillis();
			r5+=e5-s5;			        
	        long s4 = System.currentTimeMillis(); 
	        // Completion runs once per destination node, with all its grouped tasks.
	        this.batchcomplete(userId, bpmnType, destinationNode,
	        		destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode),variablesMap,bpmnBatchTransition, finishProcess);
	        long e4 = System.currentTimeMillis();
	        r4+=e4-s4;
		}
		System.out.println("===============\u6821\u9a8c\u662f\u5426\u5b58\u5728\u65e7\u6d41\u7a0b\u7248\u672c\u6d41\u8f6c\u7684\u6570\u636e\uff0c\u8017\u65f6\uff1a"+r1+" \u6beb\u79d2\uff01");
		System.out.println("===============\u6d41\u8f6c\u4e2d\u662f\u9006\u5411\u7684\uff0c\u7c7b\u578b\u4e3a\uff1a"+"back"+"\u65f6\u3002\u83b7\u53d6\u5df2\u529e\u5904\u7406\u4eba\u8017\u65f6\uff1a"+r2+" \u6beb\u79d2\uff01");
		System.out.println("===============\u67e5\u8be2\u6240\u6709\u5355\u636e\u5f85\u529e\u4efb\u52a1\u548c\u83b7\u53d6\u76ee\u6807\u8282\u70b9\u4fe1\u606f\u8017\u65f6\uff1a"+r3+" \u6beb\u79d2\uff01");
		System.out.println("===============\u6279\u91cf\u5b8c\u6210\u5f85\u529e\u4efb\u52a1\u64cd\u4f5c\u8868\u8017\u65f6\uff1a"+r4+" \u6beb\u79d2\uff01");	
		System.out.println("===============\u83b7\u53d6\u76ee\u6807\u8282\u70b9\u6743\u9650\u914d\u7f6e\u4fe1\u606f\u4ee5\u53ca\u4f20\u53c2\u7684\u6743\u9650\u4fe1\u606f\uff1a"+r5+" \u6beb\u79d2\uff01");
		System.out.println("===============\u51c6\u5907\u8017\u65f6\uff1a"+r6+" \u6beb\u79d2\uff01");
		System.out.println("===============r1+r2+r3\uff1a"+r7+" \u6beb\u79d2\uff01");
		System.out.println("===============\u6821\u9a8c\u7528\u6237\u6743\u9650\uff1a"+r8+" \u6beb\u79d2\uff01");
        // Per-ticket outcomes travel in the result list; once the definition was found, the call
        // as a whole is always marked successful.
        pr.setSuccess(true);
        pr.setResult(batchCompleteResultList);
        return pr;
    }
    /**
     * For each distinct ticket, completes its single waiting task along the outgoing flow that
     * matches the batch transition and passes that flow's identity and condition checks. Tasks are
     * grouped by destination node, and batchcomplete then closes and replaces each group in bulk.
     * With isReturnNextNodeInfo every ticket gets a BpmnBatchCompleteResult: destination details
     * on success, code BPM_00014 and a message on failure. Without it, only grouping and
     * completion happen, and failed tickets leave no trace in the result.
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction(
            BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition,boolean isReturnNextNodeInfo) {
    	long r1 = 0;
        long r2 = 0;
        long r3 = 0;
        long r4 = 0;
        // waiting tasks grouped by the node they move to
	    Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap =new HashMap<PvmActivity, List<BpmnSimpleTask>>(); 
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();        
        RepositoryService repositoryService = processEngine.getRepositoryService();
        // shared context for evaluating sequence flow conditions
        SimpleContext context = new SimpleContext();
        // Created once per call and reused for every condition evaluated in the ticket loop.
        ExpressionFactory factory = new ExpressionFactoryImpl();    
        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketIds = bpmnExecutionInfo.getTicketId();
        String jsonVariables = bpmnExecutionInfo.getVariable();
        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<String, Object>();
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);
		// Null, the text null with surrounding spaces ignored, and the empty string all skip JSON
		// parsing.
		if (jsonVariables != null && !jsonVariables.trim().equals("null")
				&& StringUtils.isNotEmpty(jsonVariables)) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(
					jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (ticketVariableList != null && !ticketVariableList.isEmpty()) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				variablesMap.put(ticketVariable.getName(),
						ticketVariable.getValue());
			}
		}
		ActivitiHelper activitiHelper = new ActivitiHelper();		
		ProcessDefinitionQuery processDefinitionCategory = repositoryService
				.createProcessDefinitionQuery().processDefinitionCategory(
						bpmnType);
		ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper
				.filterProcessDefinitionQuery(bpmnType,
						processDefinitionCategory, bpmnTemplateDefDao);
		if (filterProcessDefinitionQuery.count() == 0) {
			pr.setCode("BPM_00060");
			pr.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
			pr.setSuccess(false);
			return pr;
		}
		// pde tracks the definition of the ticket handled last, and the two lists hold that
		// definition's sequence settings; both start empty and are filled by the first ticket that
		// gets past the waiting-task check.
		ProcessDefinitionEntity pde = null;
		List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList=new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList =new ArrayList<BpmnSequenceIdentityLink>();  
		ProcessDefinition pdEnable =null;
        pdEnable=filterProcessDefinitionQuery.singleResult();
        ProcessDefinitionEntity pdeEnable = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService)
                .getDeployedProcessDefinition(pdEnable.getId());
        Map<String, String> sqlCondition=new HashMap<String,String>();
        sqlCondition.put("processDefinitionId",pdEnable.getId());
        sqlCondition.put("bathCompleteVariable",bpmnBatchTransition);
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable = 
                this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable =
                this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(pdEnable.getId());
        // Shared by all tickets and filled by ActivitiHelper.getBusinessCustomConditionResult; the
        // code below reads it as condition variable name, then ticket id, then Boolean.
        Map<String,Map<String,Boolean>>resultMap = new HashMap<String,Map<String,Boolean>>();
        // Duplicates are dropped, and tickets are handled in HashSet order, which is also the
        // order of entries in the result list.
        Set<String> ticketIdSet=new HashSet<String>(Arrays.asList(ticketIds.split(",")));
        // caches the identity check per process definition and task key
        Map<String,Boolean> pdIdTaskDefKeyCache =new HashMap<String,Boolean>();
		for (String ticketId : ticketIdSet) {
        	BpmnSimpleTask bpmnSimpleTask=null;
	        String prMessage=null;
	        boolean prSuccess=true; 	    	        
	        BpmnBatchCompleteResult completeResult=new BpmnBatchCompleteResult();   
		    // Collects, for this ticket only, those outgoing flows of its task node that are set
		    // up for the requested batch transition.
		    Map<PvmTransition,BpmnSequenceExtend> outgoingTransitionAndSequenceExtendMap=new HashMap<PvmTransition,BpmnSequenceExtend>();                
            long s3 = System.currentTimeMillis();
            Map<String, Object> tmap = new HashMap<String, Object>();
            tmap.put("ticketId", ticketId);
            tmap.put("bpmnType", bpmnType);
            // Exactly one waiting task is needed; zero tasks, several tasks and a null list each
            // end the ticket with a different failure message.
            List<BpmnSimpleTask> waitingTaskList = bpmnActRuTaskDaoSimple.queryWaitingTaskByTicketIdAndBpmnType(tmap);
            long e3 = System.currentTimeMillis();
            r3+=e3-s3;
            if (waitingTaskList != null) {
                if (waitingTaskList.size() == 1) {
                    PvmActivity destinationNode=null;
                    boolean verifySequenceCondition = true;
                    boolean verifySequenceIdentityLink = true;
                    bpmnSimpleTask = waitingTaskList.get(0); 
                    String waitingTaskPdId=bpmnSimpleTask.getProcessDefinitionId();
                    long s1 = System.currentTimeMillis();
                    // reload the definition and its sequence settings only when the task's version changes
                    if(waitingTaskPdId.equals(pdeEnable.getId())){
                    	// First ticket on the enabled version: adopt it and copy its preloaded
                    	// settings into the empty lists.
                    	if(pde==null){
                    		pde=pdeEnable;
                    		sequenceExtendsByBatTraAndPdIdList.addAll(sequenceExtendsByBatTraAndPdIdListEnable);
                    		sequenceIdentityByPdIdList.addAll(sequenceIdentityByPdIdListEnable);
                    	}else{
                    		// Switching back from an older version: the lists are rebuilt as
                    		// copies of the enabled version's settings, with no new query.
                    		if(!waitingTaskPdId.equals(pde.getId())){
                    			pde=pdeEnable;
                    			sequenceExtendsByBatTraAndPdIdList=new ArrayList<BpmnSequenceExtend>();
                    			for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtendsByBatTraAndPdIdListEnable) {
									sequenceExtendsByBatTraAndPdIdList.add(bpmnSequenceExtend);
								}                    			
                    			sequenceIdentityByPdIdList=new ArrayList<BpmnSequenceIdentityLink>();
                    			for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdListEnable) {
                    				sequenceIdentityByPdIdList.add(bpmnSequenceIdentityLink);
								}                    			
                    		}
                    	}                    	
                    }else{
                    	// Older version: its deployed definition and its own sequence settings are
                    	// loaded, but only when it differs from the previous ticket's, so a run of
                    	// tickets on one version costs a single lookup.
                    	if(pde==null||!waitingTaskPdId.equals(pde.getId())){                    		
                    		pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService)
                    				.getDeployedProcessDefinition(waitingTaskPdId);
    						Map<String, String> tempSqlCondition=new HashMap<String,String>();
    						tempSqlCondition.put("processDefinitionId",waitingTaskPdId);
    						tempSqlCondition.put("bathCompleteVariable",bpmnBatchTransition);
    						sequenceExtendsByBatTraAndPdIdList=this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(tempSqlCondition);
    						sequenceIdentityByPdIdList=this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTaskPdId);
                    	}
                    }                    	
                    boolean verifyUserTaskIdentityLink = false;
                    String taskDefKey=bpmnSimpleTask.getTaskDefinitionKey();
                    // The key joins definition id and task key, so definition pd1 with task taskA
                    // gives pd1taskA, and each such pair is checked against the user once per
                    // call.
                    String cacheKey=pde.getId()+taskDefKey;
                    if(pdIdTaskDefKeyCache.containsKey(cacheKey)){
                        verifyUserTaskIdentityLink=pdIdTaskDefKeyCache.get(cacheKey);
                    }else{
                        verifyUserTaskIdentityLink = ActivitiHelper.VerifyUserTaskIdentityLink(processEngine,
                            pde, taskDefKey, userId, bpmnTaskExtendDao,candidateUsersService);
                        pdIdTaskDefKeyCache.put(cacheKey, verifyUserTaskIdentityLink);
                    }
                    // A refused check ends this ticket; the permission timing below is recorded
                    // only when the check passes.
                    if (!verifyUserTaskIdentityLink) {
                        prSuccess=false;
                        prMessage= "\u7528\u6237\uff1a" + userId + "\uff0c\u65e0\u6743\u9650\u5904\u7406\u5355\u636e\uff08"+ticketId+"\uff09\u7684\u5f85\u529e\u6570\u636e\uff0c\u8be5\u7528\u6237\u4e0d\u5728\u4efb\u52a1\u8282\u70b9\uff08"+taskDefKey+"\uff09\u7684\u914d\u7f6e\u8303\u56f4\uff01";
                    }else{
                    	long e1 = System.currentTimeMillis();
                    	r1+=e1-s1;               	
                        // The task node comes from the definition version the task belongs to,
                        // which may be older than the enabled one.
                        ActivityImpl findActivity = pde.findActivity(taskDefKey);
                        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
                        // keep only the outgoing flows configured for this batch transition
                        for (PvmTransition outgoingTransition : outgoingTransitions) {	    
                            // A flow matches when its id equals a setting's sequence key; if
                            // several settings match one flow, the last one is kept.
                            for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtendsByBatTraAndPdIdList) {	                  		
                                if(outgoingTransition.getId().equals(bpmnSequenceExtend.getSequenceKey())){
                                	outgoingTransitionAndSequenceExtendMap.put(outgoingTransition, bpmnSequenceExtend);
                                }
                            }                 
                        }	
                        // No matching flow means the batch transition is not set up on this node,
                        // which gets its own failure message.
                        if(!outgoingTransitionAndSequenceExtendMap.isEmpty()){
                        	Set<PvmTransition> keySet=outgoingTransitionAndSequenceExtendMap.keySet();
            		        Iterator<PvmTransition> iterator=keySet.iterator();
            		        // The label lets the comment branch leave this loop from inside the
            		        // inner search over variable names.
            		        l1:while(iterator.hasNext()){
            		        	PvmTransition outgoingTransition = iterator.next();
            			        if (!taskDefKey.equals(outgoingTransition.getSource().getId())) {
            			            continue;
            			        }
            			        String conditionText = (String) outgoingTransition.getProperty("conditionText");
            			        verifySequenceCondition = true;
            			        // Identity rules are checked only when the definition has any;
            			        // otherwise verifySequenceIdentityLink keeps the true it was given
            			        // for this ticket.
            			        if(sequenceIdentityByPdIdList!=null&&sequenceIdentityByPdIdList.size()>0){		                       	                     
            	                    verifySequenceIdentityLink = VerifySequenceUtil.verifySequenceIdentityLink(
            	                            processEngine, userId,outgoingTransition.getId(),sequenceIdentityByPdIdList);
            	                }					            
            			        // A flow without a condition passes the condition check, since
            			        // verifySequenceCondition was reset to true above.
            			        if (conditionText != null && !"".equals(conditionText)) {
            			            Map<String, Object> variables = new HashMap<String, Object>();  
            			            // This ticket's value for the business condition is looked up
            			            // in resultMap and exposed under the variable name the helper
            			            // returns, and bpmnTransitionId names the flow being tested.
            			            // Request variables go in last, so they replace entries of the
            			            // same name.
            			            String businessCustomConditionVar=ActivitiHelper.getBusinessCustomConditionResult(conditionText,resultMap,new ArrayList<String>(ticketIdSet));  
            			            Map<String,Boolean> stringBooleanMap = resultMap.get(businessCustomConditionVar);		
            			            if(stringBooleanMap!=null&&!stringBooleanMap.isEmpty()){
            			            	variables.put(businessCustomConditionVar,stringBooleanMap.get(ticketId));
            			            }                 	           
            			            variables.put("bpmnTransitionId",outgoingTransition.getId());		            
            			            variables.putAll(variablesMap);       	           
            			            verifySequenceCondition = VerifySequenceUtil.verifySequenceConditionDefault(processEngine, bpmnTableService, conditionText, variables, factory, context, null, ticketId, userId);
            			        }	                	            
            			        // The first flow that passes both checks is taken. Because the
            			        // flows come from a HashMap key set, the choice among several
            			        // passing flows follows hash order, not the order in the
            			        // definition.
            			        if (verifySequenceIdentityLink && verifySequenceCondition) {	                		
            	                    destinationNode = outgoingTransition.getDestination();
            	                    BpmnSequenceExtend bpmnSequenceExtend=outgoingTransitionAndSequenceExtendMap.get(outgoingTransition);
            	                    // When the setting asks for a comment, a bpmnComment request
            	                    // variable becomes the task's message; with or without one,
            	                    // the search over flows ends here.
            	                    if (bpmnSequenceExtend.isNeedComment()) {
            	                        Set<String> variablesKeySet = variablesMap.keySet();
            	                        for (String variableKey : variablesKeySet) {
            	                            if ("bpmnComment".equals(variableKey)) {
            	                            	bpmnSimpleTask.setMessage((String) variablesMap.get(variableKey));
            	                                break l1;
            	                            }
            	                        } 
            	                    }
            	                    break;	                		
            	                }	       
            		        }
            		        // A ticket whose flows all fail the checks gets no destination node
            		        // and is not completed.
            		        if(destinationNode!=null){
            		        	if(destinationNodeAndOldWaitingTaskListOfMap.containsKey(destinationNode)){
            		        		destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).add(bpmnSimpleTask);
            		        	}else{
            		        		List<BpmnSimpleTask> oldWaitingTaskList=new ArrayList<BpmnSimpleTask>();
            		        		oldWaitingTaskList.add(bpmnSimpleTask);
        		        		destinationNodeAndOldWaitingTaskListOfMap.put(destinationNode,oldWaitingTaskList);            		        		
            		        	}
        		        		if(isReturnNextNodeInfo){	        		
        		        			String destinationNodeId=destinationNode.getId();
        		        			// Destination ids that start with endevent are reported under
        		        			// the fixed key endEvent, with a message different from the
        		        			// one for other destinations.
        		        			if(destinationNodeId.startsWith("endevent")){
        		        				destinationNodeId="endEvent";
        		                	    prMessage="\u6d41\u7a0b\u5df2\u7ecf\u7ed3\u675f\uff01";
        		        			}else{
        		        				prMessage="\u6d41\u7a0b\u6b63\u5728\u8fd0\u884c\u4e2d\uff01";
        		        			}
        		        			// The acting user is the default previous handler; a back
        		        			// transition may replace it below.
        		        			completeResult.setPrevHiTaskUserId(userId);
        		        			long sb = System.currentTimeMillis();
        		        			// on return, report the assignee of the latest task on a node leading into the destination
        		        			if("back".equals(bpmnBatchTransition)){
        		                        String prevHiTaskUserId="";
        		                        Map<String, Object> tmap1 = new HashMap<String, Object>();
        		                        tmap1.put("ticketId", ticketId);
        		                        tmap1.put("bpmnType", bpmnType);
        		                        // All task rows of the ticket are sorted newest first, so
        		                        // the first match below is the most recent handler of a
        		                        // node that leads into the destination.
        		                        List<BpmnSimpleTask> allNodesList = bpmnActRuTaskDaoSimple.queryAllNodesByTicketIdAndBpmnType(tmap1);		                        
        		                        Collections.sort(allNodesList, new Comparator<BpmnSimpleTask>() {		                		
        		                			@Override
        		                			public int compare(BpmnSimpleTask o1, BpmnSimpleTask o2) {
        		                				return o2.getCreateTime().compareTo(o1.getCreateTime());
        		                			}
        		                		});	
        		                        List<PvmTransition> incomingTransitions = destinationNode.getIncomingTransitions();      
        		               			    int length = allNodesList.size();
        		               			    for (int i = 0; i <length; i++) {
        		               	                // Rows on the node being left are skipped. Worked
        		               	                // example: returning from C to B, where B's only
        		               	                // incoming flow comes from A, picks the assignee of
        		               	                // the newest task row on A.
        		               	                if (!taskDefKey.equals(allNodesList.get(i).getTaskDefinitionKey())) {
        		               			        	for(PvmTransition pvmTransition : incomingTransitions){	
        		                                        if(allNodesList.get(i).getTaskDefinitionKey().equals(pvmTransition.getSource().getId())){
        		                                        	prevHiTaskUserId=allNodesList.get(i).getAssignee();
        		                                        	break;
        		                                        }
        		               			        	}
        		               			        	// The search stops at the first matching row with a
        		               			        	// non-empty assignee; a null assignee also ends the
        		               			        	// search and is reported as null.
        		               			        	if (!"".equals(prevHiTaskUserId)) {
        		               			        		completeResult.setPrevHiTaskUserId(prevHiTaskUserId);
        		               			        		break;
        		               	            		}
        		                                }
        		               			    }	               			   
        		                    	}					            	
        		        			long se = System.currentTimeMillis();
        		        			r2+=se-sb;
        		        			// For a destination that is not itself an end event, an end
        		        			// audit time is set when one of its outgoing flows leads
        		        			// straight to an end event. This check reads the node's type
        		        			// property, while the endEvent task key above comes from the
        		        			// id prefix.
        		        			if(!"endEvent".equals(destinationNode.getProperty("type"))){		        					
        		        				List<PvmTransition> outgoingTransitions2 = pde.findActivity(destinationNode.getId()).getOutgoingTransitions();			        				
        		        				for (PvmTransition pvmTransition : outgoingTransitions2) {
        		        				     PvmActivity destination = pvmTransition.getDestination();
        		        				     if("endEvent".equals(destination.getProperty("type"))){
	                                            Date endAuditTime=new Date();
	                                            completeResult.setEndAuditTime(endAuditTime);
	                                            break;
                                             }
        		        				}			        					
        		        				
        		        			}		                			                			
        	        				completeResult.setTicketId(ticketId);
        	        				completeResult.setSuccess(true);
        	        				completeResult.setTaskKey(destinationNodeId);
        	        				completeResult.setTaskName((String) destinationNode.getProperty("name"));
        	        				completeResult.setDescription((String) destinationNode.getProperty("documentation"));
        	        				completeResult.setMessage(prMessage);
        	        				batchCompleteResultList.add(completeResult);
        		        		}
            		        }else{
            		        	prSuccess=false;
            		        	prMessage="\u7ebf\u4e0a\u6761\u4ef6\u6216\u7ebf\u4e0a\u6743\u9650\u4e0d\u6ee1\u8db3";
            		        }
            		     }else{
            		    	 prSuccess=false;
            		    	 prMessage="\u7ebf\u4e0a\u7684\u6279\u91cf\u5904\u7406\u7c7b\u578b\u4e0e\u4f20\u53c2\u7684\u6279\u5904\u7406\u7c7b\u578b\u4e0d\u5339\u914d";
            		     }                   		
                    }                    
                }else{
                	if(waitingTaskList.size() == 0){
                		prSuccess=false;
                		prMessage="\u7528\u6237\uff1a" + userId + "\uff0c\u65e0\u6743\u9650\u5904\u7406\u5355\u636e\uff08"+ticketId+"\uff09\u7684\u5f85\u529e\u6570\u636e\uff0c\u8be5\u5de5\u5355\u65e0\u5f85\u529e\u4fe1\u606f\uff01";
                	}else{
                		prSuccess=false;
                		prMessage="\u524d\u4e00\u4e2a\u4efb\u52a1\u91cd\u590d\u63d0\u4ea4\uff0c\u5bfc\u81f4\u5f53\u524d\u6709\u591a\u6761\u91cd\u590d\u5f85\u529e\u4efb\u52a1\u4fe1\u606f\uff0c\u5355\u636eticketId\u4e3a\uff1a"+"\uff08"+ticketId+"\uff09\uff0c\u8bf7\u53bb\u91cd\uff01";
                	}
                }    	
            }else{
            	prSuccess=false;
        		prMessage="\u7528\u6237\uff1a" + userId + "\uff0c\u65e0\u6743\u9650\u5904\u7406\u5355\u636e\uff08"+ticketId+"\uff09\u7684\u5f85\u529e\u6570\u636e\uff0c\u8be5\u5de5\u5355\u5f85\u529e\u6570\u4e3a\uff1anull";
        	}                                        
            // Failures are reported only when next-node info is requested, each with code
            // BPM_00014 and the message chosen above.
            if (!prSuccess&&isReturnNextNodeInfo) {
                completeResult.setTicketId(ticketId);
                completeResult.setSuccess(false);
                completeResult.setCode("BPM_00014");
                completeResult.setMessage(prMessage);
                batchCompleteResultList.add(completeResult);
            }          
        }
		// Each destination group is completed by one batchcomplete call; an id starting with
		// endevent marks the group's processes to be closed.
		Set<PvmActivity> keySet=destinationNodeAndOldWaitingTaskListOfMap.keySet();
		Iterator<PvmActivity> iterator=keySet.iterator();
		while(iterator.hasNext()){
			boolean finishProcess=false;
			PvmActivity destinationNode=iterator.next();
			if(destinationNode.getId().startsWith("endevent")){
			    finishProcess=true;
			}				        
	        long s4 = System.currentTimeMillis(); 
	        this.batchcomplete(userId, bpmnType, destinationNode,
	        		destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode),variablesMap,bpmnBatchTransition, finishProcess);
	        long e4 = System.currentTimeMillis();
	        r4+=e4-s4;
		}
		System.out.println("===============\u6279\u5904\u7406\u7c7b\u578b\u4e3a\uff1a"+"back"+"\u65f6\u3002\u83b7\u53d6\u5df2\u529e\u5904\u7406\u4eba\u8017\u65f6\uff1a"+r2+" \u6beb\u79d2\uff01");
		System.out.println("===============\u67e5\u8be2\u6240\u6709\u5355\u636e\u5f85\u529e\u4efb\u52a1\u548c\u83b7\u53d6\u76ee\u6807\u8282\u70b9\u4fe1\u606f\u8017\u65f6\uff1a"+r3+" \u6beb\u79d2\uff01");
		System.out.println("===============\u6279\u91cf\u5b8c\u6210\u5f85\u529e\u4efb\u52a1\u64cd\u4f5c\u8868\u8017\u65f6\uff1a"+r4+" \u6beb\u79d2\uff01");
        pr.setSuccess(true);
        pr.setResult(batchCompleteResultList);
        return pr;
    }
	
	/**
	 * Completes the given waiting tasks, inserts the next tasks at the destination node
	 * and, when the process finishes, closes the process instances.
	 * */
	private void batchcomplete(String currentUserId, String bpmnType,
			PvmActivity destinationPvmActivity,	List<BpmnSimpleTask> oldWaitingTaskList, Map<String, Object> variablesMap,
			String bpmnBatchTransition,boolean finishProcess ) {
		// Completes one group of waiting tasks that all move to the same destination node, inserts
		// their successor tasks there, closes the process instances when finishProcess is set, and
		// logs all changes in one save.
		System.out.println("finishProcess:"+finishProcess);
		long r1=0,r3=0,r6=0;
		long r1_1=0,r3_1=0,r6_1=0;
		List<String> piIdList=new ArrayList<String>();
		// Batch size for the completion, insert and instance update calls in this method.
		int maxNum=256;		
		
		// Several tasks of one process instance in a group yield a single instance id, since the
		// ids go into a set.
		Set<String> piIds=new HashSet<String>();
		List<String> oldTaskIdList=new ArrayList<String>();
		List<BpmnLogIncrease> piBpmnLogIncrease=new ArrayList<BpmnLogIncrease>();
		for (BpmnSimpleTask bpmnSimpleTask : oldWaitingTaskList) {
			oldTaskIdList.add(bpmnSimpleTask.getId());
			piIds.add(bpmnSimpleTask.getProcessInstanceId());
		}
		
	    Set<Map<String,Object>> sourceMapSet=new HashSet<Map<String,Object>>();
        List<List<Map<String,Object>>> targetCollection=new ArrayList<List<Map<String,Object>>>();
		
        int hasTaskCandidate=0;
        String deleteReason=null;
		// A back transition marks old tasks as returned and new ones as returned too; any other
		// transition uses completed and created.
		if("back".equals(bpmnBatchTransition)){
			deleteReason="returned";
		}else{
			deleteReason="completed";
		}
		// Old tasks are closed before the next tasks are inserted; the insert receives the same
		// list of old tasks to build the successors from.
		BatchRecordResult br=bpmnSimpleTaskService.batchCompleteWaitingTask(currentUserId, oldWaitingTaskList, deleteReason, maxNum);
		// Completed tasks are logged with data type 2 and action 3.
		List<BpmnLogIncrease> oldTaskBpmnLogIncrease = createBpmnLogIncreaseList(oldTaskIdList,2,3,1);
		r1=br.getTimeSpend();
		r1_1=br.getNumberOfRecords();		
		String createReason=null;
		if("back".equals(bpmnBatchTransition)){
			createReason="returned";
		}else{
			createReason="created";
		}		
		// New tasks take the destination node's id as their key, also when that node is an end
		// event, and its documentation as their description.
		String taskDefKey=destinationPvmActivity.getId();
	     String description=null;
	     if(destinationPvmActivity!=null&&destinationPvmActivity.getProperty("documentation")!=null){
	    	 description=(String)destinationPvmActivity.getProperty("documentation");
	     }
		br=bpmnSimpleTaskService.batchInsertNextTaskWithPrevTask(bpmnType, oldWaitingTaskList, hasTaskCandidate, createReason, taskDefKey, description, maxNum);
		r3=br.getTimeSpend();
		r3_1=br.getNumberOfRecords();
		List<BpmnLogIncrease> newTaskBpmnLogIncrease = createBpmnLogIncreaseList(br.getDataIdList(),2,1,1);
		// For an end-event destination, every distinct process instance gets status 1 and the
		// current time as its end time.
		if(finishProcess){
			 int procStatus=1;
		     sourceMapSet =new HashSet<Map<String,Object>>();
		     targetCollection =new ArrayList<List<Map<String,Object>>>();
		     for (String piId : piIds) {
		    	 Map<String,Object> map=new HashMap<String,Object>();
				 map.put("id", piId);
				 map.put("procStatus", procStatus);
				 map.put("endTime", new Date());
				 sourceMapSet.add(map);				
			 }
		     // CollectionCapacityUtil distributes the update maps into targetCollection using
		     // maxNum; each resulting list is sent as one batch update, and the returned counts
		     // are summed for the printout.
		     CollectionCapacityUtil.setCollectionCapacitySet(maxNum,sourceMapSet,targetCollection);
		     for (List<Map<String, Object>> list : targetCollection) {
	            	long s6 = System.currentTimeMillis();
	            	r6_1+=(long)bpmnActRuExecutionDaoSimple.batchUpdateRuExecutionByPiId(list);
	            	long e6 = System.currentTimeMillis();
	            	r6+=e6-s6;
            }
		     // Finished instances are logged with data type 1 and action 3.
		     piBpmnLogIncrease = createBpmnLogIncreaseList(new ArrayList<String>(piIds),1,3,1);	
		}
		// All log records of the group, old tasks first, then new tasks, then finished instances,
		// are saved in one call after the database changes.
		oldTaskBpmnLogIncrease.addAll(newTaskBpmnLogIncrease);
		oldTaskBpmnLogIncrease.addAll(piBpmnLogIncrease);
		this.bpmnLogAnalysisService.saveBpmnLogAnalysis(oldTaskBpmnLogIncrease);
		System.out.println("=================================");			
		System.out.println("=====");
		System.out.println("u\u8fd0\u884c\u65f6\u4efb\u52a1\u8017\u65f6\uff1a"+r1+"\u6beb\u79d2!+++\u6570\u91cf\uff1a"+r1_1);
		System.out.println("c\u8fd0\u884c\u65f6\u4efb\u52a1\u8017\u65f6\uff1a"+r3+"\u6beb\u79d2!+++\u6570\u91cf\uff1a"+r3_1);
		System.out.println("u\u8fd0\u884c\u65f6\u6d41\u7a0b\u5b9e\u4f8b\uff08piId\uff09\u8017\u65f6\uff1a"+r6+"\u6beb\u79d2!+++\u6570\u91cf\uff1a"+r6_1);
		System.out.println("=====");						
	}
	
	/**
     * Builds one log increment record with a fresh id for the given data id.
     * @return BpmnLogIncrease
     */
    private BpmnLogIncrease createBpmnLogIncrease(String dataId, int dataType, int actionType, int mode){
    	BpmnLogIncrease bpmnLogIncrease=new BpmnLogIncrease();
    	// A random UUID with its hyphens removed, giving a 32-character hex id.
    	bpmnLogIncrease.setId(UUID.randomUUID().toString().replace("-", ""));
    	bpmnLogIncrease.setDataId(dataId);
    	bpmnLogIncrease.setDataType(dataType);
    	bpmnLogIncrease.setActionType(actionType);
    	bpmnLogIncrease.setMode(mode);
    	return bpmnLogIncrease;
    }
    
    /** 
     * Builds one log increment record per data id.
     */
    private List<BpmnLogIncrease> createBpmnLogIncreaseList(List<String>dataIds, int dataType, int actionType, int mode){
    	List<BpmnLogIncrease> listBpmnLogIncrease=new ArrayList<BpmnLogIncrease>();
    	// An empty id list yields an empty list; ids are not deduplicated, so a repeated id gets
    	// one record per occurrence.
    	int length=dataIds.size();
    	for (int i = 0; i < length; i++) {			
			BpmnLogIncrease bpmnLogIncrease=createBpmnLogIncrease(dataIds.get(i), dataType, actionType, mode);
	    	listBpmnLogIncrease.add(bpmnLogIncrease);
		}
    	return listBpmnLogIncrease;
    }
   
	/**
	 * Like every operation in this class whose body only calls printLog, this one prints the
	 * calling class and method and then always throws UnsupportedOperationException.
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		printLog();
		throw new UnsupportedOperationException();
	}

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(String userId,
            String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition) {
        printLog();
        throw new UnsupportedOperationException();
    }

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTaskByUser(String userId) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(
			String userId) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(
			String userId) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> queryHisTaskByUserSql(String userId) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTaskByUserAndCategory(
			String userId, String bpmnType) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(
			String bpmnType) {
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
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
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
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryNativeWaitingTasksByUserCategoryAndWhereSql(
			Map<String, String> paramMap) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> querySqlOfNativeWaitingTasksByUserCategory(
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}
	
	/*
	 * Lists, per process type, the user task descriptions the user can handle,
	 * either through one of the user's groups or as a configured candidate user.
	 */
	@Override
	public ProcessResult<List<Map<String,Object>>> queryNativeWaitingTasksByUserCategory(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<Map<String,Object>>> pr = new ProcessResult<List<Map<String,Object>>>();
		List<Map<String,Object>>  mapList = new ArrayList<Map<String,Object>>();		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		IdentityService identityService = processEngine.getIdentityService();
		ActivitiHelper activitiHelper=new ActivitiHelper();
		String bpmnTypeStr = bpmnExecutionInfo.getBpmnType();
		String userId=bpmnExecutionInfo.getUserId();
		// The user's group ids from the engine's identity service, compared below with the literal
		// texts of candidate group expressions.
		List<Group> groupList = identityService.createGroupQuery().groupMember(userId).list();
		List<String> groupIdList=(List<String>)CollectionUtils.collect(groupList,new Transformer() {
			public Object transform(Object input) {
				Group g=(Group)input;
				return g.getId();
			}
		});
		// A user with no group matches no candidate group, so only the candidate-user check can
		// add entries. The call still reports success.
		if(groupIdList!=null){
			// Types are comma-separated; blank entries between commas are skipped, and each
			// remaining type is looked up on its own.
			String[] split = bpmnTypeStr.split(",");
			for (String bpmnType : split) {
				if(bpmnType!=null&&!"".equals(bpmnType.trim())){
					ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(
							bpmnType);	
					processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery,
							bpmnTemplateDefDao);
					// A type without an enabled definition adds nothing.
					if (processDefinitionQuery.count() > 0) {
						ProcessDefinition pd = processDefinitionQuery.singleResult();				
						ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService)
				                .getDeployedProcessDefinition(pd.getId());
						List<ActivityImpl> activities = pde.getActivities();	                    
						for (ActivityImpl activityImpl : activities) {
							// Only user tasks are listed, leaving out the virtual
							// startevent_userTask node.
							if ("userTask".equals(activityImpl.getProperty("type"))&& !"startevent_userTask".equals(activityImpl.getId())) {								
								 TaskDefinition td = (TaskDefinition) activityImpl.getProperty("taskDefinition");
		                         Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
		                         boolean flag=true;
		                         if(candidateGroupIdExpressions != null&& candidateGroupIdExpressions.size() > 0) {
		                        	List<String> groupIdListTemp = (List<String>)CollectionUtils.collect(candidateGroupIdExpressions,new Transformer() {
									public Object transform(Object input) {
										Expression g=(Expression)input;
										return g.getExpressionText();
									}
								});
		                        // retainAll keeps the candidate groups that are also the user's
		                        // groups. Texts are compared as written in the definition, so an
		                        // expression only matches a group id with exactly the same text.
		                        groupIdListTemp.retainAll(groupIdList);
		                        // An entry is added only when the task has documentation; a group
		                        // match without documentation leaves flag true and falls through
		                        // to the candidate-user check.
		                        if(groupIdListTemp!=null&&groupIdListTemp.size()>0){
		                        	Object propertyDocumentation = activityImpl.getProperty("documentation");
		    						if(propertyDocumentation!=null){
			                        	Map<String, Object> map=new HashMap<String, Object>();
				                        map.put("BPMNTYPE", bpmnType);	
				                        map.put("DESCRIPTION",propertyDocumentation);
				                        mapList.add(map);
				                        flag=false;
		    						}		    						     
		                        }
		                     }	
		                    // no group match: fall back to the configured candidate users
		                    if(flag){
		                    	String candidateUserByTaskKey = candidateUsersServiceSimple.getCandidateUserByTaskKey(pd.getId(), activityImpl.getId(),false);
		                    	if(candidateUserByTaskKey!=null&&!"".equals(candidateUserByTaskKey)){
		                    		// The configured users form a comma-separated string, and the
		                    		// user must equal one entry exactly, so spaces around a comma
		                    		// prevent a match.
		                    		String[] split2 = candidateUserByTaskKey.split(",");
		                    		List<String> asList = Arrays.asList(split2);
		                    		boolean contains = asList.contains(userId);
		                    		if(contains){
		                    			Object propertyDocumentation = activityImpl.getProperty("documentation");
		        						if(propertyDocumentation!=null){
					                    	Map<String, Object> map=new HashMap<String, Object>();
					                        map.put("BPMNTYPE", bpmnType);	
					                        map.put("DESCRIPTION",propertyDocumentation);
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
		// The result list is set only when it has entries; the same node description can appear
		// more than once if several tasks share it.
		if(mapList!=null&&mapList.size()>0){
			pr.setResult(mapList);
		}else{
			pr.setMessage("\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a\uff01");
		}	
		pr.setSuccess(true);
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategory(
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksByUserAndCategoryAndWhereSql(
			Map<String, String> paramMap) {
		printLog();
		throw new UnsupportedOperationException();
	}

    /**
     * With currentYear false, rewrites the base query for a per-year table. With currentYear true,
     * or when the base query failed, the base result comes back unchanged and only a line is
     * printed.
     */
    @Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo bpmnExecutionInfo, String year, boolean currentYear) {
        ProcessResult<String> pr = new ProcessResult<String>();
        String result = null;
        pr = queryNativehisTasksByUserCategorySql(bpmnExecutionInfo);
        if (!currentYear && pr.isSuccess()) {
            String queryCurrentYearHiTasksSql = pr.getResult();
            // Every occurrence of the table name is redirected to the per-year table, so with year
            // Y the query reads act_hq_taskinst_Y. The year text may hold only letters, digits
            // and underscores.
            if (year == null || !year.matches("[A-Za-z0-9_]+")) {
                pr.setSuccess(false);
                pr.setMessage("year is invalid !");
                return pr;
            }
            String queryHistoryYearHiTasksSql = queryCurrentYearHiTasksSql.replace("act_hq_taskinst", "act_hq_taskinst_"
                    + year);
            result = queryHistoryYearHiTasksSql;
            pr.setResult(result);
        } else {
            System.out.println("currentYear is " + currentYear + " and pr is " + pr.isSuccess());
        }
        return pr;
    }

    /**
     * Builds SQL text that selects the distinct ticket ids the user was assignee of, for one or
     * several process types. A null type string gives a failure that still carries the fallback
     * query; a string of blank types only keeps the fallback but reports success.
     */
    @Override
    public ProcessResult<String> queryNativehisTasksByUserCategorySql(BpmnExecutionInfo bpmnExecutionInfo) {
    
        ProcessResult<String> pr = new ProcessResult<String>();
        String userId = bpmnExecutionInfo.getUserId();
        String bpmnTypeStr = bpmnExecutionInfo.getBpmnType();
        // Fallback query returning one row with an empty TICKETID, kept when no usable type is
        // given.
        String cjbSql = "SELECT '' AS TICKETID FROM dual";
        if (bpmnTypeStr != null) {
            // quotes are doubled so the values stay inside their SQL literals
            String safeUserId = userId == null ? null : userId.replace("'", "''");
            if (bpmnTypeStr.contains(",")) {
                String[] split = bpmnTypeStr.split(",");
                String bpmnTypes = "";
                for (String bpmnType : split) {
                    if (StringUtils.isNotEmpty(bpmnType.trim())) {
                        // Each non-blank type is trimmed, quoted and followed by a comma; "a, b"
                        // gives 'a','b', once the last comma is cut below.
                        bpmnTypes += "'" + bpmnType.trim().replace("'", "''") + "',";
                    }
                }
                if (StringUtils.isNotEmpty(bpmnTypes)) {
                    String bpmnTypeIn = bpmnTypes.substring(0, bpmnTypes.length() - 1);
                    StringBuffer sb = new StringBuffer();
                    sb.append("select distinct hqti.business_key_ as TICKETID ");
                    sb.append("from act_hq_taskinst hqti where hqti.assignee_ = '");
                    sb.append(safeUserId);
                    sb.append("'");
                    sb.append(" and hqti.proc_def_category_ in (");
                    sb.append(bpmnTypeIn).append(")");
                    cjbSql = sb.toString();
                }
            } else {
                // A string without a comma is a single type and is compared with equality instead
                // of IN.
                cjbSql = "select distinct hqti.business_key_ as TICKETID "
                        + "from act_hq_taskinst hqti where hqti.assignee_ = '" + safeUserId
                        + "' and hqti.proc_def_category_ = '" + bpmnTypeStr.trim().replace("'", "''") + "'";
            }
            pr.setSuccess(true);
            System.out.println("\u5de5\u4f5c\u6d41\u63d0\u4f9b\u66fe\u7ecf\u529esql\u4e3a\uff1a" + cjbSql);
        } else {
            pr.setSuccess(false);
            pr.setMessage("bpmnTypes is null !");
        }
        pr.setResult(cjbSql);
        return pr;
    }
	
	@Override
	public ProcessResult<String> queryNativehisTasksByUserCategorySql_zhifu(
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<BpmnSequenceExtend> queryBatchBpmnPreAction(
			String bpmnType, String bpmnBatchTransition) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(
			BpmnExecutionInfo bpmnExecutionInfo) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> importHistoryTaskBatch(
			List<BpmnTicketExtend> bpmnTicketExtendList) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTaskExtend>> selectAllTaskExtendInfo() {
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
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Pretend(
            BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
        return this.batchCompleteBpmnTaskWithNextTask_Reconstruction(bpmnExecutionInfo, bpmnBatchTransition);
    }

	@Override
	public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(
			Map<String, String> map) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(
			Map<String, String> map) {
		printLog();
		throw new UnsupportedOperationException();
	}

	@Override
	public ProcessResult<List<BpmnTask>> querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(
			String sequenceId, String bpmnType) {
		printLog();
		throw new UnsupportedOperationException();
	}

	/**
	 * Prints which operation of this class was called without being available.
	 */
	private void printLog(){
		String clazz = this.getClass().getName();
		// Index 2 of the stack trace is the method that called printLog, since entry 0 is
		// getStackTrace and entry 1 is printLog itself.
		String method = Thread.currentThread().getStackTrace()[2].getMethodName();
		System.out.println("\u4e0d\u652f\u6301\u7684\u64cd\u4f5c\uff0c\u4e00\u822c\u662f\u7531\u4e8e\u8c03\u7528\u4e86\u7b80\u7248\u4e0d\u652f\u6301\u7684\u64cd\u4f5c\u5f15\u8d77\u7684\u3002");
		System.out.println("\u8c03\u7528\u7c7b\u540d: "+clazz+"\u8c03\u7528\u65b9\u6cd5\u540d\uff1a"+method);
	}

	/**
	 * Builds one path list for a sequence of entries, each naming a bpmnType and a ticketId. An
	 * entry with a process instance adds its recorded tasks and, if it is still running, the nodes
	 * predicted from its waiting task onward; an entry without one adds nodes predicted from the
	 * enabled definition. The waittingTask flag decides whether the first predicted node carries a
	 * description. A finished first entry with process status 2 ends the whole walk.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(
			List<Map<String, Object>> listMap, String extra) {		
		long startTime = System.currentTimeMillis();
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPathList = new ArrayList<BpmnPath>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		boolean waittingTask=true;
		int length = listMap.size();
		for (int k=0;k<length;k++) {		
			// A missing type becomes the empty string; a missing or empty ticket id stays as the
			// empty string.
			Object bpmnTypeObj = listMap.get(k).get("bpmnType");
			Object ticketIdObj = listMap.get(k).get("ticketId");
			String bpmnType=null;
			String ticketId="";
			if(bpmnTypeObj==null){
				bpmnType="";
			}else{
				bpmnType = bpmnTypeObj.toString();
			}
			if(ticketIdObj!=null&&!"".equals(ticketIdObj)){
				ticketId = ticketIdObj.toString();
			}
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("businessKey", ticketId);
			map.put("bpmnType", bpmnType);
            // Only the first instance found for the ticket and type is used.
            List<BpmnSimpleProcessInstance> bpmnSimplePiByTicketIdAndBpmnType = bpmnActRuExecutionDaoSimple.queryBpmnSimplePiByTicketIdAndBpmnType(map);
			if(bpmnSimplePiByTicketIdAndBpmnType!=null&&!bpmnSimplePiByTicketIdAndBpmnType.isEmpty()){	
                BpmnSimpleProcessInstance bpmnSimpleProcessInstance = bpmnSimplePiByTicketIdAndBpmnType.get(0);
                ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl
                        .getDeployedProcessDefinition(bpmnSimpleProcessInstance.getProcessDefinitionId());    
                // An instance without an end time is still running.
                if(bpmnSimpleProcessInstance.getProcessEndTime() ==null){
                    // running instance: the last task is the waiting one, the path after it is predicted
                    String waittingTaskNodeId = null;
                    Map<String, Object> mapPiTicketId=new HashMap<String, Object>();
                    mapPiTicketId.put("piId", bpmnSimpleProcessInstance.getId());
                    mapPiTicketId.put("ticketId", ticketId);
                    // Tasks come oldest first, so the last one kept is the waiting task.
                    List<BpmnSimpleTask> hiBpmnSimpleTaskList = bpmnActRuTaskDaoSimple.queryAllNodesByPiIdOrderStartTimeAsc(mapPiTicketId);				
                    int hiTaskListSize = hiBpmnSimpleTaskList.size();

                    for (int i = 0; i < hiTaskListSize; i++) {
                        // Tasks on start-event nodes are left out, except the virtual
                        // startevent_userTask, which is shown like any other step.
                        if (!hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey().startsWith("startevent")||"startevent_userTask".equals(hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey())) {
                            // The newest kept task is not added as history; its node becomes the
                            // start of the predicted tail instead.
                            if(i==hiTaskListSize-1){
                                waittingTaskNodeId = hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey();
                            }else{
                                BpmnPath bpmnPath = this.getBpmnPath(bpmnType, hiBpmnSimpleTaskList.get(i), pde, sdf);
                                bpmnPathList.add(bpmnPath);
                            }
                        }
                    }   				
                    // last is true only for the final entry, so only that entry's predicted tail
                    // ends with its end-event node.
                    this.getUnFinishNodeInfo(bpmnPathList, pde, bpmnType, ticketId, waittingTaskNodeId,listMap.get(k),false,k==(length-1), waittingTask);
                } else {
                    Map<String, Object> mapPiTicketId=new HashMap<String, Object>();
                    mapPiTicketId.put("piId", bpmnSimpleProcessInstance.getId());
                    mapPiTicketId.put("ticketId", ticketId);
                    List<BpmnSimpleTask> hiBpmnSimpleTaskList = bpmnActRuTaskDaoSimple.queryAllNodesByPiIdOrderStartTimeAsc(mapPiTicketId);
                    int hiTaskListSize = hiBpmnSimpleTaskList.size();
                    for (int i = 0; i < hiTaskListSize; i++) {	        				
                        if (!hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey().startsWith("startevent")||"startevent_userTask".equals(hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey())){ 
                            // For a first entry whose process has status 2, end-event tasks are
                            // left out of the path.
                            if(k==0&&bpmnSimpleProcessInstance.getProcessStatus()==2&&hiBpmnSimpleTaskList.get(i).getTaskDefinitionKey().startsWith("endevent")){
                                continue;
                            }	
                            BpmnPath bpmnPath = this.getBpmnPath(bpmnType, hiBpmnSimpleTaskList.get(i), pde, sdf);
                            bpmnPathList.add(bpmnPath);
                        }
                    }					
                    // For that same case, the loop over entries then stops, so later entries
                    // contribute nothing.
                    if(!hiBpmnSimpleTaskList.isEmpty()&&hiBpmnSimpleTaskList.size()>0&&bpmnSimpleProcessInstance.getProcessStatus()==2&&k==0){
                        break;     					
                    }				                                     					
					}	
				}else{		
	                // A first entry without an instance turns the flag off before the call, so its
	                // first predicted node gets no description.
	                if(k==0){
	                    waittingTask=false;
	                }
	                // no instance yet: predict the path from the enabled definition
	                ProcessDefinitionQuery processDefinitionQuery = repositoryService
	                        .createProcessDefinitionQuery().processDefinitionCategory(bpmnType);	                    
	                ActivitiHelper activitiHelper = new ActivitiHelper();
	                activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionQuery, bpmnTemplateDefDao);
	                // Returning here drops the paths already collected for earlier entries; the
	                // result is a failure with code BPM_0000.
	                if (processDefinitionQuery.count() < 1) {
	                    pr.setSuccess(false);
	                    pr.setMessage("\u6d41\u7a0b\u7c7b\u578b:"+bpmnType+","+"\u8be5\u6d41\u7a0b\u7c7b\u578b\u65e0\u5bf9\u5e94\u7684\u6d41\u7a0b\u5b9a\u4e49");
	                    pr.setCode("BPM_0000");	                        
	                    return pr;
	                }
	                String pdId = processDefinitionQuery.singleResult().getId();
	                ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl
	                        .getDeployedProcessDefinition(pdId);	                
	                // Prediction starts at the virtual startevent_userTask node of the enabled
	                // definition. For a later entry the flag still applies to this call and is
	                // switched off after it, so every following entry sees it off.
	                this.getUnFinishNodeInfo(bpmnPathList, pde, bpmnType, ticketId, "startevent_userTask",listMap.get(k),k==0,k==(length-1),waittingTask);
	                if(k!=0){
                        waittingTask=false;
                    }	                	          					
				}								
		}
		pr.setResult(bpmnPathList);
		pr.setSuccess(true);
		long endTime = System.currentTimeMillis();
		System.out.println("\u67e5\u8be2\u7b80\u7248\u5168\u6d41\u7a0b\u6d41\u8f6c\u8def\u5f84\u8017\u65f6 \uff1a"+(endTime-startTime));
		return pr;
	}

	/**
	 * Lists the ticket's current tasks with node name, documentation and candidate group texts;
	 * when there are none, it fails with code BPM_00100.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnCurrntPathSimple(String bpmnType,String ticketId) {
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		ProcessDefinitionEntity pde=null;
		RepositoryService repositoryService = processEngine.getRepositoryService();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bpmnType", bpmnType);
		map.put("ticketId", ticketId);
		List<BpmnSimpleTask> bpmnSimpleTasks=bpmnActRuTaskDaoSimple.queryCurrentTaskByBpmnTypeAndTicketId(map);
		if(bpmnSimpleTasks != null && !bpmnSimpleTasks.isEmpty()){
            for (BpmnSimpleTask bpmnSimpleTask : bpmnSimpleTasks) {
                // The deployed definition is reloaded only when a task's version differs from the
                // previous task's.
                if (pde == null || !pde.getId().equals(bpmnSimpleTask.getProcessDefinitionId())) {
                    pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                            .getDeployedProcessDefinition(bpmnSimpleTask.getProcessDefinitionId());
                }
                ActivityImpl activity = pde.findActivity(bpmnSimpleTask.getTaskDefinitionKey());
                TaskDefinition td = (TaskDefinition) activity.getProperty("taskDefinition");
                Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
                List<String> candidateGroupIds = new ArrayList<String>();
                if (candidateGroupIdExpressions != null
                        && candidateGroupIdExpressions.size() > 0) {
                    for (Expression expression : candidateGroupIdExpressions) {
                        candidateGroupIds.add(expression.getExpressionText());
                    }
                }
                BpmnPath bpmnPath = new BpmnPath();
                bpmnPath.setBpmnType(bpmnType);
                bpmnPath.setTaskKey(bpmnSimpleTask.getTaskDefinitionKey());
                bpmnPath.setTaskId(bpmnSimpleTask.getId());
                // The start time uses Date.toString, not the yyyy-MM-dd HH:mm:ss text that
                // getBpmnPath produces.
                bpmnPath.setStartTime(bpmnSimpleTask.getCreateTime().toString());
                bpmnPath.setCandidateGroup(candidateGroupIds);
                if(activity.getProperty("name")!=null){    				
                    bpmnPath.setTaskName((String) activity.getProperty("name"));    			
                }
                if(activity.getProperty("documentation")!=null){    				
                    bpmnPath.setDescription((String) activity.getProperty("documentation"));    			
                }  
                bpmnPaths.add(bpmnPath);
            }
			pr.setSuccess(true);
			pr.setResult(bpmnPaths);
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00100");
			pr.setMessage("\u5f85\u529e\u4efb\u52a1\u4e3anull");
		}
		return pr;		
	}

	/**
	 * Maps one recorded task to a BpmnPath, taking the node name and, for end events, the
	 * description from the definition node with the task's key.
	 */
	private BpmnPath getBpmnPath(String bpmnType, BpmnSimpleTask hiTask,
			ProcessDefinitionEntity pde, SimpleDateFormat sdf) {
		BpmnPath bpmnPath =new BpmnPath();
		bpmnPath.setBpmnType(bpmnType);
		if(hiTask!=null){			
			ActivityImpl findActivity =null;
			// A key missing from this definition version is printed and leaves findActivity null,
			// so the name falls back to the task key.
			try {
				findActivity = pde.findActivity(hiTask.getTaskDefinitionKey());
			} catch (Exception e) {
				System.out.println("\u6d41\u7a0b\u5b9a\u4e49\u7248\u672c\uff08pdid\uff1a"+pde.getId()+"\uff09\u4e2d\u6ca1\u6709\u53d1\u73b0\u8282\u70b9\uff08"+hiTask.getTaskDefinitionKey()+"\uff09");
			}			
			bpmnPath.setActionType(hiTask.getDeleteReason());
			bpmnPath.setAssignee(hiTask.getAssignee());
			// end events take their description from the definition
			if(hiTask.getTaskDefinitionKey().startsWith("endevent")){
				if(findActivity!=null){
					Object property = findActivity.getProperty("documentation");
			        if(property!=null){	
			        	bpmnPath.setDescription(property.toString());
			        }					
				}				
			}else{
				bpmnPath.setDescription(hiTask.getDescription());
			}
			if(hiTask.getEndTime()!=null){				
				bpmnPath.setEndTime(sdf.format(hiTask.getEndTime()));
			}
			bpmnPath.setExecutionId(hiTask.getExecutionId());
			bpmnPath.setProcInstId(hiTask.getProcessInstanceId());
			if(hiTask.getCreateTime()!=null){
				bpmnPath.setStartTime(sdf.format(hiTask.getCreateTime()));
			}			
			bpmnPath.setTaskId(hiTask.getId());
			bpmnPath.setTaskKey(hiTask.getTaskDefinitionKey());
			if(findActivity!=null){				
				Object name = findActivity.getProperty("name");
				if(name!=null){
					bpmnPath.setTaskName(name.toString());	
				}
				else{
					bpmnPath.setTaskName(hiTask.getTaskDefinitionKey());
				}			
					}else{
						bpmnPath.setTaskName(hiTask.getTaskDefinitionKey());
					}
					    bpmnPath.setComment(hiTask.getMessage());
		}				
		return bpmnPath;
	}
	/**
	 * Walks the definition forward from unFinishNodeId until a node whose type is endEvent, adding
	 * one BpmnPath per node visited. The end-event node is added only when last is true, and only
	 * the first node can get a description, and only when waittingTask is set. Paths are gathered
	 * in a local list and added to bpmnPathList after the walk.
	 */
	private void getUnFinishNodeInfo(List<BpmnPath> bpmnPathList,
			ProcessDefinitionEntity pde, String bpmnType, String ticketId,
			String unFinishNodeId,Map<String,Object> businessData,boolean first,boolean last, boolean waittingTask) {		
		SimpleContext context = new SimpleContext();
	    ExpressionFactory factory = new ExpressionFactoryImpl();
		List<BpmnPath> bpmnPathListTemp=new ArrayList<BpmnPath>();
		ActivityImpl unFinishTaskNodeActivity = pde.findActivity(unFinishNodeId);
		boolean skip=false;
		// walk forward from the unfinished node until an end event is reached
		do{	
    	    BpmnPath bpmnPath = new BpmnPath();
    	    String nodeId = unFinishTaskNodeActivity.getId();
    	    String nodeType = (String) unFinishTaskNodeActivity.getProperty("type");
    	    bpmnPath.setTaskKey(nodeId);
    	    // Cleared after the first node so later nodes get no description; the caller's flag is
    	    // unaffected because it is passed by value.
    	    if(waittingTask){
    	    	waittingTask=false;
    	    	Object property = unFinishTaskNodeActivity.getProperty("documentation");
    	    	if(property!=null){	
    	    		bpmnPath.setDescription(property.toString());
    	    	}   	    			
    	    }
    	    bpmnPath.setBpmnType(bpmnType);            				
			if(unFinishTaskNodeActivity.getProperty("name")!=null){    				
				bpmnPath.setTaskName((String) unFinishTaskNodeActivity.getProperty("name"));    			
			}else{
				bpmnPath.setTaskName("\u672a\u914d\u7f6e\u8be5\u4efb\u52a1\u8282\u70b9\u540d\u79f0");
			}
    	    if(!"endEvent".equals(nodeType)){
    	    	List<PvmTransition> outgoingTransitions = unFinishTaskNodeActivity.getOutgoingTransitions();    	        
    	        // A single outgoing flow is followed without checking its condition.
    	        if (outgoingTransitions.size() == 1) { 
    	        	unFinishTaskNodeActivity = (ActivityImpl) outgoingTransitions.get(0).getDestination();   	        	
    	        } else {     	            
    	        	PvmTransition verifySuccessSequence=null;
    	        	PvmTransition defaultSequence=null;
    	        	// Keys of nodes already visited in this walk, used to avoid choosing a flow
    	        	// back into them.
    	        	List<String> taskKeyList=(List<String>)CollectionUtils.collect(bpmnPathListTemp, new Transformer() {
    	        		public Object transform(Object input) {
    	        			BpmnPath g=(BpmnPath)input;
    	        			return g.getTaskKey();
    	        		}   				
    	        	});
    	        	// a flow whose condition holds wins; otherwise prefer an end event, then the lowest numbered unvisited flow
    	        	for (PvmTransition outgoingTransition : outgoingTransitions) {    	            
    	                String  conditionText = (String) outgoingTransition.getProperty("conditionText");
    	                boolean verifySequenceCondition = false; 
    	                if (conditionText != null && !"".equals(conditionText)) {    
    	                    // Writes bpmnTransitionId into the caller's entry map, so that map
    	                    // keeps the id of the last flow tested.
    	                    businessData.put("bpmnTransitionId", outgoingTransition.getId());
    	                    verifySequenceCondition = VerifySequenceUtil.verifySequenceConditionDefault(processEngine, bpmnTableService, 
    	                    		conditionText, businessData, factory, context, null, ticketId, "");			                 	
    	                }
    	                if (verifySequenceCondition) {
    	                	verifySuccessSequence=outgoingTransition;
    	                	break;    	                	    	                                            
    	                }else{
                        	// Fallback when no condition holds: the first flow into an unvisited
                        	// node, then replaced by any flow into an end event, else by an
                        	// unvisited flow with a smaller number. Once an end-event flow is
                        	// chosen it is kept.
                        	if (defaultSequence == null) {
                        		if(!taskKeyList.contains(outgoingTransition.getDestination().getId())){
                        			defaultSequence = outgoingTransition;	                    			
                        		}
                    		}else{
                    			if(!"endEvent".equals(defaultSequence.getDestination().getProperty("type"))){
                    				if ("endEvent".equals(outgoingTransition.getDestination().getProperty("type"))) {
                    					defaultSequence = outgoingTransition;	
                    					continue;			                                					
                    				}
                    				if(!taskKeyList.contains(outgoingTransition.getDestination().getId())){
                    					// The number is the text from index 4 up to the first
                    					// underscore of the flow id. Worked example: flows abcd5_y
                    					// to Y and abcd3_z to Z, both unvisited, pick Y first and
                    					// then Z, since 3 is less than 5.
                    					int defaultNum=Integer.valueOf(defaultSequence.getId().substring(4,defaultSequence.getId().indexOf("_")));
                    					int currentNum=Integer.valueOf(outgoingTransition.getId().substring(4,outgoingTransition.getId().indexOf("_")));
                    					if(defaultNum>currentNum){
                    						defaultSequence = outgoingTransition;
                    					}			                					
                    				}                   				
                    			}
                    		}
                        }
    	        	}
    	        	// A flow whose condition holds always beats the fallback choice.
    	        	if(verifySuccessSequence!=null){    	        		
    	        		unFinishTaskNodeActivity = (ActivityImpl) verifySuccessSequence.getDestination();
    	        	}else{
    	        		unFinishTaskNodeActivity = (ActivityImpl) defaultSequence.getDestination();
    	        	}
    	        }
    	    }else{    	    	
    	    	skip=true;   	    	
    	    }
    	    // Nodes that are not end events are always kept; the end node is kept only for the
    	    // final entry.
    	    if(last||!"endEvent".equals(nodeType)){
    	    	bpmnPathListTemp.add(bpmnPath); 	    	
    	    }    	    
		}while(!skip);
		bpmnPathList.addAll(bpmnPathListTemp);		
	}

}
