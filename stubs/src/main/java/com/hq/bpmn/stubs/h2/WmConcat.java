/*
 * Stand-in for Oracle's wmsys.wm_concat on H2, used only when the program runs on H2.
 * Registered by sql/hqbpmn-schema.sql as the H2 aggregate WM_CONCAT.
 */
package com.hq.bpmn.stubs.h2;

import java.sql.Connection;
import java.sql.Types;

import org.h2.api.AggregateFunction;

/**
 * 像 wm_concat 一样把一组值用逗号连起来；跳过 null，全为 null 时得 null
 */
public class WmConcat implements AggregateFunction {

    private StringBuilder joined;

    @Override
    public void init(Connection conn) {
    }

    @Override
    public int getType(int[] inputTypes) {
        return Types.VARCHAR;
    }

    @Override
    public void add(Object value) {
        if (value == null) {
            return;
        }
        if (joined == null) {
            joined = new StringBuilder();
        } else {
            joined.append(',');
        }
        joined.append(value);
    }

    @Override
    public Object getResult() {
        return joined == null ? null : joined.toString();
    }
}
