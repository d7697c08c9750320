/*
 * Stand-in for Oracle's schema-qualified call wmsys.wm_concat(...) on H2, used only when the
 * program runs on H2. H2 1.4.200 finds a user aggregate (WmConcat) only by its plain name: a
 * name with a schema before it is looked up among function aliases only. So on H2 the "wmsys."
 * before wm_concat is dropped from the given SQL; on any other database the SQL is left as it is.
 */
package com.hq.bpmn.stubs.h2;

import com.hq.bpmn.common.bean.BpmnSystemParam;
import com.hq.bpmn.common.bean.DatabaseLogoEnum;

public class OracleSql {

    public static String onH2(String sql) {
        if (!DatabaseLogoEnum.H2.name().equals(BpmnSystemParam.BPMN_DATABASE_TYPE)) {
            return sql;
        }
        return sql.replaceAll("(?i)wmsys\\s*\\.\\s*wm_concat\\s*\\(", "wm_concat(");
    }
}
