/*
 * Helper routines around the Activiti engine: they narrow a process-definition query to the
 * template version that should be instantiated, pair a business key with its running instance,
 * inspect the BPMN model for start events and sequential multi-instance nodes, and decide whether
 * a process category runs in full or simple mode. Other routines evaluate custom business
 * conditions named in gateway expressions, check whether a user may act on a user task, and read
 * node names from the stored template JSON. The JSON routines share one flow: look up the
 * deployment's template through WfBeanFactory, decode its bytes as GBK, then read the "nodes" and
 * "lines" objects. The class has no fields, so calls share no state.
 */
package com.hq.bpmn.common.util;

import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.IHighTemplateAnalysisDao;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.service.BusinessCustomConditionService;
import com.hq.bpmn.h2.dao.BpmnTemplateDefDaoH2;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.identity.NativeUserQuery;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.apache.commons.lang3.StringUtils;

public class ActivitiHelper {
	/**
	 *该方法用来实现流程模板的版本问题，包含了SIMPLE（简版)的简单流程以及FULL（ 全版)两种类型的流程需要解决流程定义查询的问题
	 * @param bpmnType
	 * @param processDefinitionQuery
	 * @param bpmnTemplateDefDao
	 * @return
	 */
	public  ProcessDefinitionQuery filterProcessDefinitionQuery(String bpmnType,
			ProcessDefinitionQuery processDefinitionQuery,BpmnTemplateDefDao bpmnTemplateDefDao) {
		
		
		//保存用户指定的流程模板的参数
		Map<String, Object> sqlParam=new HashMap<String, Object>();
		sqlParam.put("category", bpmnType);
		// Every template row of the category is loaded so that the choice below can see all
		// version states at once; with no rows the query comes back without a deployment filter.
		List<BpmnTemplateDef> bpmnTemplateDefs = bpmnTemplateDefDao.selectTemplateDefByCategoryAndState(sqlParam);
		
		//首先拿到这个流程类型下所有的VERSION_STATE_,也就是拿到这个流程下的版本状态信息  ,这里最主要是为了判断这个类型下是否有VERSION_STATE_=1 的，如果有则后期的流程实例只能取这个VERSION_STATE_=1的版本；
		List<Integer> versionStateList = new ArrayList<Integer>();
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			versionStateList.add(bpmnTemplateDef.getVersionState());
		}	
		
