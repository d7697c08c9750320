/*
 * Spring service that forwards reading-task requests to BpmnReadingDao. Query methods put the
 * DAO's list into a ProcessResult. Completion methods load running reading records, stamp each
 * with an end time and comment, pass it to the DAO's completeWaitingReading, and then delete the
 * running rows. The SQL methods return a query string, either from the DAO or built by appending
 * StringUtil.listToStr output to a select on act_hq_ru_reading or act_hq_hi_reading.
 */
package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.StringUtil;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.dao.BpmnReadingDao;
import com.hq.bpmn.processinstance.service.BpmnReadingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnReadingServiceImpl implements BpmnReadingService {
    @Autowired
    protected BpmnReadingDao bpmnReadingDao;
    /**
     * The setter lets the DAO be replaced outside Spring's field injection; every method here
     * depends on it being set.
     */
    public void setBpmnReadingDao(BpmnReadingDao bpmnReadingDao) {
        this.bpmnReadingDao = bpmnReadingDao;
    }

    @Override
    public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(
			String userId) {
    	// The DAO list goes into the ProcessResult unchanged, and no other property of the result
    	// is set; the two query methods below follow the same pattern.
    	List<BpmnReading> readings= this.bpmnReadingDao.selectWaitingReadingTasksByUser(userId);
		ProcessResult<List<BpmnReading>> processResult=new ProcessResult<List<BpmnReading>>();
		processResult.setResult(readings);		
		return processResult;
	}

	@Override
	public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByTaskId(
			String taskId) {
    	List<BpmnReading> readings= this.bpmnReadingDao.selectWaitingReadingTasksByTaskId(taskId);
		ProcessResult<List<BpmnReading>> processResult=new ProcessResult<List<BpmnReading>>();
		processResult.setResult(readings);		
		return processResult;
	}

	@Override
	public ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(
			String userId) {
    	List<BpmnReading> readings= this.bpmnReadingDao.selectHisReadingTasksByUser(userId);
		ProcessResult<List<BpmnReading>> processResult=new ProcessResult<List<BpmnReading>>();
		processResult.setResult(readings);		
		return processResult;
	}
	@Override
	public int addWaitingReading(BpmnReading bpmnReading) {
		return this.bpmnReadingDao.addWaitingReading(bpmnReading);
	}

	@Override
	public int completeWaitingReading(String taskId,String comment, String userId) {
		// The same map is used both to select and to delete, so both DAO statements see identical
		// taskId and userId values.
		Map<String ,Object> pram= new HashMap<String ,Object>();
		pram.put("taskId", taskId);
		pram.put("userId", userId);
		List<BpmnReading> bpmnReading=this.bpmnReadingDao.selectRuReadingTasksByTaskIdAndUserId(pram);
		// Each matching running record gets its own new Date() and the given comment before being
		// passed on. The select must run before the delete, or there would be nothing left to
		// copy.
		for(BpmnReading reading:bpmnReading){
			reading.setEndTime(new Date());
			reading.setComment(comment);
			this.bpmnReadingDao.completeWaitingReading(reading);
		}	
		// The delete runs even when no rows matched. The method returns 0 whatever the number of
		// records handled.
		this.bpmnReadingDao.deleteWaitingReading(pram);
		return 0;
	}
	@Override
	public int completeWaitingReading(String id, String comment) {
		// If the DAO returns null for an unknown id, the next line throws NullPointerException
		// before anything is written or deleted.
		BpmnReading bpmnReading= this.bpmnReadingDao.selectRuReadingTasksById(id);
		bpmnReading.setEndTime(new Date());
		bpmnReading.setComment(comment);
		this.bpmnReadingDao.completeWaitingReading(bpmnReading);
		this.bpmnReadingDao.deleteWaitingReadingById(id);
		return 0;
	}

	@Override
	public String queryWaitingReadingTasksByUserSql(String userId) {		
		return bpmnReadingDao.selectWaitingReadingTasksByUserSql(userId);
	}

	@Override
	public String queryWaitingReadingTasksByUserSql(String userId1,
			String userId2, String userId3) {
		// The three ids are added in order, including null ones, and the joined text is placed
		// directly after "assignee" in the statement.
		List<String> list=new ArrayList<String>();
		list.add(userId1);
		list.add(userId2);
		list.add(userId3);
		String bl=StringUtil.listToStr(list);
		return "select * from act_hq_ru_reading where assignee "+bl;
	}

	@Override
	public String queryHisReadingTasksByUserSql(String userId) {
		return bpmnReadingDao.selectHisReadingTasksByUserSql(userId);
	}

	@Override
	public String queryHisReadingTasksByUserSql(String userId1, String userId2,
			String userId3) {
		// This is the history-table counterpart of the three-user query above, built the same way.
		List<String> list=new ArrayList<String>();
		list.add(userId1);
		list.add(userId2);
		list.add(userId3);
		String bl=StringUtil.listToStr(list);
		return "select * from act_hq_hi_reading where assignee "+bl;
	}

	@Override
	public List<BpmnReading> selectRuReadingTasksByTaskIdAndUserId(
			String userId, String taskId) {
		// The parameter order is userId then taskId, the reverse of the map's insertion order.
		Map<String ,Object> pram= new HashMap<String ,Object>();
		pram.put("taskId", taskId);
		pram.put("userId", userId);
		return this.bpmnReadingDao.selectRuReadingTasksByTaskIdAndUserId(pram);
	}
}
