package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.templatedef.bean.BusinessElements;

import java.util.List;
import java.util.Map;

/**
 * 规则接口服务.
 */
public interface BpmnRulesService {
	/**
	 * 获取业务要素数据.
	 *
	 * @param businessSystemId 子系统ID
	 * @return 业务要素数据 list
	 */
	List<BusinessElements> getBusinessElements(String businessSystemId);
	/**
	 * 获取值集数据.
	 *
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @param condition 过滤条件
	 * @return 过滤值集数据
	 */
	List<BusinessElements> getValueSet(String tableName,String fieldName,String condition);
	
	/**
	 * 根据年份和省份获取单位营收数据信息.
	 *
	 * @param year the year
	 * @param province the province
	 * @param deptId 部门id
	 * @return the turnover data
	 */
	Map getTurnoverData(String year,String province,String deptId);
	
}