		//从流程模板定义表中将所有VERSION_STATE_=0的流程状态版本信息的VERSION_提炼出来专门存放在一个List里面；
		List<Integer> versionList = new ArrayList<Integer>();
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			if(bpmnTemplateDef.getVersionState() == 0){
				versionList.add(bpmnTemplateDef.getVersion());
			}
		}	
		
		//遍历所有的类型相同的流程模板，在其中选出我们需要参与实例化的流程模板
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			//如果VERSION_STATE_=1 则直接拿出来流程信息
			if(bpmnTemplateDef.getVersionState() ==1){
				// State 1 wins outright: the first such row fixes the deployment and ends the
				// search.
				processDefinitionQuery.deploymentId(bpmnTemplateDef.getDeploymentId());
				break;
			}else if(bpmnTemplateDef.getVersionState()==0){
				//如果VERSION_STATE_=0，则在此基础上判断这个是否有VERSION_STATE_=1的，如果有则直接下一次循环；
				if(versionStateList.contains(1)){
					continue;
				}else{
					// versionList is never empty here, because the current row itself has state 0,
					// so Collections.max cannot fail. Example: state-0 versions 3 and 5 with no
					// state 1 give maxVersion 5, and only the version-5 row sets the deployment.
					int maxVersion  = Collections.max(versionList);
					//如果该流程的版本号与存放VERSION_STATE_=0的VERISON_集合的最大值相同，则将其放入到流程定义查询里面，其他的则直接跳过；
					if(bpmnTemplateDef.getVersion()==maxVersion){
						processDefinitionQuery.deploymentId(bpmnTemplateDef.getDeploymentId());
						break;
					}
				}
			}else if(bpmnTemplateDef.getVersionState()==2){
				//流程为历史版本不参与查询，但是如果是全是历史版本的情况下则进行查询这个版本；
				if(versionStateList.contains(0) || versionStateList.contains(1)){
					continue;
				}else{
					// Reached only when every row is historic (state 2); the query is then
					// restricted to suspended definitions instead of a deployment, and the loop
					// does not break.
					processDefinitionQuery.suspended();
				}
			}
		}
		
		// The query passed in is changed in place and handed back, so callers can chain further
		// filters before listing.
		return processDefinitionQuery;
	}

	/**
	 * With a template row the query is pinned to its deployment; with null it falls back to the
	 * latest version.
	 */
	public  ProcessDefinitionQuery filterProcessDefinitionQuery(
			ProcessDefinitionQuery processDefinitionQuery, BpmnTemplateDef bpmnTemplateDef) {
		//实现按照流程模板定义ID进行流程定义查询操作，如果有则从模板当中取部署ID，如果没有则从流程定义中取最新的版本;
		if(bpmnTemplateDef == null) {
			processDefinitionQuery.latestVersion();
		}else {
			processDefinitionQuery.deploymentId(bpmnTemplateDef.getDeploymentId());
		}
		return processDefinitionQuery;
	}

	/**
	 * 获取当前流程应实例化的工作流实例定义，以及正在运行中的工作流实例
	 * @param processEngine
	 * @param bpmnType
	 * @param ticketId
	 * @return
	 */
	public  Object[] queryDefinitionAndInstance(ProcessEngine processEngine,String bpmnType,String ticketId) {
		// Slot 0 holds the matched ProcessDefinition and slot 1 the running ProcessInstance; both
		// stay null when no definition of the category has exactly one instance for the business
		// key.
		Object[] result = new Object[2];
		RepositoryService repositoryService = processEngine.getRepositoryService();	
		// 取得该实例的流程实例定义
		List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType).list();
		// 取得该实例正在运行中的工作流实例
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ProcessInstanceQuery processInstancerQuery = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(ticketId);
		for (ProcessDefinition processDefinition : processDefinitions) {
			processInstancerQuery.processDefinitionId(processDefinition.getId());
			// count() must be exactly one, so a definition with no instance, or with several under
			// the same key, is passed over, which keeps singleResult() from meeting more than one
			// row.
			if(null != processInstancerQuery && processInstancerQuery.count() == 1){
				result[0] = processDefinition;
				result[1] = processInstancerQuery.singleResult();
				break;
			}
		}
		return result;
	}
	/**
	 * 根据流程定义ID查询开始节点
	 * 
	 * @param processDefinitionId 流程定义ID
	 * @return
	 */
	public  String findStartNode(String processDefinitionId) {
		// Uses the default engine rather than one passed in and reads only the first process of
		// the model; the first StartEvent met is returned, or null when there is none.
		ProcessEngine processEngine = ProcessEngines.getDefaultProcessEngine();
		BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);
		//获取process规则下的所有的流程元素
		org.activiti.bpmn.model.Process process=bpmnModel.getProcesses().get(0);
		Collection<FlowElement> flowElements=process.getFlowElements();
		for(FlowElement flowElement:flowElements){
			if(flowElement instanceof StartEvent){
				StartEvent startEvent=(StartEvent)flowElement;
				return startEvent.getId();
			}
        }
		return null;
	}

	/**
	 * @param processDefinitionId 流程定义ID
	 * @param key 节点的id
	 * @return
	 */
	public boolean findIsSequentialByKey(String processDefinitionId, String key) {
		// Only top-level elements of the first process are searched, so nodes nested inside a
		// subprocess are never matched.
		ProcessEngine processEngine = ProcessEngines.getDefaultProcessEngine();
		BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinitionId);
		//获取process规则下的所有的流程元素
		org.activiti.bpmn.model.Process process=bpmnModel.getProcesses().get(0);
		Collection<FlowElement> flowElements=process.getFlowElements();
		for(FlowElement flowElement:flowElements){
			if(flowElement instanceof UserTask && key.equals(flowElement.getId())){
				UserTask userTask=(UserTask)flowElement;
				MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
				// True only for a multi-instance node marked sequential; no loop, a parallel loop
				// or an unknown key all give false.
				return loopCharacteristics != null && loopCharacteristics.isSequential();
			}else if(flowElement instanceof SubProcess && key.equals(flowElement.getId())){
				SubProcess subProcess=(SubProcess)flowElement;
				MultiInstanceLoopCharacteristics loopCharacteristics = subProcess.getLoopCharacteristics();
				return loopCharacteristics != null && loopCharacteristics.isSequential();
			}
        }
		return false;
	}
		
	/**
	 * @param size  每个子集合的最大元素个数
	 * @param sourceCollection  被拆分的集合
	 * @param targetCollection   拆分后得到的结果
	 */
	public <T> void setCollectionCapacitySet(int size, Vector<T> sourceCollection,
			List<List<T>> targetCollection) {
		// The Vector is copied into a list that the chunks are cut from; chunks are appended to
		// targetCollection, which is not cleared first.
		List<T> sourceCollection1=new ArrayList<T>(sourceCollection);
		//判断是否能够整除，能够则返回正好的，不能够则按照size余下的数量+1来进行返回
		int resultNo=(sourceCollection.size()%size)==0?(sourceCollection1.size()/size):(sourceCollection1.size()/size+1);
		if(resultNo==1){
			// A single chunk is the whole copy, added as it is.
			targetCollection.add(sourceCollection1);
		}else{
			for(int i=0;i<resultNo;i++){
				List<T> collectionTemp=new ArrayList<T>();
				for(int j=i*size;j<((i+1)*size);j++){
					collectionTemp.add(sourceCollection1.get(j));
					// Ends the last, shorter chunk at the final element: with 7 items and size 3
					// the third chunk takes index 6 only.
					if(j==sourceCollection1.size()-1){
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}
	
	/**
	 * 判断当前应该走批量全版还是简版的方法
	 * 
	 * @param bpmnTemplateDefDao
	 * @param bpmnType 流程实例的类型
	 * @return
	 */
	public  int templateSimpleOrFull(BpmnTemplateDefDao bpmnTemplateDefDao,String bpmnType) {
		// 批量类型固定为2，表示按流程类型的配置来决定走全版还是简版 ;
		int batchType = 2;
		
		// batchType等于0，表示走全版的流程，1表示走简版的流程 ;
		if (batchType == 0) {
			System.out.println("hqbpmn.jar ---> 纯全版!");
			return 0;
		} else if (batchType == 1) {
			System.out.println("hqbpmn.jar ---> 纯简版!");
			return 1;
		} else if (batchType == 2) {
			// The category's own BATCH_TYPE_ setting decides, 0 meaning full and 1 simple; a null
			// or blank value falls back to the global default.
			String batchTypeStr = bpmnTemplateDefDao.queryBatchTypeByCategory(bpmnType);
			// BATCH_TYPE_为'0'表示这种类型的流程走全版，为'1'表示走简版；
			if (batchTypeStr != null && StringUtils.isNotEmpty(batchTypeStr.trim())) {
				// A non-numeric value makes Integer.parseInt throw NumberFormatException out of
				// this method; any number other than 0 or 1 is logged and returned unchanged, so
				// callers can receive values beyond 0 and 1.
				batchType = Integer.parseInt(batchTypeStr.trim());
				if (batchType == 0) {
					System.out.println("Full type, bpmnType is " + bpmnType);
					return 0;
				} else if (batchType == 1) {
					System.out.println("Simple type, bpmnType is " + bpmnType);
					return 1;
				} else {
					System.out.println("流程类型为：" + bpmnType + ",对应的表act_re_procdef中字段batch_type_的值为： " + batchType
							+ ",是错误的！");
					return batchType;
				}
			} else {
				// 未配置时取默认的批量类型 ;
				int defaultBatchType = bpmnTemplateDefDao.queryDefaultBatchType();
				// 0 表示全版流程，1 表示简版流程 ;
				if (defaultBatchType == 0) {
					System.out.println("default Full type , bpmnType is " + bpmnType);
					return 0;
				} else if (defaultBatchType == 1) {
					System.out.println("default Simple type , bpmnType is " + bpmnType);
					return 1;
				} else {
					System.out.println("表act_hq_config中key为default_version_mode_的值为： " + defaultBatchType + ",是错误的！");
					return defaultBatchType;
				}
			}
		} else {
			System.out.println(
					"hqbpmn.jar ---> 发布错误 ,jar包中BpmnProcessConstant.WORKFLOW_TEMPLATE_BATCH_TYPE值为："+batchType+" ！");
			return batchType;
		}
	}
	
	/**
	 * 执行条件表达式中引用的业务系统自定义条件服务，并按条件变量名称保存其结果
	 * 
	 * @param conditionText 条件表达式
	 * @param result 条件变量名称与对应结果的集合
	 * @param ticketIds 业务单据ID列表
	 * @return 条件变量名称
	 */
	public static String getBusinessCustomConditionResult(String conditionText, Map<String, Map<String, Boolean>> result,
			List<String> ticketIds) {
		//条件变量名称    
		String customConditionVar = "";
		// Holds only the latest service answer; what callers see is what lands in result.
		Map<String, Boolean> ticketIdsResult =  new HashMap<String, Boolean>();
		// Splits on the words and/or with a space on each side, so operators such as && do not
		// split. Example: "businessCustomCondition_checkA == true and amount > 5" gives two parts,
		// and only the first names a bean, checkA.
		String[] expressText = conditionText.split(" and | or ");
		//找出条件中的业务系统自定义条件变量和值,如下格式 :  businessCustomCondition_beanId
		for(int i=0;i<expressText.length;i++){
			if(!"".equals(expressText[i].trim())){
				String express = expressText[i].trim();
				//判断表达式中是否含有业务系统自定义的条件变量
				if(express.contains("businessCustomCondition_")){
					int varLength = "businessCustomCondition_".length();
					// The bean id is the trimmed text between the marker and "=="; a part that
					// carries the marker but has no "==" after it makes substring throw.
					String beanId = express.substring(express.indexOf("businessCustomCondition_")+varLength,express.indexOf("==")).trim();
					customConditionVar = "businessCustomCondition_" + beanId ;
					// A variable already stored in result is not evaluated again when the same map
					// is passed back.
					if(!result.containsKey(customConditionVar)){
						//根据beanId从容器中获取业务系统的自定义条件服务的实现的服务
						BusinessCustomConditionService businessCustomConditionService = null;
						//这里使用try catch扑捉，防止因为没有注册而无法获取bean异常
						try {
							// A missing bean, or one that does not implement the service, is
							// logged rather than thrown, leaving the service null and the variable
							// unstored.
							businessCustomConditionService = (BusinessCustomConditionService) WfBeanFactory.getBean(beanId);
						} catch (Exception e) {
							String message = e.getMessage();
							System.out.println("业务系统注册beanId ： "+beanId+" 没有实现业务自定义条件服务（BusinessCustomConditionService）！异常信息为："+message);
						}
								
						if(businessCustomConditionService !=null ){
							try {
								// Cleared before the call so that a failing service cannot leave
								// an earlier service's map to be stored under this variable.
								ticketIdsResult = null;
								//执行业务系统的操作
								ticketIdsResult = businessCustomConditionService.conditionMethod(ticketIds);
							} catch (Exception e) {
								String message = e.getMessage();
								System.out.println("执行业务系统自定义条件服务的实现发生异常，请检查beanId ： "+beanId+" 对应的实现类！异常信息为："+message);
							}
							// Null or empty answers are logged and not stored, so the variable
							// name is still returned but has no entry in result.
							if(ticketIdsResult != null && !ticketIdsResult.isEmpty()){
								// 在 Map 中保存条件变量名称和对应的结果
								result.put(customConditionVar, ticketIdsResult);
							}else{
								System.out.println("业务系统自定义条件服务实现类返回结果为：null，请检查beanId ： "+beanId+" 对应的实现类！");
							}
						}
					}	
				}
			}
		}		
		
		// Returns the last custom variable met, or an empty string when the expression names none.
		return customConditionVar;
	}
	/**
	 * 根据流程定义对象与用户任务的Key，判定当前登录的用户是否有权限来执行这个任务，ture为有权限，false是没有权限
	 * @param processEngine
	 * @param pde 流程定义
	 * @param taskDefKey  任务key
	 * @param userId 用户ID
	 * @param bpmnTaskExtendDao
	 * @param candidateUsersService
	 * @return
	 */
	public  static boolean VerifyUserTaskIdentityLink(ProcessEngine processEngine, ProcessDefinitionEntity pde,String taskDefKey,
			String userId,BpmnTaskExtendDao bpmnTaskExtendDao,CandidateUsersService candidateUsersService) {
		List<String> groupIds = new ArrayList<String>();
		boolean result = false;
		//判断我现在的用户是否属于这个流程当中的参与者的组当中；
		ActivityImpl findActivity = pde.findActivity(taskDefKey);
		// The task key must name an activity that carries a taskDefinition property; otherwise a
		// null reaches the next calls and throws NullPointerException.
		TaskDefinition td= (TaskDefinition) findActivity.getProperty("taskDefinition");
		Set<Expression> candidateGroupIdExpressions =td.getCandidateGroupIdExpressions();
		if(candidateGroupIdExpressions != null && !candidateGroupIdExpressions.isEmpty()){
			for(Expression expression : candidateGroupIdExpressions){
				// The raw expression text is used as the group id, without evaluating it.
				groupIds.add(expression.getExpressionText());
			}
		}
		if(!groupIds.isEmpty()){
			StringBuilder groupIdIn = new StringBuilder();
			for(int i=0;i<groupIds.size();i++){
				if(i>0){
					groupIdIn.append(",");
				}
				// One placeholder per group keeps the ids out of the SQL text: two groups give IN
				// (#{groupId0},#{groupId1}), each bound below under the same index.
				groupIdIn.append("#{groupId").append(i).append("}");
			}
			
			//动态查询自己所在的组ID
			String sql="SELECT "
						+ "count(idm.user_id_) "
					+ "FROM ACT_ID_MEMBERSHIP IDM "
					+ "WHERE IDM.GROUP_ID_ IN (" +groupIdIn+ ") "
					+"AND IDM.USER_ID_ = #{userId}";
			NativeUserQuery nativeUserQuery = processEngine.getIdentityService().createNativeUserQuery()
					.parameter("sql", sql)
					.parameter("userId", userId);
			for(int i=0;i<groupIds.size();i++){
				nativeUserQuery.parameter("groupId"+i, groupIds.get(i));
			}
			// Any membership row in a candidate group grants access; with no candidate groups this
			// step is skipped.
			long count = nativeUserQuery.count();
			if(count>0){
				result = true;
			}
		}
		if(!result){
			//判断当前的用户能否执行这条操作
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("processDefinitionId", pde.getId());
			map.put("taskKey", taskDefKey);
			// Fallback to the task's configured processor: the extension row for this definition
			// and task key must exist, or the next line throws NullPointerException.
			BpmnTaskExtend bpmnTaskExtend =bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
			//这里有个假想的前提，就是如果出现开始节点就是UserTask(一般的业务流程节点),而且参与者设置的是根据业务进行设置的那就会出现问题；因为无法获取到businessKey；
			List<String> candidateUserIds = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),null,null,null,taskDefKey,null);
			if(candidateUserIds != null && !candidateUserIds.isEmpty()){
				// When no candidates are resolved, result stays false.
				result = candidateUserIds.contains(userId);
			}
		}
		return result;
	}
	
	
	/**
	 *该方法用来实现流程模板的版本问题，包含了SIMPLE（简版)的简单流程以及FULL（ 全版)两种类型的流程需要解决流程定义查询的问题
	 * @param bpmnType 流程类型
	 * @param processDefinitionQuery 流程定义查询面
	 * @param bpmnTemplateDaoH2 版本定义接口
	 * @return 流程定义查询面
	 */
	public  ProcessDefinitionQuery filterProcessDefinitionQuery(String bpmnType,
			ProcessDefinitionQuery processDefinitionQuery,BpmnTemplateDefDaoH2 bpmnTemplateDaoH2) {
		
		
		//保存用户指定的流程模板的参数
		Map<String, Object> sqlParam=new HashMap<String, Object>();
		sqlParam.put("category", bpmnType);
		// Same selection as the overload that takes BpmnTemplateDefDao, only read through the H2
		// DAO: a state-1 row first, else the highest state-0 version, else suspended definitions
		// when every row is historic.
		List<BpmnTemplateDef> bpmnTemplateDefs = bpmnTemplateDaoH2.selectTemplateDefByCategoryAndState(sqlParam);
		
		//首先拿到这个流程类型下所有的VERSION_STATE_,也就是拿到这个流程下的版本状态信息  ,这里最主要是为了判断这个类型下是否有VERSION_STATE_=1 的，如果有则后期的流程实例只能取这个VERSION_STATE_=1的版本；
		List<Integer> versionStateList = new ArrayList<Integer>();
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			versionStateList.add(bpmnTemplateDef.getVersionState());
		}	
		
		//从流程模板定义表中将所有VERSION_STATE_=0的流程状态版本信息的VERSION_提炼出来专门存放在一个List里面；
		List<Integer> versionList = new ArrayList<Integer>();
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			if(bpmnTemplateDef.getVersionState() == 0){
				versionList.add(bpmnTemplateDef.getVersion());
			}
		}	
		
		//遍历所有的类型相同的流程模板，在其中选出我们需要参与实例化的流程模板
		for (BpmnTemplateDef bpmnTemplateDef : bpmnTemplateDefs) {
			//如果VERSION_STATE_=1 则直接拿出来流程信息
			if(bpmnTemplateDef.getVersionState() ==1){
				processDefinitionQuery.deploymentId(bpmnTemplateDef.getDeploymentId());
				break;
			}else if(bpmnTemplateDef.getVersionState()==0){
				//如果VERSION_STATE_=0，则在此基础上判断这个是否有VERSION_STATE_=1的，如果有则直接下一次循环；
				if(versionStateList.contains(1)){
					continue;
				}else{
					int maxVersion  = Collections.max(versionList);
					//如果该流程的版本号与存放VERSION_STATE_=0的VERISON_集合的最大值相同，则将其放入到流程定义查询里面，其他的则直接跳过；
					if(bpmnTemplateDef.getVersion()==maxVersion){
						processDefinitionQuery.deploymentId(bpmnTemplateDef.getDeploymentId());
						break;
					}
				}
			}else if(bpmnTemplateDef.getVersionState()==2){
				//流程为历史版本不参与查询，但是如果是全是历史版本的情况下则进行查询这个版本；
				if(versionStateList.contains(0) || versionStateList.contains(1)){
					continue;
				}else{
					processDefinitionQuery.suspended();
				}
			}
		}
		
		return processDefinitionQuery;
	}
	
	
	/**
	 * 获取流程发布节点的方法
	 * @param deploymentId 流程部署ID（唯一性） 
	 * @return actNames 为流程中节点中文名列表，actIds 为流程中节点英文ID列表
	 */
	public static Map<String, List<String>> selectNodeName(String deploymentId){
		Map<String, List<String>> mapNode = new HashMap<String,List<String>>();
		// The template service is fetched from WfBeanFactory by name on each call.
		BpmnTemplateDefService bpmnTemplateDefService = (BpmnTemplateDefService) WfBeanFactory.getBean("bpmnTemplateDefServiceImpl");
		ProcessResult<BpmnTemplateDef> selectTemplateDefBydeploymentId = bpmnTemplateDefService.selectTemplateDefBydeploymentId(deploymentId);
		String contentBytesStr = "";
		try {
			//获取部署模板的字节
			contentBytesStr =new String(selectTemplateDefBydeploymentId.getResult().getContentBytes(), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//转化成JSON对象
		JSONObject json = JSONObject.fromObject(contentBytesStr);
		//获取lines内容
		JSONObject lineContent = JSONObject.fromObject(json.get("lines"));
		//获取nodes内容
		JSONObject nodesContent = JSONObject.fromObject(json.get("nodes"));
		Set<String> lineSet = lineContent.keySet();
		Set<String> keySet = nodesContent.keySet();
		//获取开始节点
		String root = "";	
		// The loop does not stop at a match, so with several start-event keys the last one in
		// iteration order wins.
		for(String nodeId:keySet){
			if(nodeId.startsWith("startevent")){
				root = nodeId;
			}
		}
		//从开始节点起按连线获取所有节点
		List<String> nodeKeyList = new ArrayList<String>();
		nodeKeyList.add(root);
		List<String> nodeNameList = new ArrayList<String>();
		// sortNode appends only targets of lines, which is why root is added to the list by hand
		// first.
		sortNode(lineSet,lineContent,nodeKeyList,root);
		//循环获取节点对应的中文名
		for(String nodeKey:nodeKeyList){
			String nodeName = JSONObject.fromObject(nodesContent.getString(nodeKey)).getString("name");
			nodeNameList.add(nodeName);
		}
		// The start id is replaced only after its name was read, so the lookup above still used
		// the real key; actIds and actNames stay parallel, index for index.
		nodeKeyList.set(0, "startevent_userTask");
		mapNode.put("actNames",nodeNameList);
		mapNode.put("actIds",nodeKeyList);
		return mapNode;
	}
	

	
	/**
	 * 给任务加上发布节点名称的方法 
	 * @param insertTaskDataLog 需要加上流程节点名称 的ArrayList
	 */
	public static void addNodeNameAndDeploymentId(ArrayList<TaskAnalysisDomain> insertTaskDataLog) {
		// Each task is changed in place; the deployment id comes first because it selects the
		// template whose nodes supply the name.
		for(TaskAnalysisDomain task:insertTaskDataLog){
			//根据流程定义ID获取流程部署ID
			String deploymentId = selectDeploymentIdByDefId(task.getProcdefId());
			//填入流程部署ID
			task.setDeploymentId(deploymentId);
			//根据流程部署ID 获取节点中文名称
			BpmnTemplateDefService bpmnTemplateDefService = (BpmnTemplateDefService) WfBeanFactory.getBean("bpmnTemplateDefServiceImpl");
			ProcessResult<BpmnTemplateDef> selectTemplateDefBydeploymentId = bpmnTemplateDefService.selectTemplateDefBydeploymentId(deploymentId);
			String contentBytesStr = "";
			try {
				//获取部署模板的字节
				contentBytesStr =new String(selectTemplateDefBydeploymentId.getResult().getContentBytes(), "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			//转化成JSON对象
			JSONObject json = JSONObject.fromObject(contentBytesStr);
			//获取nodes内容
			JSONObject nodesContent = JSONObject.fromObject(json.get("nodes"));
			
			String nodeKey = task.getActId();
			// A start-event act id is swapped for the template's own start-event key, the last
			// such key when several exist.
			if(task.getActId().startsWith("startevent")){
				Set<String> keySet = nodesContent.keySet();
				for(String str:keySet){
					if(str.startsWith("startevent")){
						nodeKey = str;
					}
				}
			}
			// A node key missing from nodes makes getString throw, which stops the remaining tasks
			// as well.
			String nodeName = JSONObject.fromObject(nodesContent.getString(nodeKey)).getString("name");
			//填补节点名称
			task.setActName(nodeName);
		}
	}
	
	/**
	 * 根据流程定义ID获取流程部署ID的办法
	 * @param defineId  流程定义ID
	 */
	public static String selectDeploymentIdByDefId(String defineId) {
		IHighTemplateAnalysisDao iHighTemplateAnalysisDao =
				WfBeanFactory.getBean(IHighTemplateAnalysisDao.class);
		List<PipddeplyAnalyDomain> selectDeploymentIdByDefId = iHighTemplateAnalysisDao.selectDeploymentIdByDefId(defineId);
		// Only the first matching row is used; no row yields an empty string, which the caller
		// then stores as the deployment id.
		if(selectDeploymentIdByDefId.size()>0){
			return selectDeploymentIdByDefId.get(0).getDeploymentId();
		}else{
			return "";
		}
	}
	
	/**
	 * Builds one path through the lines: it seeds the list with the start event's line, then keeps
	 * appending the target of a line whose source is the last node added, returning once an
	 * endevent target is appended.
	 */
	private static void sortNodeByLine(Set<String> lineSet, List<String> nodeList, JSONObject lineContent) {
		for(String s:lineSet){
			JSONObject line = JSONObject.fromObject(lineContent.get(s));
			if(line.getString("from").startsWith("startevent")&&nodeList.size()==0){
				nodeList.add(line.getString("from"));
				nodeList.add(line.getString("to"));
				sortNodeByLine(lineSet, nodeList, lineContent);
			}else if(line.getString("from").startsWith("startevent")&&nodeList.size()>0){
				for(String s1:lineSet){
					JSONObject line1= JSONObject.fromObject(lineContent.get(s1));
					if(line1.getString("from").equals(nodeList.get(nodeList.size()-1))){
						if(line1.getString("to").startsWith("endevent")){
							nodeList.add(line1.getString("to"));
							return;
						}else{
							nodeList.add(line1.getString("to"));
							sortNodeByLine(lineSet, nodeList, lineContent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lists the graph from root: all unlisted direct targets of root are appended in id order,
	 * then each is expanded in turn. Example: start→b, start→a, a→c gives start, a, b, c. A target
	 * already in the list is not added again, so a line back to an earlier node does not loop.
	 */
	private static void sortNode(Set<String> lineSet, JSONObject lineContent, List<String> nodeIdList,
			String root) {
		List<String> toNodeList = new ArrayList<String>();
		for(String lineJson:lineSet){
			JSONObject line = JSONObject.fromObject(lineContent.get(lineJson));
			if(line.getString("from").equals(root)&&!nodeIdList.contains(line.getString("to"))){
				toNodeList.add(line.getString("to"));
			}
		}
		//按节点ID正序排序
		if(toNodeList!=null&&toNodeList.size()>1){
			// Ordering is plain String comparison, so node10 sorts before node2.
			Collections.sort(toNodeList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					String s1 = (String) o1;
					String s2 = (String) o2;
					return s1.compareTo(s2); 
				}
			});
		}
		nodeIdList.addAll(toNodeList);
		for(String root1:toNodeList){
			//递归处理下一级节点
			 sortNode(lineSet, lineContent, nodeIdList, root1);
		}
		
		
	}

}
