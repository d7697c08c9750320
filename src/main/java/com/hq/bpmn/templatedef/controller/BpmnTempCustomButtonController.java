/*
 * Spring MVC controller for custom task buttons under any path ending in templateCustomButton;
 * each handler calls BpmnTempCustomButtonService and writes the ProcessResult as JSON. Listing and
 * add read the request values directly. Update and delete first load the stored button by id, so
 * their protections apply to stored values as well as to what the client sends. Buttons whose
 * deptId is "bpmn" cannot be changed. Delete also refuses keys listed as task buttons and keys
 * beginning with "hqbpmn".
 */
package com.hq.bpmn.templatedef.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnTaskButton;
import com.hq.bpmn.templatedef.service.BpmnTempCustomButtonService;

import java.util.ArrayList;
import java.util.HashMap;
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
@RequestMapping("/**/templateCustomButton" )
public class BpmnTempCustomButtonController{
	private static final Logger logger = LoggerFactory.getLogger(BpmnTempCustomButtonController.class);
	
	@Autowired
    private BpmnTempCustomButtonService bpmnTempCustomButtonService;
	
	 @RequestMapping(value = "/findTempCustomButton")
	public void  selectTempCustomButton(HttpServletRequest request,HttpServletResponse response) {
		String deptId =request.getParameter("deptId");
		// A missing or empty deptId returns every custom button; any other value filters by that
		// department.
		if ("".equals(deptId)||deptId==null) {
			ProcessResult<List<BpmnCustomButton>> pr= bpmnTempCustomButtonService.selectCustomButtons();
			JsonUtil.outPutPRToJSON(pr,response);
		}else {
			ProcessResult<List<BpmnCustomButton>> pr= bpmnTempCustomButtonService.selectCustomButtonsByDeptId(deptId);
			JsonUtil.outPutPRToJSON(pr,response);
		}
		
		
	}
	 
	 
	 
	 @RequestMapping(value = "/addBpmnTempCustomButton")
	 public void addBpmnTempCustomButton(HttpServletRequest request,HttpServletResponse response) {
		 String buttonName =request.getParameter("buttonName");
		 String buttonKey =request.getParameter("buttonKey");
		 String buttonType =request.getParameter("buttonType");
		 String buttonOrder =request.getParameter("buttonOrder");
		 String jsFunction =request.getParameter("jsFunction");
		 String deptId =request.getParameter("deptId");
		 BpmnCustomButton customButton = new BpmnCustomButton();
		 customButton.setButtonName(buttonName);
		 customButton.setButtonKey(buttonKey);
		 customButton.setJsFunction(jsFunction);
		 customButton.setDeptId(deptId);
			// buttonType and buttonOrder are parsed only when present and non-empty. A non-numeric
			// value throws NumberFormatException before the service is called.
			if (!"".equals(buttonType)&&buttonType!=null) {
				customButton.setButtonType(Integer.valueOf(buttonType));
			}
			if (!"".equals(buttonOrder)&&buttonOrder!=null) {
				customButton.setButtonOrder(Integer.valueOf(buttonOrder));
			}
			ProcessResult<List<BpmnCustomButton>> pr = bpmnTempCustomButtonService.addTempCustomButton(customButton);
			JsonUtil.outPutPRToJSON(pr,response);
		
	 }
	 
	 
	 
