/*
 * Manages process-template categories. Query methods wrap BpmnTempCategoryDao results in a
 * ProcessResult carrying a success flag, a message and sometimes an error code, while add and
 * modify refuse a name or category identifier already in use before writing. Deletion is checked
 * against BpmnTemplateDefDao, so a category still holding template definitions stays.
 * queryCanFireBpmnProcessByUserId joins the category rows with the Activiti repository and
 * identity services to find the categories a user may start a process in. Tree queries pass
 * through treeSortList, which only reorders and marks leaves when the configured database type is
 * mysql.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnProcessConstant;
import com.hq.bpmn.processinstance.bean.BusinessSystemDto;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnTempCategoryDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTempCategoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnTempCategoryServiceImpl implements BpmnTempCategoryService{
    
    Logger logger = Logger
    .getLogger(BpmnTempCategoryServiceImpl.class);
    
    /**
     * Supplies the repository and identity services used by the start-permission check; the setter
     * below allows wiring it by hand as well as by autowiring.
     */
    @Autowired
    private ProcessEngine processEngine;

    public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	@Autowired
    private BpmnTempCategoryDao bpmnTempCategoryDao;

    @Autowired
    private BpmnTemplateDefDao bpmnTemplateDefDao;
    
    /**
     * @param bpmnTempCategoryDao the bpmnTempCategoryDao to set
     */
    public void setBpmnTempCategoryDao(BpmnTempCategoryDao bpmnTempCategoryDao) {
        this.bpmnTempCategoryDao = bpmnTempCategoryDao;
    }

    /**
     * @param bpmnTemplateDefDao the bpmnTemplateDefDao to set
     */
    public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
        this.bpmnTemplateDefDao = bpmnTemplateDefDao;
    }

    @Override
    public ProcessResult<List<BpmnTempCategory>> queryTempCategory() {
        ProcessResult<List<BpmnTempCategory>>  pr = new ProcessResult<List<BpmnTempCategory>>();
        List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategory();
        pr.setResult(list);
        pr.setSuccess(true);
        pr.setMessage("查询成功！");
        return pr;
    }
    
    @Override
    public BpmnTempCategory queryTempCategoryById(String id) {
        return bpmnTempCategoryDao.selectTempCategoryById(id);
    }

    
    @Override
    public ProcessResult<List<BpmnTempCategory>> queryTempCategoryByCategory(
        String category) {
        ProcessResult<List<BpmnTempCategory>>  pr = new ProcessResult<List<BpmnTempCategory>>();
        List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryByCategory(category);
        pr.setResult(list);
        pr.setSuccess(true);
        pr.setMessage("查询成功！");
        return pr;
    }

    
    
    /**
     * Name uniqueness is checked before the category identifier, so an input clashing on both
     * reports only the name. On a clash the result holds the existing value and nothing is
     * inserted.
     */
    @Override
    public ProcessResult<String> addTempCategory(
        BpmnTempCategory bpmnTempCategory) {
        ProcessResult<String> pr = new ProcessResult<String>();
        // 判断该名称是否已经存在
        List<BpmnTempCategory> categoryList = bpmnTempCategoryDao.selectTempCategoryName(bpmnTempCategory.getName());
        if(categoryList.size()>0){
            pr.setSuccess(false);
            pr.setMessage("该名称已存在");
            pr.setResult(categoryList.get(0).getName());
            return pr;
        }
        
      //判断该标识是否已经存在
        List<BpmnTempCategory> nameList = bpmnTempCategoryDao.selectTempCategoryByCategory(bpmnTempCategory.getCategory());
        if(nameList.size()>0){
            pr.setSuccess(false);
            pr.setResult(nameList.get(0).getCategory());
            pr.setMessage("该类型已存在");
            return pr;
        }
        bpmnTempCategoryDao.insertBpmnTempCategory(bpmnTempCategory);
        
        pr.setMessage("添加成功！");
        pr.setSuccess(true);
        return pr ;
    }

    
    /**
     * The map must carry id, name, category, description, pcategory and oldCategory as non-null
     * strings, with orderId optional, and id must match a stored row, because each of these is
     * dereferenced below.
     */
    @Override
    public ProcessResult<List<BpmnTempCategory>> modifyTempCategory(Map<String, String> param) {
        ProcessResult<List<BpmnTempCategory>> pr = new ProcessResult<List<BpmnTempCategory>>();
        BpmnTempCategory storedCategory = bpmnTempCategoryDao.selectTempCategoryById(param.get("id"));
        
      //判断修改的内容是否有更改
        if((param.get("name").equals(storedCategory.getName())) && 
            (param.get("category").equals(storedCategory.getCategory())) &&
            (param.get("description").equals(storedCategory.getDescription())) &&
            (param.get("pcategory").equals(storedCategory.getpId())) &&
            (((param.get("orderId")!=null)&&(param.get("orderId").equals((storedCategory.getOrderId()!=null?storedCategory.getOrderId().toString():"")))) ||
             ((param.get("orderId")==null) && (storedCategory.getOrderId()==null))) ||
              ("".equals(param.get("pcategory").trim()))){
            // Reached when name, category, description and pcategory all equal the stored row and
            // orderId matches, or whenever pcategory is blank, since the blank test is joined by a
            // top-level or. A stored null orderId compares as an empty string, so "" against null
            // counts as unchanged, as do "3" against 3 and an absent orderId against null.
            pr.setSuccess(false);
            pr.setCode("BPM_00073");
            pr.setMessage("该内容没有任何修改!");
            return pr;
        }
        
        //判断修改的名称是否存在
        if (!param.get("name").equals(storedCategory.getName()))
        {
            // Only runs when the name actually changes, so keeping one's own name is not flagged
            // as a duplicate; the identifier check below works the same way.
            List<BpmnTempCategory> categoryList = bpmnTempCategoryDao.selectTempCategoryName(param.get("name"));
            if (categoryList.size() > 0)
            {
                pr.setSuccess(false);
                pr.setMessage("该名称已存在");
                return pr;
            }
        }
        
        //判断修改的类型标识是否存在
        if (!param.get("category").equals(storedCategory.getCategory()))
        {
            List<BpmnTempCategory> nameList = bpmnTempCategoryDao.selectTempCategoryByCategory(param.get("category"));
            if (nameList.size() > 0)
            {
                pr.setSuccess(false);
                pr.setMessage("该类型已存在");
                return pr;
            }
        }
        // The row is written before any children are moved, and this count alone decides which
        // outcome message is returned.
        int count = bpmnTempCategoryDao.updateBpmnTempCategory(param);
        //判断代码分类标识是否有发生改变
        String oldCategory = param.get("oldCategory");
        String newCategory = param.get("category");
        // Children point at their parent by its category identifier, as treeSortList shows, so a
        // changed identifier is passed to updateTempCategoryByParentId as oldCategory and
        // newCategory. oldCategory comes from the caller, not the stored row, and this runs
        // whatever count the main update returned.
        if(!oldCategory.equals(newCategory)){
            Map<String,String> params = new HashMap<String,String>();
            params.put("oldCategory",oldCategory);
            params.put("newCategory",newCategory);
            bpmnTempCategoryDao.updateTempCategoryByParentId(params);
        }
        // Both outcomes return the full category list re-read after the write.
        if (count > 0){
            pr.setMessage("修改流程模版定义分类成功！");
            pr.setSuccess(true);
            pr.setResult(bpmnTempCategoryDao.selectTempCategory());
            return pr;
        }
        else{
            pr.setCode("BPM_00074");
            pr.setMessage("修改流程模版定义分类失败！");
            pr.setSuccess(false);
            pr.setResult(bpmnTempCategoryDao.selectTempCategory());
            return pr;
        }
    }

    @Override
    public ProcessResult<String> deleteTempCategoryByCategory(String category) {
        ProcessResult<String> pr = new ProcessResult<String>();
        List<BpmnTemplateDef> list = bpmnTemplateDefDao.queryTemplateDefByCategory(category);
        // A null or empty definition list means nothing uses the category, so it is deleted; any
        // definition blocks deletion with BPM_00075.
        if (list == null || list.size() == 0){
        	bpmnTempCategoryDao.deleteTempCategoryByCategory(category);
            pr.setSuccess(true);
            pr.setMessage("删除流程模版定义分类成功！");
        }else{
            pr.setSuccess(false);
            pr.setCode("BPM_00075");
            pr.setMessage("此类型存在流程模板,不能删除！");
        }
        return pr;
    }

    @Override
    public ProcessResult<String> selectTempCategoryName(String name) {
        ProcessResult<String> pr = new ProcessResult<String>();
        // Here success means the name was found: a null, blank or unknown name gives success false
        // with result "0" and BPM_00076, while a match gives success true with the stored name as
        // result.
        if(name ==null || "".equals(name.trim()) || name.trim()== null ){
            pr.setSuccess(false);
            pr.setResult("0");
            pr.setCode("BPM_00076");
            pr.setMessage("查无此名称!");
            return pr;
        }
        List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryName(name);
        if(list.size()>0){
            pr.setSuccess(true);
            pr.setMessage("该名称已存在");
            pr.setResult(list.get(0).getName());
            return pr;
        }
        pr.setSuccess(false);
        pr.setCode("BPM_00076");
        pr.setMessage("查无此名称!");
        pr.setResult("0");
        return pr;
    }

    @Override
    public ProcessResult<String> selectTempCategoryByCategory(String Category) {
    	ProcessResult<String> pr = new ProcessResult<String>();
    	// A null or blank identifier returns the result object without setting success, message,
    	// code or result. Otherwise success true means the identifier is taken, and an unknown one
    	// gives "0" with BPM_00077.
    	if(Category ==null || "".equals(Category.trim()) || Category.trim()== null ){
			
			return pr;
		}
		List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryByCategory(Category);
		if(list.size()>0){
			pr.setSuccess(true);
			pr.setResult(list.get(0).getCategory());
			pr.setMessage("该类型已存在");
			return pr;
		}
		pr.setSuccess(false);
		pr.setResult("0");
		pr.setCode("BPM_00077");
		pr.setMessage("查无此类型！");
		return pr;
    }

	@Override
	public BpmnTempCategory selectTempCategoryByCategoryGetCategory(String Category) {
		return bpmnTempCategoryDao.selectTempCategoryByCategoryGetCategory(Category);
	}
    
    @Override
    public ProcessResult<List<BpmnTempCategory>> queryTempCategoryByExcludeSpecialCat(
            String category) {
            ProcessResult<List<BpmnTempCategory>>  pr = new ProcessResult<List<BpmnTempCategory>>();
            List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryByExcludeSpecialCat(category);
            pr.setResult(list);
            pr.setSuccess(true);
            pr.setMessage("查询成功！");
            return pr;
    }

	@Override
	public ProcessResult<List<BpmnTempCategory>> queryCanFireBpmnProcessByUserId(String userId) {
		ProcessResult<List<BpmnTempCategory>>  pr = new ProcessResult<List<BpmnTempCategory>>();
		List<BpmnTempCategory> bpmnTempCategoryList = new ArrayList<BpmnTempCategory>();
		ActivitiHelper activitiHelper = new ActivitiHelper();
		List<BpmnTempCategory> tempCategoryList = bpmnTempCategoryDao.selectTempCategory();
		//获取所有能发起的流程定义
		List<ProcessDefinition> proDefList = new ArrayList<ProcessDefinition>();
		for(BpmnTempCategory bpmnTempCategory : tempCategoryList){
			// Each category gets a fresh definition query, narrowed first through ActivitiHelper
			// with the template DAO and then by the category itself.
			ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService().createProcessDefinitionQuery();
			processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnTempCategory.getCategory(), processDefinitionQuery, bpmnTemplateDefDao);
			// A category without a matching enabled definition is skipped so the other
			// categories can still be started.
			if(processDefinitionQuery.count()<1){
				continue;
			}
			// singleResult returns null when nothing matches, and Activiti throws when several
			// definitions match, so each category is expected to narrow to one definition.
			ProcessDefinition singleResult = processDefinitionQuery.processDefinitionCategory(bpmnTempCategory.getCategory()).singleResult();
			if (singleResult!=null){
				proDefList.add(singleResult);
			}
		}
		
		List<String> bpmnTypes = new ArrayList<String>();
		if(proDefList != null && proDefList.size()>0){
			//判断是否具有发起流程的权限
			for(ProcessDefinition processDefinition : proDefList){
				BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinition.getId());
				// Only the first process in the model is inspected. Its candidate starter users
				// are checked directly; otherwise each non-empty candidate starter group is
				// expanded through the identity service into member ids.
				org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
				//判断是否是候选用户
				List<String> candidateStarterUsersTemp = process.getCandidateStarterUsers();
				if (candidateStarterUsersTemp.contains(userId)) {
					bpmnTypes.add(processDefinition.getCategory());
					continue;
				} else {
					//判断是否是候选用户组
					List<String> candidateStarterGroupsTemp = process.getCandidateStarterGroups();
					for (String groupIds : candidateStarterGroupsTemp){
						if (groupIds != null && groupIds.length() > 0) {
							UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
							List<User> list = userQuery.memberOfGroup(groupIds).list();
							Set<String> userSet = new HashSet<String>();
							for (User user : list){
								userSet.add(user.getId());
							}
							if (userSet.contains(userId)) {
								// A category is added once per matching group, so bpmnTypes can
								// hold repeats when the user belongs to several starter groups.
								bpmnTypes.add(processDefinition.getCategory());
							}
						}
					}
				}
			}
			// The categories are re-read by identifier list, and success sets no message. Every
			// path without a match, including having no startable definition at all, falls through
			// to BPM_00078.
			if(bpmnTypes != null && bpmnTypes.size()>0){
				bpmnTempCategoryList = bpmnTempCategoryDao.selectTempCategoryByCategoryList(bpmnTypes);
				if(bpmnTempCategoryList.size()>0 && bpmnTempCategoryList != null){
					pr.setResult(bpmnTempCategoryList);
					pr.setSuccess(true);
					return pr;
				}
				
			}
		}
		pr.setCode("BPM_00078");
		pr.setMessage("该用户没有可以发起的流程！");
		pr.setSuccess(false);
		return pr;
	}

	@Override
    public List<BpmnTempCategory> selectTempCategory()
    {
        return bpmnTempCategoryDao.selectTempCategory();
    }

	@Override
	public List<BpmnTempCategory> selectTempCategoryTree() {
 
		List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryTree();
		List<BpmnTempCategory> list1 = new ArrayList<BpmnTempCategory>();
		// "#" marks the top level: rows whose pId is "#" start the tree, and rows not reachable
		// from them are left out under mysql.
		treeSortList(list,list1,"#");
        return list1;
	}
	
	/**
	 * 
	 * @功能说明：查询业务系统树
	 */
	@Override
	public ProcessResult<List<BusinessSystemDto>> selectBusSysTree(){
	    ProcessResult<List<BusinessSystemDto>> pr = new ProcessResult<List<BusinessSystemDto>>();
	    List<BusinessSystemDto> list = bpmnTempCategoryDao.selectBusSysTree();
	    // An empty DAO list yields success false with neither result nor message.
	    if (!list.isEmpty()){
	        pr.setSuccess(true);
	        pr.setResult(list);
	    } else {
	        pr.setSuccess(false);
	    }
	    return pr;
	}
	 
	@Override
	public List<BpmnTempCategory> selectTempCategoryTreeByDeptId(String deptId) {
		return bpmnTempCategoryDao.selectTempCategoryTreeByDeptId(deptId);
	}

	@Override
	public List<BpmnTempCategory> selectTempCategoryTreeByYearAndProvince(Map<String, String> map) {
		List<BpmnTempCategory> list = bpmnTempCategoryDao.selectTempCategoryTreeByYearAndProvince(map);
		List<BpmnTempCategory> list1 = new ArrayList<BpmnTempCategory>();
		treeSortList(list,list1,"#");
        return list1;
	}
	
	/**
     * 查询HQ配置信息
     */
    @Override
    public List<Map<String, Object>> selectHqConfigInfo()
    {
        return bpmnTemplateDefDao.selectHqConfigInfo();
    }

	/**
	 * For mysql, builds a depth-first order: each node whose pId equals root is appended and
	 * immediately followed by its descendants, found by recursing with its category as the new
	 * root. Other database types get the list copied unchanged.
	 */
	private void treeSortList(List<BpmnTempCategory> sourceList,List<BpmnTempCategory> targetList,String root){
		if("mysql".equalsIgnoreCase(BpmnProcessConstant.BPMN_DATABASE_TYPE)){
			int i = 0;
			for(BpmnTempCategory node : sourceList){
	            if(root.equals(node.getpId())){
	            	targetList.add(node);
	            	treeSortList(sourceList,targetList,node.getCategory());
	            }else{
	            	// i counts nodes that are not children of root, so it reaches the list size
	            	// only when root has none. The last appended node, which is that childless
	            	// parent, is then marked leaf "1". Example: A(pId #) and B(pId A) give A then
	            	// B; the call for root B finds no child, so B is marked.
	            	i++;
	            	if(i == sourceList.size() && ((targetList != null) && !targetList.isEmpty())){
	            		BpmnTempCategory bpmnTempCategory = targetList.get(targetList.size()-1);
	            		bpmnTempCategory.setLeafNode("1");
	            	}
	            }
	        }
		}else{
			targetList.addAll(sourceList);
		}
		
	}
}
