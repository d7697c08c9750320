/*
 * Loads one byte array entity by id inside an engine command and returns its raw bytes.
 */
package com.hq.bpmn.common.command;

import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ByteArrayEntity;

/**
 * 获取字节流的数据值
 *
 */
public class GetByteArrayInfoCmd implements Command<byte[]> {

	protected String byteArrayEntityId;
	
	public GetByteArrayInfoCmd(String byteArrayEntityId) {
		this.byteArrayEntityId=byteArrayEntityId;
	}

	@Override
	public byte[] execute(CommandContext commandContext) {
		ByteArrayEntity byteArrayEntity = commandContext.getByteArrayEntityManager().findById(byteArrayEntityId);
		// If no entity has the id, findById yields null and this line throws NullPointerException.
		return byteArrayEntity.getBytes();
	}

}
