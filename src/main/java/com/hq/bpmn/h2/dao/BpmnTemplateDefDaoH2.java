package com.hq.bpmn.h2.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;

import java.util.List;
import java.util.Map;

/**
 * 流程模板数据DAO
 */
public interface BpmnTemplateDefDaoH2 extends SuperMapper {
	/**
	 * 查询H2内存库中的模板清单数据。
	 */
   public List<BpmnTemplateDef> selectTemplateDef();

	/**
	 * 插入流程模板定义数据
	 */
   public int addBpmnDefTempToH2(BpmnTemplateDef bpmnTemplateDef);

	/**
	 * 创建工作流模板定义表
	 */
   public void createTempDefTable();
	
	/**
	 * 根据ID查询模板定义数据
	 * @param id
	 * @return
	 */
   public BpmnTemplateDef selectTemplateDefById(String id);
	
	/**
	 * 删除所有内存数据表数据
	 */
   public void deleteOldData();

	/**
	 * 内存数据库中没有部署的实例表。
	 */
	public List<BpmnTemplateDef> selectTempIdsFromH2NotDeploy();

	/**
	 * 根据部署生成的编号，获取流程模板
	 */
	public BpmnTemplateDef selectTemplateDefByDeploymentId(String deploymentId);
	
	/**
	 * 跟据流程分类和流程类型查询模板定义数据
	 * @param params
	 * @return
	 */
	public List<BpmnTemplateDef> selectTemplateDefByCategoryAndState(Map<String,Object> params);

	/**
	 * 根据流程分类获取最大版本
	 */
	public int selectMaxVersionByCategory(String category);

	/**
	 * 更新流程定义
	 */
	void updateBpmnTempDef(BpmnTemplateDef tempDef);

	/**
	 * 更新template 流程版本
	 * @param tempDef
	 */
	public void updateTempDefVersionState(BpmnTemplateDef tempDef);

	/**
	 * 删除内存表中的流程定义
	 * @param id
	 * @return
	 */
	int deleteTempDefById(String id);
}
