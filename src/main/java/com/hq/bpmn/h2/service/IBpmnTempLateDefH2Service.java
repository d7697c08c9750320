package com.hq.bpmn.h2.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.ActBusiLogDomain;

import java.util.List;

public interface IBpmnTempLateDefH2Service {
    /**
     * 接收流程运行时日志
     * @param busiLogs 日志
     * @return
     */
    public boolean receiveBusiLog(List<ActBusiLogDomain> busiLogs);

    /**
     * 初始化应用标识下的所有流程模板到内存数据库中。
     * @param appId 应用标识
     */
    public ProcessResult<String> initTemDefByAppId(String appId);

    /**
     * 模板数据与日志数据同步
     * @param appId
     * @return
     */
    public ProcessResult<String> logDataSynch(String appId);
}
