/*
 * A command that renders a BPMN model to a PNG stream through CustomProcessDiagramGenerator. Any
 * exception from rendering is rethrown unchecked, so it passes out of the command executor.
 */
package com.hq.bpmn.common.command;

import com.hq.bpmn.common.util.CustomProcessDiagramGenerator;

import java.io.InputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;

/**
 * 根据流程定义生成流程图的命令
 */
public class ProcessImageDiagramCmd implements Command<InputStream>
{
	protected BpmnModel bpmnModel;

	public ProcessImageDiagramCmd(BpmnModel bpmnModel)
	{
		this.bpmnModel = bpmnModel;
	}

	@Override
	public InputStream execute(CommandContext commandContext)
	{
		try {
			return CustomProcessDiagramGenerator.generatePngDiagram(bpmnModel);
		} catch (Exception e) {
			// The original exception is kept as the cause.
			throw new RuntimeException(e);
		}
	}

}
