package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;

import java.util.List;
import java.util.Map;

/**
 * 流程模板定义DAO
 */
public interface BpmnTemplateDefDao extends SuperMapper {

    /**
     * 根据流程分类查询该分类下的全部模板定义（参数键 category）
     */
    List<BpmnTemplateDef> selectTemplateDefByCategoryAndState(Map<String, Object> params);

    /**
     * 根据流程分类查询批量类型，"0"为全版，"1"为简版，未配置时为null
     */
    String queryBatchTypeByCategory(String bpmnType);

    /**
     * 查询默认的批量类型（配置项 default_version_mode_），0为全版，1为简版
     */
    int queryDefaultBatchType();

    /**
     * 查询全部配置信息，每行含 key_ 和 value2_
     */
    List<Map<String, Object>> selectHqConfigInfo();

    /**
     * 根据流程分类查询模板定义
     */
    List<BpmnTemplateDef> queryTemplateDefByCategory(String category);

    /**
     * 根据应用ID查询全部模板定义
     */
    List<BpmnTemplateDef> selectTemplateDefAllByAppId(String appId);

    /**
     * 根据ID查询模板定义，没有时为null
     */
    BpmnTemplateDef selectTemplateDefById(String id);

    /**
     * 根据部署ID查询模板定义，没有时为null
     */
    BpmnTemplateDef selectTemplateDefBydeploymentId(String deploymentId);

    /**
     * 根据工单号和流程分类查询该工单所用的模板定义
     */
    BpmnTemplateDef selectTemplateDefByTickAndCategory(BpmnTicket bpmnTicket);

    /**
     * 根据ID更新模板定义
     */
    void updateBpmnTempDef(BpmnTemplateDef tempDef);

    /**
     * 新增模板定义
     */
    int insertTemplateDef(BpmnTemplateDef tempDef);

    /**
     * 查询全部模板定义（不含模板内容）
     */
    List<BpmnTemplateDef> selectTemplateDef();

    /**
     * 按条件查询模板定义（不含模板内容），参数键均可缺省：name（已带%的模糊匹配）、deploystate（"1"已部署，"0"未部署）、
     * versionstate、category
     */
    List<BpmnTemplateDef> selectTemplateDefByQueryCondition(Map<String, Object> params);

    /**
     * 按ID列表查询模板定义
     */
    List<BpmnTemplateDef> selectTemplateDefByIdsList(List<String> ids);

    /**
     * 把某流程分类下版本状态为 fromState 的模板改为 toState（参数键 category、fromState、toState）
     */
    int updateVersionStateByCategory(Map<String, Object> params);

    /**
     * 根据ID删除模板定义
     */
    int deleteTemplateDefById(String id);

    /**
     * 修改流程分类的批量类型（参数键 bpmnType、batchType），即 queryBatchTypeByCategory 读出的值
     */
    int updateBatchTypeByCategory(Map<String, Object> params);
}
