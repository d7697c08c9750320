/*
 * Collects the outcome of a whole batch: the per-task BpmnBatchCompleteResult list, an overall
 * success flag and message, the error count held as text, tasks grouped by destination activity,
 * and a timing map keyed by name. It is filled either through the all-argument constructor or
 * through the no-argument constructor and setters. toString dumps its properties with
 * BeanUtils.describe.
 */
package com.hq.bpmn.processinstance.bean;

import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;

import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.pvm.PvmActivity;
import org.apache.commons.beanutils.BeanUtils;

public class BpmnBatchProcessResult {

    // 处理结果
    private List<BpmnBatchCompleteResult> batchCompleteResultList;
    // 批量处理是否成功
    private boolean prSuccess;
    // 批量处理 提示信息
    private String prMessage;
    // 批量处理错误条数
    private String errorNum;
    /**
     * Groups BpmnSimpleTask lists by destination PvmActivity; unlike the other fields it has
     * package access, so classes in this package can read it without the getter.
     */
    Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap;
    // 批处理耗时记录
    private Map<String, Long> performanceResult;

    /**
     * Keeps the given list and maps as references without copying, so later changes made by the
     * caller are visible here.
     */
    public BpmnBatchProcessResult(List<BpmnBatchCompleteResult> batchCompleteResultList, boolean prSuccess,
            String prMessage, String errorNum,
            Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap,
            Map<String, Long> performanceResult) {
        this.batchCompleteResultList = batchCompleteResultList;
        this.prSuccess = prSuccess;
        this.prMessage = prMessage;
        this.errorNum = errorNum;
        this.destinationNodeAndOldWaitingTaskListOfMap = destinationNodeAndOldWaitingTaskListOfMap;
        this.performanceResult = performanceResult;
    }

    /**
     * Leaves every field null or false until setters fill it.
     */
    public BpmnBatchProcessResult() {
    }

    public List<BpmnBatchCompleteResult> getBatchCompleteResultList() {
        return batchCompleteResultList;
    }

    public void setBatchCompleteResultList(List<BpmnBatchCompleteResult> batchCompleteResultList) {
        this.batchCompleteResultList = batchCompleteResultList;
    }

    public boolean isPrSuccess() {
        return prSuccess;
    }

    public void setPrSuccess(boolean prSuccess) {
        this.prSuccess = prSuccess;
    }

    public String getPrMessage() {
        return prMessage;
    }

    public void setPrMessage(String prMessage) {
        this.prMessage = prMessage;
    }

    public String getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(String errorNum) {
        this.errorNum = errorNum;
    }

    public Map<PvmActivity, List<BpmnSimpleTask>> getDestinationNodeAndOldWaitingTaskListOfMap() {
        return destinationNodeAndOldWaitingTaskListOfMap;
    }

    public void setDestinationNodeAndOldWaitingTaskListOfMap(
            Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap) {
        this.destinationNodeAndOldWaitingTaskListOfMap = destinationNodeAndOldWaitingTaskListOfMap;
    }

    public Map<String, Long> getPerformanceResult() {
        return performanceResult;
    }

    public void setPerformanceResult(Map<String, Long> performanceResult) {
        this.performanceResult = performanceResult;
    }

    @Override
    public String toString() {
        // Any exception from describe is printed and swallowed, yielding an empty string.
        try {
            return BeanUtils.describe(this).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
