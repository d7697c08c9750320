/*
 * Handles the login path by printing a message and returning a fixed view path. Nothing is read
 * from the request or response.
 */
package com.hq.bpmn.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 登陆验证
 */
@Controller
@RequestMapping("/**/loginValid")
public class HqBpmnLoginController {

	public HqBpmnLoginController(){
		super();
	}

	@RequestMapping(value = "/login")
	public String findHighTemplateByParam(HttpServletRequest request, HttpServletResponse response) {
		System.out.println("登录验证");
		// Spring resolves this string as the view name. The same view is returned for every
		// request.
		return  "/hqbpmn/hqbpmn/template/workflowMenu";
	}

}
