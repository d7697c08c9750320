/*
 * Declares group and membership queries: groups by id, type or user, user ids for a group, and a
 * flat or tree form of users with their memberships.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.common.util.TreeJson;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;

import java.util.List;

public interface BpmnHqGroupDao extends SuperMapper {
    BpmnIdGroup selectBpmnGroupById(String id);

    List<BpmnIdGroup> selectBpmnGroupByType(String type);

    /**
     * Takes a whole group object as its criterion rather than a single id.
     */
    List<String> selectBpmnUsersByType(BpmnIdGroup group);


    List<BpmnIdGroup> selectBpmnGroupByUser(String id);

    List<String> selectBpmnOrgByUserId(String groupId);

    List<String> selectBpmnGroupByUserId(String id);

    List<BpmnIdGroup> selectBpmnUserAndMembership();

    List<TreeJson> selectBpmnUserAndMembershipTree();
    //根据用户编号查询用户数量
    long queryUserCountByUserId(String userNumber);
}
