/*
 * Exercises the custom button endpoints under /hqbpmn/templateCustomButton/. The add helper
 * creates a button whose name and key are both the given key, then reads its ID from the table by
 * that key. One test covers adding, finding by department and updating. The other covers the cases
 * in which a delete is refused, and a delete that succeeds.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import com.hq.bpmn.WebTestBase;

/**
 * 自定义按钮
 */
public class CustomButtonTest extends WebTestBase {

    /**
     * pr is called with bare endpoint names, and this prefix points those calls at the custom
     * button controller.
     */
    @Override
    protected String urlPrefix() {
        return "/hqbpmn/templateCustomButton/";
    }

    private String add(String key, String deptId) throws Exception {
        assertTrue(pr("addBpmnTempCustomButton", "buttonName", key, "buttonKey", key, "buttonType", "1", "buttonOrder", "1",
                "jsFunction", "f()", "deptId", deptId).getBoolean("success"));
        // The lookup by BUTTON_KEY needs the key to be unique in the table, which the nanoTime
        // suffixes in the tests provide.
        return jdbc.queryForObject("select ID from ACT_HQ_CUSTOM_BUTTON where BUTTON_KEY = ?", String.class, key);
    }

    @Test
    public void addFindUpdate() throws Exception {
        String k = "btnadd" + System.nanoTime();
        String id = add(k, k);
        // A second button with the same name and a different key is refused with a message that
        // names the button name.
        assertEquals(k + "名称已存在！", pr("addBpmnTempCustomButton", "buttonName", k, "buttonKey", k + "x").getString("message"));

        JSONObject found = pr("findTempCustomButton", "deptId", k);
        assertTrue(found.getBoolean("success"));
        JSONArray mine = found.getJSONArray("result");
        assertEquals(1, mine.size());
        assertEquals(k, mine.getJSONObject(0).getString("buttonKey"));

        // The update is refused when the request gives the department bpmn.
        assertEquals("不能修改", pr("updateTempCustomButtonById", "id", id, "buttonName", k, "buttonKey", k, "deptId", "bpmn").getString("message"));
        // 部门 bpmn 的按钮按库中的部门拒绝，不看请求里的部门
        String builtIn = add(k + "b", "bpmn");
        assertEquals("不能修改", pr("updateTempCustomButtonById", "id", builtIn, "buttonName", k + "b", "buttonKey", k + "b", "deptId", k).getString("message"));
        // The owning department can update its button, and the order posted as "5" is read back as
        // the integer 5.
        assertTrue(pr("updateTempCustomButtonById", "id", id, "buttonName", k + "n", "buttonKey", k, "buttonOrder", "5",
                "jsFunction", "g()", "deptId", k).getBoolean("success"));
        JSONObject b = pr("selectTempCustomButtonById", "id", id).getJSONObject("result");
        assertEquals(k + "n", b.getString("buttonName"));
        assertEquals(5, b.getInt("buttonOrder"));
    }

    @Test
    public void deleteAndItsRefusals() throws Exception {
        // ACT_HQ_TASK_BUTTON 由环节按钮部分建
        String k = "btndel" + System.nanoTime();
        // This button is referenced by key from a row in ACT_HQ_TASK_BUTTON.
        String used = add(k + "u", k);
        jdbc.update("insert into ACT_HQ_TASK_BUTTON (ID, PROCESS_DEFINITION_ID, TASK_KEY, BUTTON_KEY) values (?, 'pd', 'task', ?)", k, k + "u");
        String hq = add("hqbpmn" + k, k);
        String free = add(k, k);

        // Each of these three is refused: the button in use by a task, the key starting with
        // hqbpmn, and a request whose department is bpmn.
        assertEquals("不能删除", pr("deleteTempCustomButtonById", "id", used, "deptId", k, "buttonKey", k + "u").getString("message"));
        assertEquals("不能删除", pr("deleteTempCustomButtonById", "id", hq, "deptId", k, "buttonKey", "hqbpmn" + k).getString("message"));
        assertEquals("不能删除", pr("deleteTempCustomButtonById", "id", free, "deptId", "bpmn", "buttonKey", k).getString("message"));
        // 拒绝看库中的部门和按钮标识，不看请求里的
        String builtIn = add(k + "b", "bpmn");
        assertEquals("不能删除", pr("deleteTempCustomButtonById", "id", builtIn, "deptId", k, "buttonKey", k + "b").getString("message"));
        assertEquals("不能删除", pr("deleteTempCustomButtonById", "id", used, "deptId", k, "buttonKey", k).getString("message"));
        // The three buttons of department k (used, hq and free) are all still present, while
        // builtIn belongs to bpmn.
        assertEquals(3, (int) jdbc.queryForObject("select count(*) from ACT_HQ_CUSTOM_BUTTON where DEPT_ID = ?", Integer.class, k));

        // The unused button of the requesting department, with no hqbpmn prefix, is the one that
        // can be deleted.
        assertTrue(pr("deleteTempCustomButtonById", "id", free, "deptId", k, "buttonKey", k).getBoolean("success"));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from ACT_HQ_CUSTOM_BUTTON where ID = ?", Integer.class, free));
    }
}
