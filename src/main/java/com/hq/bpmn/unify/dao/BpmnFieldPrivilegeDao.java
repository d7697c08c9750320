/*
 * Declares data-access calls for per-field privilege records (BpmnFieldSecu) of a process
 * definition: single, batch and map-driven inserts, plus lookups and deletes keyed either by a
 * parameter map or by a proDefId alone.
 */
package com.hq.bpmn.unify.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.unify.bean.BpmnFieldSecu;

import java.util.List;
import java.util.Map;

public abstract interface BpmnFieldPrivilegeDao extends SuperMapper {
  public abstract void insertFieldPrivilege(BpmnFieldSecu fieldSecu);

  /**
   * Only this delete returns an int; the delete by proDefId alone returns nothing.
   */
  public abstract int deleteFieldPrivilegeByProDefIdAndTaskDefKey(Map<String, String> params);

  public abstract List<BpmnFieldSecu> selectFieldPrivilege(Map<String, String> params);

  public abstract List<BpmnFieldSecu> selectFieldPrivilegeByProDefId(String proDefId);

  public abstract void deleteFieldPrivilegeByProDefId(String proDefId);

  public abstract void insertFieldPrivilegeBatch(List<BpmnFieldSecu> fieldSecuList);

  public abstract void insertFieldPrivilegeByProDefIdMap(Map<String, String> params);

}
