package com.hq.bpmn.model.service;

import com.hq.bpmn.common.bean.ProcessResult;

public interface ModelService {


    /**
     * bpm模型部署
     * @param bpmnName bpmn文件名称
     * @param userId 操作用户号
     * @return 部署结果
     */
    public ProcessResult<String> deploy(String bpmnName, String userId);
}
