/*
 * Keeps the Spring ApplicationContext in a static field when Spring creates this bean, so code not
 * managed by Spring can look up beans by name or type.
 */
package com.hq.bpmn.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring上下文的静态持有者，在Spring配置中声明为bean
 */
public class WfBeanFactory implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The context stays null until Spring has created this bean, and any getBean call before
		// then throws NullPointerException.
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	/**
	 * 按名称取bean，没有该bean时抛出异常
	 */
	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static <T> T getBean(Class<T> clazz) {
		// Spring throws if no bean of this type exists, or if more than one does.
		return context.getBean(clazz);
	}
}
