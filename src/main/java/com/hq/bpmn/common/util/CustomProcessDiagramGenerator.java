/*
 * Renders a BPMN model as a PNG stream using Activiti's default diagram generator. The activity,
 * label and annotation fonts and the class loader are taken from the configuration of the engine
 * that is currently running.
 */
package com.hq.bpmn.common.util;

import java.io.InputStream;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.activiti.image.impl.DefaultProcessDiagramGenerator;

/**
 * 生成流程图（PNG），字体取流程引擎配置中的设置
 */
public class CustomProcessDiagramGenerator {

	/**
	 * 生成流程模型的 PNG 图片，在引擎命令中调用
	 */
	public static InputStream generatePngDiagram(BpmnModel model) {
		// Context holds the configuration of the engine command running on this thread, so this
		// method only works inside such a command.
		ProcessEngineConfigurationImpl config = Context.getProcessEngineConfiguration();
		return new DefaultProcessDiagramGenerator().generateDiagram(model, "png", config.getActivityFontName(),
				config.getLabelFontName(), config.getAnnotationFontName(), config.getClassLoader());
	}
}
