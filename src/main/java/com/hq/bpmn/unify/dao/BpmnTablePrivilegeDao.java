/*
 * Declares data-access calls for table-level privilege records (BpmnTableSecu), with the same
 * insert, lookup and delete shapes as the field privilege calls. It adds lookups that resolve
 * table and field ids or names, and business tables by a parameter map.
 */
package com.hq.bpmn.unify.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.unify.bean.BpmnTableSecu;

import java.util.List;
import java.util.Map;

public abstract interface BpmnTablePrivilegeDao extends SuperMapper {
  public abstract void insertTablePrivilege(BpmnTableSecu tableSecu);

  public abstract int deleteTablePrivilegeByProDefIdAndTaskDefKey(Map<String,String> params);

  public abstract List<BpmnTableSecu> selectTablePrivilege(Map<String,String> params);

  public abstract List<BpmnTableSecu> selectTablePrivilegeByProDefId(String proDefId);

  public abstract void deleteTablePrivilegeByProDefId(String proDefId);

  public abstract void  insertTablePrivilegeBatch(List<BpmnTableSecu> tableSecuList);

  public abstract void insertTablePrivilegeByProDefIdMap(Map<String,String> params);

  /**
   * Unlike the other lookups it takes a List of maps rather than one map, and its rows come back
   * with Object values instead of Strings.
   */
  public abstract List<Map<String,Object>> selectFieldNameByTableIdAndFieldId(List<Map<String,String>> tableFieldIds);

  public abstract List<Map<String,String>> selectCSIDByTableAndFieldName(Map<String,String> params);

  public abstract List<Map<String,String>> selectBusinessTableByCsid(Map<String,String> params);

  /**
   * Business fields come back as BpmnTableSecu beans, the same type as the privilege records.
   */
  public abstract List<BpmnTableSecu> selectBusinessFieldsByTableCode(String tableCode);

}
