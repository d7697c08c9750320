/*
 * Declares lookups that follow a process run: the template definition id for a deployment, the
 * path and start user of a process instance, activity instance rows, and task comments as maps or
 * as one String.
 */
package com.hq.bpmn.unify.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnPath;

import java.util.List;
import java.util.Map;

public abstract interface BpmnScanLogDao extends SuperMapper {
    public abstract String queryTemDefIdByDeploymentId(String deploymentId);

    public abstract List<BpmnPath> selectBpmnPathByProInstId(String proInstId);

    public abstract List<Map<String, String>> selectCommentByTaskId(Map<String, String> params);

    public abstract List<Map<String, Object>> selectActivityInstInfo(Map<String, String> params);

    public abstract String selectStartUser(String proInstId);

    public abstract String selectCommentByTaskIdSimple(String taskId);
}
