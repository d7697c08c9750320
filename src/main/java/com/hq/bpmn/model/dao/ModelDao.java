/*
 * Mapper with one lookup returning a single string for a user id.
 */
package com.hq.bpmn.model.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;

public interface ModelDao extends SuperMapper {
    public String selectUserByID(String id);
}
