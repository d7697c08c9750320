package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.templatedef.bean.BpmnActResourceEntity;

import java.util.Map;

/**
 * 流程部署资源服务接口.
 */
public interface BpmnActResourceService {

	/**
	 * 根据部署ID和资源名称更新资源.
	 *
	 * @param DeployId 部署ID
	 * @param name 资源名称
	 */
	void updateResourceByDeployIdAndName(String DeployId, String name);

	/**
	 * 根据部署ID查询资源.
	 *
	 * @param DeployId 部署ID
	 * @return 资源，没有时为null
	 */
	BpmnActResourceEntity selectResourcesByDeploymentId(String DeployId);

	/**
	 * 根据部署ID删除资源.
	 *
	 * @param deployId 部署ID
	 */
	void deleteResourcesByDeploymentId(String deployId);

	/**
	 * 根据部署ID更新资源.
	 *
	 * @param param 更新参数
	 * @return 更新的行数
	 */
	int updateResourcesByDeploymentId(Map<String, String> param);
}
