package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.common.util.StringUtil;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnReadingDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONObject;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

  @Autowired
  protected ProcessEngine processEngine;
  
  @Autowired
  BpmnSequenceExtendDao bpmnSequenceExtendDao;
  
  @Autowired
  BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;

  @Autowired
  BpmnTaskExtendDao bpmnTaskExtendDao;
  
  @Autowired
  protected BpmnTemplateDefDao bpmnTemplateDefDao;
  
  @Autowired
  BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;

  @Autowired
  BpmnReadingDao bpmnReadingDao;

  @Autowired
  @Qualifier("candidateUsersServiceImpl")
  private CandidateUsersService candidateUsersService;

  @Override
  @SuppressWarnings("unchecked")
  public ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType, String userId, String ticketId) {
    ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();
    List<BpmnSequenceExtend> bpmnSequenceExtends = new ArrayList<BpmnSequenceExtend>();

    RepositoryService repositoryService = processEngine.getRepositoryService();

    ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);

    ActivitiHelper activitiHelper = new ActivitiHelper();

    activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);

    ProcessDefinition processDefinition = null;
    // singleResult throws when the filtered query matches more than one definition, and that case
    // is reported as having no enabled process version.
    try {
      processDefinition = processDefinitionQuery.singleResult();
    } catch (Exception e) {
      pr.setMessage("该流程类型无启用流程版本");
      pr.setSuccess(false);
      return pr;
    }

    // Only the first process in the deployed model is examined.
    org.activiti.bpmn.model.Process process = repositoryService.getBpmnModel(processDefinition.getId()).getProcesses().get(0);
    List<BpmnSequenceExtend> bpmnSequenceExtendlist = bpmnSequenceExtendDao.selectBpmnSequencesById(processDefinition.getId());
    for (FlowElement flowElement : process.getFlowElements()) {
      // Only the outgoing flows of the user task with id "startevent_userTask" are offered as
      // start choices.
      if (flowElement instanceof UserTask && "startevent_userTask".equals(flowElement.getId())) {
        UserTask flowElementS = (UserTask) flowElement;
        List<org.activiti.bpmn.model.SequenceFlow> sequenceFlowList = flowElementS.getOutgoingFlows();
        for (org.activiti.bpmn.model.SequenceFlow sequenceFlow : sequenceFlowList) {
          
          HashMap<String, Object> param = new HashMap();
          param.put("processDefinitionId", processDefinition.getId());
          param.put("sequenceKey", sequenceFlow.getId());
          List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param);

          IdentityService identityService = processEngine.getIdentityService();
          
          //flag标记是否具有该连线的权限
          boolean isValidateTransition = true; 
          
          UserQuery userQuery = identityService.createUserQuery();
          // An empty link list leaves the flow permitted. Links with neither user nor group are
          // skipped. Otherwise the first link that matches the user permits the flow, and if none
          // match, the flow is denied.
          for (BpmnSequenceIdentityLink bsi : bpmnSequenceIdentityList) {
            String uId = bsi.getUserId();
            String gId = bsi.getGroupId();
            if (uId == null && gId == null) continue;
            
            if (gId != null) {
              User user = userQuery.memberOfGroup(gId).userId(userId).singleResult();
              if (user == null) {
                isValidateTransition = false;
              } else {
                isValidateTransition = true;
                break;
              }
            } else {
              if (userId.equals(uId)) {
                isValidateTransition = true;
                break;
              }else{
                isValidateTransition = false;
              }
            }
          }

          if (isValidateTransition) {// 拥有该连接线的权限
            String taskKey = sequenceFlow.getTargetRef();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", processDefinition.getId());
            map.put("taskKey", taskKey);

            BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtendlist) {
              // Only outgoing flows that have a stored sequence extension row with the same key
              // end up in the result.
              if (sequenceFlow.getId().equals(bpmnSequenceExtend.getSequenceKey())) {

                // Only sequence types "0" and "1" get candidate users and groups. Other types keep
                // whatever the stored row already holds.
                if (bpmnSequenceExtend.getSequenceType().equals("0") ||
                    bpmnSequenceExtend.getSequenceType().equals("1")) { // 只针对真正的连接线获得处理人
                  /** 连接线的处理人~~~~~开始~~~~~ **/
                  UserTaskActivityBehavior activityBehavior = null;
                  ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService())
                      .getDeployedProcessDefinition(processDefinition.getId());
                  ActivityImpl findActivity = pde.findActivity(taskKey);
                  // Countersign targets are multi-instance, so the user task behavior is wrapped
                  // and has to be taken from the inner behavior.
                  if (findActivity.getId().startsWith("countersign")) {
                    MultiInstanceActivityBehavior multiInstanceActivityBehavior = (MultiInstanceActivityBehavior) findActivity.getActivityBehavior();
                    activityBehavior = (UserTaskActivityBehavior) multiInstanceActivityBehavior.getInnerActivityBehavior();
                  } else {
                    activityBehavior = (UserTaskActivityBehavior) findActivity.getActivityBehavior();
                  }
                  String candidate = querCandidateUser(activityBehavior);
                  String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(processDefinition.getId(), null, null, userId, ticketId, taskKey, false);
                  // Candidates from the task definition and from the candidate users service are
                  // joined with a comma, for example "a,b" and "c" give "a,b,c". When only the
                  // service returns users, its value replaces the empty candidate.
                  if (!"".equals(candidate) && !"".equals(userStr)) {
                    candidate = candidate + "," + userStr;
                  } else if ("".equals(candidate) && !"".equals(userStr)) {
                    candidate = userStr;
                  }
                  bpmnSequenceExtend.setCandidateUser(candidate);
                  // For countersign tasks the candidate group comes from the stored task
                  // extension, not from the activity behavior.
                  if (findActivity.getId().startsWith("countersign")) {//会签
                    bpmnSequenceExtend.setCandidateGroup(selectTaskExtendByProDefIdAndTaskKey.getCandidateGroup());
                  } else {
                    candidate = queryCandidateGroup(activityBehavior);
                    bpmnSequenceExtend.setCandidateGroup(candidate);
                  }

                  /** 连接线的处理人~~~~~结束~~~~~ **/
                }

                
                // Show type, freedom node and all-user flags are copied only when the target task
                // has an extension row.
                if (null != selectTaskExtendByProDefIdAndTaskKey) {
                  bpmnSequenceExtend.setShowType(selectTaskExtendByProDefIdAndTaskKey.getShowType());
                  boolean toBeFreedomNode = selectTaskExtendByProDefIdAndTaskKey.isToBeFreedomNode();
                  boolean enabledAllUser = selectTaskExtendByProDefIdAndTaskKey.isEnabledAllUser();
                  bpmnSequenceExtend.setConnectionFreedomNode(toBeFreedomNode);
                  bpmnSequenceExtend.setEnabledAllUser(enabledAllUser);
                }
                
                // The sequence type is overwritten with "2" after the candidate check above has
                // already read it. The returned object is the same row held in
                // bpmnSequenceExtendlist.
                bpmnSequenceExtend.setSequenceKey(sequenceFlow.getId());
                bpmnSequenceExtend.setSequenceName(sequenceFlow.getName());
                bpmnSequenceExtend.setSequenceType("2");
                // A target id starting with "endevent" marks the flow as leading to the end of the
                // process.
                if (taskKey.startsWith("endevent")) {
                  bpmnSequenceExtend.setConnectionEndEvent(true);
                } else{
                  bpmnSequenceExtend.setConnectionEndEvent(false);
                }
                
                //设置按钮
                //取出该连线下对应的按钮集合
                List<BpmnTaskButtonExtend> list = new ArrayList<BpmnTaskButtonExtend>();
                BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
                // Buttons are looked up using the sequence key as the task key.
                bpmnTaskButtonExtend.setTaskKey(bpmnSequenceExtend.getSequenceKey());
                bpmnTaskButtonExtend.setProcDefId(processDefinition.getId());
                List<BpmnTaskButtonExtend> bpmnTaskButtonExtends = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByProDefIdAndTaskKey(bpmnTaskButtonExtend);
                for(BpmnTaskButtonExtend bpmnTaskButtonExtendTemp : bpmnTaskButtonExtends) {
                  if (bpmnSequenceExtend.getSequenceKey().equals(bpmnTaskButtonExtendTemp.getTaskKey())) {
                  };
                  // Only the button key and name are copied into the returned button.
                  bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
                  bpmnTaskButtonExtend.setButtonKey(bpmnTaskButtonExtendTemp.getButtonKey());
                  bpmnTaskButtonExtend.setButtonName(bpmnTaskButtonExtendTemp.getButtonName());
                  list.add(bpmnTaskButtonExtend);
                }
                
                // When no buttons are found, the button list on the sequence is left unset rather
                // than set to an empty list.
                if(list.size()>0){   
                      bpmnSequenceExtend.setBpmnTaskButtonExtend(list);
                }
                
                
                //获取连接线的条件
                String conditionText = sequenceFlow.getConditionExpression();
                ExpressionFactory factory = new ExpressionFactoryImpl();
                SimpleContext context = new SimpleContext();
                
                HashMap<String,Object> variables = new HashMap<String,Object>();
                // This branch is reached only when isValidateTransition is true, so
                // bpmnTransitionId is always the flow id here.
                if (isValidateTransition) {
                  variables.put("bpmnTransitionId", sequenceFlow.getId());
                  
                } else {
                  variables.put("bpmnTransitionId", "");
                }
                
                // Flows without a condition expression are always kept, and conditional flows are
                // kept only when the condition holds for this ticket and user.
                boolean verifySequenceCondition = true;
                if(null != conditionText){
                    verifySequenceCondition = this.verifySequenceConditionInStartProInstance(conditionText, variables, factory, context, ticketId, userId);
                }
                
                if(verifySequenceCondition){   //判断连接线的条件是否成立
                    bpmnSequenceExtends.add(bpmnSequenceExtend);
                }
              }
            }
          }

        }
      }
    }

    pr.setResult(bpmnSequenceExtends);
    pr.setSuccess(true);

    return pr;
  }

  /**
   * 获取上一审批人
   * 
   * @param bpmnExecutionInfo
   * @return
   */
  @Override
  public ProcessResult<String> queryPrevTaskAssignee(BpmnExecutionInfo bpmnExecutionInfo) {
    String bpmnType = bpmnExecutionInfo.getBpmnType();
    String ticketId = bpmnExecutionInfo.getTicketId();
	String assignee = "";
	RepositoryServiceImpl repositoryService = 
			(RepositoryServiceImpl) processEngine.getRepositoryService();
	RuntimeService runtimeService = processEngine.getRuntimeService();
	HistoryService historyService = processEngine.getHistoryService();
	ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
	// All definitions in the category are searched, so an instance started under any deployed
	// version can be found.
	List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
	
	ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
	processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
	ProcessInstance processInstance = null;
	// The loop stops at the first definition that has a running instance with this business key.
	for (ProcessDefinition processDefinition : processDefinitions) {
		processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
		if(processInstance == null){
			continue;
		}
		
		//获取当前流程已完成的历史任务，按结束时间倒序
		List<HistoricTaskInstance> hiTaskList = historyService.createHistoricTaskInstanceQuery()
				.processInstanceId(processInstance.getId()).orderByHistoricTaskInstanceEndTime().finished().desc().list();
		
		// The assignee of the most recently finished task is taken as the previous approver.
		if(hiTaskList.size() > 0){
			assignee = hiTaskList.get(0).getAssignee();
			break;
		}
		
		//如果当前发起人是上一节点审批人
		if(hiTaskList.size() == 0){
			HistoricProcessInstance singleResult = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstance.getId()).singleResult();
			assignee = singleResult.getStartUserId();
			break;
		}
	}
	
	ProcessResult<String> pr = new ProcessResult<String>();
    
    pr.setResult(assignee);
    
    // Success is false when no running instance was found, because the assignee then stays empty.
    if(!"".equals(assignee)){
      pr.setSuccess(true);
    } else{
      pr.setSuccess(false);
    }
    return pr;
  }

  /**
   * 查询审批或取消申请按钮默认处理人或自定义处理人
   */
  @Override
  public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String taskId, String ticketId, String userId) {
      ProcessResult<List<String>> result = new ProcessResult<List<String>>();
      
      TaskService taskService = processEngine.getTaskService();
      Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
      
      String processDefinitionId = "";
      String taskDefinitionKey = "";
      String processInstanceId = "";
      String queryTaskId = taskId;
      // When the task is no longer active, its data is read from history instead.
      if (null == task) {
        HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(queryTaskId).singleResult();
        queryTaskId = singleResult.getId();
        processDefinitionId = singleResult.getProcessDefinitionId();
        taskDefinitionKey = singleResult.getTaskDefinitionKey();
        processInstanceId = singleResult.getProcessInstanceId();
      }
      if (null != task) {
        queryTaskId = task.getId();
        processDefinitionId = task.getProcessDefinitionId();
        taskDefinitionKey = task.getTaskDefinitionKey();
        processInstanceId = task.getProcessInstanceId();
      }
      
      BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
      bpmnTaskButtonExtend.setProcDefId(processDefinitionId);
      bpmnTaskButtonExtend.setButtonKey(buttonKey);
      bpmnTaskButtonExtend.setTaskKey(taskDefinitionKey);
      
      BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
      
      String processorStr = taskButtonExtend.getButtonProcessor();

      String processor = "";
      String processorExp = "";
      try {
        //阅办按钮特殊判断
        if ((taskButtonExtend.getButtonKey().equals("hqbpmn_reading") || taskButtonExtend.getButtonKey().equals("hqbpmn_tranformReading"))
            && taskButtonExtend.getLunchType() != null && taskButtonExtend.getLunchType() == 1) {
          List<BpmnReading> selectRuReadingTasksByTaskId = bpmnReadingDao.selectRuReadingTasksByTaskId(queryTaskId);
          if (null != selectRuReadingTasksByTaskId && selectRuReadingTasksByTaskId.size() > 0) {
            userId = selectRuReadingTasksByTaskId.get(0).getLunchUser();
          }
        }
        
        // The button processor is stored as JSON. A parse failure is caught below and reported as
        // success false.
        JSONObject jsonObject = JSONObject.fromObject(processorStr);
        
        // A missing processor or processorExp key leaves that value as an empty string.
        if (null != jsonObject.get("processor")) {
          processor += jsonObject.get("processor");
        }
        if (null != jsonObject.get("processorExp")) {
          processorExp += jsonObject.get("processorExp");
        }
        
        String users = candidateUsersService.getCandidateUserByProcessor(processor, processorExp, processInstanceId,
            userId, queryTaskId, taskDefinitionKey, ticketId, false);
        // The comma-separated user string is returned as a list.
        result.setResult(StringUtil.strToList(users, ","));
        result.setSuccess(true);
      } catch (Exception e) {
        e.printStackTrace();
        result.setSuccess(false);
      }
      
      return result;
  }
}
