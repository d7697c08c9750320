/*
 * SOAP endpoint on the server that clients call to fetch templates and to push template and log
 * data. Each operation looks up its DAO or service by bean name from the Spring context in
 * WfBeanFactory. The two log-sync calls replace the stored rows for one appId with the incoming
 * list. timingSynLog passes its update and insert lists on to the log-sync service.
 */
package com.hq.bpmn.webservice.servicews.impl;

import com.hq.bpmn.bpmnanalysis.bean.PiAndTaskListDomain;
import com.hq.bpmn.bpmnanalysis.bean.PipddeplyAnalyDomain;
import com.hq.bpmn.bpmnanalysis.bean.TaskAnalysisDomain;
import com.hq.bpmn.bpmnanalysis.dao.SynBpmnLogDataDao;
import com.hq.bpmn.bpmnanalysis.service.ISynBpmnLogDataService;
import com.hq.bpmn.bpmnanalysis.service.impl.SynBpmnLogDataServiceImpl;
import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.webservice.servicews.IBpmnCommonServiceWs;

import java.util.List;

import javax.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

@WebService(endpointInterface = "com.hq.bpmn.webservice.servicews.IBpmnCommonServiceWs",
			serviceName="webservice/common/service/bpmn")
public class BpmnCommonServiceWs implements IBpmnCommonServiceWs {
	
	private static final Logger logger = LoggerFactory.getLogger(BpmnCommonServiceWs.class);

	@Override
	public List<BpmnTemplateDef> initBpmnTemplateDef(String appId) {

		ApplicationContext context = WfBeanFactory.getContext();
		BpmnTemplateDefDao tempDao = (BpmnTemplateDefDao) context.getBean("bpmnTemplateDefDao");
		// Returns the DAO's list for appId unchanged.
		return tempDao.selectTemplateDefAllByAppId(appId);
	}

	@Override
	public String userId(String userId) {
		System.out.println(userId);
		return null;
	}

	@Override
	public boolean synChroData(List<BpmnTemplateDef> listSynToBpmnSystem) {
		if(logger.isDebugEnabled()) {
			for(BpmnTemplateDef b : listSynToBpmnSystem) {
				logger.debug("更新的模板ID <===> {}  appId为<------> {}",b.getId(),b.getAppId() );
			}
		}
		ApplicationContext context = WfBeanFactory.getContext();
		BpmnTemplateDefDao tempDao = (BpmnTemplateDefDao) context.getBean("bpmnTemplateDefDao");
		// The list must be non-null because it is iterated directly. Definitions are updated one
		// by one in list order, and true is returned once the loop ends without checking any DAO
		// result.
		for(BpmnTemplateDef b : listSynToBpmnSystem) {
			tempDao.updateBpmnTempDef(b);
		}
		return true;
	}

	@Override
	public boolean synLogData(List<PipddeplyAnalyDomain> listSynLogData) {
		ApplicationContext context = WfBeanFactory.getContext();
		SynBpmnLogDataDao synDataDao = (SynBpmnLogDataDao) context.getBean("synBpmnLogDataDao");
		// A null or empty list skips both the delete and the inserts, and true is still returned.
		if(listSynLogData!=null && listSynLogData.size()>0){
			// The first record's appId decides which stored rows are deleted, so all records are
			// expected to share it. For example, three records for app A delete A's rows and then
			// insert those three.
			String appId = listSynLogData.get(0).getAppId();
			synDataDao.deleteLogData(appId);
			for (PipddeplyAnalyDomain pd : listSynLogData) {
				synDataDao.insertProcInsLogeData(pd);
			}
		}

		return true;
	}

	@Override
	public boolean synLogTaskData(List<TaskAnalysisDomain> listSynTaskLogData) {
		if(logger.isDebugEnabled() && listSynTaskLogData!=null) {
			for(TaskAnalysisDomain domain : listSynTaskLogData) {
			}
		}
		ApplicationContext context = WfBeanFactory.getContext();
		SynBpmnLogDataDao synDataDao = (SynBpmnLogDataDao) context.getBean("synBpmnLogDataDao");
		if(listSynTaskLogData!=null && listSynTaskLogData.size()>0){
			// Same replace pattern for task rows: the first element's appId selects the rows that
			// deleteTaskLogData removes, then each record is inserted.
			String appId = listSynTaskLogData.get(0).getAppId();
			synDataDao.deleteTaskLogData(appId);
			for (TaskAnalysisDomain td : listSynTaskLogData) {
				synDataDao.insertTaskLogData(td);
			}
		}
		return true;
	}

	@Override
	public boolean timingSynLog(PiAndTaskListDomain piAndTaskList) {
		// With debug on, all four lists must be non-null, because size() is called on each.
		if(logger.isDebugEnabled()) {
			logger.debug("更新流程实例数量 <===> {}  ",piAndTaskList.getUpdatePiData().size() );
			logger.debug("更新任务数量 <===> {}  ",piAndTaskList.getUpdateTaskData().size() );
			logger.debug("添加流程实例数量 <===> {}  ",piAndTaskList.getInsertPiData().size() );
			logger.debug("添加任务数量 <===> {}  ",piAndTaskList.getInsertTaskData().size() );
		}
		
		ApplicationContext context = WfBeanFactory.getContext();
		// The bean is cast to the implementation class, so the bean under this name must be a
		// SynBpmnLogDataServiceImpl.
		ISynBpmnLogDataService synDataService = (SynBpmnLogDataServiceImpl) context.getBean("synBpmnLogDataServiceImpl");
		synDataService.synLogData(piAndTaskList);
		
		return true;
	}

}
