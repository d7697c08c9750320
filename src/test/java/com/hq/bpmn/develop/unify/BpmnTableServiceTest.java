/*
 * Calls BpmnTableService directly after seeding a business table, its metadata row in ACT_HQ_TABLE
 * and one field row in ACT_HQ_FIELD. It checks lookup by process type, fields by table id, and
 * reading one field's value for a ticket. Those three steps lead from metadata ids to the actual
 * stored value.
 */
package com.hq.bpmn.develop.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;
import com.hq.bpmn.templatedef.service.BpmnTableService;

/**
 * 业务表元数据，直接调用服务（经 URL 的调用见 templatedef.BusinessTableUrlTest）
 */
public class BpmnTableServiceTest extends WebTestBase {

    @Autowired
    private BpmnTableService bpmnTableService;

    @Test
    public void tablesOfATypeTheirFieldsAndAFieldValue() {
        // "if not exists" lets the table survive another creation in the same database.
        jdbc.update("create table if not exists TST_B_ORDER (ID varchar(64), AMOUNT varchar(64))");
        jdbc.update("insert into TST_B_ORDER values ('tb-ticket-1', '42')");
        jdbc.update("insert into ACT_HQ_TABLE (ID, NAME, DB_NAME, BPMN_TYPE) values ('tb-t1', '订单', 'TST_B_ORDER', 'tb-type')");
        jdbc.update("insert into ACT_HQ_FIELD (ID, TABLE_ID, NAME, DB_NAME) values ('tb-f1', 'tb-t1', '金额', 'AMOUNT')");

        // Only the table tagged tb-type is expected, so the list has exactly one entry.
        ProcessResult<List<BpmnTable>> tables = bpmnTableService.queryBpmnTableByBpmnType("tb-type");
        assertTrue(tables.isSuccess());
        assertEquals(1, tables.getResult().size());
        assertEquals("tb-t1", tables.getResult().get(0).getId());
        assertEquals("TST_B_ORDER", tables.getResult().get(0).getDbName());
        // 不给流程类型时为全部业务表
        assertTrue(bpmnTableService.queryBpmnTableByBpmnType(null).getResult().size() >= 1);

        ProcessResult<List<BpmnField>> fields = bpmnTableService.queryBpmnFieldByTableId("tb-t1");
        assertTrue(fields.isSuccess());
        assertEquals("金额", fields.getResult().get(0).getName());
        assertEquals("AMOUNT", fields.getResult().get(0).getDbName());

        // From table id, field id and ticket id the service reaches TST_B_ORDER, column AMOUNT and
        // the row whose ID is tb-ticket-1, which gives "42".
        assertEquals("42", bpmnTableService.getBpmnFiledValueByTicketId("tb-t1", "tb-f1", "tb-ticket-1"));
    }
}
