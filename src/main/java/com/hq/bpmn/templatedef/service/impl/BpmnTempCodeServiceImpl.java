/*
 * Manages code-table entries through BpmnTempCodeDao, wrapping each outcome in a ProcessResult.
 * Adding and updating refuse a code type or name already held by another entry, and deletion is
 * refused while selectTempCodeAndCategoryById still finds a row for the id. Lookups by id and by
 * department report success whatever the DAO returns, including null or an empty list.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnTempCode;
import com.hq.bpmn.templatedef.dao.BpmnTempCodeDao;
import com.hq.bpmn.templatedef.service.BpmnTempCodeService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnTempCodeServiceImpl implements BpmnTempCodeService{
	
	Logger logger = Logger
    .getLogger(BpmnTempCodeServiceImpl.class);
	
	
	@Autowired
	private BpmnTempCodeDao bpmnTempCodeDao;
	
	/**
     * 展示所有的模版定义分类信息
     */
	@Override
    public ProcessResult<List<BpmnTempCode>> selectTempCode() {
		ProcessResult<List<BpmnTempCode>>  pr = new ProcessResult<List<BpmnTempCode>>();
        List<BpmnTempCode> list = bpmnTempCodeDao.selectTempCode();
        pr.setResult(list);
        pr.setSuccess(true);
        pr.setMessage("查询所有的编码表中模版定义分类记录成功");
        return pr;
    }


	@Override
	public ProcessResult<BpmnTempCode> addTempCode(BpmnTempCode bpmnTempCode) {
		ProcessResult<BpmnTempCode> pr = new ProcessResult<BpmnTempCode>();
		
		// 生成Id
		String id = bpmnTempCodeDao.selectSysId();
		// The id is drawn from selectSysId and set on the caller's object before the duplicate
		// checks, so a rejected entry still leaves the input carrying a new id.
		bpmnTempCode.setId(id);
		
		// 判断该代码类型是否已经存在
        int sum = bpmnTempCodeDao.selectTempCodeByCodeType(bpmnTempCode.getCodeType());
        if(sum > 0){
            pr.setSuccess(false);
            pr.setMessage(bpmnTempCode.getCodeType()+"代码类型已存在");
            return pr;
        }
        
        // 判断该代码名称是否存在
        int nameCount = bpmnTempCodeDao.selectTempCodeByCodeName(bpmnTempCode.getName());
        if (nameCount > 0){
            pr.setSuccess(false);
            pr.setMessage(bpmnTempCode.getName()+"代码名称已存在");
            return pr;
        }
        
        int count = bpmnTempCodeDao.addTempCode(bpmnTempCode);
        if(count >0){
        	pr.setSuccess(true);
        	pr.setMessage("添加成功!");
        	// On success the stored row is read back by the generated id, so the result reflects
        	// what the DAO saved.
        	pr.setResult(bpmnTempCodeDao.selectTempCodeById(id));
        	return pr;
        }else{
        	pr.setSuccess(false);
        	pr.setCode("BPM_00079");
        	pr.setMessage("添加失败!");
            return pr;
        }
        
	}
	
	
	@Override
	public ProcessResult<List<BpmnTempCode>> updateTempCodeById(BpmnTempCode TempCode) {
		ProcessResult<List<BpmnTempCode>>  pr = new ProcessResult<List<BpmnTempCode>>();
		// The stored row must exist because it is dereferenced below. Comparisons trim only the
		// incoming value, so a value differing from the stored one just by surrounding spaces
		// skips the duplicate check, while the check itself queries the untrimmed value.
		BpmnTempCode bpmnTempCode=bpmnTempCodeDao.selectTempCodeById(TempCode.getId());
		
		if (!TempCode.getCodeType().trim().equals(bpmnTempCode.getCodeType())){
			//判断修改的代码类型是否存在
			int sum = bpmnTempCodeDao.selectTempCodeByCodeType(TempCode.getCodeType());
			if(sum > 0){
	            pr.setSuccess(false);
	            pr.setMessage(TempCode.getCodeType()+"代码类型已存在");
	            return pr;
			}
		}
		
		if (!TempCode.getName().trim().equals(bpmnTempCode.getName())){
			//判断修改的代码名称是否已存在
			int nameCount = bpmnTempCodeDao.selectTempCodeByCodeName(TempCode.getName());
	        if (nameCount > 0){
	            pr.setSuccess(false);
	            pr.setMessage(TempCode.getName()+"代码名称已存在");
	            return pr;
	        }
		}
		
        int count = bpmnTempCodeDao.updateTempCodeById(TempCode);
        if(count >0){
        	pr.setSuccess(true);
        	pr.setMessage("修改成功!");
        	// A successful update returns the whole code list rather than the edited entry.
        	pr.setResult(bpmnTempCodeDao.selectTempCode());
        	return pr;
        }else{
        	pr.setSuccess(false);
        	pr.setCode("BPM_00080");
        	pr.setMessage("修改失败!");
            return pr;
        }
        
	}
	
	
	
	@Override
	public ProcessResult<List<BpmnTempCode>> deleteTempCodeById(String id) {
		ProcessResult<List<BpmnTempCode>>  pr = new ProcessResult<List<BpmnTempCode>>();
		BpmnTempCode bpmnTempCode = bpmnTempCodeDao.selectTempCodeAndCategoryById(id);
		
		// 代码表有对应值时不能删除
		if(!"".equals(bpmnTempCode) && bpmnTempCode!=null){
			pr.setSuccess(false);
        	pr.setCode("BPM_00082");
        	pr.setMessage("代码表有对应值，不能删除！");
            return pr;
		}
		
		int count = bpmnTempCodeDao.deleteTempCodeById(id);
        if(count >0){
        	pr.setSuccess(true);
        	pr.setMessage("删除成功!");
        	return pr;
        }else{
        	pr.setSuccess(false);
        	pr.setCode("BPM_00081");
        	pr.setMessage("删除失败!");
            return pr;
        }
        
	}
	

	@Override
	public ProcessResult<BpmnTempCode> selectTempCodeById(String id) {
		ProcessResult<BpmnTempCode>  pr = new ProcessResult<BpmnTempCode>();
		BpmnTempCode code = bpmnTempCodeDao.selectTempCodeById(id);
		// Success is set even when no row exists for the id, so callers must check the result for
		// null.
		pr.setSuccess(true);
    	pr.setResult(code);
        return pr;
	}


	/**
	 * @param bpmnTempCodeDao the bpmnTempCodeDao to set
	 */
	public void setBpmnTempCodeDao(BpmnTempCodeDao bpmnTempCodeDao) {
		this.bpmnTempCodeDao = bpmnTempCodeDao;
	}


	@Override
	public ProcessResult<List<BpmnTempCode>> selectTempCodeBydeptId(String deptId) {
		ProcessResult<List<BpmnTempCode>>  tempCategory = new ProcessResult<List<BpmnTempCode>>();
		List<BpmnTempCode> bpmnTempCodes = bpmnTempCodeDao.selectTempCodeBydeptId(deptId);
		tempCategory.setResult(bpmnTempCodes);
		tempCategory.setSuccess(true);
		return tempCategory;
	}
}
