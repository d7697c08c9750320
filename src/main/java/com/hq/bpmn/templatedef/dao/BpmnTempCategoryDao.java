/*
 * Declares queries and edits over template categories. The listings come flat or as trees,
 * filtered by user, department, fiscal year, year with province, or id. It also declares the
 * business-system tree, insert, update, delete and parent reassignment.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BusinessSystemDto;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;

import java.util.List;
import java.util.Map;

public interface BpmnTempCategoryDao extends SuperMapper {

    List<BpmnTempCategory> selectTempCategoryByUserId(Map<String, String> map);

    List<BpmnTempCategory> selectTempCategory();

    List<BpmnTempCategory> selectTempCategoryTree();

    List<BusinessSystemDto> selectBusSysTree();
    List<BpmnTempCategory> selectTempCategoryTreeByDeptId(String deptId);

    List<BpmnTempCategory> selectTempCategoryTreeByFiscal_year(String fiscal_year);

    List<BpmnTempCategory> selectTempCategoryTreeByYearAndProvince(Map<String, String> map);

    BpmnTempCategory selectTempCategoryById(String id);

    List<BpmnTempCategory> selectTempCategoryByExcludeSpecialCat(String specialCat);

    /**
     * Returns nothing, and its argument is a whole BpmnTempCategory object rather than an id.
     */
    void insertBpmnTempCategory(BpmnTempCategory uuid);

    /**
     * Updates here take a String-to-String map rather than the category object, so every value
     * passed must be a String.
     */
    int updateBpmnTempCategory(Map<String,String> map);

    void deleteTempCategoryByCategory(String id);

    int updateTempCategoryByParentId(Map<String,String> map);

    List<BpmnTempCategory> selectTempCategoryName(String categoryTree);

    List<BpmnTempCategory> selectTempCategoryByCategory(String id);

    /**
     * List form of selectTempCategoryByCategory, looking up several ids in one call.
     */
    List<BpmnTempCategory> selectTempCategoryByCategoryList(List<String> idList);

    /**
     * Returns a single category for a department id, unlike selectTempCategoryTreeByDeptId, which
     * returns a list.
     */
    BpmnTempCategory selectTempCategoryByCategoryGetCategory(String dept_id);
}
