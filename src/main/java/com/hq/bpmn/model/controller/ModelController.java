/*
 * Exposes a single deploy endpoint. It passes the raw bpmnName and userId request parameters to
 * ModelService and writes the resulting ProcessResult to the response as JSON.
 */
package com.hq.bpmn.model.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.model.service.ModelService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/process")
public class ModelController {
    private static final Logger logger = LoggerFactory.getLogger(ModelController.class);

    @Autowired
    private ModelService modelService;

    @RequestMapping(value = "/deploy")
    public void deploy(HttpServletRequest request, HttpServletResponse response) {
        String bpmnName = request.getParameter("bpmnName");
        String userId = request.getParameter("userId");

        // Either parameter may be null if it is absent. The info log is written for any returned
        // result, and pr is sent as is, so a client must check its success flag rather than rely
        // on the log line.
        ProcessResult<String> pr = modelService.deploy(bpmnName,userId);
        logger.info("部署成功！");
        JsonUtil.outPutPRToJSON(pr, response);
    }
}
