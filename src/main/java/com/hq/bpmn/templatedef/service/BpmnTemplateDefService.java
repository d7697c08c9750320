package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.TreeJson;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;

/**
 * 流程模板定义Service.
 */
public interface BpmnTemplateDefService {
	
	/**
	 * Query processform variable.
	 *
	 * @param name the name
	 * @return the list
	 */
	List<Map<String,String>> queryProcessFormInfo(String name);
	
	/**
	 * 用户组和用户.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnIdGroup>> queryBpmnIdUser();
	
	/**
	 * 查询所有流程模板.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnTemplateDef>> queryTemplateDef();
	
	/**
	 * 按条件查询.
	 *
	 * @param params the params
	 * @return the process result
	 */
	ProcessResult<List<BpmnTemplateDef>> queryTemplateDefByQueryCondition(Map<String,Object> params);
	
	/**
	 * 通过流程种类来查询流程信息（单个流程）.
	 *
	 * @param category the category
	 * @return the process result
	 */
	ProcessResult<List<BpmnTemplateDef>>  queryTemplateDefByCategory(String category);
	
	/**
	 * 根据类型查询参数值.
	 *
	 * @param type the type
	 * @return the process result
	 */
	ProcessResult<List<BpmnCode>> queryBpmnCodeByType(String type);
	
	/**
	 * 查询category的数量.
	 *
	 * @param category the category
	 * @return the process result
	 */
	ProcessResult<Integer>  queryTempCountByCategory(String category);
	
	/**
	 * Query template def by id.
	 *
	 * @param id the id
	 * @return the process result
	 */
	ProcessResult<BpmnTemplateDef> queryTemplateDefById(String id);
	
	/**
	 * 通过流程部署id查询流程模板.
	 *
	 * @param deploymentId 流程部署id
	 * @return the process result
	 */
	ProcessResult<BpmnTemplateDef> selectTemplateDefBydeploymentId(String deploymentId);
	
	/**
	 * 保存流程模板.
	 *
	 * @param id the id
	 * @param xml the xml
	 * @return the process result
	 */
	ProcessResult<String> saveTemplateDef(String id, String xml);
	
	/**
	 * 通过id删除流程.
	 *
	 * @param id the id
	 * @return the process result
	 */
	ProcessResult<String> deleteTemplateDefById(String id);
	
	/**
	 *  删除流程.
	 *  级联删除的流程种类
	 * @param category the category
	 * @return the process result
	 * @throws BpmnException the bpmn exception
	 */
	ProcessResult<String> deleteTemplateDefByCategory(String category) throws BpmnException;
	
	/**
	 * 修改版本状态.
	 *
	 * @param id the id
	 * @param state the state
	 * @return the process result
	 */
	ProcessResult<String> modifyVersionStateById(String id,int state);
	
	/**
	 * 删除流程种类后种类后的一些验证：种类底下是否还有流程模板 以及种类底下是否还有子种类.
	 *
	 * @param category the category
	 * @return the process result
	 */
	ProcessResult<List<BpmnTempCategory>> deleteCategoryValidateByCategory(String category);
	
	/**
	 * 发布流程模板.
	 *
	 * @param id the id
	 * @param name the name
	 * @return the process result
	 * @throws BpmnException the bpmn exception
	 */
	ProcessResult<String> deployProcessModel(String id, String name) throws BpmnException;
	
	/**
	 * queryBpmnIdUserByName 根据用户名模糊查询用户.
	 *
	 * @param name 根据人员姓名和账号进行查询
	 * @return the process result
	 */
	ProcessResult<List<BpmnIdUser>> queryBpmnIdUserByName(String name);
	
	/**
	 * 查询所有的用户组.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnIdGroup>> queryBpmnIdGroup();
	
	/**
	 * 获取全部的自定义按钮.
	 *
	 * @param params 查询参数
	 * @return the custom button
	 */
	ProcessResult<List<BpmnCode>> getCustomButton(Map<String, Object> params);
	
	/**
	 * Gets the process ids.
	 *
	 * @return the process ids
	 */
	ProcessResult<List<Map<String, Object>>> getProcessIds();
	
	/**
	 * 保存流程模板.
	 *
	 * @param id the id
	 * @param xml the xml
	 * @param remark the remark
	 * @return the process result
	 */
	ProcessResult<String> saveTemplateDef(String id, String xml,String remark);
	
	/**
	 * 保存流程模板.
	 *
	 * @param id the id
	 * @param xml the xml
	 * @param deployState the deploy state
	 * @param canvasWidth the canvas width
	 * @param canvasHeight the canvas height
	 * @param appId the app id
	 * @return the process result
	 */
	ProcessResult<String> saveTemplateDef(String id,String xml,String deployState, String canvasWidth,String canvasHeight, String appId);
	
	/**
	 * 通过用户和组 获取用户列表.
	 *
	 * @param userId 用户id
	 * @param groupId 组id
	 * @return the process result
	 */
	ProcessResult<List<String>> queryBpmnUserByUserAndGroup(String userId,String groupId);
	
