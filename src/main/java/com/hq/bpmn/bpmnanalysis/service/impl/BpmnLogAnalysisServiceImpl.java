/*
 * Implements the log-analysis service over BpmnLogAnalysisDao, cutting large row or id lists into
 * chunks before calling the DAO. Save, delete-by-ids and the two list lookups share the same
 * chunking: a list of fewer than 1000 entries goes to the DAO in one call. Otherwise it is cut
 * into size/500 slices of 500, and the last slice takes the remainder. Save and delete add up the
 * DAO's returned counts, while the lookups concatenate each slice's results in slice order. Null
 * or empty input skips the DAO and yields 0 or an empty list.
 */
package com.hq.bpmn.bpmnanalysis.service.impl;

import com.hq.bpmn.bpmnanalysis.bean.BpmnLogIncrease;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.BpmnLogAnalysisDao;
import com.hq.bpmn.bpmnanalysis.service.BpmnLogAnalysisService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnLogAnalysisServiceImpl implements BpmnLogAnalysisService {
	private static final Logger log = LoggerFactory.getLogger(BpmnLogAnalysisServiceImpl.class);

	@Autowired
	private BpmnLogAnalysisDao bpmnLogAnalysisDao;

	@Override
	public int saveBpmnLogAnalysis(List<BpmnLogIncrease> list) {
		int result = 0;
		List<BpmnLogIncrease> bpmnLogIncreases;
		// Chunk size; with the size / count > 1 test below, only lists of at least 1000 entries
		// are split. For example, 1200 rows give batchNo 2 with slices of 500 and 700, while 999
		// rows go out in one call.
		int count = 500;//批次大小
		if (list != null && !list.isEmpty()) {
			int size = list.size();
			if (size / count > 1) {
				int batchNo = size / count;
				for (int i = 0; i < batchNo; i++) {
					// The last slice runs to size rather than (i + 1) * count, so entries past the
					// last full 500 are not dropped; each slice is a subList view of the caller's
					// list.
					if (i != batchNo - 1) {
						bpmnLogIncreases = list.subList(i * count, (i + 1) * count);
					} else {
						bpmnLogIncreases = list.subList(i * count, size);
					}
					log.info("日志增量表---[C]数据批次:{}---数据量:{}", i + 1, bpmnLogIncreases.size());
					// Adds each batch's DAO count so the result is the total over all batches.
					result += bpmnLogAnalysisDao.saveBpmnLogAnalysis(bpmnLogIncreases);
				}
			} else {
				log.info("日志增量表---[C]数据批次:0---数据量:{}", size);
				result = bpmnLogAnalysisDao.saveBpmnLogAnalysis(list);
			}
		}
		// Null or empty input returns 0 without touching the DAO.
		return result;
	}

	@Override
	public int deleteBpmnLogAnalysis() {
		// Delegates with no filter; the value logged and returned is the DAO's count.
		int r = bpmnLogAnalysisDao.deleteBpmnLogAnalysis();
		log.info("日志增量表---[D]数据---数据量:{}", r);
		return r;
	}
	
	@Override
	public int deleteBpmnLogAnalysisByIds(List<String> ids) {
		int result = 0;
		List<String> ids1;
		// Same chunking as saveBpmnLogAnalysis: 1000 or more ids are sent in slices of 500, with
		// the final slice taking the rest (1499 ids give 500, then 999).
		int count = 500;//批次大小
		if (ids != null && !ids.isEmpty()) {
			int size = ids.size();
			if (size / count > 1) {
				int batchNo = size / count;
				for (int i = 0; i < batchNo; i++) {
					if (i != batchNo - 1) {
						ids1 = ids.subList(i * count, (i + 1) * count);
					} else {
						ids1 = ids.subList(i * count, size);
					}
					log.info("日志增量表---[D]数据批次:{}---数据量:{}", i + 1, ids1.size());
					// Sums the per-batch counts into the returned total.
					result += bpmnLogAnalysisDao.deleteBpmnLogAnalysisByIds(ids1);
				}
			} else {
				log.info("日志增量表---[D]数据批次:0---数据量:{}", size);
				result = bpmnLogAnalysisDao.deleteBpmnLogAnalysisByIds(ids);
			}
		}
		return result;

	}

	@Override
	public List<PipddeplyAnalyDomain> listPiPdDeployAnalyDomainByPiIds(List<String> piIds) {
		// Starts empty so that a null or empty id list yields an empty list rather than null.
		List<PipddeplyAnalyDomain> list = new ArrayList<PipddeplyAnalyDomain>();
		List<String> piIds1;
		int count = 500;//批次大小
		if (piIds != null && !piIds.isEmpty()) {
			int size = piIds.size();
			if (size / count > 1) {
				int batchNo = size / count;
				for (int i = 0; i < batchNo; i++) {
					if (i != batchNo - 1) {
						piIds1 = piIds.subList(i * count, (i + 1) * count);
					} else {
						piIds1 = piIds.subList(i * count, size);
					}
					// Results are appended per slice, so the order follows slice order and, within
					// a slice, the order the DAO returns.
					list.addAll(bpmnLogAnalysisDao.listPiPdDeployAnalyDomainByPiIds(piIds1));
				}
			} else {
				list.addAll(bpmnLogAnalysisDao.listPiPdDeployAnalyDomainByPiIds(piIds));
			}
		}
		
		log.info("日志分析表pipddeployanaly---[R]数据---数据量:{}", list.size());
		return list;
	}

	@Override
	public List<TaskAnalysisDomain> listTaskAnalysisDomainByTaskIds(List<String> taskIds) {
		// Starts empty so that null or empty input returns an empty list; chunking matches
		// listPiPdDeployAnalyDomainByPiIds.
		List<TaskAnalysisDomain> list = new ArrayList<TaskAnalysisDomain>();
		List<String> taskIds1;
		int count = 500;//批次大小
		if (taskIds != null && !taskIds.isEmpty()) {
			int size = taskIds.size();
			if (size / count > 1) {
				int batchNo = size / count;
				for (int i = 0; i < batchNo; i++) {
					if (i != batchNo - 1) {
						taskIds1 = taskIds.subList(i * count, (i + 1) * count);
					} else {
						taskIds1 = taskIds.subList(i * count, size);
					}
					list.addAll(bpmnLogAnalysisDao.listTaskAnalysisDomainByTaskIds(taskIds1));
				}
			} else {
				list.addAll(bpmnLogAnalysisDao.listTaskAnalysisDomainByTaskIds(taskIds));
			}
		}
		log.info("日志分析表taskanaly---[R]数据---数据量:{}", list.size());
		return list;
	}
	
	@Override
	public List<BpmnLogIncrease> listBpmnLogIncreaseByActionType(int actionType) {
		// The DAO result is returned as is; only its size is logged together with the action type.
		List<BpmnLogIncrease> r = bpmnLogAnalysisDao.listBpmnLogIncreaseByActionType(actionType);
		log.info("日志增量表---[R]数据(actionType:{})---数据量:{}", actionType, r.size());
		return r;
	}

}
