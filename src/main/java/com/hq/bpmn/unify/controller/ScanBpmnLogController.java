/*
 * Serves HTTP endpoints that look up workflow templates, history paths and process variables for
 * tickets, and writes each ProcessResult to the response as JSON. Every handler reads plain
 * request parameters, delegates to ScanBpmnLogService or BpmnTemplateDefService, and passes the
 * result to JsonUtil.outPutPRToJSON instead of returning a view. Two handlers choose between a
 * current-year query and a migration query based on a year parameter. The history handler falls
 * back to choosing its query by template version through ActivitiHelper and BpmnTemplateDefDao.
 */
package com.hq.bpmn.unify.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.unify.service.ScanBpmnLogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/scanBpmnLog")
public class ScanBpmnLogController {
	/**
	 * Used only in the catch block of the history-path handler.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ScanBpmnLogController.class);
	
	@Autowired
	private BpmnTemplateDefService bpmnTemplateDefService;
	
	@Autowired
	private ScanBpmnLogService scanBpmnLogService;
	
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;
	
	
	/**
	 * Resolves a template id from the ticket and type, then loads that template; the id goes to
	 * queryTemplateDefById unchecked, even when it is empty or null.
	 */
	@RequestMapping(value = "/findTemDefByBpmnTypeAndTicketId")
	public void findTemDefByBpmnTypeAndTicketId(HttpServletRequest request,HttpServletResponse response){
		String ticketId = request.getParameter("ticketId");
		String bpmnType = request.getParameter("bpmnType");
		
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setTicketId(ticketId);
		bpmnExecutionInfo.setBpmnType(bpmnType);
		String temDefId = "";
		String year = request.getParameter("year");
		String curentYearString = request.getParameter("currentYear");
		// Boolean.valueOf gives true only for the text true in any letter case; any other text, or
		// a missing value, gives false.
		boolean currentYear = Boolean.valueOf(curentYearString);
		// The migration query needs both parameters present and not the literal text "null". For
		// example, year=Y with currentYear=false queries migrated data for Y, while a missing year
		// falls through to the current query.
		if(null != year && !"null".equals(year) && null != curentYearString && !"null".equals(curentYearString)){
			if(currentYear){
				temDefId =  scanBpmnLogService.queryTemDefIdByTicketIdAndBpmnType(bpmnExecutionInfo);
			}else{
				temDefId =  scanBpmnLogService.queryTemDefIdByTicketIdAndBpmnType_Migration(bpmnExecutionInfo, year);
			}
		}else{
			temDefId =  scanBpmnLogService.queryTemDefIdByTicketIdAndBpmnType(bpmnExecutionInfo);
		}
		
		ProcessResult<BpmnTemplateDef> pr =  bpmnTemplateDefService.queryTemplateDefById(temDefId);
		
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	/**
	 * Pairs the comma-separated ticket ids and types by position, then loads all matching
	 * templates in one call.
	 */
	@RequestMapping(value = "/findTemDefByBpmnTypesAndTicketIds")
	public void findTemDefByBpmnTypesAndTicketIds(HttpServletRequest request,HttpServletResponse response){
		// Both parameters must be present, because split on a null value throws
		// NullPointerException before any query runs.
		String[] splitTicketIds  = request.getParameter("ticketId").split(",");
		String[] splitBpmnTypes  = request.getParameter("bpmnType").split(",");
		ProcessResult<List<BpmnTemplateDef>>  pr  = null;
		List<String>  temDefIdList  = new  ArrayList<String>();
		// Example: ticketId=A,B and bpmnType=X,Y,Z gives ids for (A,X) and (B,Y); then index 2
		// equals the ticket count, so Z is looked up by type alone, and a fourth type would be
		// ignored. When there are more tickets than types, the loop is skipped entirely.
		if(splitTicketIds.length <= splitBpmnTypes.length){
			for(int i = 0; i <splitBpmnTypes.length; i++){
				if(i < splitTicketIds.length && null != splitTicketIds[i] && null != splitBpmnTypes[i]){
					BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
					bpmnExecutionInfo.setTicketId(splitTicketIds[i]);
					bpmnExecutionInfo.setBpmnType(splitBpmnTypes[i]);
					String temDefId = scanBpmnLogService.queryTemDefIdByTicketIdAndBpmnType(bpmnExecutionInfo);
					// Added without checks, so an empty or null id from the pair query goes into
					// the list, unlike the by-type result below, which is filtered.
					temDefIdList.add(temDefId);
				}else if(i==splitTicketIds.length && null != splitBpmnTypes[i]){
					String result = scanBpmnLogService.queryTemplateDefByBpmnType(splitBpmnTypes[i]).getResult();
					if(null != result && !"".equals(result)){
						temDefIdList.add(result);
					}
				}
			}
		}
		
		// When nothing was collected, pr stays null, and null is what reaches the JSON writer.
		if(temDefIdList.size() > 0){
			pr =  bpmnTemplateDefService.queryTemplateDefByIdsList(temDefIdList);
		}
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	@RequestMapping(value = "/findTemDefByPdKey")
	public void findTemDefByPdKey(HttpServletRequest request,HttpServletResponse response){
		String pdKey = request.getParameter("pdKey");
		ProcessResult<BpmnTemplateDef> pr =  scanBpmnLogService.findTemDefByPdKey(pdKey);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	@RequestMapping(value = "/findAllNodesHitoryPath")
	public void findAllNodesHitoryPath(HttpServletRequest request,HttpServletResponse response){
		String ticketId = request.getParameter("ticketId");
		String bpmnType = request.getParameter("bpmnType");
		String year = request.getParameter("year");
		String curentYearString = request.getParameter("currentYear");
		boolean currentYear = Boolean.valueOf(curentYearString);
		
		ProcessResult<List<BpmnPath>> pr =  new ProcessResult<List<BpmnPath>>();
		
		// Same year test as the single-template lookup: both parameters must be present and not
		// "null" to choose between the current and migration queries.
		if(null != year && !"null".equals(year) && null != curentYearString && !"null".equals(curentYearString)){
			if(currentYear){
				pr = scanBpmnLogService.queryHistoryPath(bpmnType, ticketId);
			}else{
				// currentYear is always false on this branch, so the migration query always
				// receives false.
				pr = scanBpmnLogService.queryHistoryPath_Migration(bpmnType, ticketId,year,currentYear);
			}
		}else{
			// Without a year, the template version picks the query: 0 uses queryHistoryPath and 1
			// uses queryHistoryPathSimple. Any other value leaves the empty ProcessResult built
			// above; an exception is reported as a failure.
			try {
				ActivitiHelper activitiHelper =  new ActivitiHelper();
				int version =  activitiHelper.templateSimpleOrFull(bpmnTemplateDefDao, bpmnType);
				if(0==version){
					pr = scanBpmnLogService.queryHistoryPath(bpmnType, ticketId);
				}else if(1==version){
					pr = scanBpmnLogService.queryHistoryPathSimple(bpmnType, ticketId);
				}
			} catch (Exception e) {
				logger.error("query history path failed", e);
				pr.setSuccess(false);
				pr.setMessage("查询历史路径失败");
			}
		}
		JsonUtil.outPutPRToJSON(pr, response);
		
	}

	
	/**
	 * <pre>
	 * @Description	: 动态拼接 bpmnLogJson
	 * @return		: void
	 * </pre>
	 */
	@RequestMapping(value = "/spliceBpmnLogInfo")
	public void spliceBpmnLogInfo(HttpServletRequest request,HttpServletResponse response){
		String ticketId = request.getParameter("ticketId");
		String bpmnType = request.getParameter("bpmnType");
		String showLogType = request.getParameter("showLogType");
		String perLineNodeNumber = request.getParameter("perLineNodeNumber");
		String initStartNodeLeft = request.getParameter("initStartNodeLeft");
		String initStartNodeTop = request.getParameter("initStartNodeTop");
		
		// The ticket, type, log type and three layout values are forwarded as raw strings, without
		// parsing or defaults.
		Map<String, Map<String, Map<String,Object>>>  map = scanBpmnLogService.dynamicSpliceBpmnLogJsonInfo(ticketId, bpmnType,showLogType,perLineNodeNumber,initStartNodeLeft,initStartNodeTop);
		
		// Always marked successful with the message "ok", whatever the map holds, even null.
		ProcessResult<Map<String,Map<String, Map<String,Object>>>> pr =  new ProcessResult<Map<String,Map<String,Map<String,Object>>>>();
		pr.setMessage("ok");
		pr.setResult(map );
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	
	@RequestMapping(value = "/queryIsFireSubprocess")
	public void queryIsFireSubprocess(HttpServletRequest request,HttpServletResponse response){
    	String varName = request.getParameter("varName");
		String procInstId = request.getParameter("procInstId");
		ProcessResult<String> pr  = scanBpmnLogService.queryIsFireSubprocess(varName, procInstId);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	@RequestMapping(value = "/findVariableByNameAndExecutionId")
	public void findVariableByNameAndExecutionId (HttpServletRequest request,HttpServletResponse response){
		
		// Only executionId is read; no variable name comes from the request.
		String executionId = request.getParameter("executionId");
		ProcessResult<String> pr  = scanBpmnLogService.findVariableByNameAndExecutionId(executionId);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	@RequestMapping(value = "/selectVariableByNameAndExecutionIds")
	public void selectVariableByNameAndExecutionIds (HttpServletRequest request,HttpServletResponse response){
		
		String executionIds = request.getParameter("executionIds");
		// A missing executionIds parameter makes split throw. Arrays.asList wraps the array in a
		// fixed-size list, so the service cannot add elements to it or remove them.
		String[] split = executionIds.split(",");
		List<String> asList = Arrays.asList(split);
		ProcessResult<List<Map<String,Object>>> pr  = scanBpmnLogService.selectVariableByNameAndExecutionIds(asList);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
	@RequestMapping(value = "/selectSubExecutionIdsByParentExecutionId")
	public void selectSubExecutionIdsByParentExecutionId (HttpServletRequest request,HttpServletResponse response){
		
		String executionIdParent = request.getParameter("executionIdParent");
		ProcessResult<List<String>> pr  = scanBpmnLogService.selectSubExecutionIdsByParentExecutionId(executionIdParent);
		JsonUtil.outPutPRToJSON(pr, response);
		
	}
	
}