	/**
	 * 查询节点的候选人列表.
	 *
	 * @param bpmnType the bpmn type
	 * @param ticketId the ticket id
	 * @return the process result
	 */
	ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String bpmnType,String ticketId);
	
	/**
	 * 流程xml字符串转换为流程model模型.
	 *
	 * @param xml the xml
	 * @return the BPMN model
	 * @throws BpmnException the bpmn exception
	 */
	BpmnModel transformTemplateDefStrToBpmnModel(String xml) throws BpmnException;
	
	/**
	 * 流程model模型转换为xml字符串.
	 *
	 * @param bpmnModel the bpmn model
	 * @return the string
	 * @throws BpmnException the bpmn exception
	 */
	String transformTemplateDefBpmnModelToStr(BpmnModel bpmnModel) throws BpmnException;
	
	/**
	 * 通过用户组类型查询所有用户组信息.
	 *
	 * @param typeId the type id
	 * @return the process result
	 */
	ProcessResult<List<BpmnIdGroup>> queryBpmnGroupByType(String typeId);
	
	/**
	 * 查询表单变量和表单.
	 *
	 * @param proDefId the process definition id
	 * @return the process result
	 */
	ProcessResult<List<Map<String, String>>> queryVariableAndFormInfoByProDefId(String proDefId);
	
	/**
	 * 通过流程定义的id列表来查询所有流程参数键值对.
	 *
	 * @param processIds the process ids
	 * @return the list
	 */
	List<BpmnVariable> queryProcessVariableByProcessIds(String processIds);
	
	/**
	 * 流程校检.
	 *
	 * @param templateModel the template model
	 * @param record the record
	 * @return true, if successful
	 */
	boolean validateProcessorExpression(String templateModel,String record);
	
	/**
	 * 根据类型查询流程节点的候选人.
	 *
	 * @param typeId the type id
	 * @return the process result
	 */
	ProcessResult<Map<String,List<String>>> queryNodecandidateUsersByType(String typeId);
	
	/**
	 * 根据类型查询所有节点信息.
	 *
	 * @param type the type
	 * @param mode the mode
	 * @return the process result
	 */
	ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String type, int mode);
	
	/**
	 * 查询流程对应节点可以使用的自定义按钮.
	 *
	 * @param taskKey the task key
	 * @param bpmnType the bpmn type
	 * @return the process result
	 */
	ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String taskKey, String bpmnType);
	
	/**
	 * 递归查询.
	 *
	 * @param type the type
	 * @return the process result
	 */
	ProcessResult<List<BpmnTask>> queryAllNodeInfoByType_recursive(String type);
	
	/**
	 * Query bpmn user.
	 *
	 * @return the list
	 */
	List<TreeJson> selectBpmnUserAndMembershipTree();
	
	/**
	 * 根据用户id 查询该用户可以监控的节点信息.
	 *
	 * @param userId the user id
	 * @param bpmnType the bpmn type
	 * @param ticketId the ticket id
	 * @return the process result
	 */
	ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType,
			String ticketId);
	
	/**
	 * Query bpmn id group by name.
	 *
	 * @param name the name
	 * @param type the type
	 * @return the process result
	 */
	ProcessResult<List<BpmnIdGroup>> queryBpmnIdGroupByName(String name, String type);
	
	/**
	 * 解析xml字符串.
	 *
	 * @param name the name
	 * @param processXmlStr the process xml str
	 * @param category the category
	 * @param remark the remark
	 * @param version the version
	 * @return the process result
	 */
	ProcessResult<String> importTemplateDef(String name,String processXmlStr, String category,String remark, String version);
	
	/**
	 * Import toshow template def.
	 *
	 * @param id the id
	 * @param processXmlStr the process xml str
	 * @param category the category
	 * @param canvasWidth the canvas width
	 * @param canvasHeight the canvas height
	 * @return the process result
	 */
	ProcessResult<BpmnTemplateDef> importToshowTemplateDef(String id,String processXmlStr, String category,String canvasWidth, String canvasHeight);
	
	/**
	 * 通过userId 或者 deptid 或者 roleid ，获取候选人、部门名称、角色名,.
	 *
	 * @param userId 用户id
	 * @param deptId 部门id
	 * @param roleId 角色id
	 * @return the process result
	 */
	ProcessResult<List<String>> selectUserAndDeptAndRoleName(String userId, String deptId,
			String roleId);
	
	/**
	 * 通过用户id和流程种类 获取流程节点信息.
	 *
	 * @param userId 用户id
	 * @param bpmnType 流程种类
	 * @return the process result
	 */
	ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId,String bpmnType);
	
	/**
	 * 通过组id获取候选人、部门名称、角色名.
	 *
	 * @param groupId 组id
	 * @return the process result
	 */
	ProcessResult<List<String>> selectUserAndDeptAndRoleNameByGoupIds(String groupId);
	
	/**
	 * 通过模板id列表查询流程模板信息.
	 *
	 * @param inclauseTempIds 模板id列表
	 * @return ProcessResult
	 */
	ProcessResult<List<BpmnTemplateDef>> queryTemplateDefByIdsList(List<String> inclauseTempIds);

	/**
	 * 改变版本模式.
	 *
	 * @param params 参数id 版本号
	 * @return the process result
	 */
	ProcessResult<String> changeVersionMode(Map<String, Object> params);

	/**
	 * 发布流程模板.
	 *
	 * @param id 模板定义id
	 * @param name 模板name
	 * @return the process result
	 * @throws BpmnException the bpmn exception
	 */
	ProcessResult<String> deployProcessModelFomeH2(String id, String name) throws BpmnException;
	
	/**
	 * 根据流程模板定义部署流程.
	 * @param tempCategory 流程模板定义
	 * @param mode the mode
	 * @return the process result
	 * @throws BpmnException the bpmn exception
	 */
	ProcessResult<Map<BpmnModel,String>> deployProcessByStr(BpmnTemplateDef tempCategory,int mode) throws BpmnException;
	
}
