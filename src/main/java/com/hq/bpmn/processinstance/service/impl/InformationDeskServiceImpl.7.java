package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements
		InformationDeskService {

	// 获取Activiti流程引擎
	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnSequenceExtendDao bpmnSequenceExtendDao;

	@Autowired
	protected BpmnCustomButtonDao bpmnCustomButtonDao;
	
	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
	
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
	
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	protected CandidateUsersService candidateUsersService;
	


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
		List<String> groupIdList = (List<String>) CollectionUtils.collect(groupList, new Transformer() {  
			  public Object transform(Object arg0) {  
							Group g = (Group) arg0;
					   return g.getId(); }  
			   });
		
		if(groupIdList != null && groupIdList.size() > 0){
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
							ProcessDefinitionEntity pde = (ProcessDefinitionEntity)((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pd.getId());
							List<ActivityImpl> activities = pde.getActivities();
							//查询配置有用户或组的人工节点
							for (ActivityImpl activityImpl : activities) {
								// 判断节点是否为userTask
								if ("userTask".equals(activityImpl.getProperty("type")) && !"startevent_userTask".equals(activityImpl.getId())) {
									// 转型为具体的TaskDefinition
									TaskDefinition td = (TaskDefinition) activityImpl.getProperty("taskDefinition");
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
		
		String returnStr = "SELECT '' AS TICKETID FROM dual";
		if(pdList != null && pdList.size()>0){
			List<String> pdIdList = (List<String>) CollectionUtils.collect(pdList, new Transformer() {  
		        public Object transform(Object arg0) {  
		                ProcessDefinition pd = (ProcessDefinition) arg0;
		           return pd.getId(); }  
		       });
			String pdIdsIn = "";
			
			int length = pdIdList.size();
			
			for(int i=0;i<length;i++){
				if(i!=length-1){
					pdIdsIn+="'"+pdIdList.get(i)+"',";
				}else{
					pdIdsIn+="'"+pdIdList.get(i)+"'";
				}
			}
			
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

		List<ProcessDefinition> processDefinitions = processDefinitionQuery.list();
		if (processDefinitions.size() > 0) {
			ProcessDefinition processDefinition = processDefinitions.get(0);
			Map<String,String> param = new HashMap<String,String>();
			param.put("processDefinitionId", processDefinition.getId());
			param.put("bathCompleteVariable", bpmnBatchTransition);
			List<BpmnSequenceExtend> bpmnSequenceExtends = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(param);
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
}
