/*
 * Spring MVC controller for sequence-flow rules. Each endpoint reads plain request parameters,
 * builds a query bean where one is needed, delegates to an injected service, and writes a
 * ProcessResult as JSON straight to the HttpServletResponse instead of returning a view. Rule
 * create, read, delete and evaluation go through BpmnSequenceruleService. Match-condition lookups
 * go through RuleMatchConditionService, and business elements and their value sets go through
 * BpmnRulesService. The test endpoint times repeated evaluation of one stored rule set against
 * parameters from the request.
 */
package com.hq.bpmn.rules.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.rules.bean.BpmnSequencerule;
import com.hq.bpmn.rules.bean.RuleMatchCondition;
import com.hq.bpmn.rules.service.BpmnSequenceruleService;
import com.hq.bpmn.rules.service.RuleMatchConditionService;
import com.hq.bpmn.templatedef.bean.BusinessElements;
import com.hq.bpmn.templatedef.service.BpmnRulesService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The class-level pattern is combined with each method path, so an endpoint such as /test answers
 * under any path prefix that ends in a rules segment.
 */
@Controller
@RequestMapping("/**/rules")
public class RulesController {

    private static final Logger logger = LoggerFactory.getLogger(RulesController.class);

    /**
     * Used for rule lookup, save, delete and the checkRules evaluation in the test endpoint.
     */
    @Autowired
    private BpmnSequenceruleService bpmnSequenceruleService;

    /**
     * Only getRuleMatch uses this service.
     */
    @Autowired
    private RuleMatchConditionService ruleMatchConditionService;

    /**
     * Supplies business elements and their value sets for getBusinessElements and getValueSet.
     */
    @Autowired
    private BpmnRulesService bpmnRulesService;
    
    /*随意入参出参*/
    @RequestMapping("/test")
    public void test(HttpServletRequest request, HttpServletResponse response){
        // The values go into the map unchanged and are null when a parameter is absent. checkRules
        // looks up each rule's businessElement as a key here, so only rules whose element is a1,
        // a2 or a3 can match.
        String a1 = request.getParameter("a1");
        String a2 = request.getParameter("a2");
        String a3 = request.getParameter("a3");


        Map turnoverMap = new HashMap();
        turnoverMap.put("a1",a1);
        turnoverMap.put("a2",a2);
        turnoverMap.put("a3",a3);

        // The measured time covers the rule query and the 5000-iteration loop, but not the final
        // evaluation below.
        long start = System.currentTimeMillis();
        BpmnSequencerule query = new BpmnSequencerule();
        query.setProcDefId("1");
        query.setSequenceFlow("1");
        List<BpmnSequencerule> bpmnSequenceruleList = bpmnSequenceruleService.selectSequencerule(query);

        Executors.newCachedThreadPool();
        for (int i=0;i<5000;i++){
            bpmnSequenceruleService.checkRules(bpmnSequenceruleList,turnoverMap);
        }

        long end = System.currentTimeMillis();

        System.out.println(end-start);

        // The response carries this evaluation as the success flag and the elapsed milliseconds as
        // the result.
        Boolean b = bpmnSequenceruleService.checkRules(bpmnSequenceruleList,turnoverMap);

        ProcessResult pr = new ProcessResult();
        pr.setSuccess(b);
        pr.setResult(end-start);

        JsonUtil.outPutPRToJSON(pr,response);

    }
    
