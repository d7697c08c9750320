package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.*;

import org.activiti.engine.ProcessEngine;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.unify.bean.BpmnFieldSecu;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.dao.BpmnFieldPrivilegeDao;
import com.hq.bpmn.unify.dao.BpmnTablePrivilegeDao;
import com.hq.bpmn.unify.service.UnifyService;

/**
 * 参数池、业务表字段（UnifyService）与表/字段权限（DAO）
 */
public class BpmnVariableAndPrivilegeTest extends WebTestBase {

    @Autowired
    private UnifyService unifyService;
    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private BpmnTablePrivilegeDao tablePrivilegeDao;
    @Autowired
    private BpmnFieldPrivilegeDao fieldPrivilegeDao;

    @Test
    public void variablesOfTheRunningInstanceDefinition() {
        String xml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='varType1'>"
                + "<process id='varProcess1'><startEvent id='s'/><sequenceFlow id='f1' sourceRef='s' targetRef='t'/>"
                + "<userTask id='t'/><sequenceFlow id='f2' sourceRef='t' targetRef='e'/><endEvent id='e'/></process></definitions>";
        processEngine.getRepositoryService().createDeployment().addString("varProcess1.bpmn20.xml", xml).deploy();
        String pdId = processEngine.getRuntimeService().startProcessInstanceByKey("varProcess1", "varTicket1").getProcessDefinitionId();
        jdbc.update("insert into ACT_HQ_VARIABLE (ID, PRO_DEF_ID, NAME, DESCRIPTION) values ('var1', ?, 'days', '天数')", pdId);
        jdbc.update("insert into ACT_HQ_VARIABLE (ID, PRO_DEF_ID, NAME, DESCRIPTION) values ('var2', 'otherPd:1', 'money', '金额')");

        BpmnExecutionInfo info = new BpmnExecutionInfo();
        info.setBpmnType("varType1");
        info.setTicketId("varTicket1");
        ProcessResult<List<BpmnVariable>> pr = unifyService.queryBpmnVariable(info);
        assertTrue(pr.isSuccess());
        assertEquals(1, pr.getResult().size());
        assertEquals("days", pr.getResult().get(0).getName());
        assertEquals(pdId, pr.getResult().get(0).getProDefId());
    }

    @Test
    public void businessFieldsOfTheElementTableOfAColumn() {
        jdbc.update("insert into ACT_HQ_BUSI_COLUMN (ID, TABLE_CODE, COLUMN_CODE, NAME, CSID, ORDER_ID) values ('bc1', 'ORDERS1', 'DEPT', '部门', 'CS_DEPT1', 1)");
        jdbc.update("insert into ACT_HQ_BUSI_TABLE (ID, TABLE_CODE, NAME, CSID) values ('bt1', 'ELE_DEPT1', '部门表', 'CS_DEPT1')");
        jdbc.update("insert into ACT_HQ_BUSI_COLUMN (ID, TABLE_CODE, COLUMN_CODE, NAME, ORDER_ID) values ('bc2', 'ELE_DEPT1', 'CODE', '编码', 1)");
        jdbc.update("insert into ACT_HQ_BUSI_COLUMN (ID, TABLE_CODE, COLUMN_CODE, NAME, ORDER_ID) values ('bc3', 'ELE_DEPT1', 'NAME', '名称', 2)");

        Map<String, String> map = new HashMap<>();
        map.put("tableCode", "ORDERS1");
        map.put("columnCode", "DEPT");
        ProcessResult<List<BpmnTableSecu>> pr = unifyService.selectBusinessFieldsByTableIdAndField(map);
        assertTrue(pr.isSuccess());
        List<BpmnTableSecu> rows = pr.getResult();
        assertEquals(3, rows.size());
        assertEquals("ELE_DEPT1", rows.get(0).getTableDBName());
        assertEquals("部门表", rows.get(0).getTaskDefKey());
        assertEquals("CODE", rows.get(1).getTableDBName());
        assertEquals("名称", rows.get(2).getTaskDefKey());

        // 字段不引用基础要素时没有结果
        map.put("columnCode", "NO_SUCH_COLUMN");
        assertFalse(unifyService.selectBusinessFieldsByTableIdAndField(map).isSuccess());
    }

    @Test
    public void tableAndFieldPrivilegesOfANodeAndRole() {
        jdbc.update("insert into ACT_HQ_TABLE_PRIVILEGE (ID, PRO_DEF_ID, TASK_DEF_KEY, RUN_TIME_BPMN_ROLE, TABLE_ID, TABLE_DB_NAME, CAN_NOT_ADD, CAN_NOT_VISBLE)"
                + " values ('tp1', 'privPd:1', 'usertask1', 'starter', 'tab1', 'T_ORDER', 1, 1)");
        jdbc.update("insert into ACT_HQ_FIELD_PRIVILEGE (ID, PRO_DEF_ID, TASK_DEF_KEY, RUN_TIME_BPMN_ROLE, TABLE_ID, TABLE_DB_NAME, FIELD_ID, FIELD_DB_NAME, MUST_FILL_IN, CAN_NOT_VISBLE)"
                + " values ('fp1', 'privPd:1', 'usertask1', 'starter', 'tab1', 'T_ORDER', 'fld1', 'AMOUNT', 1, 1)");
        Map<String, String> params = new HashMap<>();
        params.put("proDefId", "privPd:1");
        params.put("taskDefKey", "usertask1");
        params.put("runTimeBpmnRole", "starter");
        List<BpmnTableSecu> tables = tablePrivilegeDao.selectTablePrivilege(params);
        assertEquals(1, tables.size());
        assertEquals("T_ORDER", tables.get(0).getTableDBName());
        assertEquals(1, tables.get(0).getCanNotAdd());
        assertEquals(1, tables.get(0).getCanNotVisble());
        params.put("tableId", "tab1");
        List<BpmnFieldSecu> fields = fieldPrivilegeDao.selectFieldPrivilege(params);
        assertEquals(1, fields.size());
        assertEquals("AMOUNT", fields.get(0).getFieldDBName());
        assertEquals(1, fields.get(0).getMustFillIn());
        params.put("runTimeBpmnRole", "candidater");
        assertEquals(0, fieldPrivilegeDao.selectFieldPrivilege(params).size());
    }
}
