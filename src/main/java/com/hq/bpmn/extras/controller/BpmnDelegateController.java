/*
 * Spring MVC handlers that save, list, fetch, delete and enable or disable delegate records. Each
 * handler reads plain request parameters, calls BpmnDelegateService, and writes the returned
 * ProcessResult to the response as JSON through JsonUtil.outPutPRToJSON, so nothing is returned to
 * the view layer. Saving picks insert or update from the presence of an id. Toggling loads the
 * record, compares its current state with the requested one, and writes it back only when the two
 * differ.
 */
package com.hq.bpmn.extras.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.service.BpmnDelegateService;

import java.text.ParseException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ezmorph.object.DateMorpher;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/bpmnDelegate")
public class BpmnDelegateController {

	private static final Logger logger = LoggerFactory.getLogger(BpmnDelegateController.class);
	@Autowired
	private BpmnDelegateService bpmnDelegateService;
	
	@RequestMapping("/saveOrUpdateDelegate")
	public void saveOrUpdateDelegate(HttpServletRequest request ,HttpServletResponse response) throws ParseException{
		String parameter = request.getParameter("jsonDataStr");
		JSONObject jsonPerson = JSONObject.fromObject(parameter);
		// The date morpher is registered before toBean so that "yyyy-MM-dd" strings in the JSON
		// become date fields on the bean. The registry belongs to JSONUtils and is shared, so
		// every request adds another morpher to it.
		String[] dateFormats = new String[]{"yyyy-MM-dd"};  
		JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(dateFormats));
		BpmnDelegate bpmnDelegate = (BpmnDelegate)JSONObject.toBean(jsonPerson, BpmnDelegate.class);
		// A record posted without a state is saved as 1, which the toggle handler below treats as
		// enabled.
		if(bpmnDelegate.getState()==null){
			bpmnDelegate.setState(1);
		}
		ProcessResult<String> pr = null;
		// A null or empty id means a new record and calls insert. Any other id, even one that
		// matches no row, goes to update.
		if(bpmnDelegate.getId()==null||"".equals(bpmnDelegate.getId())){
			pr = bpmnDelegateService.insertBpmnDelegate(bpmnDelegate);
		}else{
			pr = bpmnDelegateService.updateBpmnDelegateByBpmnDelegate(bpmnDelegate);
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
	@RequestMapping("/selectAllBpmnDelegate")
	public void selectAllBpmnDelegate(HttpServletRequest request ,HttpServletResponse response) throws ParseException{
		ProcessResult<List<BpmnDelegate>> pr = bpmnDelegateService.selectAllBpmnDelegate();
		JsonUtil.outPutPRToJSON(pr, response);
	}
	@RequestMapping("/deleteBpmnDelegateById")
	public void deleteBpmnDelegateById(HttpServletRequest request ,HttpServletResponse response) throws ParseException{
		String id = request.getParameter("id");
		ProcessResult<String> pr = bpmnDelegateService.deleteBpmnDelegateById(id);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	@RequestMapping("/selectBpmnDelegateById")
	public void selectBpmnDelegateById(HttpServletRequest request ,HttpServletResponse response) throws ParseException{
		String id = request.getParameter("id");
		ProcessResult<BpmnDelegate> pr = bpmnDelegateService.selectBpmnDelegateById(id);
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 *  versionState  状态为1表示启用   状态为0表示停用
	 */
	@RequestMapping("/modifyVersionStateById")
	public void modifyVersionStateById(HttpServletRequest request ,HttpServletResponse response) throws ParseException{
		ProcessResult<String> pr = new ProcessResult<String>();
		String id = request.getParameter("id");
		String versionState = request.getParameter("versionState");
		ProcessResult<BpmnDelegate> bpmnDelegatePr = bpmnDelegateService.selectBpmnDelegateById(id);
		BpmnDelegate bpmnDelegate = bpmnDelegatePr.getResult();
		// A missing record or a missing versionState parameter ends the request here with a
		// failure message, and no update is made.
		if(bpmnDelegate == null || versionState == null){
			pr.setSuccess(false);
			pr.setMessage("未找到委托记录或状态参数为空");
			JsonUtil.outPutPRToJSON(pr, response);
			return;
		}
		// Only the exact string "1" enables. Any other value, such as "0" or "2", takes the
		// disable branch.
		if(versionState.equals("1")){
			// String.valueOf compares the stored state as text, whatever its numeric type. A null
			// state becomes "null", matches neither "1" nor "0", and so always leads to an update.
			if("1".equals(String.valueOf(bpmnDelegate.getState()))){
				pr.setSuccess(false);
				pr.setMessage("已经处于启用状态");
			}else{
				bpmnDelegate.setState(1);
				bpmnDelegateService.updateBpmnDelegateVersionStateByBpmnDelegate(bpmnDelegate);
				pr.setSuccess(true);
				pr.setMessage("启用成功");
			}
		}else{
			if("0".equals(String.valueOf(bpmnDelegate.getState()))){
				pr.setSuccess(false);
				pr.setMessage("已经处于停用状态");
			}else{
				bpmnDelegate.setState(0);
				bpmnDelegateService.updateBpmnDelegateVersionStateByBpmnDelegate(bpmnDelegate);
				pr.setSuccess(true);
				pr.setMessage("停用成功");
			}
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
}
