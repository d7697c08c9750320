/*
 * Builds fixed sample data in memory for business elements, value sets and turnover data. None of
 * the methods reads its arguments, so every call returns the same content.
 */
package com.hq.bpmn.develop.unify.service.impl;

import com.hq.bpmn.templatedef.bean.BusinessElements;
import com.hq.bpmn.templatedef.service.BpmnRulesService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 描述：流程规则接口实现
 *
 */
@Service
public class BpmnRulesServiceImpl implements BpmnRulesService {

	/**
	 * Builds a three-level tree. Ids 1 to 3 are roots with parentId "0". Ids 10 to 39 hang under
	 * their first digit. Each multiple of 5 gets one extra child, so 39 elements are returned in
	 * all.
	 */
	public List<BusinessElements> getBusinessElements(String busFrom) {
		List<BusinessElements> list = new LinkedList<>();
		for (Integer i = 1;i<=3;i++){
			BusinessElements b = new BusinessElements();
			b.setId(i.toString());
			b.setName("name"+i);
			b.setParentId("0");
			b.setBusForm("busFrom"+i);
			list.add(b);
		}
		for(Integer i = 10;i<=39;i++){
			BusinessElements b = new BusinessElements();
			b.setId(i.toString());
			b.setName("name"+i);
			// Every i here has two digits, so the first character is 1, 2 or 3 and matches a root
			// id. For example, 27 goes under "2".
			b.setParentId(i.toString().substring(0,1));
			list.add(b);
			if(i%5==0){
				BusinessElements b1 = new BusinessElements();
				// For i = 15 this gives id "515" with parent "15"; the six ids of this form never
				// collide with the ids 1 to 39.
				b1.setId("5"+i);
				b1.setName("name5"+i);
				b1.setParentId(i.toString());
				list.add(b1);
			}
		}
		return list;
	}

	/**
	 * Always returns five entries, valueSet1 to valueSet5, whatever the code and match values are.
	 */
	public List<BusinessElements> getValueSet(String busCode,
			String matchField, String matchValue) {
		List<BusinessElements> list = new LinkedList<>();
		for (Integer i = 1;i<=5;i++){
			BusinessElements b = new BusinessElements();
			b.setId("valueSet"+i);
			b.setName("valueSetName"+i);
			list.add(b);
		}
		return list;
	}

	/**
	 * Returns the same three key/value pairs on every call, whatever the ticket.
	 */
	@Override
	public Map getTurnoverData(String ticketID, String businessCode, String businessform) {
		Map turnoverMap = new HashMap<>();
		turnoverMap.put("a1","dsf");
		turnoverMap.put("a2","gsd");
		turnoverMap.put("a3","gsdg324");
		return turnoverMap;
	}
}
