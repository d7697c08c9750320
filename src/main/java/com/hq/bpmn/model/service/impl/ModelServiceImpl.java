/*
 * Deploys a BPMN file from a fixed classpath folder through the Activiti repository service. It
 * first looks the user up in both the mapper and the Activiti identity service, but those results
 * are only logged and never change the outcome. The name is screened for ".." path segments before
 * deployment, and a rejected name returns a failed result instead of throwing.
 */
package com.hq.bpmn.model.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.model.dao.ModelDao;
import com.hq.bpmn.model.service.ModelService;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.repository.Deployment;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelServiceImpl implements ModelService {
    Logger logger = Logger.getLogger(ModelServiceImpl.class);
    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private ModelDao modelDao;

    public void setModelDao(ModelDao modelDao) {
        this.modelDao = modelDao;
    }

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    @Override
    public ProcessResult<String> deploy(String bpmnName, String userId) {
        // 根据userId查询用户名
        String name = modelDao.selectUserByID(userId);
        logger.debug("------" + name);

        IdentityService identityService = processEngine.getIdentityService();
        UserQuery userQuery = identityService.createUserQuery();
        // singleResult gives null when no user matches, which the next line logs. Activiti throws
        // if more than one user matches.
        User user = userQuery.userId(userId).singleResult();
        logger.debug(user == null ? userId + "用户不存在。" : user.getFirstName());

        //部署流程定义文件
        if (!isInDefBpmnFolder(bpmnName)) {
            ProcessResult<String> failed = new ProcessResult<String>();
            failed.setSuccess(false);
            failed.setMessage("发布失败: 流程文件名称无效!");
            return failed;
        }
        RepositoryService repositoryService = processEngine.getRepositoryService();
        // For bpmnName "leave" the resource is "com/hq/bpmn/model/defbpmn/leave.bpmn". A resource
        // that cannot be found makes deploy throw instead of returning a failed result.
        Deployment deployment = repositoryService.createDeployment()
                .addClasspathResource("com/hq/bpmn/model/defbpmn/" + bpmnName + ".bpmn")
                .deploy(); // 完成部署

        logger.debug("发布成功:" + deployment.getCategory());
        ProcessResult<String> pr = new ProcessResult<String>();
        pr.setSuccess(true);
        pr.setMessage("发布成功!");
        return pr;
    }

    /**
     * Splits on both forward and back slashes and rejects the name if any segment is exactly "..".
     * For example, "sub/leave" gives segments sub and leave and passes, while "a\..\b" gives a, ..
     * and b and fails.
     */
    private static boolean isInDefBpmnFolder(String bpmnName) {
        if (bpmnName == null) {
            return true;
        }
        for (String segment : bpmnName.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

}