	 @RequestMapping(value = "/updateTempCustomButtonById")
	 public void updateTempCustomButtonById(HttpServletRequest request,HttpServletResponse response) {
		 String id =request.getParameter("id");
		 String buttonName =request.getParameter("buttonName");
		 String buttonKey =request.getParameter("buttonKey");
		 String buttonType =request.getParameter("buttonType");
		 String buttonOrder =request.getParameter("buttonOrder");
		 String jsFunction =request.getParameter("jsFunction");
		 String deptId =request.getParameter("deptId");
		 
			// The update is sent as a map of raw request strings, so buttonType and buttonOrder
			// are not parsed here and absent parameters become null map values.
			Map<String,String> map=new HashMap<String,String>();
			BpmnCustomButton bpmnCustomButton = new BpmnCustomButton();
			bpmnCustomButton.setId(id);
			map.put("id",id);
			map.put("buttonName", buttonName);
			map.put("buttonKey",buttonKey);
			map.put("buttonType",buttonType);
			map.put("buttonOrder",buttonOrder);
			map.put("jsFunction",jsFunction);
			map.put("deptId",deptId);
			BpmnCustomButton stored = bpmnTempCustomButtonService.selectCustomButtonsById(id).getResult();
			// Because && binds tighter than ||, the update is refused when the request deptId is
			// "bpmn", or when a stored button exists and its deptId is "bpmn". The second test
			// stops a client from editing a protected button by sending a different deptId.
			if ("bpmn".equals(deptId) || stored != null && "bpmn".equals(stored.getDeptId())) {
				ProcessResult<List<BpmnCode>> pr =new ProcessResult<>();
				pr.setMessage("不能修改");
				pr.setSuccess(false);
				JsonUtil.outPutPRToJSON(pr,response);
			}else {
				ProcessResult<List<BpmnCustomButton>> pr = bpmnTempCustomButtonService.updateBpmnTempCustomButtonById(map);
				JsonUtil.outPutPRToJSON(pr,response);
			}
		 
	 }
	 
	 
	 
	 
	 @RequestMapping(value = "/deleteTempCustomButtonById")
	 public void deleteTempCustomButtonById(HttpServletRequest request,HttpServletResponse response) {
		 String id =request.getParameter("id");
		 String deptId =request.getParameter("deptId");
		 String buttonKey =request.getParameter("buttonKey");
		 // The keys of the task buttons returned by selectBpmnTaskButtonKey form the protected
		 // list used by the checks below.
		 List<BpmnTaskButton> buttonsList =bpmnTempCustomButtonService.selectBpmnTaskButtonKey();
		 List<String> list=new ArrayList<String>();
		 for (BpmnTaskButton bpmnTaskButton : buttonsList) {
			 list.add(bpmnTaskButton.getButton_key());			
		}
		 // built-in task buttons, "bpmn" buttons and "hqbpmn" keys cannot be deleted; the stored button is checked too
		 BpmnCustomButton stored = bpmnTempCustomButtonService.selectCustomButtonsById(id).getResult();
		 // If no stored button is found, the request values are used, so the stored-side checks
		 // simply repeat the request-side ones.
		 String storedKey = stored == null ? buttonKey : stored.getButtonKey();
		 String storedDeptId = stored == null ? deptId : stored.getDeptId();
		 // Deletion needs all six checks to pass. For example, buttonKey "hqbpmnSave" fails
		 // startsWith, and a stored key found in the task-button list blocks deletion even if the
		 // request sends another key. buttonKey and the resolved stored key must be non-null,
		 // since startsWith is called on both.
		 if (!list.contains(buttonKey)&&!"bpmn".equals(deptId)&&!buttonKey.startsWith("hqbpmn")
				 &&!list.contains(storedKey)&&!"bpmn".equals(storedDeptId)&&!storedKey.startsWith("hqbpmn")) {
			ProcessResult<List<BpmnCustomButton>> pr= bpmnTempCustomButtonService.deleteBpmnTempCustomButtonById(id);
			JsonUtil.outPutPRToJSON(pr,response);
		}else {
			ProcessResult<List<BpmnCode>> pr = new ProcessResult<>();
			pr.setMessage("不能删除");
			pr.setSuccess(false);
			JsonUtil.outPutPRToJSON(pr,response);
		}
	 }
	 
	 
	 @RequestMapping(value = "/selectTempCustomButtonById")
	 public void selectTempCustomButtonById(HttpServletRequest request,HttpServletResponse response) {
		 String id =request.getParameter("id");
		 ProcessResult<BpmnCustomButton> pr = bpmnTempCustomButtonService.selectCustomButtonsById(id);
		 JsonUtil.outPutPRToJSON(pr,response);
	 }
	 
	 

}
