package com.hq.bpmn.templatedef.service;

import java.util.List;
import java.util.Map;

/**
 * 流程身份关联服务接口.
 */
public interface BpmnActIdentityLinkEntityService {

	/**
	 * 根据流程定义和环节标识查询关联的身份ID.
	 *
	 * @param map 查询参数
	 * @return 身份ID列表
	 */
	List<String> selectIdentityLinkEntityByProcAndTaskKey(Map<String, Object> map);
}
