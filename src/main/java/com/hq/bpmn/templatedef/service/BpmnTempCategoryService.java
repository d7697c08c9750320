package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BusinessSystemDto;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;

import java.util.List;
import java.util.Map;

/**
 * The Interface BpmnTempCategoryService.
 */
public interface BpmnTempCategoryService {	
	
	/**
	 * Query temp category.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnTempCategory>> queryTempCategory();
	
	/**
	 * Query temp category by id.
	 *
	 * @param id the id
	 * @return the bpmn temp category
	 */
	BpmnTempCategory queryTempCategoryById(String id);
	/**
	 * Query temp category by exclude specialcategory.
	 * 查询种类，并且剔除特殊种类。
	 *
	 * @param specialcategory the special category to exclude
	 * @return the process result
	 */
	ProcessResult<List<BpmnTempCategory>> queryTempCategoryByExcludeSpecialCat(String specialcategory);
	
	/**
	 * Query Temp Category by Category.
	 *
	 * @param category the category
	 * @return the process result
	 */
	ProcessResult<List<BpmnTempCategory>> queryTempCategoryByCategory(String category);
	
    /**
     * Modify Temp Category.
     *
     * @param params the params
     * @return the process result
     */
    ProcessResult<List<BpmnTempCategory>> modifyTempCategory(Map<String,String> params);
    
    /**
     * Delete Temp Category by Category.
     *
     * @param category the category
     * @return the process result
     */
    ProcessResult<String> deleteTempCategoryByCategory(String category);
    
    /**
     * Adds the temp category.
     *
     * @param bpmnTempCategory the bpmn temp category
     * @return the process result
     */
    ProcessResult<String> addTempCategory(BpmnTempCategory bpmnTempCategory);
    
    /**
     * Select temp category name.
     *
     * @param name the name
     * @return the process result
     */
    ProcessResult<String> selectTempCategoryName(String name);
    
    /**
     * Select temp category by category.
     *
     * @param category the category
     * @return the process result
     */
    ProcessResult<String> selectTempCategoryByCategory(String category);
    
    /**
     * Select Temp Category by Category via Category.
     *
     * @param category_top the category top
     * @return the bpmn temp category
     */
    BpmnTempCategory selectTempCategoryByCategoryGetCategory(String category_top);
    
    /**
     * 获得流程分类和可以发起该分类下的流程的权限.
     *
     * @param userId the user id
     * @return the process result
     */
    ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId);
    
    /**
     * Select temp category.
     *
     * @return the list
     */
    List<BpmnTempCategory> selectTempCategory();
    
    /**
     * 查询流程分类树.
     *
     * @return the select temp category tree
     */
    List<BpmnTempCategory> selectTempCategoryTree();
    
	/**
	 * 查询业务系统树.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BusinessSystemDto>> selectBusSysTree();
	
    /**
     * Select temp category tree by dept id.
     *
     * @param deptId 部门id
     * @return the list
     */
	List<BpmnTempCategory> selectTempCategoryTreeByDeptId(String deptId);
    
    /**
	 * 通过年份和省份查询流程分类树.
	 *
	 * @param map the map
	 * @return the list
	 */
    public List<BpmnTempCategory> selectTempCategoryTreeByYearAndProvince(Map<String,String> map);
    
    /**
     * 查询配置信息.
     *
     * @return the list
     */
    public List<Map<String, Object>> selectHqConfigInfo();
}
