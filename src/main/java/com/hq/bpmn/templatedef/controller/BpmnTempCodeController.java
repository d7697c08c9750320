/*
 * Spring MVC controller serving HTTP endpoints under any path ending in templateCode for three
 * kinds of records: personnel allocations and dictionary codes through BpmnCodeService, template
 * codes through BpmnTempCodeService, and variable ranges through an optional
 * BpmnVariableRangeService. Each handler reads request parameters, copies them into a bean, a list
 * or plain strings, and calls one service method. It then writes the returned ProcessResult
 * straight to the response with JsonUtil.outPutPRToJSON, so every handler returns void. Handlers
 * share no state beyond the injected services and can be called in any order. The department value
 * "bpmn" picks the filtered query in findTempCode and blocks updateCodeById.
 */
package com.hq.bpmn.templatedef.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.bean.BpmnTempCode;
import com.hq.bpmn.templatedef.service.BpmnCodeService;
import com.hq.bpmn.templatedef.service.BpmnTempCodeService;
import com.hq.bpmn.templatedef.service.BpmnVariableRangeService;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 
 * Description:流程模板数据字典控制器 <br />
 *
 */
@Controller
@RequestMapping("/**/templateCode" )
public class BpmnTempCodeController {
	private static final Logger logger = LoggerFactory.getLogger(BpmnTempCodeController.class);
	
	@Autowired
        private BpmnTempCodeService bpmnTempCodeService;
	
	@Autowired
           private  BpmnCodeService bpmnCodeService;
	
	/**
	 * With required = false this field stays null when no BpmnVariableRangeService bean exists,
	 * and findVariableRangeByType checks for that before using it.
	 */
	@Autowired(required = false)
	private BpmnVariableRangeService bpmnVariableRangeService;
	
