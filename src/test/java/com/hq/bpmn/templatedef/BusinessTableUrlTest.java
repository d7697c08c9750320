/*
 * Inserts a business table row and one field row directly, then reads them back through
 * findTableByBpmnType and findFieldByTableId.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONArray;

import org.junit.Test;

/**
 * 业务表元数据经 templateDef 的 URL
 */
public class BusinessTableUrlTest extends TemplateTestSupport {

    @Test
    public void tablesOfATypeAndTheirFields() throws Exception {
        // The nanoTime-based k is used as the table id, the category and, with the suffix f, the
        // field id, so each lookup can match only these rows.
        String k = "t" + System.nanoTime();
        jdbc.update("insert into ACT_HQ_TABLE (ID, NAME, DB_NAME, BPMN_TYPE) values (?, '订单', 'T_ORDER', ?)", k, k);
        jdbc.update("insert into ACT_HQ_FIELD (ID, TABLE_ID, NAME, DB_NAME) values (?, ?, '金额', 'AMOUNT')", k + "f", k);
        JSONArray tables = pr("findTableByBpmnType", "bpmnType", k).getJSONArray("result");
        assertEquals(1, tables.size());
        // DB_NAME comes back as the JSON property dbName.
        assertEquals("T_ORDER", tables.getJSONObject(0).getString("dbName"));
        JSONArray fields = pr("findFieldByTableId", "tableId", k).getJSONArray("result");
        assertEquals("AMOUNT", fields.getJSONObject(0).getString("dbName"));
    }
}
