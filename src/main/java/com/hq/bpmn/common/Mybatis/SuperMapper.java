package com.hq.bpmn.common.Mybatis;

/**
 * 父mapper
 */
public interface SuperMapper  {
}
