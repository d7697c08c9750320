/*
 * Spring MVC controller for the workflow template-definition screens. Each handler reads request
 * parameters, calls BpmnTemplateDefService, BpmnTempCategoryService or BpmnTableService, and
 * writes the outcome directly to the servlet response, usually as a ProcessResult serialized by
 * JsonUtil. A template is stored as a JSON content string plus a canvas width and height. That
 * string is converted to an Activiti BpmnModel to export BPMN 2.0 XML or to render a PNG diagram.
 * The templateInfo XML document built by generateXml and outputXml is the same layout
 * importTemplate reads back, so an exported template can be re-imported; BPMN 2.0 XML uploads are
 * turned into the JSON content form before saving.
 */
package com.hq.bpmn.templatedef.controller;

import com.hq.bpmn.clientAll.cclient.IBpmnCommonClientWs;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.ProcessImageDiagramCmd;
import com.hq.bpmn.common.util.HqBpmnXMLConverter;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.common.util.TreeJson;
import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;
import com.hq.bpmn.templatedef.bean.BpmnTable;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.templatedef.service.BpmnTempCategoryService;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONArray;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.util.io.InputStreamSource;
import org.activiti.engine.impl.util.json.JSONObject;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
@RequestMapping("/**/templateDef")
public class BpmnTemplateDefController {
	/**
	 * Used only by processPic, to record a diagram-rendering failure before the exception is
	 * rethrown.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(BpmnTemplateDefController.class);

	/**
	 * Handles most template work: querying, saving, importing, deploying, versioning, and
	 * converting between the stored content string and a BpmnModel.
	 */
	@Autowired
	private BpmnTemplateDefService bpmnTemplateDefService;

	@Autowired
	private BpmnTempCategoryService bpmnTempCategoryService;

	/**
	 * Supplies business tables and their fields; findTableByBpmnType and findFieldByTableId check
	 * it for null and return a failed result with a message when it is absent.
	 */
	@Autowired
	private BpmnTableService bpmnTableService;

