/*
 * Prepares the runtime tests. user creates enabled users and department groups. bpmnXml loads a
 * process file from the test resources and renames its placeholders by the test key. deploy
 * imports that text as a template and deploys it. Passing the same k to user and deploy makes the
 * ids inside the process match the users created.
 */
package com.hq.bpmn.processinstance;

import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import net.sf.json.JSONObject;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;

import com.hq.bpmn.templatedef.TemplateTestSupport;

/**
 * 运行时测试的准备：测试自建用户和组，把 src/test/resources/bpmn/ 下的流程导入为模板并部署。
 * 流程文件里的分类写作 T_CAT、流程 key 写作 tKey、用户和组 id 以 t_ 开头，按测试换成各自的名字。
 */
public abstract class RuntimeTestSupport extends TemplateTestSupport {

    /** 建有效的用户（STATUS_、STATE_ 为 1，候选人 SQL 按此过滤），并加入这些组；组不存在时建为部门（类型 1） */
    protected void user(String id, String... groups) {
        IdentityService is = engine.getIdentityService();
        User u = is.newUser(id);
        u.setFirstName(id);
        is.saveUser(u);
        // The status columns are set by SQL after saveUser, because the row must exist first.
        jdbc.update("update ACT_ID_USER set STATUS_ = '1', STATE_ = '1' where ID_ = ?", id);
        for (String groupId : groups) {
            if (is.createGroupQuery().groupId(groupId).count() == 0) {
                Group g = is.newGroup(groupId);
                g.setName(groupId);
                g.setType("1");
                is.saveGroup(g);
            }
            is.createMembership(id, groupId);
        }
    }

    /** 流程文件的内容，T_CAT、tKey 和 t_ 换成以 k 区分的名字 */
    protected String bpmnXml(String file, String k) {
        // The \\A delimiter makes next return the whole stream as a single token.
        Scanner s = new Scanner(getClass().getResourceAsStream("/bpmn/" + file), "UTF-8").useDelimiter("\\A");
        // Only ids right after a quote or a comma are renamed; with k "opt", "t_u1" becomes
        // "opt_u1" and tKey becomes "Popt".
        return s.next().replace("T_CAT", "C" + k).replace("tKey", "P" + k).replace("\"t_", "\"" + k + "_")
                .replace(",t_", "," + k + "_");
    }

    /** 导入并部署流程文件，返回分类（即 bpmnType） */
    protected String deploy(String file, String k) throws Exception {
        // The import's result is the template id, which deployBpmnTempDefById takes as its id.
        JSONObject imported = upload("importTemplateXml", bpmnXml(file, k), "appId", "tApp");
        assertTrue(imported.toString(), imported.getBoolean("success"));
        JSONObject deployed = pr("deployBpmnTempDefById", "id", imported.getString("result"));
        assertTrue(deployed.toString(), deployed.getBoolean("success"));
        // The category is built from k rather than read from either reply.
        return "C" + k;
    }
}
