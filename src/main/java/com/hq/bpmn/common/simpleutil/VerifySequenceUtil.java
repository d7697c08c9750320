/*
 * Decides whether a process flow line may be taken, either by the current user's identity or by a
 * boolean expression. verifySequenceIdentityLink checks the user against the identity links
 * configured for the line, first by direct user id and then by group membership counted through a
 * native SQL query. The condition methods bind each entry of the caller's variables map into the
 * given SimpleContext, also under lower and upper case aliases, and evaluate the condition text as
 * a boolean. The two long variants first resolve the previous handler's role or department and
 * fetch H___Q-marked business table values, writing them into the caller's map and, when piId is
 * non-null, into the process instance.
 */
package com.hq.bpmn.common.simpleutil;

import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.templatedef.service.BpmnTableService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.SimpleContext;

public class VerifySequenceUtil {

	/**
	 * Returns true when no link in the list has a sequence key equal to lineId, so an unrestricted
	 * line passes. For example, links for L1 are {user A} and {group G}, and userId is B: result
	 * becomes false, groupIdInStr becomes "'G',", and the membership count for B in G decides the
	 * result.
	 */
	public static boolean verifySequenceIdentityLink(ProcessEngine processEngine, String userId, String lineId, List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList) {
		
		boolean result = true;
		
		String groupIdInStr="";
		for(BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdList) {
			// Links for other lines are skipped. Any matching link marks the line as restricted
			// until a user or group match sets the result back to true.
			if(lineId.equals(bpmnSequenceIdentityLink.getSequenceKey())) {
				result = false;
			}else {
				continue;
			}
			// A direct user match ends the scan at once. A null userId never matches here.
			if(userId!=null && userId.equals(bpmnSequenceIdentityLink.getUserId())) {
				result = true;
				break;
			}
			if(bpmnSequenceIdentityLink.getGroupId()!=null) {
				// Each group id is quoted, escaped and followed by a comma. The trailing comma is
				// cut before the IN list is built.
				groupIdInStr += "'"+escapeSql(bpmnSequenceIdentityLink.getGroupId())+"',";
			}
		}
		
		// The membership query runs only for a restricted line with no direct user match and at
		// least one group. A line restricted to users alone, none of them matching, returns false.
		if(!result && !"".equals(groupIdInStr)) {
			String groupIdIn =  groupIdInStr.substring(0, groupIdInStr.length()-1);
			
			String sql = "SELECT count(idm.user_id_) FROM ACT_ID_MEMBERSHIP IDM WHERE IDM.GROUP_ID_ IN ("+groupIdIn+") AND IDM.USER_ID_ = '"+escapeSql(userId)+"'";
			
			long count = processEngine.getIdentityService().createNativeUserQuery()
					.parameter("sql", sql).count();
			
			// A count above zero means the user belongs to at least one of the collected groups.
			if(count>0) {
				result = true;
			}
		}
		
		
		return result;
	}
	
