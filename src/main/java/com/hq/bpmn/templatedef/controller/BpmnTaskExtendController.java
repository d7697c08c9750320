/*
 * Exposes one request mapping that creates a task-extension record through BpmnTaskExtendService.
 * The handler builds a BpmnTaskExtend entirely from literal values, passes it to addTaskExtend,
 * and returns without reading the request or writing to the response.
 */
package com.hq.bpmn.templatedef.controller;

import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.templatedef.service.BpmnTaskExtendService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/BpmnTaskExtend")
public class BpmnTaskExtendController {
    private final static Logger logger = LoggerFactory.getLogger(BpmnTaskExtendController.class);

    @Autowired
    private BpmnTaskExtendService bpmnTaskExtendService;

    /**
     * Each call submits the same id, definition id and task key, so repeated calls hand the
     * service identical records; how a duplicate id is handled is up to addTaskExtend.
     */
    @RequestMapping(value = "/addBpmnTaskExtend")
    public void addBpmnTaskExtend(HttpServletRequest request, HttpServletResponse response) {
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        bpmnTaskExtend.setId("456");
        bpmnTaskExtend.setProcessDefinitionId("tj_yyy_wf123");
        bpmnTaskExtend.setTaskKey("yyy123");
        bpmnTaskExtend.setCreateSubTask(true);
        bpmnTaskExtend.setCustomButton("button123");
        bpmnTaskExtend.setToBeReceived(true);
        bpmnTaskExtend.setToBeRevoked(false);
        bpmnTaskExtendService.addTaskExtend(bpmnTaskExtend);
    }
}
