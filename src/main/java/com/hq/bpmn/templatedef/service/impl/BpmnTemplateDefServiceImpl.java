/*
 * Manages designer templates and their Activiti deployments: saving JSON content as GBK bytes,
 * deploying it, switching version states, and answering queries about nodes, candidates, buttons,
 * users and groups. On a save, the content string goes through fillFromContent, which copies name,
 * category, version and version state from diagram.bpmn into the record and stores the bytes.
 * Deployment converts the stored content to a BpmnModel, validates it, and deploys it. It then
 * writes extension rows keyed by the new process definition ID and stamps the deployment back into
 * both the record and its content. Several queries use currentDefinition to pick the category's
 * definition in use. Outcomes are wrapped by success and failure, and most failures are returned
 * rather than thrown.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.common.bean.PRM;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.common.util.TreeJson;
import com.hq.bpmn.common.util.validation.ValidationError;
import com.hq.bpmn.common.util.validation.Validator;
import com.hq.bpmn.common.util.validation.ValidatorHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.h2.dao.BpmnTemplateDefDaoH2;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnCodeDao;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnHqGroupDao;
import com.hq.bpmn.templatedef.dao.BpmnTempCategoryDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnSequenceExtendService;
import com.hq.bpmn.templatedef.service.BpmnTaskExtendService;
import com.hq.bpmn.templatedef.service.BpmnTemplateDefService;
import com.hq.bpmn.unify.bean.BpmnFieldSecu;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.dao.BpmnFieldPrivilegeDao;
import com.hq.bpmn.unify.dao.BpmnTablePrivilegeDao;
import com.hq.bpmn.unify.dao.BpmnVariableDao;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.util.io.InputStreamSource;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程模板定义Service：模板的保存、导入导出、部署、版本以及设计器用到的组织机构和节点查询.
 * <p>
 * 模板内容是设计器的JSON（格式见 TemplateContentConverter），以GBK字节存放。模板的分类、名称取自内容的
 * diagram.bpmn；一条模板记录对应一次部署，部署后记录部署ID和流程定义的版本号。版本状态：0普通版本，
 * 1指定版本（启用），2历史版本（禁用，其流程定义挂起）。用户组类型："1"部门，"2"角色；用户在组和用户的
 * 混合列表里以类型"3"出现。
 */
@Service
public class BpmnTemplateDefServiceImpl implements BpmnTemplateDefService {

	/** 模板内容的编码，所有读模板内容的地方都按GBK解码 */
	private static final String CONTENT_CHARSET = "GBK";

	/** 用户在组和用户混合列表中的类型 */
	private static final String USER_TYPE = "3";

	/**
	 * Supplies the repository, identity, task and history services; these are fetched from the
	 * engine at each use.
	 */
	@Autowired
	private ProcessEngine processEngine;

	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;

	/**
	 * Second template store, read only when deploying through deployProcessModelFomeH2.
	 */
	@Autowired
	private BpmnTemplateDefDaoH2 bpmnTemplateDefDaoH2;

	@Autowired
	private BpmnTempCategoryDao bpmnTempCategoryDao;

	@Autowired
	private BpmnHqGroupDao bpmnHqGroupDao;

	@Autowired
	private BpmnCodeDao bpmnCodeDao;

	@Autowired
	private BpmnCustomButtonDao bpmnCustomButtonDao;

	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	private BpmnVariableDao bpmnVariableDao;

	@Autowired
	private BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;

	@Autowired
	private BpmnTablePrivilegeDao bpmnTablePrivilegeDao;

	@Autowired
	private BpmnFieldPrivilegeDao bpmnFieldPrivilegeDao;

	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;

	/**
	 * Used only by addExtends to write the per-task rows after a deployment.
	 */
	@Autowired
	private BpmnTaskExtendService bpmnTaskExtendService;

	@Autowired
	private BpmnSequenceExtendService bpmnSequenceExtendService;

	// ================================================================== 模板查询

	@Override
	public ProcessResult<List<BpmnTemplateDef>> queryTemplateDef() {
		return success(bpmnTemplateDefDao.selectTemplateDef(), PRM.QUERY_ALL_TEMP_DEF_SUCCESS);
	}

	@Override
	public ProcessResult<List<BpmnTemplateDef>> queryTemplateDefByQueryCondition(Map<String, Object> params) {
		return success(bpmnTemplateDefDao.selectTemplateDefByQueryCondition(params),
				PRM.QUERY_TEMP_DEF_BY_PARAM_SUCCESS);
	}

	@Override
	public ProcessResult<List<BpmnTemplateDef>> queryTemplateDefByCategory(String category) {
		return success(bpmnTemplateDefDao.queryTemplateDefByCategory(category), PRM.QUERY_TEMP_DEF_BY_TYPE_SUCCESS);
	}

	@Override
	public ProcessResult<Integer> queryTempCountByCategory(String category) {
		// Loads the full template list for the category just to take its size, so the count
		// matches what queryTemplateDefByCategory returns.
		return success(bpmnTemplateDefDao.queryTemplateDefByCategory(category).size(),
				PRM.QUERY_COUNT_OF_TEMP_BY_TYPE_SUCCESS);
	}

	@Override
	public ProcessResult<BpmnTemplateDef> queryTemplateDefById(String id) {
		// withContentStr turns a missing record into PROCESS_HAVE_NO_DEF_INFO and otherwise
		// decodes the GBK bytes into contentBytesStr.
		return withContentStr(bpmnTemplateDefDao.selectTemplateDefById(id));
	}

	@Override
	public ProcessResult<BpmnTemplateDef> selectTemplateDefBydeploymentId(String deploymentId) {
		return withContentStr(bpmnTemplateDefDao.selectTemplateDefBydeploymentId(deploymentId));
	}

	@Override
	public ProcessResult<List<BpmnTemplateDef>> queryTemplateDefByIdsList(List<String> inclauseTempIds) {
		List<BpmnTemplateDef> list = bpmnTemplateDefDao.selectTemplateDefByIdsList(inclauseTempIds);
		// Each record gets its decoded content; a record with no bytes gets an empty string
		// through contentOf.
		for (BpmnTemplateDef templateDef : list) {
			templateDef.setContentBytesStr(contentOf(templateDef));
		}
		return success(list, PRM.QUERY_TEMP_DEF_BY_PARAM_SUCCESS);
	}

