/*
 * Spring MVC controller that reads request parameters, hands them to one of two template services,
 * and writes the returned ProcessResult to the response as JSON. The deploy and delete handlers go
 * through the template definition service and let BpmnException propagate out of the handler. The
 * init-by-app and log-sync handlers go through the H2 service and catch every exception. On a
 * caught exception they still answer with a JSON result, marked unsuccessful and carrying the
 * exception message. Both services are injected by Spring, and the template definition one is
 * chosen by qualifier name.
 */
package com.hq.bpmn.h2.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.h2.service.IBpmnTempLateDefH2Service;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/initTemDef")
public class BpmnTemDefInitController {

	@Autowired
	private IBpmnTempLateDefH2Service bpmnTempLateH2Service;
	@Autowired
	@Qualifier("bpmnTemplateDefServiceImpl")
	private BpmnTemplateDefService bpmnTempLateDefService;
	/**
	 * 初始化内存数据源，目前只输出提示信息
	 * @param request
	 * @param response
	 */
	@RequestMapping("/initH2DataSource")
	public void initTemDefDataSource(HttpServletRequest request, HttpServletResponse response) {
		System.out.println("初始化内存数据！");
	}

	/**
	 * 部署流程定义
	 * @param request
	 * @param response
	 * @throws BpmnException
	 */
	@RequestMapping("/deployBpmnTempDefById")
	public void deployStateById(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
		String id = request.getParameter("id");
		// The id comes from the request unchecked and may be null. It is passed with an empty
		// string as the second argument, and the service's result is written out unchanged.
		ProcessResult<String> pr = bpmnTempLateDefService.deployProcessModel(id,"");
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 删除流程定义
	 * @param request
	 * @param response
	 * @throws BpmnException
	 *
	 */
	@RequestMapping("/deleteDeployBpmnTempDefById")
	public void deleteDeployStateById(HttpServletRequest request, HttpServletResponse response) throws BpmnException {
		String id = request.getParameter("id");
		ProcessResult<String> pr = bpmnTempLateDefService.deleteTemplateDefById(id);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 更新内存中的数据源，目前为空实现
	 * @param request
	 * @param response
	 */
	@RequestMapping("/updateH2DataSource")
	public void updateH2DataSource(HttpServletRequest request, HttpServletResponse response) {
	}

	/**
	 * 初始化应用标识下的所有流程模板到内存数据库中。
	 * @param request
	 * @param response
	 */
	@RequestMapping("/initTemDefByAppId")
	public void initTemDefByAppId(HttpServletRequest request, HttpServletResponse response) {
		String appId = request.getParameter("appId");
		try {
			ProcessResult<String> pr = bpmnTempLateH2Service.initTemDefByAppId(appId);
			JsonUtil.outPutPRToJSON(pr, response);
		} catch (Exception e) {
			e.printStackTrace();
			ProcessResult<String> pr = new ProcessResult<String>();
			pr.setSuccess(false);
			pr.setMessage(e.getMessage());
			JsonUtil.outPutPRToJSON(pr, response);
		}
	}
	
	/**
	 * 流程模板数据与日志同步
	 * @param request
	 * @param response
	 */
	@RequestMapping("/logDataSynch")
	public void logDataSynch(HttpServletRequest request, HttpServletResponse response) {
		String appId = request.getParameter("appId");
		try {
			// Uses the same pattern as initTemDefByAppId. The appId is forwarded raw, and any
			// exception becomes a failed ProcessResult carrying e.getMessage().
			ProcessResult<String> pr = bpmnTempLateH2Service.logDataSynch(appId);
			JsonUtil.outPutPRToJSON(pr, response);
		} catch (Exception e) {
			e.printStackTrace();
			ProcessResult<String> pr = new ProcessResult<String>();
			pr.setSuccess(false);
			pr.setMessage(e.getMessage());
			JsonUtil.outPutPRToJSON(pr, response);
		}
	}

}
