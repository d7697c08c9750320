/*
 * Stand-in for Oracle's to_clob on H2, used only when the program runs on H2.
 * Registered by sql/hqbpmn-schema.sql as the H2 alias TO_CLOB.
 */
package com.hq.bpmn.stubs.h2;

/**
 * H2 的字符串没有 Oracle varchar2 的长度限制，原样返回即可
 */
public class ToClob {

    public static String toClob(String value) {
        return value;
    }
}
