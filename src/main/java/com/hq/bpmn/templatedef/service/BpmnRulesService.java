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
	 * @param busFrom 子系统ID
	 * @return 业务要素数据 list
	 */
	List<BusinessElements> getBusinessElements(String busFrom);
	/**
	 * 获取值集数据.
	 *
	 * @param busCode 业务编码
	 * @param matchField 字段名
	 * @param matchValue 过滤条件
	 * @return 过滤值集数据
	 */
	List<BusinessElements> getValueSet(String busCode,String matchField,String matchValue);
	
	/**
	 * 根据年份和省份获取单位营收数据信息.
	 *
	 * @param ticketID the ticket id
	 * @param businessCode the business code
	 * @param businessform 业务表单
	 * @return the turnover data
	 */
	Map getTurnoverData(String ticketID,String businessCode,String businessform);
	
}