	// 转义单引号，防止拼接SQL时被注入
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside one SQL string literal, e.g. O'Brien becomes
		// O''Brien. Null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	/**
	 * Only binds the variables and evaluates. Unlike the long variants, exceptions from evaluation
	 * are not caught here.
	 */
	public static boolean verifySequenceCondition(String conditionText, Map<String,Object> variables,ExpressionFactory factory, SimpleContext context) {
		
		
		Iterator<String> iterator = variables.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = variables.get(key);
			if(null == value){
				value = "";
			}
			// Null values are bound as an empty String so value.getClass() has a type. Key
			// "Amount" is bound as Amount, then amount and AMOUNT, so the condition may use any of
			// these spellings.
			context.setVariable(key, factory.createValueExpression(value, value.getClass()));
			if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {// 若有业务数据字段，则不对其进行大小写转换
				if (!key.toLowerCase().equals(key)) {
					context.setVariable(key.toLowerCase(), factory.createValueExpression(value, value.getClass()));// 小写  
				}
				if (!key.toUpperCase().equals(key)) {
					context.setVariable(key.toUpperCase(), factory.createValueExpression(value, value.getClass()));// 大写
				}
			}
		}
        // Building the expression with the context lets identifiers in conditionText resolve to
        // the variables just bound.
        ValueExpression valueExpression = factory.createValueExpression(context, conditionText, boolean.class);
        
        
        // The expression was created with boolean.class, so getValue coerces its result to a
        // boolean before unboxing.
        return (boolean) valueExpression.getValue(context);
	}
	
	/**
	 * Runs in order: the previous-handler group check, the lookups of H___Q business values, the
	 * binding of every variable, then evaluation. Any exception from evaluation yields false.
	 */
	public static boolean verifySequenceCondition(ProcessEngine processEngine,BpmnTableService bpmnTableService,String conditionText,Map<String,Object> variables,ExpressionFactory factory, SimpleContext context, String piId,String ticketId,String userId ) {
		
		RuntimeService runtimeService = processEngine.getRuntimeService();
		IdentityService identityService = processEngine.getIdentityService();
		
		boolean prevTransactorMissing = false;
		
		// This is a plain substring test on the condition text. userId is the person whose group
		// memberships are read.
		if(conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept") ) {
			List<Group> prevGroupList = identityService.createGroupQuery().groupMember(userId).list();
			
			boolean roleOrDeptMissing = true;
			for(Group group : prevGroupList) {
				// Type "2" is stored as the role and "1" as the department. The first group whose
				// id occurs in the text wins and the loop stops, so at most one of the two
				// variables is set. Ids are matched as substrings, so id "G1" also matches text
				// containing "G10".
				if("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId,"prevTransactorRole",group.getId());
					}
					roleOrDeptMissing = false;
					break;
				}
				if("1".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId,"prevTransactorDept",group.getId());
					}
					roleOrDeptMissing = false;
					break;
				}
			}
			// If no group matched, evaluation below is skipped and false is returned.
			prevTransactorMissing = roleOrDeptMissing;
		}
		
		// The text is split only on " and " and " or " with their spaces. A clause joined by other
		// operators, such as &&, stays in one piece, and it is still scanned for H___Q.
		String[] sequenceConditionArray = conditionText.split(" and | or ");
		for(int i = 0; i < sequenceConditionArray.length; i++){
			if(!"".equals(sequenceConditionArray[i].trim())){
				String express = sequenceConditionArray[i].trim();
				if(express.indexOf("H___Q")>-1){// 该表达式中包含查询主表数据
					// Example: "${T1H___QF1H___Q == 'x'}" splits into ["${T1", "F1", " == 'x'}"],
					// which has length 3, so table T1 and field F1 are read for the row chosen by
					// ticketId.
					String[] expressSplitArray = sequenceConditionArray[i].trim().split("H___Q");// 以H___Q分隔：长度3时where条件为主表单据，4时与业务字段关联，5时与业务表关联
					String expressTableName = null;
					String expressFieldName = null;
					String busByDocIdValue = ticketId;// 默认where条件为主表单据
					String busByDocIdField = null;
					String busBusinessTableName = null;
					if(expressSplitArray.length==3){
						expressTableName = expressSplitArray[0];
						expressFieldName = expressSplitArray[1];
					}else if(expressSplitArray.length==4){//where条件与业务表单字段关联
						expressTableName = expressSplitArray[1];
						expressFieldName = expressSplitArray[2];
						// For length 4, "${docIdH___QT2H___QF2H___Q == 1}" gives "docId" after the
						// markers are stripped. Its value, not ticketId, selects the row.
						busByDocIdField = expressSplitArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						// Only the upper case and lower case forms are looked up, DOCID then
						// docid. The exact-case key "docId" is never tried.
						Object docidObj = variables.get(busByDocIdField.toUpperCase());
						if(docidObj==null){
							docidObj = variables.get(busByDocIdField.toLowerCase());
						}
						if(docidObj==null){
							System.out.println("业务数据没有传入属性:" + busByDocIdField + "对应的值,请检查业务系统传入工作流的参数！");
							// A missing key value ends the whole method with false before any
							// evaluation. Values fetched for earlier clauses stay in the map and
							// in the instance.
							return false;
						}
						busByDocIdValue = docidObj.toString();
					}else if(expressSplitArray.length==5){//where条件与非主表单据下的业务表关联
						// For length 5, segment 0 is used only in the stored key and in the
						// message. Segment 1 is the variable name and is used without stripping.
						busBusinessTableName = expressSplitArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						expressTableName = expressSplitArray[2];
						expressFieldName = expressSplitArray[3];
						busByDocIdField = expressSplitArray[1];
						Object docidObj = variables.get(busByDocIdField.toUpperCase());
						if(docidObj==null){
							docidObj = variables.get(busByDocIdField.toLowerCase());
						}
						if(docidObj==null){
							System.out.println("业务数据没有传入业务表("+ busBusinessTableName +")的属性:" + busByDocIdField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}
						busByDocIdValue = docidObj.toString();
					}
					// Strips the leading "${", "!" or parentheses that the expression syntax left
					// on the first segment.
					String tableNameStr = expressTableName.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
					String fieldNameStr = expressFieldName;
					
					// The third argument is the where value: ticketId for length 3, otherwise the
					// looked-up variable.
					String fieldValue = bpmnTableService.getBpmnFiledValueByDbName(tableNameStr, fieldNameStr, busByDocIdValue);
					if(expressSplitArray.length==3){//where条件与ticketId关联
						// The rebuilt key, e.g. T1H___QF1H___Q, is the same identifier the parser
						// reads in the condition. Binding it lets the expression see the fetched
						// value.
						variables.put(tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						}
					}else if(expressSplitArray.length==5){//where条件与非主表单据下的业务表关联
						variables.put(busBusinessTableName + "H___Q" + busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,busBusinessTableName + "H___Q" + busByDocIdField +"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q",fieldValue);
						}
					}else{//where条件与业务表单字段关联
						variables.put(busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q",fieldValue);
						}
					}
				}
			}
		}
		// Binds every entry, including the H___Q values added above. Those values and
		// bpmnTransitionId keep their exact case.
		Iterator<String> iterator = variables.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = variables.get(key);
			if(null == value){
				value = "";
			}
			context.setVariable(key, factory.createValueExpression(value, value.getClass()));
			if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {// 若有查询数据字段，则不对其进行大小写转换
				if (!key.toLowerCase().equals(key)) {
					context.setVariable(key.toLowerCase(), factory.createValueExpression(value, value.getClass()));// 小写
				}
				if (!key.toUpperCase().equals(key)) {
					context.setVariable(key.toUpperCase(), factory.createValueExpression(value, value.getClass()));// 大写
				}
			}
		}
        // 执行时阻止异常抛出。
        ValueExpression valueExpression = factory.createValueExpression(context, conditionText, boolean.class);
        
        
        // 上一办理人不属于条件中的角色或部门时不通过
        if(prevTransactorMissing) {
        	// This check comes after the expression is built, so the previous-handler rule
        	// overrides a condition that would otherwise be true.
        	return false;
        }
        
        boolean result=false;
        // Evaluation failures, such as an unresolved identifier or a failed coercion, are printed
        // and leave result false.
        try {
        	 result = (boolean) valueExpression.getValue(context);
        }catch (Exception e) {
        	String message = e.getMessage();
        	System.out.println("流转异常信息为：" + message);
		}
       
        return result;
	}

	
	/**
	 * Follows the same steps and rules as the long verifySequenceCondition. Only the message
	 * printed on an evaluation failure differs, and it includes the condition text.
	 */
	public static boolean verifySequenceConditionDefault(ProcessEngine processEngine,BpmnTableService bpmnTableService,String conditionText,Map<String,Object> variables,ExpressionFactory factory, SimpleContext context, String piId,String ticketId,String userId ) {
		
		RuntimeService runtimeService = processEngine.getRuntimeService();
		IdentityService identityService = processEngine.getIdentityService();
		
		boolean prevTransactorMissing = false;
		
		// As above, the previous handler's groups are read only when the text mentions
		// prevTransactorRole or prevTransactorDept.
		if(conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept") ) {
			List<Group> prevGroupList = identityService.createGroupQuery().groupMember(userId).list();
			
			boolean roleOrDeptMissing = true;
			for(Group group : prevGroupList) {
				if("2".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorRole", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId,"prevTransactorRole",group.getId());
					}
					roleOrDeptMissing = false;
					break;
				}
				if("1".equals(group.getType()) && conditionText.contains(group.getId())) {
					variables.put("prevTransactorDept", group.getId());
					if(piId!=null) {
						runtimeService.setVariable(piId,"prevTransactorDept",group.getId());
					}
					roleOrDeptMissing = false;
					break;
				}
			}
			prevTransactorMissing = roleOrDeptMissing;
		}
		
		// The same split on " and " and " or " finds the clauses that may carry H___Q lookups.
		String[] sequenceConditionArray = conditionText.split(" and | or ");
		for(int i = 0; i < sequenceConditionArray.length; i++){
			if(!"".equals(sequenceConditionArray[i].trim())){
				String express = sequenceConditionArray[i].trim();
				if(express.indexOf("H___Q")>-1){// 该表达式中包含查询主表数据
					String[] expressSplitArray = sequenceConditionArray[i].trim().split("H___Q");// 以H___Q分隔：长度3时where条件为主表单据，4时与业务字段关联，5时与业务表关联
					String expressTableName = null;
					String expressFieldName = null;
					String busByDocIdValue = ticketId;// 默认where条件为主表单据
					String busByDocIdField = null;
					String busBusinessTableName = null;
					if(expressSplitArray.length==3){
						expressTableName = expressSplitArray[0];
						expressFieldName = expressSplitArray[1];
					}else if(expressSplitArray.length==4){//where条件与业务表单字段关联
						expressTableName = expressSplitArray[1];
						expressFieldName = expressSplitArray[2];
						busByDocIdField = expressSplitArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						Object docidObj = variables.get(busByDocIdField.toUpperCase());
						if(docidObj==null){
							docidObj = variables.get(busByDocIdField.toLowerCase());
						}
						// A missing key value returns false and skips evaluation.
						if(docidObj==null){
							System.out.println("业务数据没有传入属性:" + busByDocIdField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}
						busByDocIdValue = docidObj.toString();
					}else if(expressSplitArray.length==5){//where条件与非主表单据下的业务表关联
						busBusinessTableName = expressSplitArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
						expressTableName = expressSplitArray[2];
						expressFieldName = expressSplitArray[3];
						busByDocIdField = expressSplitArray[1];
						Object docidObj = variables.get(busByDocIdField.toUpperCase());
						if(docidObj==null){
							docidObj = variables.get(busByDocIdField.toLowerCase());
						}
						if(docidObj==null){
							System.out.println("业务数据没有传入业务表("+ busBusinessTableName +")的属性:" + busByDocIdField + "对应的值,请检查业务系统传入工作流的参数！");
							return false;
						}
						busByDocIdValue = docidObj.toString();
					}
					String tableNameStr = expressTableName.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
					String fieldNameStr = expressFieldName;
					
					// The fetched value is stored under the same rebuilt key layout as in the
					// other long variant.
					String fieldValue = bpmnTableService.getBpmnFiledValueByDbName(tableNameStr, fieldNameStr, busByDocIdValue);
					if(expressSplitArray.length==3){//where条件与ticketId关联
						variables.put(tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						}
					}else if(expressSplitArray.length==5){//where条件与非主表单据下的业务表关联
						variables.put(busBusinessTableName + "H___Q" + busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,busBusinessTableName + "H___Q" + busByDocIdField +"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q",fieldValue);
						}
					}else{//where条件与业务表单字段关联
						variables.put(busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q", fieldValue);
						if(piId!=null) {
							runtimeService.setVariable(piId,busByDocIdField+"H___Q"+tableNameStr+"H___Q"+fieldNameStr+"H___Q",fieldValue);
						}
					}
				}
			}
		}
		// Binding again adds lower and upper case aliases except for H___Q keys and
		// bpmnTransitionId.
		Iterator<String> iterator = variables.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = variables.get(key);
			if(null == value){
				value = "";
			}
			context.setVariable(key, factory.createValueExpression(value, value.getClass()));
			if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {// 若有查询数据字段，则不对其进行大小写转换
				if (!key.toLowerCase().equals(key)) {
					context.setVariable(key.toLowerCase(), factory.createValueExpression(value, value.getClass()));// 小写
				}
				if (!key.toUpperCase().equals(key)) {
					context.setVariable(key.toUpperCase(), factory.createValueExpression(value, value.getClass()));// 大写
				}
			}
		}
        // 执行时阻止异常抛出。
        ValueExpression valueExpression = factory.createValueExpression(context, conditionText, boolean.class);
        
        
        // 上一办理人不属于条件中的角色或部门时不通过
        if(prevTransactorMissing) {
        	// A previous handler outside every referenced role or department makes the line fail.
        	return false;
        }
        boolean result=false;
        try {
        	 result = (boolean) valueExpression.getValue(context);
        }catch (Exception e) {
        	String message = e.getMessage();
        	// The failure is reported with the full condition text and the result stays false.
        	System.out.println("已获取线ID较小的流转线,对于表达式:" + conditionText.toString() + "," + message);
		}
       
        return result;
	}
}
