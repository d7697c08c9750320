/*
 * Defines the contract for copying lists of template definitions, log analysis records and task
 * analysis records into the workflow database. Each method reports success or failure as a boolean
 * instead of throwing.
 */
package com.hq.bpmn.h2.service;

import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;

import java.util.List;

public interface ISynDataToBpmnSystem {

    /**
     * 将模板定义从H2数据同步到工作流数据库
     *
     * @param defList 模板对象
     */
    public boolean synchroDataToBpmnSystem(List<BpmnTemplateDef> defList);

    /**
     * 工作流日志同步
     */
    public boolean logDataSynch(List<PipddeplyAnalyDomain> defList);

    /**
     * 工作流实例分析数据表同步
     */
    public boolean synTaskanalyData(List<TaskAnalysisDomain> defList);
}