	/**
	 * 
	 * Description:根据id删除人员分配
	 */
	@RequestMapping(value = "/deletePersonnelAllocationById")
	public void deletePersonnelAllocationById(HttpServletRequest request, HttpServletResponse response) {
		// A missing id parameter is passed to the service as null; this handler does not check it.
		String id = request.getParameter("id");//id
		ProcessResult<String> pr = bpmnCodeService.deletePersonnelAllocationById(id);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	/**
	 * 
	 * Description:根据逗号分隔的id批量删除人员分配
	 */
	@RequestMapping(value = "/deletePersonnelAllocationByIds")
	public void deletePersonnelAllocationByIds(HttpServletRequest request, HttpServletResponse response) {
		// The ids parameter must be present, since split on null throws NullPointerException. For
		// "a,b,,c" split gives [a, b, "", c], keeping the inner empty element, while trailing
		// empties are dropped, so "a,b," gives [a, b].
		String idsStr = request.getParameter("ids");
		String[] ids =idsStr.split(",");
		// Arrays.asList wraps the array as a fixed-size list, so adding or removing through it
		// throws UnsupportedOperationException.
		List<String> idList= Arrays.asList(ids);
		ProcessResult<String> pr = bpmnCodeService.deletePersonnelAllocationByIds(idList);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 
	 * Description:根据id修改人员分配
	 */
	@RequestMapping(value = "/updatePersonnelAllocationById")
	public void updatePersonnelAllocationById(HttpServletRequest request, HttpServletResponse response) {
		String id = request.getParameter("id");//id
		String typeId=request.getParameter("typeId");//类型id
		String orderId=request.getParameter("orderId");//顺序号
		String prevStep=request.getParameter("prevStep");//上一步
		String prevStepExpression=request.getParameter("prevStepExpression");//表达式
		String nextStep=request.getParameter("nextStep");//下一步
		String nextStepExpression=request.getParameter("nextStepExpression");//表达式
		
		// All seven fields are copied as raw strings, orderId included, and any absent parameter
		// reaches the service as a null field.
		BpmnCodePersonnelAllocation personnelAllocation = new BpmnCodePersonnelAllocation();
		personnelAllocation.setId(id);
		personnelAllocation.setTypeId(typeId);
		personnelAllocation.setOrderId(orderId);
		personnelAllocation.setPrevStep(prevStep);
		personnelAllocation.setPrevStepExpression(prevStepExpression);
		personnelAllocation.setNextStep(nextStep);
		personnelAllocation.setNextStepExpression(nextStepExpression);

		ProcessResult<String> pr = bpmnCodeService.updatePersonnelAllocationById(personnelAllocation);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 
	 * Description:新增人员分配
	 */
	@RequestMapping(value = "/addPersonnelAllocation")
	public void addPersonnelAllocation(HttpServletRequest request, HttpServletResponse response) {
		String typeId=request.getParameter("typeId");//类型id
		String orderId=request.getParameter("orderId");//顺序号
		String prevStep=request.getParameter("prevStep");//上一步
		String prevStepExpression=request.getParameter("prevStepExpression");//表达式
		String nextStep=request.getParameter("nextStep");//下一步
		String nextStepExpression=request.getParameter("nextStepExpression");//表达式
		
		// This is the same mapping as the update handler, except that no id is set on the new
		// allocation.
		BpmnCodePersonnelAllocation personnelAllocation = new BpmnCodePersonnelAllocation();
		personnelAllocation.setTypeId(typeId);
		personnelAllocation.setOrderId(orderId);
		personnelAllocation.setPrevStep(prevStep);
		personnelAllocation.setPrevStepExpression(prevStepExpression);
		personnelAllocation.setNextStep(nextStep);
		personnelAllocation.setNextStepExpression(nextStepExpression);

		ProcessResult<String> pr = bpmnCodeService.addPersonnelAllocation(personnelAllocation);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	/**
	 * 
	 * Description:查询所有流程人员分配
	 */
	@RequestMapping("/selectCodePersonnelAllocation")
	public void selectCodePersonnelAllocation(HttpServletRequest request, HttpServletResponse response) {
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = bpmnCodeService.selectCodePersonnelAllocation();
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 
	 * Description:根据id查询人员分配
	 */
	@RequestMapping("/selectCodePersonnelAllocationById")
	public void selectCodePersonnelAllocationById(HttpServletRequest request, HttpServletResponse response) {
		String id = request.getParameter("id");
		ProcessResult<BpmnCodePersonnelAllocation> pr = bpmnCodeService.selectCodePersonnelAllocationById(id);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * 
	 * Description:根据typeId查找
	 */
	@RequestMapping("/selectCodePersonnelAllocationByTypeId")
	public void selectCodePersonnelAllocationByTypeId(HttpServletRequest request, HttpServletResponse response) {
		String typeId = request.getParameter("typeId");
		// A missing typeId becomes the empty string, so the service always receives a non-null
		// value.
		typeId = (typeId == null) ? "" : typeId;
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = bpmnCodeService.selectCodePersonnelAllocationByTypeId(typeId);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	/**
	 * 
	 * Description:根据typeId和stepName查找
	 */
	@RequestMapping("/selectCodePersonnelAllocationByTypeId_new")
	public void selectCodePersonnelAllocationByTypeId_new(HttpServletRequest request, HttpServletResponse response) {
		String typeId = request.getParameter("typeId");
		String stepName=request.getParameter("stepName");
		// Both missing parameters default to the empty string, so the combined query never
		// receives null.
		typeId = (typeId == null) ? "" : typeId;
		stepName = (stepName == null) ? "" : stepName;
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = bpmnCodeService.selectCodePersonnelAllocationByTypeIdAndName(typeId,stepName);
		JsonUtil.outPutPRToJSON(pr, response);

	}
	/**
	 * 
	 * Description:根据codeType查找数据字典
	 */
    @RequestMapping(value = "/selectCodeByCodeType")
    public void selectCodeByCodeType(HttpServletRequest request, HttpServletResponse response) {
        String codeType = request.getParameter("codeType");
        // The same null-to-empty default as the typeId lookups.
        codeType = (codeType == null) ? "" : codeType;
        ProcessResult<List<BpmnCode>> pr = bpmnCodeService.selectCodeByCodeType(codeType);
        JsonUtil.outPutPRToJSON(pr, response);
    }
	
	
   
	 @RequestMapping(value = "/findTempCode")
		public void selectTempCode(HttpServletRequest request, HttpServletResponse response) {
		 String deptId =request.getParameter("deptId");
		 // Only the exact value "bpmn" selects the department query, so that call always receives
		 // "bpmn". Any other deptId, including null or empty, returns the unfiltered list from
		 // selectTempCode.
		 if ("bpmn".equals(deptId)) {
			 ProcessResult<List<BpmnTempCode>> pr= bpmnTempCodeService.selectTempCodeBydeptId(deptId);
			 JsonUtil.outPutPRToJSON(pr, response);
		}else {
			 ProcessResult<List<BpmnTempCode>> pr= bpmnTempCodeService.selectTempCode();
			 JsonUtil.outPutPRToJSON(pr, response);
		}
		 
	 }
	
	
	@RequestMapping(value= "/addBpmnTempCode")
	public void addBpmnTempCode(HttpServletRequest request,HttpServletResponse response) {
		String codeType = request.getParameter("codeType");
		String name =request.getParameter("name");
		String pId =request.getParameter("pId");
		String type =request.getParameter("type");
		String orderId =request.getParameter("orderId");
		BpmnTempCode code = new BpmnTempCode();
		code.setCodeType(codeType);
		code.setName(name);
		code.setpId(pId);
		// Numeric fields are parsed only when present and non-empty, and are otherwise left unset.
		// A value such as "1a" makes Integer.valueOf throw NumberFormatException, so the service
		// is not called and no JSON is written.
		if (!"".equals(type)&&type!=null) {
			code.setType(Integer.valueOf(type));
		}
		if (!"".equals(orderId)&&orderId!=null) {
			code.setOrderId(Integer.valueOf(orderId));
		}
		ProcessResult<BpmnTempCode> pr = bpmnTempCodeService.addTempCode(code);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	
	
	
	
	@RequestMapping(value= "/updateTempCodeById")
	public void updateTempCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		String codeType = request.getParameter("codeType");
		String name =request.getParameter("name");
		String pId =request.getParameter("pId");	
		String type =request.getParameter("type");	
		String orderId =request.getParameter("orderId");	
		BpmnTempCode code = new BpmnTempCode();
		code.setId(id);
		code.setCodeType(codeType);
		code.setName(name);
		code.setpId(pId);
		// type and orderId follow the same present-and-non-empty parsing rule as in
		// addBpmnTempCode.
		if (!"".equals(type)&&type!=null) {
			code.setType(Integer.valueOf(type));
		}
		if (!"".equals(orderId)&&orderId!=null) {
			code.setOrderId(Integer.valueOf(orderId));
		}
		ProcessResult<List<BpmnTempCode>> pr= bpmnTempCodeService.updateTempCodeById(code);
		JsonUtil.outPutPRToJSON(pr,response);
		
	}
	
	
	
	@RequestMapping(value= "/deleteTempCodeById")
	public void deleteTempCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		ProcessResult<List<BpmnTempCode>> pr= bpmnTempCodeService.deleteTempCodeById(id);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	
	@RequestMapping(value= "/selectTempCodeById")
	public void selectTempCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		ProcessResult<BpmnTempCode> pr= bpmnTempCodeService.selectTempCodeById(id);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	
	
	//数据字典
	 @RequestMapping(value = "/findCode")
		public void selectCode(HttpServletRequest request, HttpServletResponse response) {
		 ProcessResult<List<BpmnCode>> pr= bpmnCodeService.selectCode();
		 JsonUtil.outPutPRToJSON(pr, response);
	 }
	
	
	@RequestMapping(value= "/addBpmnCode")
	public void addBpmnCode(HttpServletRequest request,HttpServletResponse response) {
		String codeKey = request.getParameter("codeKey");
		String codeName =request.getParameter("codeName");
		String codeType =request.getParameter("codeType");
		String  superId =request.getParameter("superId");
		String orderId =request.getParameter("orderId");
		String deptId =request.getParameter("deptId");
		BpmnCode code = new BpmnCode();
		code.setCodeKey(codeKey);
		code.setCodeType(codeType);
		code.setCodeName(codeName);
		code.setSuperId(superId);
		code.setDeptId(deptId);
		// orderId uses the same parsing rule, while deptId is stored on the new code exactly as
		// sent, null included.
		if (!"".equals(orderId)&&orderId!=null) {
			code.setOrderId(Integer.valueOf(orderId));
		}
		ProcessResult<BpmnCode> pr = bpmnCodeService.addBpmnCode(code);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	
	
	
	
	@RequestMapping(value= "/updateCodeById")
	public void updateCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		String codeKey = request.getParameter("codeKey");
		String codeName =request.getParameter("codeName");
		String codeType =request.getParameter("codeType");	
		String superId =request.getParameter("superId");	
		String orderId =request.getParameter("orderId");	
		String deptId =request.getParameter("deptId");	
		BpmnCode code = new BpmnCode();
		code.setId(id);
		code.setCodeKey(codeKey);
		code.setCodeType(codeType);
		code.setCodeName(codeName);
		code.setSuperId(superId);
		if (!"".equals(orderId)&&orderId!=null) {
			code.setOrderId(Integer.valueOf(orderId));		
		}
		// The guard checks only the deptId sent in this request. For "bpmn" it returns a failure
		// with message 不能修改 and does not call the service. deptId is never set on the code object,
		// so it plays no part in the update itself.
		if ("bpmn".equals(deptId)) {
			ProcessResult<List<BpmnCode>> pr =new ProcessResult<>();
			pr.setMessage("不能修改");
			pr.setSuccess(false);
			JsonUtil.outPutPRToJSON(pr,response);
		}else {
			ProcessResult<List<BpmnCode>> pr= bpmnCodeService.updateCodeById(code);
			JsonUtil.outPutPRToJSON(pr,response);
		}
		
	}
	
	
	
	@RequestMapping(value= "/deleteCodeById")
	public void deleteCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		ProcessResult<List<BpmnCode>> pr= bpmnCodeService.deleteCodeById(id);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	
	
	@RequestMapping(value= "/selectCodeById")
	public void selectCodeById(HttpServletRequest request,HttpServletResponse response) {
		String id = request.getParameter("id");
		ProcessResult<BpmnCode> pr= bpmnCodeService.selectCodeById(id);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	 /**
	  * 
	  * Description:根据模板type查询数据字典
	  */
	@RequestMapping(value= "/selectCodeByTempType")
	public void selectCodeByTempType(HttpServletRequest request,HttpServletResponse response) {
		// The request parameter named type is forwarded as codeType, and becomes the empty string
		// when absent.
		String codeType = request.getParameter("type");
		 codeType = (codeType == null) ? "" : codeType;
		ProcessResult<List<BpmnCode>> pr= bpmnCodeService.selectCodeByTempType(codeType);
		JsonUtil.outPutPRToJSON(pr,response);
	}
	
	/**
	 * 
	 * bpmnType与codeType联合作用获取变量值域
	 */
	@RequestMapping(value= "/findVariableRangeByType")
	public void findVariableRangeByType(HttpServletRequest request, HttpServletResponse response) {
		String codeType = request.getParameter("codeType");
		String bpmnType = request.getParameter("bpmnType");
		// Both type parameters default to the empty string before the lookup.
		codeType = (codeType == null) ? "" : codeType;
		bpmnType = (bpmnType == null) ? "" : bpmnType;
		
		ProcessResult<List<BpmnCode>> pr = null;
		// When no implementation bean is registered, a failure result with an explanatory message
		// is built instead, so the endpoint still answers with JSON.
		if (null != bpmnVariableRangeService) {
			pr = bpmnVariableRangeService.queryVariableRangeByBpmnTypeAndCodeType(bpmnType, codeType);
		} else {
			pr = new ProcessResult<>();
			pr.setMessage("二次开发人员没有编写相应的实现类，查询不到变量值域！");
			pr.setSuccess(false);
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
}
