/*
 * Collection helpers for workflow calls: merging list-valued maps, turning a JSON array of
 * TicketVariable objects into a name-to-value map, and reading the "bpmnComment" and
 * "processJumpTaskReason" entries from such a map.
 */
package com.hq.bpmn.common.simpleutil;

import com.hq.bpmn.unify.bean.TicketVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;

/**
 * 集合工具类
 */
public class BpmnCollectionUtil {
	
	//将map1内容放至map2中（将map1内容全部取出再添加至map2）
	public static <K,V> void addMap(Map<K,List<V>> sourceMap,Map<K,List<V>> destinationMap) {
		Set<K> keySet = sourceMap.keySet(); 
		Iterator<K> it = keySet.iterator();
        while(it.hasNext()){  
            K key = it.next();
            // An existing destination list is extended in place and duplicates are kept.
            if(destinationMap.containsKey(key)){
            	destinationMap.get(key).addAll(sourceMap.get(key));
            }else{
            	// A new key gets its own ArrayList copy, so later appends do not change the source
            	// map's list.
            	List<V> valueList=new ArrayList<V>();
            	valueList.addAll(sourceMap.get(key));
            	destinationMap.put(key, valueList);
            }
        } 
	  }
	
	
	public static Map<String,Object> buildVariableMap(String variable){
		List<TicketVariable> ticketVariableList = null;
		Map<String,Object> variablesMap=new HashMap<String,Object>();
		// Null, empty or the literal text "null" all yield an empty map.
		if(variable!=null && variable.length()>0 && !variable.equals("null"))  {//字符串处理
			JSONArray jsonArray=JSONArray.fromObject(variable);
			TicketVariable[] array=(TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList=Arrays.asList(array);
		}
		if(ticketVariableList!=null && ticketVariableList.size()>0){
			for(TicketVariable ticketVariable:ticketVariableList) 
			{
				// If two entries share a name, the later one wins.
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}
		return variablesMap;
	}


	public static String retrieveCommentFromVariableMap(String variable) {
		Map<String, Object> variableMap = buildVariableMap(variable);
		String comment = null;
		if(variableMap!=null && variableMap.size()>0){
			Set<String> variablesKeySet = variableMap.keySet();
			for(String variableKey : variablesKeySet){
				if("bpmnComment".equals(variableKey)){
					// Cast fails with ClassCastException if the stored value is not a String.
					// Example: '[{"name":"bpmnComment","value":"ok"}]' yields "ok"; a missing key
					// yields null.
					comment = (String) variableMap.get(variableKey);
					break;
				}
			}
		}
		return comment;
	}

	/**
	 * 获取流程跳转原因
	 * @param variable
	 * @return
	 */
	public static String retrieveJumpReasonFromVariableMap(String variable) {
		Map<String, Object> variableMap = buildVariableMap(variable);
		String jumpReason = null;
		if(variableMap!=null && variableMap.size()>0){
			Set<String> variablesKeySet = variableMap.keySet();
			for(String variableKey : variablesKeySet){
				if("processJumpTaskReason".equals(variableKey)){
					// Same lookup as the comment reader, keyed on "processJumpTaskReason".
					jumpReason = (String) variableMap.get(variableKey);
					break;
				}
			}
		}
		return jumpReason;
	}
}
