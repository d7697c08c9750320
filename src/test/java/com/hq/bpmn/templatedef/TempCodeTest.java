/*
 * Covers the data-dictionary endpoints: code types (ACT_HQ_TEM_CODE), codes within a type
 * (ACT_HQ_CODE) and personnel-allocation rows (ACT_HQ_CODE_PERSONNEL). A single test walks the
 * lifecycle in order. It creates a type, adds codes, checks the refusals tied to existing codes
 * and to the dept "bpmn", and updates and deletes. It then creates allocations, which take their
 * name from a code of type personnelAllocation, and deletes them in one call. Later steps use ids
 * returned by earlier ones, and the type can only be deleted after its codes, so the steps cannot
 * be reordered freely.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.Test;

import com.hq.bpmn.WebTestBase;

/**
 * 数据字典、模板代码、人员分配
 */
public class TempCodeTest extends WebTestBase {

    @Override
    protected String urlPrefix() {
        return "/hqbpmn/templateCode/";
    }

    /**
     * Runs a count query with positional parameters and returns the count as an int.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void codeTypeWithCodesAndPersonnelAllocation() throws Exception {
        String t = "t5" + System.nanoTime();
        // The new type's id is read from result.id and is needed for the delete attempts later.
        JSONObject tempCode = pr("addBpmnTempCode", "codeType", t, "name", t, "pId", "0", "type", "1", "orderId", "1");
        assertTrue(tempCode.getBoolean("success"));
        String tempId = tempCode.getJSONObject("result").getString("id");
        // A second type with the same codeType is refused even with a different name.
        assertFalse(pr("addBpmnTempCode", "codeType", t, "name", t + "x").getBoolean("success"));

        // A code in type t with dept d1; its id is kept for the update and the delete.
        JSONObject code = pr("addBpmnCode", "codeKey", "k1", "codeName", "n1", "codeType", t, "orderId", "1", "deptId", "d1");
        assertTrue(code.getBoolean("success"));
        String codeId = code.getJSONObject("result").getString("id");
        assertEquals("n1", pr("selectCodeByCodeType", "codeType", t).getJSONArray("result").getJSONObject(0).getString("codeName"));

        // 有代码时不能删代码类型
        JSONObject refused = pr("deleteTempCodeById", "id", tempId);
        assertEquals("BPM_00082", refused.getString("code"));

        // 按部门查模板代码：只有代码表中有该部门代码的类型
        String bpmnCodeId = pr("addBpmnCode", "codeKey", "k0", "codeName", "n0", "codeType", t, "orderId", "2", "deptId", "bpmn")
                .getJSONObject("result").getString("id");
        JSONObject bpmnTypes = pr("findTempCode", "deptId", "bpmn");
        assertTrue(bpmnTypes.getBoolean("success"));
        assertTrue(bpmnTypes.getJSONArray("result").toString().contains(t));
        assertTrue(pr("deleteCodeById", "id", bpmnCodeId).getBoolean("success"));

        // 部门 bpmn 的代码不能改
        assertEquals("不能修改", pr("updateCodeById", "id", codeId, "codeKey", "k2", "codeName", "n2", "codeType", t, "deptId", "bpmn").getString("message"));
        assertTrue(pr("updateCodeById", "id", codeId, "codeKey", "k2", "codeName", "n2", "codeType", t, "deptId", "d1").getBoolean("success"));
        assertEquals(1, count("select count(*) from ACT_HQ_CODE where ID = ? and CODE_KEY = 'k2' and DEPT_ID = 'd1'", codeId));

        // With both codes removed, the type delete now succeeds.
        assertTrue(pr("deleteCodeById", "id", codeId).getBoolean("success"));
        assertTrue(pr("deleteTempCodeById", "id", tempId).getBoolean("success"));
        assertEquals(0, count("select count(*) from ACT_HQ_TEM_CODE where ID = ?", tempId));

        // 人员分配：名称取分配类型的代码名称
        pr("addBpmnCode", "codeKey", t, "codeName", "资深审批", "codeType", "personnelAllocation");
        assertTrue(pr("addPersonnelAllocation", "typeId", t, "orderId", "1", "prevStep", "起草", "prevStepExpression", "[]",
                "nextStep", "审核", "nextStepExpression", "[]").getBoolean("success"));
        // A second allocation, sent without expressions.
        pr("addPersonnelAllocation", "typeId", t, "orderId", "2", "prevStep", "审核", "nextStep", "归档");
        JSONObject byType = pr("selectCodePersonnelAllocationByTypeId", "typeId", t);
        assertEquals(2, byType.getJSONArray("result").size());
        JSONObject first = byType.getJSONArray("result").getJSONObject(0);
        // The name comes from the personnelAllocation code above, not from the allocation row.
        assertEquals("资深审批", first.getString("name"));
        // Only the second allocation mentions the step 归档, so one row matches.
        assertEquals(1, pr("selectCodePersonnelAllocationByTypeId_new", "typeId", t, "stepName", "归档").getJSONArray("result").size());

        assertTrue(pr("updatePersonnelAllocationById", "id", first.getString("id"), "typeId", t, "orderId", "3", "prevStep", "起草",
                "nextStep", "批准").getBoolean("success"));
        assertEquals("批准", pr("selectCodePersonnelAllocationById", "id", first.getString("id")).getJSONObject("result").getString("nextStep"));

        // Both allocation ids, joined with a comma.
        String ids = byType.getJSONArray("result").getJSONObject(1).getString("id") + "," + first.getString("id");
        // The reply reports the deleted count and the selected count, here 2 and 2.
        assertEquals("删除 2 条记录,选择 2 条记录", pr("deletePersonnelAllocationByIds", "ids", ids).getString("result"));
        assertEquals(0, count("select count(*) from ACT_HQ_CODE_PERSONNEL where TYPE_ID = ?", t));
    }
}
