/*
 * Declares one check that turns a list of strings into a string-to-Boolean map and is allowed to
 * throw.
 */
package com.hq.bpmn.extras.service;

import java.util.List;
import java.util.Map;

public interface BusinessCustomConditionService {

	Map<String, Boolean> conditionMethod(List<String> list)throws Exception;

}