	/**
	 * Returns every template category as JSON; success is set to true without checking whether the
	 * list is empty.
	 */
	@RequestMapping("/findAllTempCategory")
	public void findAllTempCategory(HttpServletRequest request,
			HttpServletResponse response){
		//查询
		ProcessResult<List<BpmnTempCategory>> pr = new ProcessResult<List<BpmnTempCategory>>();
		List<BpmnTempCategory> selectTempCategory = bpmnTempCategoryService
				.selectTempCategory();
		pr.setResult(selectTempCategory);
		pr.setSuccess(true);
		//输出
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnIdUser")
	public void findBpmnIdUser(HttpServletRequest request,
			HttpServletResponse response) {
		// 查询
		ProcessResult<List<BpmnIdGroup>> pr = this.bpmnTemplateDefService
				.queryBpmnIdUser();
		// 输出
		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	/**
	 * Passes the raw "type" parameter to the service, including null when the parameter is absent.
	 */
	@RequestMapping("/queryBpmnGroupByType")
	public void queryBpmnGroupByType(HttpServletRequest request,
			HttpServletResponse response) {
		String typeId = request.getParameter("type");
		// 查询
		ProcessResult<List<BpmnIdGroup>> pr = this.bpmnTemplateDefService
				.queryBpmnGroupByType(typeId);
		// 输出
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnVariableAndFormInfo")
	public void findBpmnVariableAndFormInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String processIdStr = request.getParameter("processIdStr");
		ProcessResult<List<Map<String, String>>> pr=bpmnTemplateDefService.queryVariableAndFormInfoByProDefId(processIdStr);
		// Success depends only on whether the service returned a result. An empty but non-null
		// list still counts as success, and only a null result gets the warning message.
		if(pr.getResult()!=null){
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setMessage("注意！被引用流程没有绑定表单或者参数池没有变量");
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnFormInfo")
	public void findBpmnFormInfo(HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		String pdId = request.getParameter("pdId");
		List<Map<String, String>> queryProcessFormInfo = bpmnTemplateDefService.queryProcessFormInfo(pdId);
		ProcessResult<List<Map<String, String>>> pr=new ProcessResult<List<Map<String,String>>>();
		// An empty list produces success false with no result and no message, so the caller sees
		// only the flag.
		if(queryProcessFormInfo.size()>0){
			pr.setResult(queryProcessFormInfo);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}
	@RequestMapping("/findBpmnVariable")
	public void findBpmnVariable(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String processIdStr = request.getParameter("processIdStr");
		// The processIdStr parameter is passed through unparsed. Whatever list comes back, success
		// is always reported as true.
		List<BpmnVariable> BpmnVariableList = bpmnTemplateDefService.queryProcessVariableByProcessIds(processIdStr);
		ProcessResult<List<BpmnVariable>> pr=new ProcessResult<List<BpmnVariable>>();
		pr.setResult(BpmnVariableList);
		pr.setSuccess(true);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/exportBpmnXml")
	public void exportBpmnXml(HttpServletRequest request,
			HttpServletResponse response) throws BpmnException, Exception {
		String id = request.getParameter("id");

		// 按照ID查询
		ProcessResult<BpmnTemplateDef> templateDef = bpmnTemplateDefService
				.queryTemplateDefById(id);

		// 获取模板内容
		String contentStr = templateDef.getResult().getContentBytesStr();

		// 将模板内容转换成BpmnModel
		BpmnModel bpmnModel = bpmnTemplateDefService
				.transformTemplateDefStrToBpmnModel(contentStr);

		HqBpmnXMLConverter hqBpmnXMLConverter = new HqBpmnXMLConverter();
		// The model is serialized by the project's own converter rather than Activiti's
		// BpmnXMLConverter. The bytes are later decoded as UTF-8, matching the charset declared in
		// the content type.
		byte[] b = hqBpmnXMLConverter.convertToXML(bpmnModel);

		// The download name is built as prefix + 17-digit timestamp (yyyyMMddHHmmssSSS) + three
		// random decimal digits + ".xml", for example BPMN2.0XML_ followed by the timestamp and
		// then "407.xml".
		String fileName = "BPMN2.0XML_";
		// 时间
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		fileName += format.format(new Date());
		// 随机数
		Random random = new Random();
		// Three extra random digits keep names distinct for exports made within the same
		// millisecond; each digit is 0 to 9.
		for (int i = 0; i < 3; i++) {
			fileName += random.nextInt(10);
		}

		fileName += ".xml";

		response.setContentType("application/xml ; charset=UTF-8");
		response.setHeader("Content-Disposition", "attachment;filename="
				+ fileName);
		// Written through the character writer, not the output stream, so the servlet encodes the
		// text using the UTF-8 charset set above.
		response.getWriter().write(new String(b, "UTF-8"));

	}

	@RequestMapping("/processPic")
	public void processPic(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		// Both streams are declared outside the try so the finally block can close whichever ones
		// were opened, even when rendering fails partway.
		InputStream is = null;
		OutputStream out = null;
		try {
			// 按照ID查询

			ProcessResult<BpmnTemplateDef> templateDef = bpmnTemplateDefService
					.queryTemplateDefById(id);

			String contentStr = templateDef.getResult().getContentBytesStr();
			// 将模板内容转换成BpmnModel
			BpmnModel bpmnModel = bpmnTemplateDefService
					.transformTemplateDefStrToBpmnModel(contentStr);
			// 调用公共方法工具类生成流程图
			Command<InputStream> cmd = new ProcessImageDiagramCmd(bpmnModel);
			ProcessEngine processEngine = ProcessEngines
					.getDefaultProcessEngine();
			is = processEngine.getManagementService().executeCommand(cmd);
			// The content type is set before getOutputStream is obtained, so the header is in
			// place before any image bytes are written.
			response.setContentType("image/png");
			out = response.getOutputStream();
			byte[] bs = new byte[1024];
			int n = 0;
			// Copies the image in 1024-byte chunks. read returns -1 at end of stream, and n limits
			// each write to the bytes actually read, so a final partial chunk of, say, 300 bytes
			// writes only 300.
			while ((n = is.read(bs)) != -1) {
				out.write(bs, 0, n);
			}
			out.flush();
		} catch (Exception ex) {
			// The failure is logged and then rethrown unchanged, so the caller still receives the
			// original exception after both streams are closed in finally.
			logger.error("生成流程图失败", ex);
			throw ex;
		} finally {
			if (is != null) {
				is.close();
			}
			if (out != null) {
				out.close();
			}
		}

	}

	@RequestMapping("/importTemplate")
	public void importTemplate(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		MultipartHttpServletRequest mr = null;
		String appId = request.getParameter("appId");
		// If the request was not already wrapped as multipart, the cast throws ClassCastException,
		// and the catch builds a CommonsMultipartResolver from the servlet context to parse the
		// upload itself.
		try {
			mr = (MultipartHttpServletRequest) request;
		} catch (Exception e) {
			MultipartResolver resolver = new CommonsMultipartResolver(request
					.getSession().getServletContext());
			mr = resolver.resolveMultipart(request);
		}
		// The uploaded file must be in the "contentXML" part; the handler expects the templateInfo
		// layout that outputXml produces.
		CommonsMultipartFile cfile = (CommonsMultipartFile) mr
				.getFile("contentXML");

		// Parsing the XML
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// This parser feature makes the parse fail on any document that contains a DOCTYPE
		// declaration, so uploaded templates must not carry one.
		domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dombuilder = domfac.newDocumentBuilder();
		InputStream is = cfile.getInputStream();
		Document doc = dombuilder.parse(is);

		Element root = doc.getDocumentElement();
		// Only direct children of the root element are examined. Whitespace text nodes have the
		// name "#text", so they match none of the branches and are skipped.
		NodeList books = root.getChildNodes();
		// These start as empty strings, so a file that lacks any of the three elements passes ""
		// for that value to the service instead of null.
		String contentStr = "";
		String canvasWidth = "";
		String canvasHeight = "";
		for (int i = 0; i < books.getLength(); i++) {
			Node node = books.item(i);
			// If several content elements appear, each one overwrites contentStr, so the last one
			// wins.
			if (node.getNodeName().equals("content")) {
				String category = request.getParameter("categoryValue");
				String pdKey = request.getParameter("pdKey");
				// The element text must be a JSON object with a "diagram" object that contains a
				// "bpmn" object. Any missing level throws, and the exception propagates out of the
				// handler.
				JSONObject jsonObjContent = new JSONObject(
						node.getTextContent());
				JSONObject jsonObjDiagram = new JSONObject(jsonObjContent.get(
						"diagram").toString());
				JSONObject jsonObjBpmn = new JSONObject(jsonObjDiagram.get(
						"bpmn").toString());
				// 重置分类、流程定义key以及部署和版本状态
				jsonObjBpmn.put("categroy", category);
				jsonObjBpmn.put("procDefKey", pdKey);
				jsonObjBpmn.put("deployState", "0");
				jsonObjBpmn.put("versionState", "0");
				jsonObjBpmn.put("version", "0");
				// The edited inner objects are put back into their parents because each level was
				// re-parsed from a string. Changes to jsonObjBpmn would not otherwise reach
				// jsonObjContent.
				jsonObjDiagram.put("bpmn", jsonObjBpmn);
				jsonObjContent.put("diagram", jsonObjDiagram);
				
				contentStr = jsonObjContent.toString();

			} else if (node.getNodeName().equals("canvasWidth")) {
				canvasWidth = node.getTextContent();
			} else if (node.getNodeName().equals("canvasHeight")) {
				canvasHeight = node.getTextContent();
			}
		}

		// 获取前台传过来的id
		String id = request.getParameter("id");
		// A non-empty id imports into an existing template. Otherwise a new template is saved
		// under appId. Both branches report success only when the service succeeded.
		if (id != null && !id.equals("")) {
			// 上传模板结果Pr
			ProcessResult<BpmnTemplateDef> pr = new ProcessResult<BpmnTemplateDef>();

			// Passing null as the third argument leaves the deploy state out, the same way
			// importTemplateXml does; the canvas size comes from the uploaded file.
			pr = bpmnTemplateDefService.importToshowTemplateDef(id, contentStr,
					null, canvasWidth, canvasHeight);
			if (pr.isSuccess()) {
				pr.setMessage("上传模板成功！！！");
			}
			// 输出
			JsonUtil.outPutPRToPLAIN(pr, response);
		} else {
			// 上传模板结果Pr
			ProcessResult<String> pr = new ProcessResult<String>();

			// No id is given, so a new template is created and tied to the appId read at the start
			// of the request.
			pr = bpmnTemplateDefService.saveTemplateDef(null, contentStr,
					null, canvasWidth, canvasHeight, appId);
			if (pr.isSuccess()) {
				pr.setMessage("上传模板成功！！！");
			}
			// 输出
			JsonUtil.outPutPRToPLAIN(pr, response);
		}

	}

	// 导入请以BPMN2.0-XML格式导入
	@RequestMapping("/importTemplateXml")
	public void importTemplateXml(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String appId = request.getParameter("appId");

		// Unlike importTemplate there is no resolver fallback here, so the request must already be
		// multipart or the cast throws ClassCastException.
		MultipartHttpServletRequest mr = (MultipartHttpServletRequest) request;

		CommonsMultipartFile cfile = (CommonsMultipartFile) mr
				.getFile("contentXML");
		InputStream xmlStream = cfile.getInputStream();

		InputStreamSource source = new InputStreamSource(xmlStream);

		// Activiti parses the upload as BPMN 2.0 XML using UTF-8 with both boolean options off.
		// The resulting model is then turned into the JSON content string that the service stores.
		BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(source,
				false, false, "UTF-8");
		String contentStr = bpmnTemplateDefService
				.transformTemplateDefBpmnModelToStr(bpmnModel);

		// 上传模板结果Pr
		ProcessResult<String> pr = bpmnTemplateDefService.saveTemplateDef(null,
				contentStr, null, "1603", "822", appId);

		pr.setMessage("上传模板成功！！！");
		pr.setSuccess(true);
		// 输出
		JsonUtil.outPutPRToPLAIN(pr, response);

	}

	// 导出为XML文件

	@RequestMapping("/exportTemplateDefById")
	public void exportTemplateDefById(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 获取前台传过来的id
		String id = request.getParameter("id");
		// The three keys match the element names importTemplate looks for. A HashMap gives no
		// fixed order, but import matches elements by name, so the order does not matter.
		Map<String, String> contentMap = new HashMap<String, String>();
		ProcessResult<BpmnTemplateDef> templateDef = bpmnTemplateDefService
				.queryTemplateDefById(id);

		// The stored canvas size goes out with the content so a re-import through importTemplate
		// restores the same canvas dimensions.
		String contentStr = templateDef.getResult().getContentBytesStr();
		String canvasWidth = templateDef.getResult().getCanvasWidth();
		String canvasHeight = templateDef.getResult().getCanvasHeight();
		contentMap.put("content", contentStr);
		contentMap.put("canvasWidth", canvasWidth);
		contentMap.put("canvasHeight", canvasHeight);

		// 输出
		Document doc = generateXml(contentMap);
		outputXml(request, response, doc);

	}

	@RequestMapping("/findTemplateDef")
	public void findTemplateDef(HttpServletRequest request,
			HttpServletResponse response) {

		// 查询
		ProcessResult<List<BpmnTemplateDef>> pr = this.bpmnTemplateDefService
				.queryTemplateDef();
		// 输出
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findTemplateDefByQueryConditon")
	public void findTemplateDefByQueryConditon(HttpServletRequest request,
			HttpServletResponse response) {

		// Only non-blank criteria are added, so an empty form sends an empty map; the keys here
		// are lowercase even though the request parameters are camelCase.
		Map<String, Object> param = new LinkedHashMap<String, Object>();

		// 获取传过来的四个参数
		String name = request.getParameter("name");
		String deployState = request.getParameter("deployState");
		String versionState = request.getParameter("versionState");
		String category = request.getParameter("category");

		// 进行判断
		if (StringUtils.isNotBlank(name)) {
			// The name is wrapped in % wildcards for a contains-style match, so "leave" becomes
			// "%leave%".
			param.put("name", "%" + name + "%");
		}
		if (StringUtils.isNotBlank(deployState)) {
			param.put("deploystate", deployState);
		}
		if (StringUtils.isNotBlank(versionState)) {
			param.put("versionstate", versionState);
		}
		if (StringUtils.isNotBlank(category)) {
			param.put("category", category);
		}

		// 查询
		ProcessResult<List<BpmnTemplateDef>> pr = this.bpmnTemplateDefService
				.queryTemplateDefByQueryCondition(param);
		// 输出
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findTemplateDefByCategory")
	public void findTemplateDefByCategory(HttpServletRequest request,
			HttpServletResponse response) {
		String category = request.getParameter("category");
		// A missing category parameter becomes the empty string, so the service never receives
		// null.
		category = (category == null) ? "" : category;
		// 查询
		ProcessResult<List<BpmnTemplateDef>> pr = this.bpmnTemplateDefService
				.queryTemplateDefByCategory(category);
		// 输出
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnCodeByType")
	public void findBpmnCodeByType(HttpServletRequest request,
			HttpServletResponse response) {

		String codeType = request.getParameter("codeType");
		ProcessResult<List<BpmnCode>> pr = this.bpmnTemplateDefService
				.queryBpmnCodeByType(codeType);
		JsonUtil.outPutPRToJSON(pr, response);

	}

	@RequestMapping("/getCustomButton")
	public void getCustomButton(HttpServletRequest request,
			HttpServletResponse response) {

		// 获取前台传过来的按钮参数类型
		String buttonTypeString = request.getParameter("buttonType");

		// 利用json转换成一个数组
		JSONArray jsonArray = JSONArray.fromObject(buttonTypeString);

		// Each element's string form is used, so numbers and strings in the JSON array are treated
		// the same way, for example 3 and "3".
		Object[] array = jsonArray.toArray();

		Map<String, Object> buttonType = new HashMap<String, Object>();
		for (Object jsonObject : array) {

			String btnValue = jsonObject.toString();

			// "0", "3" and "4" get keys of their own, and every other value lands under
			// buttonType2. With ["0","2","5"] the map ends up as buttonType1=0 and buttonType2=5,
			// because the later value overwrites the earlier one under the same key.
			if (btnValue.equals("0")) {
				buttonType.put("buttonType1", btnValue);

			} else if (btnValue.equals("3")) {
				buttonType.put("buttonType3", btnValue);

			} else if (btnValue.equals("4")) {
				buttonType.put("buttonType4", btnValue);

			} else {
				buttonType.put("buttonType2", btnValue);
			}
		}

		// 查询结果pr
		ProcessResult<List<BpmnCode>> pr = this.bpmnTemplateDefService
				.getCustomButton(buttonType);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/getProcessIds")
	public void getProcessIds(HttpServletRequest request,
			HttpServletResponse response) {

		// 查询结果pr
		ProcessResult<List<Map<String, Object>>> pr = this.bpmnTemplateDefService
				.getProcessIds();

		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/saveTemplateDef")
	public void setTemplateDef(HttpServletRequest request,
			HttpServletResponse response) {
		String id = request.getParameter("id");
		String appId = request.getParameter("appId");
		String bytes = request.getParameter("contentBytes");
		String deployState = request.getParameter("deployState");
		String canvasWidth = request.getParameter("canvasWidth");
		String canvasHeight = request.getParameter("canvasHeight");

		// 保存模板结果Pr
		ProcessResult<String> pr = new ProcessResult<String>();

		// An empty or null id and the raw contentBytes string are passed through unchanged; the
		// service decides whether this creates or updates a template.
		pr = this.bpmnTemplateDefService.saveTemplateDef(id, bytes, deployState,
				canvasWidth, canvasHeight, appId);

		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findTemplateDefById")
	public void findTemplateDefById(HttpServletRequest request,
			HttpServletResponse response) {
		// 获取前台传递过来的id主键
		String id = request.getParameter("id");
		// 提取相关数据
		ProcessResult<BpmnTemplateDef> pr = this.bpmnTemplateDefService
				.queryTemplateDefById(id);
		// 返回值
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/getTempCountByCategory")
	public void getTempCountByCategory(HttpServletRequest request,
			HttpServletResponse response) {

		String category = request.getParameter("category");

		ProcessResult<Integer> pr = this.bpmnTemplateDefService
				.queryTempCountByCategory(category);
		// 返回Json
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/deleteTemplateDefById")
	public void deleteTemplateDefById(HttpServletRequest request,
			HttpServletResponse response) {
		String id = request.getParameter("id");

		ProcessResult<String> pr = this.bpmnTemplateDefService
				.deleteTemplateDefById(id);
		JsonUtil.outPutPRToJSON(pr, response);

	}

	@RequestMapping("/deployBpmnTempDefById")
	public void modifyDeployStateById(HttpServletRequest request,
			HttpServletResponse response) throws BpmnException {
		// 获取前台传过来的id
		String id = request.getParameter("id");
		// 部署流程模型的结果
		ProcessResult<String> pr = this.bpmnTemplateDefService
				.deployProcessModel(id, "");
		// 返回取json数据
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/modifyVersionStateById")
	public void modifyVersionStateById(HttpServletRequest request,
			HttpServletResponse response) {

		// 获取前台传过来的参数
		String id = request.getParameter("id");
		// versionState must be an integer. A missing parameter or a non-numeric value makes
		// parseInt throw before anything is changed.
		int versionState = Integer.parseInt(request
				.getParameter("versionState"));

		ProcessResult<String> pr = this.bpmnTemplateDefService
				.modifyVersionStateById(id, versionState);
		String appId = request.getParameter("appId");

		// After the version-state change, the "cClientBpmn" bean is looked up on each call and
		// told about the appId. This notification runs whether or not the service reported
		// success.
		IBpmnCommonClientWs bpmnCommonClientWs = (IBpmnCommonClientWs) WfBeanFactory
				.getBean("cClientBpmn");
		bpmnCommonClientWs.serviceAdviceUpdateTemp(appId);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/deleteCategoryValidateByCategory")
	public void deleteCategoryValidateById(HttpServletRequest request,
			HttpServletResponse response) {

		String category = request.getParameter("category");

		ProcessResult<List<BpmnTempCategory>> pr = this.bpmnTemplateDefService
				.deleteCategoryValidateByCategory(category);
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/changeVersionMode")
	public void changeVersionMode(HttpServletRequest request,
			HttpServletResponse response) {

		// 获取前台传过来参数
		String bpmnType = request.getParameter("category");

		String currentBatchType = request.getParameter("batchType");

		Map<String, Object> map = new HashMap<String, Object>();

		map.put("bpmnType", bpmnType);

		// 切换批量模式
		if (1 == Integer.parseInt(currentBatchType.trim())) {
			map.put("batchType", 0);

		} else if (0 == Integer.parseInt(currentBatchType.trim())) {
			map.put("batchType", 1);

		}
		ProcessResult<String> pr = this.bpmnTemplateDefService
				.changeVersionMode(map);

		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnUserByGroupName")
	public void queryBpmnUserByGroupName(HttpServletRequest request,
			HttpServletResponse response) {

		// 获取前台传来的参数
		String user = request.getParameter("user");
		String group = request.getParameter("group");
		ProcessResult<List<String>> pr = this.bpmnTemplateDefService
				.queryBpmnUserByUserAndGroup(user, group);

		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnIdUserByName")
	public void findBpmnIdUserByName(HttpServletRequest request,
			HttpServletResponse response) {
		// 拿到前台传过来的name，用这个name进行查询
		String name = request.getParameter("name");
		ProcessResult<List<BpmnIdUser>> pr = this.bpmnTemplateDefService
				.queryBpmnIdUserByName(name);
		// 返回需要的json格式
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@RequestMapping("/findBpmnIdGroup")
	public void findBpmnIdGroup(HttpServletRequest request,
			HttpServletResponse response) {
		// 调用查询方法
		ProcessResult<List<BpmnIdGroup>> pr = this.bpmnTemplateDefService
				.queryBpmnIdGroup();
		// 返回json
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 按名称查询用户（type为3）或组
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findBpmnGroupOrUser")
	public void findBpmnGroupOrUser(HttpServletRequest request,
			HttpServletResponse response) {
		// 拿到参数
		String name = request.getParameter("name");
		String type = request.getParameter("type");
		// Type "3" searches users by name. Every other type, including null, searches groups, and
		// the type is passed along with the name.
		if ("3".equals(type)) {
			// 拿到前台传过来的name，用这个name进行查询
			ProcessResult<List<BpmnIdUser>> pr = this.bpmnTemplateDefService
					.queryBpmnIdUserByName(name);
			// 返回需要的json格式
			JsonUtil.outPutPRToJSON(pr, response);
		} else {
			ProcessResult<List<BpmnIdGroup>> pr = this.bpmnTemplateDefService
					.queryBpmnIdGroupByName(name, type);
			// 返回需要的json格式
			JsonUtil.outPutPRToJSON(pr, response);
		}
	}

	/**
	 * 根据类别查询业务系统数据表
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findTableByBpmnType")
	public void findTableByBpmnType(HttpServletRequest request,
			HttpServletResponse response) {

		String bpmnType = null;
		bpmnType = request.getParameter("bpmnType");
		ProcessResult<List<BpmnTable>> pr = null;
		if (null != bpmnTableService) {
			// 判断是否为空
			if (StringUtils.isBlank(bpmnType) || "null".equals(bpmnType)) {
				pr = bpmnTableService.queryBpmnTableByBpmnType(null);
			} else {
				pr = bpmnTableService.queryBpmnTableByBpmnType(bpmnType);
			}
		} else {
			pr = new ProcessResult<List<BpmnTable>>();
			pr.setSuccess(false);
			pr.setMessage("由于二次开发人员没有编写对应的实现类，查询不到数据！");
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 根据业务系统的数据表id查询对应的字段信息
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/findFieldByTableId")
	public void findFieldByTableId(HttpServletRequest request,
			HttpServletResponse response) {
		String tableId = request.getParameter("tableId");
		ProcessResult<List<BpmnField>> pr = null;
		if (null != bpmnTableService) {
			pr = bpmnTableService.queryBpmnFieldByTableId(tableId);

		} else {
			pr = new ProcessResult<List<BpmnField>>();
			pr.setSuccess(false);
			pr.setMessage("由于二次开发人员没有编写对应的实现类，查询不到数据！");
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}

	/**
	 * 校验处理人表达式
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping("/validateExpression")
	public void validateExpression(HttpServletRequest request,
			HttpServletResponse response) {
		ProcessResult<List<BpmnField>> pr = new ProcessResult<List<BpmnField>>();
		String processorExpression = request.getParameter("processorExpression");
		String lineSize = request.getParameter("lineSize");
		// The expression and lineSize are passed through as raw strings, and the boolean result
		// becomes both the success flag and the choice of message.
		boolean hasTrue = bpmnTemplateDefService.validateProcessorExpression(processorExpression,lineSize);
		pr.setSuccess(hasTrue);
		if(hasTrue){
			pr.setMessage("校验成功 ！");
		}else{
			pr.setMessage("表达式有误！");
		}
		JsonUtil.outPutPRToJSON(pr, response);
	}

	@SuppressWarnings("unused")
	public static Document generateXml(Map<String, String> contentMap) {
		Document doc = null;
		Element root = null;
		try {
			// 创建解析器工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 创建解析器
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 创建dom树
			doc = builder.newDocument();
			// 添加根元素
			root = doc.createElement("templateInfo");
			doc.appendChild(root);

		} catch (Exception e) {
			// After a builder failure, the stack trace is printed and null is returned instead of
			// throwing.
			e.printStackTrace();
			return null;
		}

		// 遍历取值
		Set<String> keySet = contentMap.keySet();
		for (String key : keySet) {
			Element element = doc.createElement(key);
			element.setTextContent(contentMap.get(key));
			root.appendChild(element);
		}
		return doc;
	}

	/**
	 * Serializes the document with an identity Transformer into a string and sends it as an XML
	 * download named template_ + 17-digit timestamp + three random digits + ".xml".
	 */
	private static void outputXml(HttpServletRequest request,
			HttpServletResponse response, Document doc) throws Exception {
		// 将dom转换成另一种数据格式
		DOMSource domSource = new DOMSource(doc);
		// 创建个字符输出流
		StringWriter writer = new StringWriter();
		// 指定数据输出路径
		StreamResult result = new StreamResult(writer);
		// 创建转换工厂
		TransformerFactory tf = TransformerFactory.newInstance();
		// 创建转换器
		Transformer transformer = tf.newTransformer();
		// 数据转换
		transformer.transform(domSource, result);

		// 设置下载
		String fileName = "template_";
		// 时间
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		fileName += format.format(new Date());
		// 随机数
		Random random = new Random();
		for (int i = 0; i < 3; i++) {
			fileName += random.nextInt(10);
		}

		fileName += ".xml";

		response.setContentType("application/xml ; charset=UTF-8");
		response.setHeader("Content-Disposition", "attachment;filename="
				+ fileName);
		// The text goes through the response writer, so the UTF-8 charset set just above applies
		// to it.
		response.getWriter().write(writer.toString());

	}
	
	
	@RequestMapping("/findBpmnUserTree")
	public void findBpmnUserTree(HttpServletRequest request,
			HttpServletResponse response) {
		List<TreeJson> list = bpmnTemplateDefService.selectBpmnUserAndMembershipTree();
		// The flat list from the service is arranged into a tree before serializing. Unlike the
		// other handlers, the response is a bare JSON array rather than a ProcessResult.
		List<TreeJson> treeList = TreeJson.formatTree(list);
		response.setContentType("text/json;charset=utf-8");
		response.setHeader("Cache-Control", "no-cache");
		JSONArray jsonObject = JSONArray.fromObject(treeList);

		try {
			PrintWriter writer = response.getWriter();
			writer.write(jsonObject.toString());
			writer.flush();
			// The writer is closed here, so nothing else can be added to this response afterwards.
			// An IOException is only printed, not rethrown.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@RequestMapping("/selectUserAndDeptAndRoleName")
	public void selectUserAndDeptAndRoleName(HttpServletRequest request,
			HttpServletResponse response) {
		String deptIds = request.getParameter("deptId");
		String roleIds = request.getParameter("roleId");
		String userIds = request.getParameter("userId");
		// The three comma-style id strings are read in dept, role, user order but passed in user,
		// dept, role order, matching the service's parameter order.
		ProcessResult<List<String>> pr = bpmnTemplateDefService.selectUserAndDeptAndRoleName(userIds,deptIds,roleIds);

		JsonUtil.outPutPRToJSON(pr, response);
	}
	
	@RequestMapping("/selectUserAndDeptAndRoleNameByGoupIds")
	public void selectGroupNameByGroupId(HttpServletRequest request,
			HttpServletResponse response) {
		String groupIds = request.getParameter("groupId");
		// The groupId parameter is passed through as a single raw string.
		ProcessResult<List<String>> pr = bpmnTemplateDefService.selectUserAndDeptAndRoleNameByGoupIds(groupIds);

		JsonUtil.outPutPRToJSON(pr, response);
	}
}
