/*
 * Exercises the template-category endpoints, the category DAO and direct SQL on
 * ACT_HQ_TEM_CATEGORY. The first test builds a small tree: root r, with children a and b, and a1
 * under a. It checks the duplicate-name refusal, the tree order from the DAO and from the JSON
 * tree, and that changing a category's identifier moves its children. The second test shows that a
 * category cannot be deleted while a row in ACT_HQ_TEM_DEF refers to it. A nanoTime suffix keeps
 * each run's categories apart from other data.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.hq.bpmn.WebTestBase;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.dao.BpmnTempCategoryDao;

/**
 * 模板分类
 */
public class TempCategoryTest extends WebTestBase {

    /**
     * Reads the tree in the order the DAO returns it, separately from the JSON endpoint.
     */
    @Autowired
    private BpmnTempCategoryDao dao;

    /**
     * Base path under which the endpoint names in this class are requested.
     */
    @Override
    protected String urlPrefix() {
        return "/hqbpmn/tempCategory/";
    }

    @Test
    public void addTreeModifyAndRefuseDuplicateName() throws Exception {
        String r = "c1" + System.nanoTime();
        // parentId "#" makes r a root category.
        assertTrue(pr("addTempCategory", "name", r, "category", r, "parentId", "#", "orderId", "1").getBoolean("success"));
        // b is added before a but with the higher orderId, so the order checks below show sorting
        // by orderId rather than by insertion.
        pr("addTempCategory", "name", r + "b", "category", r + "b", "parentId", r, "orderId", "2");
        pr("addTempCategory", "name", r + "a", "category", r + "a", "parentId", r, "orderId", "1");
        // No orderId is given; a1 is the only child of a.
        pr("addTempCategory", "name", r + "a1", "category", r + "a1", "parentId", r + "a");

        // The name r is reused with a different category identifier and is still refused, so
        // uniqueness is checked on the name.
        JSONObject dup = pr("addTempCategory", "name", r, "category", r + "x", "parentId", "#");
        assertFalse(dup.getBoolean("success"));
        assertEquals("该名称已存在", dup.getString("message"));

        // 树：上级在下级之前，同级按顺序号
        List<String> order = new ArrayList<String>();
        // Depth-first order is expected: r, a, a1, then b. This means a's whole subtree comes
        // before its later sibling.
        for (BpmnTempCategory c : dao.selectTempCategoryTree()) {
            order.add(c.getCategory());
        }
        assertTrue(order.indexOf(r) < order.indexOf(r + "a"));
        assertTrue(order.indexOf(r + "a") < order.indexOf(r + "a1"));
        assertTrue(order.indexOf(r + "a1") < order.indexOf(r + "b"));

        JSONObject root = null;
        // The root node is picked out of the top-level array by id. It stays null, and fails
        // below, if r is not returned at the top level.
        for (Object o : JSONArray.fromObject(call("findTempCategoryTree", "versionMode", "0", "year", "", "province", "").getContentAsString())) {
            if (r.equals(((JSONObject) o).getString("id"))) {
                root = (JSONObject) o;
            }
        }
        JSONArray children = root.getJSONArray("children");
        assertEquals(r + "a", children.getJSONObject(0).getString("id"));
        assertEquals(r + "b", children.getJSONObject(1).getString("id"));
        // leafNode is a string flag under attributes: "1" for b, which has no children, and "0"
        // for a, which has a1.
        assertEquals("1", children.getJSONObject(1).getJSONObject("attributes").getString("leafNode"));
        assertEquals("0", children.getJSONObject(0).getJSONObject("attributes").getString("leafNode"));

        // 改分类标识：下级改挂到新标识
        String id = jdbc.queryForObject("select ID from ACT_HQ_TEM_CATEGORY where CATEGORY = ?", String.class, r + "a");
        // Changes a's identifier from r+"a" to r+"n" and keeps its name; the old identifier is
        // sent alongside the new one.
        JSONObject mod = pr("modifyTempCategory", "id", id, "name", r + "a", "category", r + "n", "pcategory", r,
                "oldCategory", r + "a", "description", "d", "orderId", "1");
        assertTrue(mod.getBoolean("success"));
        // a1's P_ID now holds the new identifier, so children are linked to their parent by
        // category identifier, not by row ID.
        assertEquals(r + "n", jdbc.queryForObject("select P_ID from ACT_HQ_TEM_CATEGORY where CATEGORY = ?", String.class, r + "a1"));
        // The lookup from a1 gives r, the category above a1's renamed parent.
        assertEquals(r, pr("selectTempCategoryByCategoryGetCategory", "category", r + "a1").getJSONObject("result").getString("category"));
    }

    @Test
    public void deleteRefusedWhileTemplatesUseTheCategory() throws Exception {
        // ACT_HQ_TEM_DEF 由模板定义部分建
        String c = "c2" + System.nanoTime();
        pr("addTempCategory", "name", c, "category", c, "parentId", "#");
        // A template row referring to c is inserted directly, so that the delete has something to
        // block on.
        jdbc.update("insert into ACT_HQ_TEM_DEF (ID, NAME, CATEGORY) values (?, ?, ?)", c, c, c);

        // Refused with code BPM_00075 while the template row exists.
        JSONObject refused = pr("deleteTempCategoryByCategory", "category", c);
        assertFalse(refused.getBoolean("success"));
        assertEquals("BPM_00075", refused.getString("code"));

        // Once the template row is removed, the same delete succeeds and the category row is gone.
        jdbc.update("delete from ACT_HQ_TEM_DEF where ID = ?", c);
        assertTrue(pr("deleteTempCategoryByCategory", "category", c).getBoolean("success"));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*) from ACT_HQ_TEM_CATEGORY where CATEGORY = ?", Integer.class, c));
    }
}
