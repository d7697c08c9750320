/*
 * Declares persistence for codes and their personnel allocations. It covers adding, updating and
 * deleting them, lookups by id, type id, template type or code type, a system-id fetch, and a
 * business-key update keyed by instance id.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;

import java.util.List;
import java.util.Map;

public interface BpmnCodeDao extends SuperMapper {

    int deletePersonnelAllocationById(String id);

    /**
     * Bulk counterpart of deletePersonnelAllocationById, taking a list of ids in one call.
     */
    int deletePersonnelAllocationByIds(List<String> list);

    int updatePersonnelAllocationById(BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation);

    BpmnCodePersonnelAllocation selectCodePersonnelAllocationById(String id);

    int addPersonnelAllocation(BpmnCodePersonnelAllocation bpmnCodePersonnelAllocation);

    int updateHiBusinessKeybyInsID(Map<String,String> map);

    List<BpmnCode> selectCode();

    String selectSysId();

    int addBpmnCode(BpmnCode bpmnCode);

    int updateBpmnCodeById(BpmnCode bpmnCode);

    int deleteBpmnCodeById(String id);

    BpmnCode selectCodeById(String id);

    List<BpmnCode> selectCodeByTempType(String tempType);

    List<BpmnCode> selectCodeByCodeType(String codeStr);

    List<BpmnCodePersonnelAllocation> selectCodePersonnelAllocationByTypeId(String typeId);

    List<BpmnCodePersonnelAllocation> selectCodePersonnelAllocation();

    /**
     * This is the only method here declared to throw a checked Exception, so callers must catch or
     * declare it. Its parameter is a raw Map.
     */
    List<String> queryForList(Map params) throws Exception;

    List<BpmnCodePersonnelAllocation> selectCodePersonnelAllocationByTypeIdAndName(Map<String, Object> map);
}
