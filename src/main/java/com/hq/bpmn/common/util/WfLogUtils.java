/*
 * Frames a log message between a leading marker and a trailing rule.
 */
package com.hq.bpmn.common.util;

public class WfLogUtils {

	public static String wfLogFormat(String logInfo) {
		return "=== "+logInfo+" =============================================";
	}
	
}
