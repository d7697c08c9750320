/*
 * Declares the database queries for process table and field metadata as a mapper interface that
 * extends SuperMapper. The services first turn table and field ids into database names with the
 * single-value lookups. They then pass those names, with a ticket id, in a map to the value query.
 */
package com.hq.bpmn.develop.unify.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean so the service implementations can autowire it.
 */
@Repository
public interface BpmnTableDao extends SuperMapper {

	/**
	 * 根据流程类型查询表信息
	 */
	public List<BpmnTable> selectBpmnTableByBpmnType(String bpmnType);

	/**
	 * 根据表ID查询字段信息
	 */
	public List<BpmnField> selectBpmnFieldByTableId(String tableId);

	/**
	 * 根据id获取表名称
	 */
	public String selectBpmnTableDbNameById(String tableId);

	/**
	 * 根据id获取字段名称
	 */
	public String selectBpmnFieldDbNameById(String fieldId);

	/**
	 * 获取字段值
	 */

	public String getBpmnFiledValueByTicketId(Map<String, String> map);

	/**
	 * 查询所表信息接口
	 *
	 */
	public List<BpmnTable> selectBpmnTableAll();

	/**
	 * 查询所有字段信息
	 */
	public List<BpmnField> selectBpmnFieldAll();

}
