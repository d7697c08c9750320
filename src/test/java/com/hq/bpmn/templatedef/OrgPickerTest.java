/*
 * Checks the designer's organisation-picker endpoints against users and groups that the test
 * creates itself through the Activiti IdentityService. A nanoTime-based key k is put into every id
 * and name, so rows left by other runs cannot match. One department group (type 1) and one role
 * group (type 2) each get one member. The responses are then checked for the combined user and
 * group listing, the type filters, the name searches, the department tree and the id-to-name
 * lookups.
 */
package com.hq.bpmn.templatedef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.junit.Test;

/**
 * 设计器的组织机构选择：用户、部门（组类型1）、角色（组类型2）由测试经 IdentityService 建立
 */
public class OrgPickerTest extends TemplateTestSupport {

    /**
     * Creates and saves a group; the assertions below use type "1" for a department and "2" for a
     * role.
     */
    private void group(String id, String name, String type) {
        Group g = engine.getIdentityService().newGroup(id);
        g.setName(name);
        g.setType(type);
        engine.getIdentityService().saveGroup(g);
    }

    /**
     * Saves a user with only a first name and adds it to groupId, so callers create the group
     * first.
     */
    private void user(String id, String name, String groupId) {
        IdentityService is = engine.getIdentityService();
        User u = is.newUser(id);
        u.setFirstName(name);
        is.saveUser(u);
        is.createMembership(id, groupId);
    }

    /**
     * Linear search of an array of JSON objects by their "id" string. It returns null when no
     * entry matches, so the chained getString calls below throw NullPointerException if the entry
     * is missing.
     */
    private JSONObject find(JSONArray list, String id) {
        for (Object item : list) {
            if (id.equals(((JSONObject) item).getString("id"))) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    @Test
    public void usersGroupsTreeAndNames() throws Exception {
        String k = "o" + System.nanoTime();
        group(k + "d", "部门" + k, "1");
        group(k + "r", "角色" + k, "2");
        user(k + "a", "张" + k, k + "d");
        user(k + "b", "李" + k, k + "r");

        JSONArray all = pr("findBpmnIdUser").getJSONArray("result");
        assertEquals("部门" + k, find(all, k + "d").getString("name"));
        assertEquals("1", find(all, k + "d").getString("type"));
        // Users come back in the same list as groups, with type "3".
        assertEquals("3", find(all, k + "a").getString("type"));
        String depts = pr("queryBpmnGroupByType", "type", "1").getJSONArray("result").toString();
        assertTrue(depts.contains(k + "d") && !depts.contains(k + "r"));
        assertTrue(pr("findBpmnIdGroup").getJSONArray("result").toString().contains(k + "r"));

        // The result holds the user id passed in, followed by the members of the given department:
        // here [k+"b", k+"a"].
        assertEquals(JSONArray.fromObject(new String[] { k + "b", k + "a" }),
                pr("findBpmnUserByGroupName", "user", k + "b", "group", k + "d").getJSONArray("result"));
        // Both users' first names contain k, so the search finds 2. The name k+"x" matches no one
        // and yields code BPM_00086 instead of a result.
        assertEquals(2, pr("findBpmnIdUserByName", "name", k).getJSONArray("result").size());
        assertEquals("BPM_00086", pr("findBpmnIdUserByName", "name", k + "x").getString("code"));
        // The greedy regex keeps only the captured id, so the string equals k+"b" only if that
        // user is among the type-3 matches for "李".
        assertEquals(k + "b", pr("findBpmnGroupOrUser", "name", "李", "type", "3").getJSONArray("result").toString()
                .replaceAll(".*\"id\":\"(" + k + "b)\".*", "$1"));
        // Type "2" limits the search to roles, so only the role matches even though the
        // department's name also contains k.
        JSONArray roles = pr("findBpmnGroupOrUser", "name", k, "type", "2").getJSONArray("result");
        assertEquals(1, roles.size());
        assertEquals(k + "r", roles.getJSONObject(0).getString("id"));

        // The tree is a top-level JSON array; the department node lists its member users under
        // "children".
        JSONObject dept = find(JSONArray.fromObject(call("findBpmnUserTree").getContentAsString()), k + "d");
        assertEquals(k + "a", dept.getJSONArray("children").getJSONObject(0).getString("id"));
        assertFalse(dept.getBoolean("leafNode"));

        // Names come back in user, department, role order in both forms. The comma-separated form
        // is given the ids in department, role, user order and still returns them in that order.
        JSONArray names = JSONArray.fromObject(new String[] { "张" + k, "部门" + k, "角色" + k });
        assertEquals(names, pr("selectUserAndDeptAndRoleName", "userId", k + "a", "deptId", k + "d", "roleId", k + "r")
                .getJSONArray("result"));
        assertEquals(names, pr("selectUserAndDeptAndRoleNameByGoupIds", "groupId", k + "d," + k + "r," + k + "a")
                .getJSONArray("result"));
    }
}
