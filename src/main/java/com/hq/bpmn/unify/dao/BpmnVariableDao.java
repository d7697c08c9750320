/*
 * Declares data-access calls for process variables (BpmnVariable) tied to a process definition:
 * lookups by proDefId, one joined with form info as String maps, single, batch and map-driven
 * inserts, an update, and deletes by variable id or proDefId.
 */
package com.hq.bpmn.unify.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.util.List;
import java.util.Map;

public abstract interface BpmnVariableDao extends SuperMapper {
  public abstract List<Map<String,String>> selectVariableAndFormInfoByProDefId(String proDefId);

  public abstract List<BpmnVariable> selectVariableByProDefId(String proDefId);

  public abstract void insertBpmnVariable(BpmnVariable variable);

  /**
   * Only the update returns an int, and it takes its values in a String map rather than a
   * BpmnVariable.
   */
  public abstract int updateBpmnVariable(Map<String,String> params);

  public abstract void deleteBpmnVariable(String variableId);

  public abstract void deleteBpmnVariableByProDefId(String proDefId);

  public abstract void insertBpmnVariableBatch(List<BpmnVariable> variables);

  public abstract void insertBpmnVariableByProDefIdMap(Map<String,String> params);

}
