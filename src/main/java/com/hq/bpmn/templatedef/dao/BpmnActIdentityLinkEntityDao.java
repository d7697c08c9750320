/*
 * Declares queries and writes over process identity links, tasks, variables, comments and instance
 * records. Most of them are keyed by process-instance ids or task ids, passed as lists. The batch
 * delete methods between batchDeleteRuVariablesByPiIds and batchDeleteHiPiByPiIds each take a list
 * of ids and return an int, with names prefixed Ru or Hi. The name lookups take lists of
 * department, role, user or group ids and return one map per row.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnActIdentityLinkEntity;

import java.util.List;
import java.util.Map;

public interface BpmnActIdentityLinkEntityDao extends SuperMapper {

    /**
     * Takes a loosely typed map, so the compiler does not check which keys the caller supplies.
     */
    List<String> selectIdentityLinkEntityByProcAndTaskKey(Map<String, Object> params);

    //查询环节下不受控的权限用户
    List<String> selectIdentityLinkEntityByNoAuthorization(Map<String, Object> params);

    /**
     * The plain and history insert variants take the same entity list type, so one list can be
     * passed to both.
     */
    int addUserBatch(List<BpmnActIdentityLinkEntity> list);

    int addHisUserBatch(List<BpmnActIdentityLinkEntity> list);

    int addGroupBatch(List<BpmnActIdentityLinkEntity> list);

    int addHisGroupBatch(List<BpmnActIdentityLinkEntity> list);

    int deleteIdentityInfoByTaskId(String taskId);
    int deleteHisIdentityInfoByTaskId(String taskId);
    int deleteIdentityInfoByProcDefId(String procDefId);

    void updateHistoricTaskInstanceByTaskId(Map<String, Object> params);

    /**
     * Unlike the neighbouring update methods, this takes a map of String values only, so
     * non-string parameters cannot be passed in it.
     */
    void updateHistoricActInfoByTaskId(Map<String, String> params);

    void batchUpdateHistoricTaskInstanceByTaskIds(Map<String, Object> params);

    void updateActualHistoricTaskInstanceByTaskId(Map<String, Object> params);

    /**
     * Returns only task ids, while batchQueryRuTaskInfosByPiIds returns a map per row for the same
     * list of process-instance ids.
     */
    List<String> batchQueryRuTaskIdsByPiIds(List<String> piIds);

    List<Map<String, Object>> batchQueryRuTaskInfosByPiIds(List<String> piIds);

    List<Map<String, Object>> batchQueryTicketInfosByPiIds(List<String> piIds);

    List<String> batchQueryHiTaskIdsByPiIds(List<String> piIds);

    int batchDeleteRuVariablesByPiIds(List<String> piIds);

    int batchDeleteRuIdentitylinkByPiIds(List<String> piIds);

    int batchDeleteRuIdentitylinkByTaskIds(List<String> taskIds);

    int batchDeleteRuTaskByPiIds(List<String> piIds);

    int batchDeleteRuExecutionByPiIds(List<String> piIds);

    int batchDeleteHiVariablesByPiIds(List<String> piIds);

    int batchDeleteHiCommentByPiIds(List<String> piIds);

    int batchDeleteHiCommentByTaskIds(List<String> taskIds);

    int batchDeleteHiIdentitylinkByPiIds(List<String> piIds);

    int batchDeleteHiIdentitylinkByTaskIds(List<String> taskIds);

    int batchDeleteHiActinstByPiIds(List<String> piIds);

    int batchDeleteHiTaskByPiIds(List<String> piIds);

    int batchDeleteHiPiByPiIds(List<String> piIds);
    //修改环节的组信息
    int updateTaskOrgInfoByTaskIdAndGroupId(List<Map<String, String>> list);

    List<Map<String,Object>> selectDeptName(List<String> deptList);

    List<Map<String,Object>> selectRoleName(List<String> roleList);

    List<Map<String,Object>> selectUserName(List<String> userList);
    //获取对应组的用户名称、部门名称、角色名称
    List<Map<String,Object>> selectUserAndDeptAndRoleNameByGroupId(List<String> groupId);
    //添加变更类型数据
    int batchInsertHiIdentityLink(List<Map<String,Object>> list);
}
