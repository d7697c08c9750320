/*
 * Wraps DAO calls for code-table entries and their personnel-allocation records in ProcessResult
 * objects that carry a success flag, a message, an optional error code and the data. Writes treat
 * any affected-row count above zero as success. Filtered list queries treat an empty list as
 * failure but still return it. Adding a code first asks the DAO for a new system id, then inserts,
 * then reloads the row by that id. No method catches DAO exceptions, so they reach the caller.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;
import com.hq.bpmn.templatedef.dao.BpmnCodeDao;
import com.hq.bpmn.templatedef.service.BpmnCodeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnCodeServiceImpl implements BpmnCodeService {
	Logger logger = Logger.getLogger(BpmnCodeServiceImpl.class);
	
	@Autowired
	private BpmnCodeDao 				bpmnCodeDao;

	/**
	 * Always reports success, even for an empty list, unlike the filtered list queries below.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> selectCode() {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		List<BpmnCode> list = bpmnCodeDao.selectCode();

		pr.setResult(list);
		pr.setSuccess(true);
		pr.setMessage("查询所有的编码表中模版定义分类记录成功");
		return pr;
	}

	/**
	 * The id comes from the DAO before the insert and is written into the caller's bpmnCode, so
	 * that object carries it even if the insert fails. On success the result is what the DAO
	 * returns for that id, not the passed-in object.
	 */
	@Override
	public ProcessResult<BpmnCode> addBpmnCode(BpmnCode bpmnCode) {
		ProcessResult<BpmnCode> pr = new ProcessResult<BpmnCode>();
		String id = bpmnCodeDao.selectSysId();
		bpmnCode.setId(id);
		int count = bpmnCodeDao.addBpmnCode(bpmnCode);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("编码添加成功!");
			pr.setResult(bpmnCodeDao.selectCodeById(id));
			return pr;
		}
		pr.setSuccess(false);
		pr.setCode("BPM_00048");
		pr.setMessage("编码添加失败!");
		return pr;
	}

	/**
	 * Success depends only on the DAO's updated-row count; the result stays unset in both
	 * branches.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> updateCodeById(BpmnCode bpmnTempCode) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		int count = bpmnCodeDao.updateBpmnCodeById(bpmnTempCode);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("编码修改成功!");
			return pr;
		}
		pr.setSuccess(false);
		pr.setCode("BPM_00049");
		pr.setMessage("编码修改失败!");
		return pr;
	}

	/**
	 * A count of zero, for example an id that matches no row, yields failure with this method's
	 * own error code.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> deleteCodeById(String id) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		
		int count = bpmnCodeDao.deleteBpmnCodeById(id);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("编码删除成功!");
			return pr;
		}
		pr.setSuccess(false);
		pr.setCode("BPM_00063");
		pr.setMessage("编码删除失败!");
		return pr;
	}

	/**
	 * Reports success even when the DAO finds no row and the result is null;
	 * selectCodePersonnelAllocationById below treats null as failure instead.
	 */
	@Override
	public ProcessResult<BpmnCode> selectCodeById(String id) {
		ProcessResult<BpmnCode> pr = new ProcessResult<BpmnCode>();
		
		BpmnCode bpmnCode = bpmnCodeDao.selectCodeById(id);
		pr.setSuccess(true);
		pr.setResult(bpmnCode);
		return pr;
	}

	/**
	 * The list is set as the result before the size check, so a caller always gets it; an empty
	 * list turns success off and adds an error code distinct from selectCodeByCodeType.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> selectCodeByTempType(String codeType) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		List<BpmnCode> list = bpmnCodeDao.selectCodeByTempType(codeType);
		pr.setResult(list);
		if(list.size() > 0 ){
			pr.setSuccess(true);
			pr.setMessage("根据code_type类型查询代码表记录成功");
		} else {
			pr.setSuccess(false);
			pr.setCode("BPM_00046");
			pr.setMessage("根据code_type类型没有查询到代码表记录");
		}
		return pr;
	}

	public void setBpmnCodeDao(BpmnCodeDao bpmnCodeDao) {
		this.bpmnCodeDao = bpmnCodeDao;
	}

	/**
	 * Same shape as selectCodeByTempType, but with a different DAO query and its own messages and
	 * error code.
	 */
	@Override
	public ProcessResult<List<BpmnCode>> selectCodeByCodeType(String codeType) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<List<BpmnCode>>();
		List<BpmnCode> list = bpmnCodeDao.selectCodeByCodeType(codeType);
		pr.setResult(list);
		if(list.size() > 0 ){
			pr.setSuccess(true);
			pr.setMessage("根据代码类型查询代码表记录成功");
		} else {
			pr.setSuccess(false);
			pr.setCode("BPM_00047");
			pr.setMessage("根据代码类型没有查询到代码表记录");
		}
		return pr;
	}

	@Override
	public ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocationByTypeId(String typeId){
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = new ProcessResult<List<BpmnCodePersonnelAllocation>>();
		List<BpmnCodePersonnelAllocation> list = bpmnCodeDao.selectCodePersonnelAllocationByTypeId(typeId);
		pr.setResult(list);
		if(list.size()>0) {
			pr.setSuccess(true);
			pr.setMessage("查询成功！");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00064");
			pr.setMessage("根据代码键没有查询到人员配置信息");
		}
		return pr;
	}

	/**
	 * An empty table is reported as failure, not as an empty success.
	 */
	@Override
	public ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocation() {
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = new ProcessResult<List<BpmnCodePersonnelAllocation>>();
		List<BpmnCodePersonnelAllocation> list = bpmnCodeDao.selectCodePersonnelAllocation();
		pr.setResult(list);
		if(list.size()>0) {
			pr.setSuccess(true);
			pr.setMessage("查询成功！");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00065");
			pr.setMessage("查询人员配置全部信息失败");
		}
		return pr;
	}

	/**
	 * On success the result text embeds the DAO count, so a count of 2 yields a string containing
	 * 2.
	 */
	@Override
	public ProcessResult<String> addPersonnelAllocation(BpmnCodePersonnelAllocation personnelAllocation) {
		ProcessResult<String> pr = new ProcessResult<String>();
		int count=bpmnCodeDao.addPersonnelAllocation(personnelAllocation);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("添加成功！");
			pr.setResult("添加 "+count+" 条记录");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00066");
			pr.setMessage("添加人员配置信息失败");
		}
		return pr;
	}

	/**
	 * The null case sets only a message and no error code.
	 */
	@Override
	public ProcessResult<BpmnCodePersonnelAllocation> selectCodePersonnelAllocationById(String id) {
		ProcessResult<BpmnCodePersonnelAllocation> pr = new ProcessResult<BpmnCodePersonnelAllocation>();
		BpmnCodePersonnelAllocation personnelAllocation = bpmnCodeDao.selectCodePersonnelAllocationById(id);
		pr.setResult(personnelAllocation);
		if(personnelAllocation != null){
			pr.setSuccess(true);
			pr.setMessage("有对应的值!");
		}else {
			pr.setSuccess(false);
			pr.setMessage("没有对应的值");
		}
		return pr;
	}

	@Override
	public ProcessResult<String> updatePersonnelAllocationById(BpmnCodePersonnelAllocation personnelAllocation) {
		ProcessResult<String> pr = new ProcessResult<String>();
		int count =bpmnCodeDao.updatePersonnelAllocationById(personnelAllocation);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("修改成功！");
			pr.setResult("修改 "+count+" 条记录");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00067");
			pr.setMessage("修改人员配置信息失败");
		}
		return pr;
	}


	@Override
	public ProcessResult<String> deletePersonnelAllocationById(String id) {
		ProcessResult<String> pr = new ProcessResult<String>();
		int count = bpmnCodeDao.deletePersonnelAllocationById(id);
		if(count>0){
			pr.setSuccess(true);
			pr.setMessage("删除成功！");
			pr.setResult("删除 "+count+" 条记录");
		}else {
			pr.setSuccess(false);
			pr.setCode("BPM_00068");
			pr.setMessage("删除人员配置信息失败");
		}
		return pr;
	}

	/**
	 * The result text holds both the deleted count and ids.size(), so 3 ids of which 2 matched
	 * shows 2 and 3; a partial match still counts as success because only count > 0 is checked.
	 */
	@Override
	public ProcessResult<String> deletePersonnelAllocationByIds(List<String> ids){
		ProcessResult<String> pr = new ProcessResult<String>();
		int count =bpmnCodeDao.deletePersonnelAllocationByIds(ids);
		if(count>0) {
			pr.setSuccess(true);
			pr.setMessage("删除成功！");
			pr.setResult("删除 "+count+" 条记录,选择 "+ids.size() +" 条记录");
		}else {
			pr.setSuccess(false);
			pr.setCode("BPM_00069");
			pr.setMessage("删除人员配置信息失败");
		}
		return pr;
	}

	/**
	 * Packs both arguments into a map under the keys typeId and stepName, which is what the DAO
	 * receives; a null argument is stored as a null value.
	 */
	@Override
	public ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocationByTypeIdAndName(String typeId, String stepName){
		ProcessResult<List<BpmnCodePersonnelAllocation>> pr = new ProcessResult<List<BpmnCodePersonnelAllocation>>();
		Map<String,Object> params=new HashMap<>();
		params.put("typeId",typeId);
		params.put("stepName",stepName);
		List<BpmnCodePersonnelAllocation> list=bpmnCodeDao.selectCodePersonnelAllocationByTypeIdAndName(params);
		pr.setResult(list);
		if(list.size()>0){
			pr.setSuccess(true);
			pr.setMessage("查询成功！");
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00070");
			pr.setMessage("没有对应值！");
		}
		return pr;
	}

}
