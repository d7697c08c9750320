/*
 * Declares reads, updates and deletes of deployment resources, addressed by deployment id,
 * resource id or name, plus one update of a process-definition description.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnActResourceEntity;

import java.util.Map;

public interface BpmnActResourceDao extends SuperMapper {

    /**
     * Returns nothing, so a caller cannot tell from the result whether any row matched.
     */
    void updateResourceByDeployIdAndName(String deployId, String name);

    BpmnActResourceEntity selectResourcesByDeploymentId(String id);

    void deleteResourcesByDeploymentId(String id);

    int updateResourcesByDeploymentId(Map<String,String> resourcesBean);

    int updateResourcesIdByDeploymentId(Map<String,String> resourcesBean);

    int updateResourcesBytesByDeploymentId(Map<String,Object> map);

    void deleteResourcesById(String id);

    int updateResourcesBytesByNewDeploymentIdAndOldDeploymentId(Map<String,Object> map);

    int updateProcessDefinitionDescriptionById(Map<String,Object> map);
}
