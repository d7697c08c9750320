/*
 * Builds a minimal BPMN process as a string, then deploys and starts it directly through the
 * engine, bypassing the web layer and the template import. start deploys a new definition under a
 * random key on every call and returns the instance id. member prepares a user inside a group, so
 * that the group candidate of usertask1 can resolve to that user.
 */
package com.hq.bpmn.processinstance;

import java.util.Map;
import java.util.UUID;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;

/**
 * 测试用的小流程：开始 → usertask1（候选组）→ usertask2（候选人）→ endevent1；流程类型即 targetNamespace
 */
public final class ProcessFixture {

    private ProcessFixture() {
    }

    public static String uid(String prefix) {
        // A UUID without dashes has 32 hex digits and the first 12 are kept, so uid("p") yields
        // "p" followed by twelve hex characters.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** 部署并以工单号启动，返回流程实例ID */
    public static String start(ProcessEngine engine, String category, String group, String user,
            String ticketId, Map<String, Object> variables) {
        String key = uid("p");
        // category, group and user are pasted into the XML unescaped, so they must not contain
        // quotes, ampersands or angle brackets.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:activiti=\"http://activiti.org/bpmn\" targetNamespace=\"" + category + "\">"
                + "<process id=\"" + key + "\" name=\"测试流程\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"usertask1\"/>"
                + "<userTask id=\"usertask1\" name=\"审核\" activiti:candidateGroups=\"" + group + "\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"usertask1\" targetRef=\"usertask2\"/>"
                + "<userTask id=\"usertask2\" name=\"复核\" activiti:candidateUsers=\"" + user + "\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"usertask2\" targetRef=\"endevent1\"/>"
                + "<endEvent id=\"endevent1\" name=\"结束\"/>"
                + "</process></definitions>";
        engine.getRepositoryService().createDeployment().addString(key + ".bpmn20.xml", xml).deploy();
        // The freshly deployed key has a single version, which this start uses; ticketId becomes
        // the business key.
        return engine.getRuntimeService().startProcessInstanceByKey(key, ticketId, variables).getId();
    }

    /** 建用户并加入组 */
    public static void member(ProcessEngine engine, String userId, String groupId) {
        IdentityService identity = engine.getIdentityService();
        identity.saveUser(identity.newUser(userId));
        // The group is created only when it is missing, so several members can share one group.
        if (identity.createGroupQuery().groupId(groupId).count() == 0) {
            identity.saveGroup(identity.newGroup(groupId));
        }
        identity.createMembership(userId, groupId);
    }
}