	/**
	 * 流程Id信息：已部署的每个流程（按流程key）最新版本的 id、key、name、category、version.
	 */
	@Override
	public ProcessResult<List<Map<String, Object>>> getProcessIds() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// latestVersion keeps one definition per key, namely the one with the highest version, so
		// a key deployed three times appears once, with version 3.
		for (ProcessDefinition definition : repositoryService().createProcessDefinitionQuery().latestVersion()
				.orderByProcessDefinitionKey().asc().list()) {
			// LinkedHashMap keeps the five keys in insertion order for each entry.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("id", definition.getId());
			map.put("key", definition.getKey());
			map.put("name", definition.getName());
			map.put("category", definition.getCategory());
			map.put("version", definition.getVersion());
			list.add(map);
		}
		return success(list, PRM.QUERY_PROCESS_DEF_ID_SUCCESS);
	}

	/**
	 * 删除流程种类前的验证：种类下还有流程模板，或者还有子种类（结果为子种类列表）时不能删除.
	 */
	@Override
	public ProcessResult<List<BpmnTempCategory>> deleteCategoryValidateByCategory(String category) {
		ProcessResult<List<BpmnTempCategory>> pr = new ProcessResult<List<BpmnTempCategory>>();
		// Checks run in order: blank input, then templates still filed under the category, then
		// child categories; the first hit decides the failure code.
		if (StringUtils.isBlank(category)) {
			return failure(pr, PRM.BPMN_TEMP_CATEGORY_PARAM_IS_NULL2_CODE, PRM.BPMN_TEMP_CATEGORY_PARAM_IS_NULL2);
		}
		if (!bpmnTemplateDefDao.queryTemplateDefByCategory(category).isEmpty()) {
			return failure(pr, PRM.BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_FAILURE_CODE,
					PRM.BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_FAILURE);
		}
		List<BpmnTempCategory> children = new ArrayList<BpmnTempCategory>();
		// Child categories are found by scanning every category and comparing its pId with the
		// given value, so no hierarchy query is needed.
		for (BpmnTempCategory tempCategory : bpmnTempCategoryDao.selectTempCategory()) {
			if (category.equals(tempCategory.getpId())) {
				children.add(tempCategory);
			}
		}
		if (!children.isEmpty()) {
			// The children are put on the result before failing, so the caller receives the
			// blocking child list along with the message.
			pr.setResult(children);
			return failure(pr, PRM.BPMN_DELETE_TEMP_DEF_TYPE_FAILURE_CODE, "此类型存在子类型,不能删除！");
		}
		pr.setSuccess(true);
		pr.setMessage(PRM.BPMN_DELETE_TEMP_CATEGORY_BY_CATEGORY_SUCCESS);
		return pr;
	}

	// ================================================================== 保存、导入、删除

	@Override
	public ProcessResult<String> saveTemplateDef(String id, String xml) {
		return saveTemplateDef(id, xml, null, null, null, null);
	}

	@Override
	public ProcessResult<String> saveTemplateDef(String id, String xml, String remark) {
		return saveTemplateDef(id, xml, null, null, null, null);
	}

	/**
	 * 保存模板. 控制器按 (id, 内容, deployState, canvasWidth, canvasHeight, appId) 传参。没有id时新增；模板未部署时
	 * 更新其内容（内容与画布都没有变化时提示没有修改）；模板已部署时不改动它，另存为一个未部署的新模板。结果为模板id.
	 */
	@Override
	public ProcessResult<String> saveTemplateDef(String id, String xml, String deployState, String canvasWidth,
			String canvasHeight, String appId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// A blank id, or an id with no record, leads to the insert path below.
		BpmnTemplateDef old = StringUtils.isBlank(id) ? null : bpmnTemplateDefDao.selectTemplateDefById(id);
		// Only an undeployed template is edited in place; a deployed one falls through and is
		// copied, so its deployed content is never overwritten.
		if (old != null && old.getDeploymentId() == null) {
			// The no-change test compares the decoded stored content with the incoming string
			// exactly, and the canvas sizes null-safely. For example, identical content with width
			// "800" before and "900" now still counts as a change.
			if (xml.equals(contentOf(old)) && StringUtils.equals(canvasWidth, old.getCanvasWidth())
					&& StringUtils.equals(canvasHeight, old.getCanvasHeight())) {
				return failure(pr, PRM.BPMN_CONTENT_MAKE_NO_CHANGES_CODE, PRM.BPMN_CONTENT_MAKE_NO_CHANGES);
			}
			// Name, category, version and version state are re-read from the new content's
			// diagram.bpmn, so the content, not the caller, decides these columns.
			fillFromContent(old, xml);
			old.setCanvasWidth(canvasWidth);
			old.setCanvasHeight(canvasHeight);
			bpmnTemplateDefDao.updateBpmnTempDef(old);
			pr.setResult(old.getId());
			pr.setSuccess(true);
			pr.setMessage(PRM.PROCESS_DEF_SAVE_SUCCESS);
			return pr;
		}
		BpmnTemplateDef templateDef = new BpmnTemplateDef();
		// New IDs are random UUIDs with the dashes removed, 32 hex characters.
		templateDef.setId(UUID.randomUUID().toString().replace("-", ""));
		// On save-as, a null appId inherits the source template's app; on a fresh insert, old is
		// null and the given appId is used as is.
		templateDef.setAppId(old != null && appId == null ? old.getAppId() : appId);
		templateDef.setCanvasWidth(canvasWidth);
		templateDef.setCanvasHeight(canvasHeight);
		// Only a save-as resets deployState, versionState and version to "0" inside the content,
		// so the copy reads as undeployed. A fresh save keeps whatever the content says.
		fillFromContent(templateDef, old == null ? xml : resetStates(xml));
		bpmnTemplateDefDao.insertTemplateDef(templateDef);
		pr.setResult(templateDef.getId());
		pr.setSuccess(true);
		// The message tells a plain save apart from a save-as copy of a deployed template.
		pr.setMessage(old == null ? PRM.PROCESS_DEF_SAVE_SUCCESS : PRM.PROCESS_DEF_SAVE_AS_SUCCESS);
		return pr;
	}

	/**
	 * 解析BPMN2.0 XML字符串并另存为新模板；给出分类时以它为流程分类.
	 */
	@Override
	public ProcessResult<String> importTemplateDef(String name, String processXmlStr, String category,
			String remark, String version) {
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnModel bpmnModel;
		try {
			// Parses the XML through its UTF-8 bytes with schema validation and safe-XML checking
			// both off. Any parse error becomes a returned PROCESS_INCOME_PARAM_ERROR failure, not
			// an exception.
			bpmnModel = new BpmnXMLConverter().convertToBpmnModel(
					new InputStreamSource(new ByteArrayInputStream(processXmlStr.getBytes("UTF-8"))), false, false,
					"UTF-8");
		} catch (Exception e) {
			return failure(pr, PRM.PROCESS_INCOME_PARAM_ERROR_CODE, PRM.PROCESS_INCOME_PARAM_ERROR);
		}
		if (StringUtils.isNotBlank(category)) {
			// The category goes into the model's target namespace, which deployProcessByStr later
			// uses as the deployment category.
			bpmnModel.setTargetNamespace(category);
		}
		// A null id makes this always insert a new template.
		return saveTemplateDef(null, TemplateContentConverter.toContent(bpmnModel), null, null, null, null);
	}

	/**
	 * 把上传的模板内容放到已有模板上给设计器显示，不保存；结果的 contentBytesStr 为上传的内容.
	 */
	@Override
	public ProcessResult<BpmnTemplateDef> importToshowTemplateDef(String id, String processXmlStr, String category,
			String canvasWidth, String canvasHeight) {
		ProcessResult<BpmnTemplateDef> pr = new ProcessResult<BpmnTemplateDef>();
		BpmnTemplateDef templateDef = bpmnTemplateDefDao.selectTemplateDefById(id);
		if (templateDef == null) {
			return failure(pr, PRM.PROCESS_HAVE_NO_DEF_INFO_CODE, PRM.PROCESS_HAVE_NO_DEF_INFO);
		}
		// fillFromContent overwrites name, category, version, state and bytes on the loaded
		// object, but nothing is written back to the store.
		fillFromContent(templateDef, processXmlStr);
		templateDef.setContentBytesStr(processXmlStr);
		templateDef.setCanvasWidth(canvasWidth);
		templateDef.setCanvasHeight(canvasHeight);
		pr.setResult(templateDef);
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * 删除模板：已部署且未禁用（版本状态不是2）的模板不能删除；已禁用的模板连同其部署一起删除，部署下还有流程实例时删除失败.
	 */
	@Override
	public ProcessResult<String> deleteTemplateDefById(String id) {
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnTemplateDef templateDef = bpmnTemplateDefDao.selectTemplateDefById(id);
		if (templateDef == null) {
			return failure(pr, PRM.BPMN_DELETE_TEMP_IS_FAILURE3_CODE, PRM.BPMN_DELETE_TEMP_IS_FAILURE3);
		}
		// Decision table: deployed with state 0 or 1 is refused; deployed with state 2 has its
		// deployment removed first; undeployed is removed directly, whatever its state.
		if (templateDef.getDeploymentId() != null && templateDef.getVersionState() != 2) {
			return failure(pr, PRM.BPMN_DELETE_TEMP_IS_FAILURE_CODE, PRM.BPMN_DELETE_TEMP_IS_FAILURE);
		}
		if (templateDef.getDeploymentId() != null) {
			try {
				// Non-cascading removal makes Activiti throw while process instances still use the
				// deployment; the failure is returned and the template row is kept.
				deleteDeployment(templateDef.getDeploymentId(), false);
			} catch (RuntimeException e) {
				return failure(pr, PRM.BPMN_DELETE_TEMP_IS_FAILURE3_CODE, PRM.BPMN_DELETE_TEMP_IS_FAILURE3);
			}
		}
		bpmnTemplateDefDao.deleteTemplateDefById(id);
		pr.setSuccess(true);
		pr.setMessage(PRM.BPMN_DELETE_TEMP_IS_SUCCESS);
		return pr;
	}

	/**
	 * 级联删除一个流程种类的全部模板及其部署（含流程实例）.
	 */
	@Override
	public ProcessResult<String> deleteTemplateDefByCategory(String category) throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		if (StringUtils.isBlank(category)) {
			return failure(pr, PRM.BPMN_TEMP_CATEGORY_PARAM_IS_NULL2_CODE, PRM.BPMN_TEMP_CATEGORY_PARAM_IS_NULL2);
		}
		// Unlike the single delete, this removes deployments with cascade=true, whatever the
		// version state, and exceptions from it are not caught here.
		for (BpmnTemplateDef templateDef : bpmnTemplateDefDao.queryTemplateDefByCategory(category)) {
			if (templateDef.getDeploymentId() != null) {
				deleteDeployment(templateDef.getDeploymentId(), true);
			}
			bpmnTemplateDefDao.deleteTemplateDefById(templateDef.getId());
		}
		pr.setSuccess(true);
		pr.setMessage(PRM.BPMN_DELETE_TEMP_IS_SUCCESS);
		return pr;
	}

	/**
	 * 删除部署，再删部署时为其流程定义写的按钮、参数池、表和字段权限、连线处理人.
	 */
	private void deleteDeployment(String deploymentId, boolean cascade) {
		// The definitions must be read before the deployment is deleted, because afterwards the
		// query can no longer find them, and their IDs are needed for the cleanup below.
		List<ProcessDefinition> definitions = repositoryService().createProcessDefinitionQuery()
				.deploymentId(deploymentId).list();
		// If the engine refuses the deletion, it throws before any extension row has been touched.
		repositoryService().deleteDeployment(deploymentId, cascade);
		// A deployment made here holds one definition, but all definitions found are cleaned, one
		// set of rows per definition ID.
		for (ProcessDefinition definition : definitions) {
			bpmnTaskButtonExtendDao.deleteBpmnTaskButtonByPdId(definition.getId());
			bpmnVariableDao.deleteBpmnVariableByProDefId(definition.getId());
			bpmnTablePrivilegeDao.deleteTablePrivilegeByProDefId(definition.getId());
			bpmnFieldPrivilegeDao.deleteFieldPrivilegeByProDefId(definition.getId());
			bpmnSequenceIdentityLinkDao.deleteBpmnSequenceIdentityLinkByProDefId(definition.getId());
		}
	}

	// ================================================================== 部署、版本

	@Override
	public ProcessResult<String> deployProcessModel(String id, String name) throws BpmnException {
		// store=true writes the deployment details back to the template record.
		return deploy(bpmnTemplateDefDao.selectTemplateDefById(id), name, true);
	}

	@Override
	public ProcessResult<String> deployProcessModelFomeH2(String id, String name) throws BpmnException {
		// store=false deploys the H2 template to the engine but leaves every template record
		// unchanged.
		return deploy(bpmnTemplateDefDaoH2.selectTemplateDefById(id), name, false);
	}

	/**
	 * 部署模板：先按 ValidatorHelper 校验，调用活动所调的流程须已部署；部署后写任务和连线的扩展信息，并在模板上记下部署ID、
	 * 版本号（流程定义的版本）和版本状态0。模板已部署过时，新的部署另存为一条模板记录。结果为流程定义ID.
	 */
	private ProcessResult<String> deploy(BpmnTemplateDef templateDef, String name, boolean store)
			throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		if (templateDef == null) {
			return failure(pr, PRM.BPMN_PROCESS_TEMP_DEF_IS_NULL_CODE, PRM.BPMN_PROCESS_TEMP_DEF_IS_NULL);
		}
		// A non-blank name overrides the template name; deployProcessByStr then uses it as the
		// deployment name, and it is persisted only when store is true.
		if (StringUtils.isNotBlank(name)) {
			templateDef.setName(name);
		}
		ProcessResult<Map<BpmnModel, String>> deployed = deployProcessByStr(templateDef, 0);
		if (!deployed.isSuccess()) {
			return failure(pr, deployed.getCode(), deployed.getMessage());
		}
		// A successful deployProcessByStr result holds exactly one entry, so its first value is
		// the new definition ID.
		String processDefinitionId = deployed.getResult().values().iterator().next();
		if (store) {
			// The definition is read back because the engine assigns the deployment ID and the
			// version; for example, the third deployment of the same process key gets version 3.
			ProcessDefinition definition = repositoryService().getProcessDefinition(processDefinitionId);
			// Must be computed before deploymentId is overwritten on the next line.
			boolean redeploy = templateDef.getDeploymentId() != null;
			templateDef.setDeploymentId(definition.getDeploymentId());
			templateDef.setVersion(definition.getVersion());
			templateDef.setVersionState(0);
			// The content's diagram.bpmn is stamped as deployed, state "0" and the engine version,
			// so the record columns and the stored content agree.
			JSONObject content = JSONObject.fromObject(contentOf(templateDef));
			JSONObject bpmn = content.getJSONObject("diagram").getJSONObject("bpmn");
			bpmn.put("deployState", "1");
			bpmn.put("versionState", "0");
			bpmn.put("version", String.valueOf(definition.getVersion()));
			templateDef.setContentBytes(bytesOf(content.toString()));
			// A template that was already deployed keeps its old row and old deployment; the new
			// deployment becomes a new row with a fresh ID, and this object now carries that ID.
			if (redeploy) {
				templateDef.setId(UUID.randomUUID().toString().replace("-", ""));
				bpmnTemplateDefDao.insertTemplateDef(templateDef);
			} else {
				bpmnTemplateDefDao.updateBpmnTempDef(templateDef);
			}
		}
		pr.setResult(processDefinitionId);
		pr.setSuccess(true);
		pr.setMessage(PRM.PROCESS_DEF_DEPLOYMENT_SUCCESS);
		return pr;
	}

	/**
	 * 根据模板定义部署流程，结果为 BpmnModel 到流程定义ID 的映射. 部署的模型带发起人任务 startevent_userTask；
	 * 校验不通过时结果为空，编码为第一个错误的编码，信息为全部错误信息。mode 不影响部署.
	 */
	@Override
	public ProcessResult<Map<BpmnModel, String>> deployProcessByStr(BpmnTemplateDef tempCategory, int mode)
			throws BpmnException {
		ProcessResult<Map<BpmnModel, String>> pr = new ProcessResult<Map<BpmnModel, String>>();
		BpmnModel bpmnModel;
		try {
			// Converter errors are thrown as BpmnException, whereas validation errors below are
			// returned as a failed result.
			bpmnModel = TemplateContentConverter.toModel(contentOf(tempCategory), true);
		} catch (RuntimeException e) {
			throw new BpmnException(PRM.PROCESS_INCOME_PARAM_ERROR_CODE, PRM.PROCESS_INCOME_PARAM_ERROR);
		}
		Validator validator = new ValidatorHelper();
		List<ValidationError> errors = validator.validate(bpmnModel);
		if (!errors.isEmpty()) {
			StringBuilder message = new StringBuilder();
			for (ValidationError error : errors) {
				// Messages are joined with ";" and no leading separator; for example, two errors
				// give "A;B", and the code is the first error's code.
				message.append(message.length() > 0 ? ";" : "").append(error.getMessage());
			}
			return failure(pr, errors.get(0).getCode(), message.toString());
		}
		// Only the model's first process is checked and deployed.
		Process process = bpmnModel.getProcesses().get(0);
		for (CallActivity callActivity : process.findFlowElementsOfType(CallActivity.class)) {
			// Each call activity's calledElement must already be deployed under that key in some
			// version. One missing key fails the whole call before anything is deployed.
			if (repositoryService().createProcessDefinitionQuery()
					.processDefinitionKey(callActivity.getCalledElement()).count() == 0) {
				return failure(pr, PRM.PROCESS_DEF_SUBPROCESS_CANNOT_FIND_DEPLOY_CODE,
						PRM.PROCESS_DEF_SUBPROCESS_CANNOT_FIND_DEPLOY);
			}
		}
		// The deployment name falls back to the process id when the template name is blank. The
		// ".bpmn20.xml" suffix lets Activiti recognise the resource as a process definition.
		Deployment deployment = repositoryService().createDeployment()
				.name(StringUtils.defaultIfBlank(tempCategory.getName(), process.getId()))
				.category(bpmnModel.getTargetNamespace()).addBpmnModel(process.getId() + ".bpmn20.xml", bpmnModel)
				.deploy();
		// singleResult fits because this deployment carries one process resource.
		ProcessDefinition definition = repositoryService().createProcessDefinitionQuery()
				.deploymentId(deployment.getId()).singleResult();
		// Extension rows can only be written now, since they key on the definition ID the engine
		// just generated.
		addExtends(bpmnModel, definition.getId());
		Map<BpmnModel, String> result = new HashMap<BpmnModel, String>();
		result.put(bpmnModel, definition.getId());
		pr.setResult(result);
		pr.setSuccess(true);
		pr.setMessage(PRM.PROCESS_DEF_DEPLOYMENT_SUCCESS);
		return pr;
	}

	/**
	 * 写部署后运行时读的任务扩展（每个用户任务一条）和连线扩展（每条连线一条），取自节点和连线的 extendConfig；
	 * 以及节点的按钮、表和字段权限，连线的处理人，流程的参数池（各项的内容键见 TemplateContentConverter）.
	 */
	private void addExtends(BpmnModel bpmnModel, String processDefinitionId) {
		Process process = bpmnModel.getProcesses().get(0);
		// Freedom nodes are collected in the user-task pass because the later sequence-flow pass
		// marks the flows that lead into them; the user-task pass must therefore run first.
		Set<String> freedomNodes = new LinkedHashSet<String>();
		for (UserTask userTask : process.findFlowElementsOfType(UserTask.class)) {
			Map<String, String> config = TemplateContentConverter.hqAttributes(userTask,
					TemplateContentConverter.EXTEND_CONFIG);
			BpmnTaskExtend taskExtend = new BpmnTaskExtend();
			taskExtend.setId(UUID.randomUUID().toString().replace("-", ""));
			taskExtend.setProcessDefinitionId(processDefinitionId);
			taskExtend.setTaskKey(userTask.getId());
			// flag reads missing keys as false, so a task with no extendConfig still gets a row
			// with every switch off.
			taskExtend.setCreateSubTask(flag(config, "createSubTask"));
			taskExtend.setCustomButton(config.get("customButton"));
			taskExtend.setToBeReceived(flag(config, "toBeReceived"));
			taskExtend.setToBeRevoked(flag(config, "toBeRevoked"));
			taskExtend.setToBeReturned(flag(config, "toBeReturned"));
			taskExtend.setToBeFreedomNode(flag(config, "toBeFreedomNode"));
			taskExtend.setEnabledAllUser(flag(config, "isEnabledAllUser"));
			taskExtend.setTaskType(config.get("taskType"));
			taskExtend.setShowType(config.get("showType"));
			taskExtend.setProcessor(config.get("processor"));
			taskExtend.setProcessorExpression(config.get("processorExpression"));
			taskExtend.setToBeAllUser(flag(config, "toBeAllUser"));
			taskExtend.setCandidateGroup(config.get("candidateGroup"));
			bpmnTaskExtendService.addTaskExtend(taskExtend);
			if (taskExtend.isToBeFreedomNode()) {
				freedomNodes.add(userTask.getId());
			}
		}
		// This pass covers every flow node, not only user tasks, so gateways and events can carry
		// buttons and privileges too.
		for (FlowNode flowNode : process.findFlowElementsOfType(FlowNode.class)) {
			Map<String, String> config = TemplateContentConverter.hqAttributes(flowNode,
					TemplateContentConverter.EXTEND_CONFIG);
			// A blank or missing button setting becomes "{}", so the lookups below simply find
			// nothing.
			JSONObject settings = JSONObject.fromObject(StringUtils.defaultIfBlank(config.get("customButtonSetting"), "{}"));
			// One button row per key listed in customButton; its optional setting is looked up
			// under the same key, and lunchType stays null when absent.
			for (String buttonKey : TemplateContentConverter.split(config.get("customButton"))) {
				BpmnTaskButtonExtend button = new BpmnTaskButtonExtend();
				JSONObject setting = settings.optJSONObject(buttonKey);
				if (setting != null) {
					button.setButtonProcessor(setting.optString("buttonProcessor", null));
					button.setLunchType(setting.has("lunchType") ? setting.getInt("lunchType") : null);
				}
				button.setProcDefId(processDefinitionId);
				button.setTaskKey(flowNode.getId());
				button.setButtonKey(buttonKey);
				bpmnTaskButtonExtendDao.insertBpmnTaskButtonExtend(button);
			}
			// Each array entry is mapped to BpmnTableSecu by property name; the definition ID and
			// node id are then overwritten with values from this deployment.
			for (Object row : jsonArray(config.get("tablePrivilege"))) {
				BpmnTableSecu tableSecu = (BpmnTableSecu) JSONObject.toBean((JSONObject) row, BpmnTableSecu.class);
				tableSecu.setProDefId(processDefinitionId);
				tableSecu.setTaskDefKey(flowNode.getId());
				bpmnTablePrivilegeDao.insertTablePrivilege(tableSecu);
			}
			for (Object row : jsonArray(config.get("fieldPrivilege"))) {
				BpmnFieldSecu fieldSecu = (BpmnFieldSecu) JSONObject.toBean((JSONObject) row, BpmnFieldSecu.class);
				fieldSecu.setProDefId(processDefinitionId);
				fieldSecu.setTaskDefKey(flowNode.getId());
				bpmnFieldPrivilegeDao.insertFieldPrivilege(fieldSecu);
			}
		}
		// Variables come from the process-level GENERAL attributes, one row per array entry.
		for (Object row : jsonArray(TemplateContentConverter.hqAttributes(process, TemplateContentConverter.GENERAL)
				.get("variables"))) {
			BpmnVariable variable = (BpmnVariable) JSONObject.toBean((JSONObject) row, BpmnVariable.class);
			variable.setProDefId(processDefinitionId);
			bpmnVariableDao.insertBpmnVariable(variable);
		}
		for (SequenceFlow flow : process.findFlowElementsOfType(SequenceFlow.class)) {
			Map<String, String> config = TemplateContentConverter.hqAttributes(flow,
					TemplateContentConverter.EXTEND_CONFIG);
			BpmnSequenceExtend sequenceExtend = new BpmnSequenceExtend();
			sequenceExtend.setId(UUID.randomUUID().toString().replace("-", ""));
			sequenceExtend.setProcessDefinitionId(processDefinitionId);
			sequenceExtend.setSequenceKey(flow.getId());
			sequenceExtend.setSequenceName(flow.getName());
			sequenceExtend.setNeedComment(flag(config, "needComment"));
			sequenceExtend.setOpenPanel(config.get("openPanel"));
			sequenceExtend.setCandidateUsers(flag(config, "candidateUsers"));
			sequenceExtend.setCandidateUser(config.get("candidateUser"));
			sequenceExtend.setCandidateUserAndGroup(config.get("candidateUserAndGroup"));
			sequenceExtend.setCandidateGroups(flag(config, "candidateGroups"));
			sequenceExtend.setCandidateGroup(config.get("candidateGroup"));
			sequenceExtend.setBathCompleteVariable(config.get("bathCompleteVariable"));
			sequenceExtend.setSequenceType(config.get("sequenceType"));
			sequenceExtend.setSequenceSortNumber(config.get("sequenceSortNumber"));
			sequenceExtend.setShowType(config.get("showType"));
			sequenceExtend.setEnabledAllUser(flag(config, "isEnabledAllUser"));
			// True when the flow's target element is an end event; the lookup goes through the
			// whole model by id.
			sequenceExtend.setConnectionEndEvent(bpmnModel.getFlowElement(flow.getTargetRef()) instanceof EndEvent);
			// Relies on freedomNodes filled in the first pass; a flow into a task whose
			// toBeFreedomNode is off gives false.
			sequenceExtend.setConnectionFreedomNode(freedomNodes.contains(flow.getTargetRef()));
			bpmnSequenceExtendService.addSequenceExtend(sequenceExtend);
			// Pairs each config key with the map key the insert uses: identityUsers maps to userId
			// and identityGroups to groupId. One link row is written per listed id.
			for (String[] keyAndColumn : new String[][] { { "identityUsers", "userId" }, { "identityGroups", "groupId" } }) {
				for (String id : TemplateContentConverter.split(config.get(keyAndColumn[0]))) {
					Map<String, String> link = new HashMap<String, String>();
					link.put("processDefinitionId", processDefinitionId);
					link.put("sequenceKey", flow.getId());
					link.put(keyAndColumn[1], id);
					bpmnSequenceIdentityLinkDao.insertBpmnSequenceIdentityLinkByProDefIdMap(link);
				}
			}
		}
	}

	/**
	 * 修改版本状态. 未部署的模板不能启用、禁用；状态不变时提示；启用（1）与禁用（2）之间须经普通版本（0）。启用一个模板时，
	 * 同一分类下原来启用的模板改为普通版本；禁用时挂起其流程定义，从禁用恢复时激活.
	 */
	@Override
	public ProcessResult<String> modifyVersionStateById(String id, int state) {
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnTemplateDef templateDef = bpmnTemplateDefDao.selectTemplateDefById(id);
		if (templateDef == null) {
			return failure(pr, PRM.PROCESS_HAVE_NO_DEF_INFO_CODE, PRM.PROCESS_HAVE_NO_DEF_INFO);
		}
		int oldState = templateDef.getVersionState();
		// Checks run in order: record missing, not deployed, same state, then the two forbidden
		// jumps. The transitions left are 0→1, 0→2, 1→0 and 2→0.
		if (templateDef.getDeploymentId() == null) {
			return failure(pr, PRM.BPMN_TEMP_START_OR_FORBID_FAILURE_CODE, PRM.BPMN_TEMP_START_OR_FORBID_FAILURE);
		}
		if (oldState == state) {
			return failure(pr, PRM.BPMN_TEMP_STATE_IS_NOT_CHANGED_CODE, PRM.BPMN_TEMP_STATE_IS_NOT_CHANGED);
		}
		if (oldState == 1 && state == 2) {
			return failure(pr, PRM.BPMN_TEMP_FROM_START_TO_FORBID_FAILURE_CODE,
					PRM.BPMN_TEMP_FROM_START_TO_FORBID_FAILURE);
		}
		if (oldState == 2 && state == 1) {
			return failure(pr, PRM.BPMN_TEMP_FROM_FORBID_TO_START_FAILURE_CODE,
					PRM.BPMN_TEMP_FROM_FORBID_TO_START_FAILURE);
		}
		// Enabling first demotes every template in the category currently at state 1 to 0, leaving
		// at most one enabled per category; this record is not among them because its state
		// differs from 1.
		if (state == 1) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("category", templateDef.getCategory());
			params.put("fromState", 1);
			params.put("toState", 0);
			bpmnTemplateDefDao.updateVersionStateByCategory(params);
		}
		ProcessDefinition definition = repositoryService().createProcessDefinitionQuery()
				.deploymentId(templateDef.getDeploymentId()).singleResult();
		// Moving to 2 suspends the definition, and leaving 2 (only to 0) reactivates it; 0↔1
		// leaves the engine alone. If no definition is found, only the record changes.
		if (definition != null && state == 2) {
			repositoryService().suspendProcessDefinitionById(definition.getId());
		} else if (definition != null && oldState == 2) {
			repositoryService().activateProcessDefinitionById(definition.getId());
		}
		templateDef.setVersionState(state);
		// The new state is also written into the content's diagram.bpmn so both copies stay equal.
		JSONObject content = JSONObject.fromObject(contentOf(templateDef));
		content.getJSONObject("diagram").getJSONObject("bpmn").put("versionState", String.valueOf(state));
		templateDef.setContentBytes(bytesOf(content.toString()));
		bpmnTemplateDefDao.updateBpmnTempDef(templateDef);
		pr.setSuccess(true);
		pr.setMessage(PRM.BPMN_UPDATE_VERSION_STATE_SUCCESS);
		return pr;
	}

	/**
	 * 切换流程分类的批量模式（参数 bpmnType、batchType：0全版，1简版）.
	 */
	@Override
	public ProcessResult<String> changeVersionMode(Map<String, Object> params) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// Zero updated rows means no category matched bpmnType, which is reported as a missing
		// category.
		if (bpmnTemplateDefDao.updateBatchTypeByCategory(params) == 0) {
			return failure(pr, PRM.BPMN_TEMP_CATEGORY_IS_NULL_CODE, PRM.BPMN_TEMP_CATEGORY_IS_NULL);
		}
		pr.setSuccess(true);
		pr.setMessage(PRM.BPMN_UPDATE_VERSION_STATE_SUCCESS);
		return pr;
	}

	// ================================================================== 模板内容与BpmnModel

	@Override
	public BpmnModel transformTemplateDefStrToBpmnModel(String xml) throws BpmnException {
		try {
			// false here, whereas deployment passes true; runtime parse errors become
			// BpmnException.
			return TemplateContentConverter.toModel(xml, false);
		} catch (RuntimeException e) {
			throw new BpmnException(PRM.PROCESS_INCOME_PARAM_ERROR_CODE, PRM.PROCESS_INCOME_PARAM_ERROR);
		}
	}

	@Override
	public String transformTemplateDefBpmnModelToStr(BpmnModel bpmnModel) throws BpmnException {
		// A null model or one without processes is rejected before conversion.
		if (bpmnModel == null || bpmnModel.getProcesses().isEmpty()) {
			throw new BpmnException(PRM.PROCESS_INCOME_PARAM_ERROR_CODE, PRM.PROCESS_INCOME_PARAM_ERROR);
		}
		return TemplateContentConverter.toContent(bpmnModel);
	}

	/**
	 * 校验处理人表达式：由"(行号)"、and、or 和括号组成，行号在 1 到 record（处理人行数）之间；空表达式视为未填写，校验通过.
	 */
	@Override
	public boolean validateProcessorExpression(String templateModel, String record) {
		// Blank input, or exactly the fixed hint string, counts as nothing entered and passes.
		if (StringUtils.isBlank(templateModel) || "行号必须写在小括号内……".equals(templateModel)) {
			return true;
		}
		int lineSize;
		try {
			// A record that is not an integer after trimming fails the expression at once.
			lineSize = Integer.parseInt(StringUtils.trim(record));
		} catch (NumberFormatException e) {
			return false;
		}
		// Only "(digits)" is recognised as a line reference. Each one must lie in 1..lineSize and
		// is replaced by " x ", so any other text inside parentheses survives and makes the
		// reduction fail.
		java.util.regex.Matcher matcher = Pattern.compile("\\((\\d+)\\)").matcher(templateModel);
		StringBuffer expression = new StringBuffer();
		while (matcher.find()) {
			int line = Integer.parseInt(matcher.group(1));
			if (line < 1 || line > lineSize) {
				return false;
			}
			matcher.appendReplacement(expression, " x ");
		}
		matcher.appendTail(expression);
		// 依次消去最内层的"x and x"、"x or x"和"(x)"，合法的表达式最后只剩一个x
		String reduced = expression.toString().replace("(", " ( ").replace(")", " ) ").replaceAll("\\s+", " ")
				.trim();
		String previous;
		do {
			previous = reduced;
			// Keywords are case-sensitive. Trace with record "3": "(1) and ((2) or (3))"
			// normalises to "x and ( x or x )", then reduces to "x and ( x )" → "x and x" → "x"
			// and passes. "(1) (2)" stays "x x" and fails.
			reduced = reduced.replaceAll("x (and|or) x", "x").replace("( x )", "x");
		} while (!reduced.equals(previous));
		return "x".equals(reduced);
	}

	// ================================================================== 节点信息

	@Override
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType(String type, int mode) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
		ProcessDefinition definition = currentDefinition(type);
		if (definition == null) {
			return failure(pr, PRM.BPMN_TYPE_WITH_NONE_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEF);
		}
		Process process = repositoryService().getBpmnModel(definition.getId()).getProcesses().get(0);
		// Mode 0 walks only the process's direct elements; other modes use findFlowElementsOfType.
		// The instanceof check below keeps only user tasks either way.
		Collection<FlowElement> elements = mode == 0 ? process.getFlowElements()
				: new ArrayList<FlowElement>(process.findFlowElementsOfType(UserTask.class));
		List<BpmnTask> list = new ArrayList<BpmnTask>();
		for (FlowElement element : elements) {
			if (element instanceof UserTask) {
				list.add(toBpmnTask(definition.getId(), element));
			}
		}
		return success(list, null);
	}

	/**
	 * 从开始节点起按连线逐层列出用户任务，子流程的任务接在子流程所在的层次之后（递归）.
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType_recursive(String type) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
		ProcessDefinition definition = currentDefinition(type);
		if (definition == null) {
			return failure(pr, PRM.BPMN_TYPE_WITH_NONE_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEF);
		}
		Process process = repositoryService().getBpmnModel(definition.getId()).getProcesses().get(0);
		List<BpmnTask> list = new ArrayList<BpmnTask>();
		addLayered(definition.getId(), process, list);
		return success(list, null);
	}

	/**
	 * Breadth-first walk starting from every start event of one container. seen stops cycles from
	 * looping, and targets are resolved only inside this container. A subprocess is expanded
	 * recursively when it is dequeued, so start→A→Sub(B)→C yields A, B, C.
	 */
	private void addLayered(String processDefinitionId, FlowElementsContainer container, List<BpmnTask> list) {
		LinkedList<FlowNode> queue = new LinkedList<FlowNode>();
		Set<String> seen = new LinkedHashSet<String>();
		for (FlowElement element : container.getFlowElements()) {
			if (element instanceof StartEvent) {
				queue.add((FlowNode) element);
				seen.add(element.getId());
			}
		}
		while (!queue.isEmpty()) {
			FlowNode node = queue.removeFirst();
			if (node instanceof UserTask) {
				list.add(toBpmnTask(processDefinitionId, node));
			} else if (node instanceof SubProcess) {
				addLayered(processDefinitionId, (SubProcess) node, list);
			}
			for (SequenceFlow flow : node.getOutgoingFlows()) {
				FlowElement target = container.getFlowElement(flow.getTargetRef());
				if (target instanceof FlowNode && seen.add(target.getId())) {
					queue.add((FlowNode) target);
				}
			}
		}
	}

	/**
	 * 用户能处理的节点：该流程种类、该工单的当前任务中，用户是办理人或候选人的节点（调用方按 (userId, bpmnType, ticketId) 传参）.
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType, String ticketId) {
		List<BpmnTask> list = new ArrayList<BpmnTask>();
		// Matches tasks where the user is assignee or candidate; a blank ticketId searches all
		// process instances.
		TaskQuery query = processEngine.getTaskService().createTaskQuery().taskCandidateOrAssigned(userId);
		if (StringUtils.isNotBlank(ticketId)) {
			query.processInstanceBusinessKey(ticketId);
		}
		for (Task task : query.list()) {
			ProcessDefinition definition = repositoryService().getProcessDefinition(task.getProcessDefinitionId());
			// A null bpmnType keeps tasks of every category; otherwise the task's definition
			// category must match exactly.
			if (bpmnType == null || bpmnType.equals(definition.getCategory())) {
				BpmnTask bpmnTask = new BpmnTask();
				bpmnTask.setKey(task.getTaskDefinitionKey());
				bpmnTask.setName(task.getName());
				bpmnTask.setDescription(task.getDescription());
				bpmnTask.setBpmnTaskExtend(taskExtend(task.getProcessDefinitionId(), task.getTaskDefinitionKey()));
				list.add(bpmnTask);
			}
		}
		return success(list, null);
	}

	/**
	 * 流程种类当前版本中，用户是候选人或是候选组成员的节点（调用方按 (userId, bpmnType) 传参）.
	 */
	@Override
	public ProcessResult<List<BpmnTask>> queryNodeInfoByUserIdAndBpmnType(String userId, String bpmnType) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
		ProcessDefinition definition = currentDefinition(bpmnType);
		if (definition == null) {
			return failure(pr, PRM.BPMN_TYPE_WITH_NONE_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEF);
		}
		Process process = repositoryService().getBpmnModel(definition.getId()).getProcesses().get(0);
		List<BpmnTask> list = new ArrayList<BpmnTask>();
		for (UserTask userTask : process.findFlowElementsOfType(UserTask.class)) {
			// candidateUsers expands candidate groups into their members, so membership in a
			// candidate group is enough.
			if (candidateUsers(userTask).contains(userId)) {
				list.add(toBpmnTask(definition.getId(), userTask));
			}
		}
		return success(list, null);
	}

	/**
	 * 工单所在流程实例的流程定义中，每个用户任务的候选人（候选人加候选组成员）（调用方按 (bpmnType, ticketId) 传参）.
	 */
	@Override
	public ProcessResult<Map<String, List<String>>> queryNodecandidateUsers(String bpmnType, String ticketId) {
		ProcessResult<Map<String, List<String>>> pr = new ProcessResult<Map<String, List<String>>>();
		// The history query also covers finished instances. The first instance whose definition
		// category equals bpmnType decides the result; none matching gives
		// PROCESS_INST_CANNOT_FIND.
		for (HistoricProcessInstance instance : processEngine.getHistoryService()
				.createHistoricProcessInstanceQuery().processInstanceBusinessKey(ticketId).list()) {
			ProcessDefinition definition = repositoryService().getProcessDefinition(instance.getProcessDefinitionId());
			if (StringUtils.equals(bpmnType, definition.getCategory())) {
				return success(nodeCandidateUsers(definition.getId()), null);
			}
		}
		return failure(pr, PRM.PROCESS_INST_CANNOT_FIND_CODE, PRM.PROCESS_INST_CANNOT_FIND);
	}

	/**
	 * 流程种类当前版本中每个用户任务的候选人（候选人加候选组成员）.
	 */
	@Override
	public ProcessResult<Map<String, List<String>>> queryNodecandidateUsersByType(String typeId) {
		ProcessResult<Map<String, List<String>>> pr = new ProcessResult<Map<String, List<String>>>();
		ProcessDefinition definition = currentDefinition(typeId);
		if (definition == null) {
			return failure(pr, PRM.BPMN_TYPE_WITH_NONE_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEF);
		}
		return success(nodeCandidateUsers(definition.getId()), null);
	}

	private Map<String, List<String>> nodeCandidateUsers(String processDefinitionId) {
		// Keys are user task ids in model order, and each list has no duplicates because it comes
		// from a set.
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		Process process = repositoryService().getBpmnModel(processDefinitionId).getProcesses().get(0);
		for (UserTask userTask : process.findFlowElementsOfType(UserTask.class)) {
			map.put(userTask.getId(), new ArrayList<String>(candidateUsers(userTask)));
		}
		return map;
	}

	/**
	 * 节点可用的自定义按钮：流程种类当前版本中该节点任务扩展的 customButton（按钮标识，逗号分隔）对应的按钮
	 * （调用方按 (taskKey, bpmnType) 传参）.
	 */
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTaskByKey(String taskKey, String bpmnType) {
		ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();
		ProcessDefinition definition = currentDefinition(bpmnType);
		if (definition == null) {
			return failure(pr, PRM.BPMN_TYPE_WITH_NONE_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEF);
		}
		// Reads the task extension row written at deploy time; no row or an empty button list
		// gives an empty result without calling the button DAO.
		BpmnTaskExtend taskExtend = taskExtend(definition.getId(), taskKey);
		List<String> keys = TemplateContentConverter.split(taskExtend == null ? null : taskExtend.getCustomButton());
		List<BpmnCustomButton> buttons = keys.isEmpty() ? new ArrayList<BpmnCustomButton>()
				: bpmnCustomButtonDao.selectCustomButtonsByButtonKeys(keys);
		return success(buttons, PRM.BPMN_SELECT_TEMP_CUSTOM_BUTTOM_BY_BUTTON_TYPE_SUCCESS);
	}

	// ================================================================== 代码、按钮、变量

	@Override
	public ProcessResult<List<BpmnCode>> queryBpmnCodeByType(String type) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		List<BpmnCode> list = bpmnCodeDao.selectCodeByCodeType(type);
		// An unknown code type is reported as a failure, not as an empty success.
		if (list.isEmpty()) {
			return failure(pr, PRM.QUERY_HQ_CODE_INFO_BY_CODE_TYPE_FAILURE_CODE,
					PRM.QUERY_HQ_CODE_INFO_BY_CODE_TYPE_FAILURE);
		}
		return success(list, PRM.QUERY_HQ_CODE_INFO_BY_CODE_TYPE_SUCCESS);
	}

	/**
	 * 自定义按钮中按钮类型为参数值（键 buttonType1~buttonType4）之一的按钮，以代码的形式给出：codeKey 为按钮标识，
	 * codeName 为按钮名称，codeType 为按钮类型，orderId 为按钮排序.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> getCustomButton(Map<String, Object> params) {
		Set<String> types = new LinkedHashSet<String>();
		// Every parameter value counts as a wanted type, whatever its key, and comparison is on
		// string form. For example, Integer 2 and "2" both match button type 2.
		for (Object value : params.values()) {
			types.add(String.valueOf(value));
		}
		List<BpmnCode> list = new ArrayList<BpmnCode>();
		// All buttons are loaded and filtered in memory.
		for (BpmnCustomButton button : bpmnCustomButtonDao.selectCustomButtons()) {
			if (types.contains(String.valueOf(button.getButtonType()))) {
				BpmnCode code = new BpmnCode();
				code.setId(button.getId());
				code.setCodeKey(button.getButtonKey());
				code.setCodeName(button.getButtonName());
				code.setCodeType(String.valueOf(button.getButtonType()));
				code.setOrderId(button.getButtonOrder());
				code.setDeptId(button.getDeptId());
				list.add(code);
			}
		}
		return success(list, PRM.BPMN_SELECT_TEMP_CUSTOM_BUTTOM_BY_BUTTON_TYPE_SUCCESS);
	}

	@Override
	public List<Map<String, String>> queryProcessFormInfo(String name) {
		// The name argument is passed to the DAO as a process definition ID.
		return bpmnVariableDao.selectVariableAndFormInfoByProDefId(name);
	}

	@Override
	public ProcessResult<List<Map<String, String>>> queryVariableAndFormInfoByProDefId(String proDefId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Each ID from the split list is queried separately, and the rows are concatenated in the
		// order given.
		for (String id : TemplateContentConverter.split(proDefId)) {
			list.addAll(bpmnVariableDao.selectVariableAndFormInfoByProDefId(id));
		}
		return success(list, PRM.QUERY_VARIBLES_BY_PDID_SUCCESS);
	}

	/**
	 * 参数池：逗号分隔的各流程定义的变量.
	 */
	@Override
	public List<BpmnVariable> queryProcessVariableByProcessIds(String processIds) {
		List<BpmnVariable> list = new ArrayList<BpmnVariable>();
		for (String id : TemplateContentConverter.split(processIds)) {
			list.addAll(bpmnVariableDao.selectVariableByProDefId(id));
		}
		return list;
	}

	// ================================================================== 用户和组

	/**
	 * 全部用户组（类型为组的类型）和全部用户（类型"3"）.
	 */
	@Override
	public ProcessResult<List<BpmnIdGroup>> queryBpmnIdUser() {
		// Groups come first, then users, each sorted by ID; groups keep their own type and users
		// get "3". An empty result is still a success.
		List<BpmnIdGroup> list = toBpmnIdGroups(identityService().createGroupQuery().orderByGroupId().asc().list());
		for (User user : identityService().createUserQuery().orderByUserId().asc().list()) {
			BpmnIdGroup group = new BpmnIdGroup();
			group.setId(user.getId());
			group.setName(nameOf(user));
			group.setType(USER_TYPE);
			list.add(group);
		}
		return success(list, PRM.QUERY_ALL_USER_SUCCESS);
	}

	@Override
	public ProcessResult<List<BpmnIdGroup>> queryBpmnIdGroup() {
		return groups(identityService().createGroupQuery());
	}

	@Override
	public ProcessResult<List<BpmnIdGroup>> queryBpmnGroupByType(String typeId) {
		GroupQuery query = identityService().createGroupQuery();
		if (StringUtils.isNotBlank(typeId)) {
			query.groupType(typeId);
		}
		return groups(query);
	}

	@Override
	public ProcessResult<List<BpmnIdGroup>> queryBpmnIdGroupByName(String name, String type) {
		GroupQuery query = identityService().createGroupQuery();
		if (StringUtils.isNotBlank(name)) {
			query.groupNameLike("%" + name + "%");
		}
		if (StringUtils.isNotBlank(type)) {
			query.groupType(type);
		}
		return groups(query);
	}

	private ProcessResult<List<BpmnIdGroup>> groups(GroupQuery query) {
		ProcessResult<List<BpmnIdGroup>> pr = new ProcessResult<List<BpmnIdGroup>>();
		List<BpmnIdGroup> list = toBpmnIdGroups(query.orderByGroupId().asc().list());
		// An empty group list is reported as a failure here, unlike queryBpmnIdUser.
		if (list.isEmpty()) {
			return failure(pr, PRM.PROCESS_QUERY_GROUP_IS_NULL_CODE, PRM.PROCESS_QUERY_GROUP_IS_NULL);
		}
		return success(list, PRM.PROCESS_QUERY_GROUP_SUCCESS);
	}

	/**
	 * 按账号或姓名模糊查询用户.
	 */
	@Override
	public ProcessResult<List<BpmnIdUser>> queryBpmnIdUserByName(String name) {
		ProcessResult<List<BpmnIdUser>> pr = new ProcessResult<List<BpmnIdUser>>();
		// A null name becomes "%%", which matches every user.
		String like = "%" + StringUtils.defaultString(name) + "%";
		List<User> users = identityService().createNativeUserQuery()
				.sql("select * from ACT_ID_USER where ID_ like #{name} or FIRST_ like #{name} or LAST_ like #{name}"
						+ " order by ID_")
				.parameter("name", like).list();
		if (users.isEmpty()) {
			return failure(pr, PRM.QUERY_USER_BY_UESER_NAME_IS_FAILURE_CODE, PRM.QUERY_USER_BY_UESER_NAME_IS_FAILURE);
		}
		List<BpmnIdUser> list = new ArrayList<BpmnIdUser>();
		for (User user : users) {
			BpmnIdUser bpmnIdUser = new BpmnIdUser();
			bpmnIdUser.setId(user.getId());
			bpmnIdUser.setName(nameOf(user));
			list.add(bpmnIdUser);
		}
		return success(list, PRM.QUERY_USER_BY_UESER_NAME_SUCCESS);
	}

	/**
	 * 给出的用户（逗号分隔）加上给出的组（逗号分隔）的成员，去重后的用户id.
	 */
	@Override
	public ProcessResult<List<String>> queryBpmnUserByUserAndGroup(String userId, String groupId) {
		// The given user IDs keep their order, group members are appended, and the set drops
		// repeats while keeping each ID's first position.
		Set<String> users = new LinkedHashSet<String>(TemplateContentConverter.split(userId));
		for (String group : TemplateContentConverter.split(groupId)) {
			for (User user : identityService().createUserQuery().memberOfGroup(group).orderByUserId().asc()
					.list()) {
				users.add(user.getId());
			}
		}
		return success(new ArrayList<String>(users), PRM.QUERY_ALL_USER_SUCCESS);
	}

	/**
	 * 组织机构树：组为根节点，成员用户为其叶子节点.
	 */
	@Override
	public List<TreeJson> selectBpmnUserAndMembershipTree() {
		return bpmnHqGroupDao.selectBpmnUserAndMembershipTree();
	}

	/**
	 * 候选人、部门名称、角色名称：结果依次为用户姓名、部门名称、角色名称，各自以逗号连接.
	 */
	@Override
	public ProcessResult<List<String>> selectUserAndDeptAndRoleName(String userId, String deptId, String roleId) {
		List<String> list = new ArrayList<String>();
		// The result always has three entries in this order; unknown IDs are skipped, and an empty
		// list yields "".
		list.add(userNames(TemplateContentConverter.split(userId)));
		list.add(groupNames(TemplateContentConverter.split(deptId)));
		list.add(groupNames(TemplateContentConverter.split(roleId)));
		return success(list, PRM.QUERY_ALL_USER_SUCCESS);
	}

	/**
	 * 按组id（逗号分隔，可混有用户id）给出候选人、部门名称、角色名称，结果同 selectUserAndDeptAndRoleName.
	 */
	@Override
	public ProcessResult<List<String>> selectUserAndDeptAndRoleNameByGoupIds(String groupId) {
		List<String> users = new ArrayList<String>();
		List<String> depts = new ArrayList<String>();
		List<String> roles = new ArrayList<String>();
		for (String id : TemplateContentConverter.split(groupId)) {
			Group group = identityService().createGroupQuery().groupId(id).singleResult();
			// Classification per ID: not a group means it is taken as a user ID, type "1" means
			// department, and any other type means role. For example, "u1,g1,g2" with g1 of type 1
			// and g2 of type 2 gives [u1], [g1] and [g2].
			if (group == null) {
				users.add(id);
			} else if ("1".equals(group.getType())) {
				depts.add(id);
			} else {
				roles.add(id);
			}
		}
		List<String> list = new ArrayList<String>();
		list.add(userNames(users));
		list.add(groupNames(depts));
		list.add(groupNames(roles));
		return success(list, PRM.QUERY_ALL_USER_SUCCESS);
	}

	private String userNames(List<String> ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			// One identity query per ID; unknown users are silently left out of the joined names.
			User user = identityService().createUserQuery().userId(id).singleResult();
			if (user != null) {
				names.add(nameOf(user));
			}
		}
		return StringUtils.join(names, ",");
	}

	private String groupNames(List<String> ids) {
		List<String> names = new ArrayList<String>();
		for (String id : ids) {
			Group group = identityService().createGroupQuery().groupId(id).singleResult();
			if (group != null) {
				names.add(group.getName());
			}
		}
		return StringUtils.join(names, ",");
	}

	// ================================================================== 工具

	private RepositoryService repositoryService() {
		return processEngine.getRepositoryService();
	}

	private IdentityService identityService() {
		return processEngine.getIdentityService();
	}

	/**
	 * 流程种类当前使用的流程定义（按模板版本状态选出，见 ActivitiHelper.filterProcessDefinitionQuery），没有时为null.
	 */
	private ProcessDefinition currentDefinition(String bpmnType) {
		// Restricts to the category, then lets ActivitiHelper narrow the query using the template
		// DAO; the highest remaining version wins.
		ProcessDefinitionQuery query = repositoryService().createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		new ActivitiHelper().filterProcessDefinitionQuery(bpmnType, query, bpmnTemplateDefDao);
		List<ProcessDefinition> list = query.orderByProcessDefinitionVersion().desc().list();
		return list.isEmpty() ? null : list.get(0);
	}

	private BpmnTaskExtend taskExtend(String processDefinitionId, String taskKey) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("processDefinitionId", processDefinitionId);
		map.put("taskKey", taskKey);
		return bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
	}

	/**
	 * The description is taken from the element's documentation, and the extension is looked up by
	 * definition ID and element id.
	 */
	private BpmnTask toBpmnTask(String processDefinitionId, FlowElement element) {
		BpmnTask bpmnTask = new BpmnTask();
		bpmnTask.setKey(element.getId());
		bpmnTask.setName(element.getName());
		bpmnTask.setDescription(element.getDocumentation());
		bpmnTask.setBpmnTaskExtend(taskExtend(processDefinitionId, element.getId()));
		return bpmnTask;
	}

	/**
	 * 用户任务的候选人：候选人加候选组成员；会签节点取其会签人员设置.
	 */
	private Set<String> candidateUsers(UserTask userTask) {
		// Index 0 holds candidate user IDs and index 1 candidate group IDs; each group is expanded
		// into its members, and duplicates collapse in the set.
		String[] candidates = TemplateContentConverter.candidates(userTask);
		Set<String> users = new LinkedHashSet<String>(TemplateContentConverter.split(candidates[0]));
		for (String group : TemplateContentConverter.split(candidates[1])) {
			for (User user : identityService().createUserQuery().memberOfGroup(group).list()) {
				users.add(user.getId());
			}
		}
		return users;
	}

	private List<BpmnIdGroup> toBpmnIdGroups(List<Group> groups) {
		List<BpmnIdGroup> list = new ArrayList<BpmnIdGroup>();
		for (Group group : groups) {
			BpmnIdGroup bpmnIdGroup = new BpmnIdGroup();
			bpmnIdGroup.setId(group.getId());
			bpmnIdGroup.setName(group.getName());
			bpmnIdGroup.setType(group.getType());
			list.add(bpmnIdGroup);
		}
		return list;
	}

	private static String nameOf(User user) {
		// Null parts count as empty before trimming. First "San" with a null last name gives
		// "San"; both null gives "", so the user ID is returned instead.
		String name = StringUtils.trimToEmpty(StringUtils.defaultString(user.getFirstName()) + " "
				+ StringUtils.defaultString(user.getLastName()));
		return name.isEmpty() ? user.getId() : name;
	}

	private static JSONArray jsonArray(String value) {
		// Blank input yields an empty array, so callers can loop without a null check.
		return StringUtils.isBlank(value) ? new JSONArray() : JSONArray.fromObject(value);
	}

	private static boolean flag(Map<String, String> config, String key) {
		// "TRUE" and "1" are true; null, "0" or "yes" are false.
		return "true".equalsIgnoreCase(config.get(key)) || "1".equals(config.get(key));
	}

	/**
	 * 名称、分类、版本号和版本状态取自内容的 diagram.bpmn.
	 */
	private void fillFromContent(BpmnTemplateDef templateDef, String content) {
		// The content must contain a diagram.bpmn object, or json-lib throws JSONException.
		// Missing fields read as "" for name and category and 0 for version and state.
		JSONObject bpmn = JSONObject.fromObject(content).getJSONObject("diagram").getJSONObject("bpmn");
		templateDef.setName(bpmn.optString("name"));
		templateDef.setCategory(bpmn.optString("categroy"));
		templateDef.setVersion(bpmn.optInt("version"));
		templateDef.setVersionState(bpmn.optInt("versionState"));
		// The bytes are taken from the full content string as given, so the stored content and the
		// copied columns come from the same input.
		templateDef.setContentBytes(bytesOf(content));
	}

	/**
	 * 另存时新模板未部署：部署状态、版本状态和版本号归零.
	 */
	private static String resetStates(String content) {
		// The three values are written as strings "0", the same string form deploy uses.
		JSONObject json = JSONObject.fromObject(content);
		JSONObject bpmn = json.getJSONObject("diagram").getJSONObject("bpmn");
		bpmn.put("deployState", "0");
		bpmn.put("versionState", "0");
		bpmn.put("version", "0");
		return json.toString();
	}

	private ProcessResult<BpmnTemplateDef> withContentStr(BpmnTemplateDef templateDef) {
		ProcessResult<BpmnTemplateDef> pr = new ProcessResult<BpmnTemplateDef>();
		if (templateDef == null) {
			return failure(pr, PRM.PROCESS_HAVE_NO_DEF_INFO_CODE, PRM.PROCESS_HAVE_NO_DEF_INFO);
		}
		templateDef.setContentBytesStr(contentOf(templateDef));
		pr.setResult(templateDef);
		pr.setSuccess(true);
		return pr;
	}

	private static String contentOf(BpmnTemplateDef templateDef) {
		byte[] bytes = templateDef.getContentBytes();
		try {
			// No bytes decode to an empty string; an unavailable GBK charset surfaces as
			// IllegalStateException.
			return bytes == null ? "" : new String(bytes, CONTENT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytesOf(String content) {
		try {
			// Characters that GBK cannot encode are replaced by the charset's replacement byte, so
			// they do not survive a save.
			return content.getBytes(CONTENT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The code is left unset on success.
	 */
	private static <T> ProcessResult<T> success(T result, String message) {
		ProcessResult<T> pr = new ProcessResult<T>();
		pr.setResult(result);
		pr.setSuccess(true);
		pr.setMessage(message);
		return pr;
	}

	/**
	 * Changes and returns the same object, so a caller can set a result first and still fail, as
	 * the child-category check does.
	 */
	private static <T> ProcessResult<T> failure(ProcessResult<T> pr, String code, String message) {
		pr.setSuccess(false);
		pr.setCode(code);
		pr.setMessage(message);
		return pr;
	}
}
