/*
 * Declares adding, updating and deleting template codes, lookups by id or department, a system-id
 * fetch, and counts by code name or English name.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnTempCode;

import java.util.List;

public interface BpmnTempCodeDao extends SuperMapper {

    List<BpmnTempCode> selectTempCode();

    String selectSysId();

    int addTempCode(BpmnTempCode bpmnTempCode);

    int updateTempCodeById(BpmnTempCode bpmnTempCode);

    int deleteTempCodeById(String id);

    BpmnTempCode selectTempCodeById(String id);

    BpmnTempCode selectTempCodeAndCategoryById(String id);

    //根据动态代码名字查询个数
    int selectTempCodeByCodeType(String codeType);
    //根据动态代码英文名查询个数
    int selectTempCodeByCodeName(String codeName);


    /**
     * Returns a list of codes filtered by department id, unlike the single-code lookups by id.
     */
    List<BpmnTempCode> selectTempCodeBydeptId(String deptId);
}
