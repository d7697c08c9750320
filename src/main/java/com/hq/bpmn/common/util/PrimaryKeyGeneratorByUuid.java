/*
 * Supplies Activiti with random UUID ids, hyphens removed, 32 hex characters.
 */
package com.hq.bpmn.common.util;

import java.util.UUID;

import org.activiti.engine.impl.cfg.IdGenerator;

public class PrimaryKeyGeneratorByUuid implements IdGenerator {

	public String getNextId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