    /**
     * 根据主键查询
     */
    @RequestMapping("/selectSequenceruleByID")
    public void selectSequenceruleByID(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        // The bean from the service is sent as the result, and no other ProcessResult field is
        // set.
        BpmnSequencerule bpmnSequencerule = bpmnSequenceruleService.selectSequenceruleByID(id);

        ProcessResult<BpmnSequencerule> pr = new ProcessResult<>();
        pr.setResult(bpmnSequencerule);

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据规则ID删除
     */
    @RequestMapping("/deleteSequenceruleByID")
    public void deleteSequenceruleByID(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");

        // No outcome of the delete is reported, so the response is the same empty ProcessResult
        // whether or not a row matched.
        bpmnSequenceruleService.deleteSequenceruleByID(id);

        ProcessResult<BpmnSequencerule> pr = new ProcessResult<>();

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 根据规则code删除，可同时删除多条同code规则
     */
    @RequestMapping("/deleteSequenceruleByCode")
    public void deleteSequenceruleByCode(HttpServletRequest request, HttpServletResponse response) {
        String code = request.getParameter("code");

        // The service may remove several rules here, because they share one code.
        bpmnSequenceruleService.deleteSequenceruleByCode(code);

        ProcessResult<BpmnSequencerule> pr = new ProcessResult<>();

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 查询
     */
    @RequestMapping("/selectSequencerule")
    public void selectSequencerule(HttpServletRequest request, HttpServletResponse response) {
        String sequenceFlow = request.getParameter("sequenceFlow");
        String category = request.getParameter("category");
        String procDefId = request.getParameter("procDefId");

        // Only these three fields are set on the query bean, and every other field keeps the
        // bean's default.
        BpmnSequencerule query = new BpmnSequencerule();

        query.setSequenceFlow(sequenceFlow);
        query.setCategory(category);
        query.setProcDefId(procDefId);

        List<BpmnSequencerule> bpmnSequenceruleList = bpmnSequenceruleService.selectSequencerule(query);

        ProcessResult<List<BpmnSequencerule>> pr = new ProcessResult<>();
        pr.setResult(bpmnSequenceruleList);

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 保存，有主键是update，无主键是新增
     */
    @RequestMapping("/saveSequencerule")
    public void saveSequencerule(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        String code = request.getParameter("code");
        String name = request.getParameter("name");
        String sequenceFlow = request.getParameter("sequenceFlow");
        String category = request.getParameter("category");
        String procDefId = request.getParameter("procDefId");
        String templatedefId = request.getParameter("templatedefId");
        String isInclue = request.getParameter("isInclue");
        String businessForm = request.getParameter("businessForm");
        String businessElement = request.getParameter("businessElement");
        String businessElementName = request.getParameter("businessElementName");
        String matchConditionCode = request.getParameter("matchConditionCode");
        String matchConditionName = request.getParameter("matchConditionName");
        String matchConditionType = request.getParameter("matchConditionType");
        String multiSelectCondition = request.getParameter("multiSelectCondition");
        String multiSelectConditionName = request.getParameter("multiSelectConditionName");
        String multiSelectValue = request.getParameter("multiSelectValue");
        String value1 = request.getParameter("value1");
        String value2 = request.getParameter("value2");
        String value3 = request.getParameter("value3");

        BpmnSequencerule query = new BpmnSequencerule();

        query.setId(id);
        query.setCode(code);
        query.setName(name);
        query.setSequenceFlow(sequenceFlow);
        query.setCategory(category);
        query.setProcDefId(procDefId);
        query.setTemplatedefId(templatedefId);
        // Integer.valueOf throws NumberFormatException when isInclue is missing or not an integer,
        // so the request fails before anything is saved. matchConditionType below has the same
        // requirement.
        query.setIsInclue(Integer.valueOf(isInclue));
        query.setBusinessForm(businessForm);
        query.setBusinessElement(businessElement);
        query.setBusinessElementName(businessElementName);
        query.setMatchConditionCode(matchConditionCode);
        query.setMatchConditionName(matchConditionName);
        query.setMatchConditionType(Integer.valueOf(matchConditionType));
        query.setMultiSelectCondition(multiSelectCondition);
        query.setMultiSelectConditionName(multiSelectConditionName);
        query.setMultiSelectValue(multiSelectValue);
        query.setValue1(value1);
        query.setValue2(value2);
        query.setValue3(value3);

        // When id is null or empty, the service inserts the rule with a new random UUID. Otherwise
        // it updates the rule with that id.
        bpmnSequenceruleService.saveSequencerule(query);

        ProcessResult<List<BpmnSequencerule>> pr = new ProcessResult<>();

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * 获取规则匹配条件(string包含check/相等==/大于等于>=/小于等于<=/不等于!=/大于>/小于</以...开始start/以...结束end/包含contain/区间between)
     * @param request
     * @param response
     */
    @RequestMapping("/getRuleMatch")
    public void getRuleMatch(HttpServletRequest request, HttpServletResponse response){
        String type = request.getParameter("type");

        RuleMatchCondition ruleMatchCondition = new RuleMatchCondition();
        // type must be integer text, because a missing or non-numeric value throws
        // NumberFormatException here.
        ruleMatchCondition.setType(Integer.valueOf(type));
        List<RuleMatchCondition> ruleMatchConditions = ruleMatchConditionService.selectRuleMatchCondition(ruleMatchCondition);

        ProcessResult<List<RuleMatchCondition>> pr = new ProcessResult<>();
        pr.setResult(ruleMatchConditions);
        JsonUtil.outPutPRToJSON(pr,response);
    }

    /**
     * 获取业务要素
     * @param request
     * @param response
     */
    @RequestMapping("/getBusinessElements")
    public void getBusinessElements(HttpServletRequest request, HttpServletResponse response){
        String busFrom = request.getParameter("busFrom");

        // The list from the service is returned as-is, under the busFrom parameter name.
        List<BusinessElements> businessElements = bpmnRulesService.getBusinessElements(busFrom);

        ProcessResult<List<BusinessElements>> pr = new ProcessResult<>();
        pr.setResult(businessElements);
        JsonUtil.outPutPRToJSON(pr,response);
    }

    /**
     * 获取业务要素对应的值集
     * @param request
     * @param response
     */
    @RequestMapping("/getValueSet")
    public void getValueSet(HttpServletRequest request, HttpServletResponse response) {

        String busCode = request.getParameter("busCode");
        String matchField = request.getParameter("matchField");
        String matchValue = request.getParameter("matchValue");

        // All three parameters go to the service unchecked, and any of them may be null.
        List<BusinessElements> businessElements = bpmnRulesService.getValueSet(busCode, matchField, matchValue);
        ProcessResult<List<BusinessElements>> pr = new ProcessResult<>();
        pr.setResult(businessElements);
        JsonUtil.outPutPRToJSON(pr, response);
    }
}
