package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
	
	@Autowired
    protected ProcessEngine processEngine;
	@Autowired
	BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
  	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;
  	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	

	//根据节点KEY 查询出线配置内容
	@Override
	public ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId, String bpmnType) {
		ProcessResult<List<BpmnProcess>> pr = new ProcessResult<List<BpmnProcess>>();
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        //根据模板过滤流程定义
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count()<1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
        
        ProcessDefinition processDefinition = processDefinitionQueryByCategory.singleResult();
        ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(processDefinition.getId());
		
		ActivityImpl findActivity = processDefinitionEntity.findActivity(nodeId);
		
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
		
		List<BpmnProcess> bpmnProcessList = new ArrayList<BpmnProcess>();
		BpmnProcess bpmnProcess = null;
		
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
		bpmnTaskExtend.setProcessDefinitionId(processDefinitionEntity.getId());
		bpmnTaskExtend.setTaskKey(nodeId);
		bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
		for (PvmTransition pvmTransition : outgoingTransitions) {
			Map<String,String> param = new HashMap<String,String>();
			bpmnProcess = new BpmnProcess();
			
			bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
			bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
			bpmnProcess.setId(pvmTransition.getId());
			bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));
			bpmnProcess.setConnectionFreedomNode(bpmnTaskExtend.isToBeFreedomNode());//判断目标节点是不是自由节点
			if (pvmTransition.getDestination().getId().startsWith("end")) {//代表下一个节点是结束节点
				bpmnProcess.setConnectionEndEvent(true);
			}
			bpmnProcess.setType(9);
			
			//设置流程顺序实体
			
			param.put("sequenceKey", pvmTransition.getId());
			param.put("processDefinitionId", processDefinitionEntity.getId());
			List<BpmnSequenceExtend> bpmnSequenceExtendlist = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(param);
			if (bpmnSequenceExtendlist!=null && bpmnSequenceExtendlist.size()>0) {
				String sequenceSortNumber = bpmnSequenceExtendlist.get(0).getSequenceSortNumber();
				if (!StringUtils.isBlank(sequenceSortNumber)) {
					bpmnProcess.setOrderNo(sequenceSortNumber);
				}
				
			}
			bpmnProcessList.add(bpmnProcess);
		}
		pr.setResult(bpmnProcessList);
		pr.setSuccess(true);
		return pr;
	}

	//按流程类型查找流程定义，启动流程实例并跳转到目标节点
	@Override
	public ProcessResult<String> createBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo) throws BpmnException {
		
		RepositoryServiceImpl repositoryService=(RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		if (processDefinitionQueryByCategory.count()==0) {
			processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
			bpmnExecutionInfo.setUserId("hqWorkFlowAdmin01");
		}
        //根据模板过滤流程定义
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQueryByCategory, bpmnTemplateDefDao);
        ProcessResult<String> pr = null;
        if (processDefinitionQueryByCategory.count()>0) {
        	ProcessDefinition processDefinition = processDefinitionQueryByCategory.singleResult();
            pr = startProcessInstanceToDestinationTaskKey(bpmnExecutionInfo, processDefinition.getId());
		}else {
			pr = new ProcessResult<String>();
			pr.setCode("BPM_0001");
			pr.setMessage("当前用户无权限开启工作流 ");
			pr.setSuccess(false);
		}
		 
		return pr;
	}
	
	private ProcessResult<String> startProcessInstanceToDestinationTaskKey(BpmnExecutionInfo bpmnExecutionInfo,String processDefinitionId) throws BpmnException {
		
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
	
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		
		IdentityService identityService = processEngine.getIdentityService();
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		
        TaskService taskService = processEngine.getTaskService();

        TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
        ProcessDefinitionEntity processDefinitionEntity =  (ProcessDefinitionEntity) ((RepositoryServiceImpl) (RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, bpmnExecutionInfo.getTicketId(), param);
	        if (null != processInstance) {
	        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
	        for (Task task : taskList) {
	        	if ("".equals(bpmnExecutionInfo.getDestinationKey()) || null == bpmnExecutionInfo.getDestinationKey()) {//判断目标节点是否存在
	        		taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
	        	}else {
	        		if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {//判断是否是开始节点
		        		
		    			taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
		    			
		        		ActivityImpl currentActivity =  processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
		        		ActivityImpl destinationActivity =  processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
		        		
		        		CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
		                commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity,param,currentActivity,"completed"));
		                //修改开始节点时间
		                Map<String, Object> paramMap = new HashMap<String, Object>();
		                paramMap.put("taskId", task.getId());
		                paramMap.put("endTime", new Date());
		                bpmnActHiProcinstDao.updateHiActVirtualNodeByTaskId(paramMap);		          
		                //local 设置参数
		                Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
		                taskService.setVariablesLocal(currentTask.getId(), param);
		                if (param.get("bpmnCandidateUsers")!=null) {
		                	String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
		                	String[] userSplit = bpmnCandidateUsers.split(",");
		                	if (userSplit!=null && userSplit.length>0) {
		                		for (String userId : userSplit) {
		                			taskService.addCandidateUser(currentTask.getId(),userId);
		                		}
		                	}
						}
		                if (param.get("bpmnCandidateGroups")!=null) {
		                	String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
		                	String[] groupSplit = bpmnCandidateGroups.split(",");
		                	if (groupSplit!=null && groupSplit.length>0) {
		                		for (String groupId : groupSplit) {
		                			taskService.addCandidateGroup(currentTask.getId(), groupId);
		                		}
		                	}
						}
		                taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
		                taskService.removeVariable(currentTask.getId(), "bpmnCandidateGroups");
		                
		                //需要判断流程实例是否为空
        	            ProcessInstanceQuery isFinishProcInst = runtimeService.createProcessInstanceQuery()
				                .processInstanceId(processInstance.getProcessInstanceId());
        	            
				        if(isFinishProcInst.count() == 0){
				        	 //如果流程实例没有就判断流程结束了该流程
				        	ExecutionEntity exe = (ExecutionEntity) processInstance;
				            List<TaskEntity> taskListE=exe.getTasks();
				            if(taskListE.size()==0){
				            	pr.setMessage("发起流程后就结束了该流程！");
				                pr.setSuccess(true);
				                return pr;
				            }
				        }
					}
	        	}
	        	
	        	pr.setMessage("流程实例发布成功");
	            pr.setSuccess(true);
			}
		}else {
			pr.setMessage("流程实例发布失败");
			pr.setCode("BPM_00010");
			pr.setSuccess(false);
		}
	
		return pr;
	}
	
	
}
