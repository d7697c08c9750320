/*
 * Declares operations that write business log entries, either one entry at a time or a whole list
 * at once.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.ActBusiLogDomain;

import java.util.List;

public interface ActBusiLogDao1 extends SuperMapper {
    int addLogId(ActBusiLogDomain actBusiLog);
    int batchAddLogId(List<ActBusiLogDomain> actBusiLogs);
}
