/*
 * Seeds a business column whose CSID matches a base element table, then asks UnifyService for that
 * column's referenced fields. The expected result is the element table itself followed by its
 * columns. A column with no such reference makes the call report failure.
 */
package com.hq.bpmn.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.*;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.service.UnifyService;

/**
 * 业务表字段所引用的基础要素表的字段（UnifyService）；参数池与表/字段权限见 DeployedSettingsTest
 */
public class BpmnVariableAndPrivilegeTest extends WebTestBase {

    @Autowired
    private UnifyService unifyService;

    @Test
    public void businessFieldsOfTheElementTableOfAColumn() {
        // The shared CSID CS_DEPT1 is the only link between column DEPT of ORDERS1 and the table
        // ELE_DEPT1. The columns of ORDERS1 itself have no part in the result.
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
        // Three rows come back: the element table first, then its two columns in ORDER_ID order.
        // The bean fields are reused: tableDBName holds the table code or column code, and
        // taskDefKey holds the display name.
        assertEquals(3, rows.size());
        assertEquals("ELE_DEPT1", rows.get(0).getTableDBName());
        assertEquals("部门表", rows.get(0).getTaskDefKey());
        assertEquals("CODE", rows.get(1).getTableDBName());
        assertEquals("名称", rows.get(2).getTaskDefKey());

        // 字段不引用基础要素时没有结果
        map.put("columnCode", "NO_SUCH_COLUMN");
        // The unknown column is set into the same map, so tableCode still points at ORDERS1.
        assertFalse(unifyService.selectBusinessFieldsByTableIdAndField(map).isSuccess());
    }
}
