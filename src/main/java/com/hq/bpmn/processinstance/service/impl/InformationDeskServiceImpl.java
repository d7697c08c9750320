package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

    Logger logger = Logger.getLogger(InformationDeskServiceImpl.class);

    @Autowired
    protected ProcessEngine processEngine;
    
    @Autowired
    protected BpmnTaskExtendDao bpmnTaskExtendDao;
    
    @Autowired
    protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
    
    @Autowired
    protected BpmnCustomButtonDao bpmnCustomButtonDao;
    
    /**
     * The qualifier picks the ProcessInstanceService bean by name, so renaming that bean breaks
     * injection here.
     */
    @Autowired
    @Qualifier("processInstanceServiceImpl")
    private ProcessInstanceService processInstanceService;
    
    @Autowired
    private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
    
    @Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;
    
    /**
     * The CandidateUsersService bean is likewise picked by name.
     */
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    protected CandidateUsersService candidateUsersService;
    
    @Autowired
    private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
    
    @Autowired
    protected BpmnTableService bpmnTableService;
    
    @Autowired
   	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
    
    @Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
   	
   	@Autowired
	protected BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
   	
   	@Autowired
	protected BpmnActRuExecutionDao bpmnActRuExecutionDao;

    public void setBpmnTableService(BpmnTableService bpmnTableService) {
        this.bpmnTableService = bpmnTableService;
    }

    public BpmnSequenceIdentityLinkDao getBpmnSequenceIdentityLinkDao() {
        return bpmnSequenceIdentityLinkDao;
    }

    public void setBpmnSequenceIdentityLinkDao(BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao) {
        this.bpmnSequenceIdentityLinkDao = bpmnSequenceIdentityLinkDao;
    }

    public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
        this.bpmnTemplateDefDao = bpmnTemplateDefDao;
    }

    public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
        this.candidateUsersService = candidateUsersService;
    }

    public void setBpmnInfomationDeskServiceDao(BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao) {
        this.bpmnInfomationDeskServiceDao = bpmnInfomationDeskServiceDao;
    }
    
    public void setBpmnCustomButtonDao(
            BpmnCustomButtonDao bpmnCustomButtonDao) {
        this.bpmnCustomButtonDao = bpmnCustomButtonDao;
    }

    public void setBpmnSequenceExtendDao(BpmnSequenceExtendDao bpmnSequenceExtendDao) {
        this.bpmnSequenceExtendDao = bpmnSequenceExtendDao;
    }

    public void setProcessInstanceService(ProcessInstanceService processInstanceService) {
        this.processInstanceService = processInstanceService;
    }

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
        this.bpmnTaskExtendDao = bpmnTaskExtendDao;
    }

    public void setBpmnActRuIdentityLinkDao(
			BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao) {
		this.bpmnActRuIdentityLinkDao = bpmnActRuIdentityLinkDao;
	}

	public void setBpmnActHiProcinstDao(BpmnActHiProcinstDao bpmnActHiProcinstDao) {
		this.bpmnActHiProcinstDao = bpmnActHiProcinstDao;
	}

	public void setBpmnActIdentityLinkEntityDao(
			BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao) {
		this.bpmnActIdentityLinkEntityDao = bpmnActIdentityLinkEntityDao;
	}

	public void setBpmnActRuExecutionDao(
			BpmnActRuExecutionDao bpmnActRuExecutionDao) {
		this.bpmnActRuExecutionDao = bpmnActRuExecutionDao;
	}

	/**
	 * Completes several tickets at once, all with the same variables parsed from the JSON array in
	 * getVariable(), and passes false as the last flag of the five-argument overload.
	 */
	@Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(
            BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
        List<TicketVariable> batchTicketVariables = null;
        // A null, empty or literal "null" variable string is skipped, so every ticket below is
        // mapped to a null variable list rather than an empty one.
        if (bpmnExecutionInfo.getVariable() != null&&bpmnExecutionInfo.getVariable().length()>0&&!bpmnExecutionInfo.getVariable().equals("null")) {
            JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
            TicketVariable[] array = (TicketVariable[]) (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            // Arrays.asList returns a fixed-size list backed by the array, and this one list
            // instance is shared by every ticket in the map.
            batchTicketVariables = Arrays.asList(array);
        }
        // 将List<TicketVariable>转换为Map<String, List<TicketVariable>>
        Map<String, List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
        // The ticket ids are comma-separated, e.g. "T1,T2,T1" gives the two keys T1 and T2, since
        // a repeated id overwrites its own entry.
        for (String tiecket : bpmnExecutionInfo.getTicketId().split(",")) {
            ticketVariableMap.put(tiecket, batchTicketVariables);
        }
        ProcessResult<List<BpmnBatchCompleteResult>> pr = batchCompleteBpmnTask(bpmnExecutionInfo.getUserId(),
                bpmnExecutionInfo.getBpmnType(), ticketVariableMap, bpmnBatchTransition, false);
        return pr;
    }

    /**
     * Unlike the single-string variant, each group of tickets carries its own variables, and true
     * is passed as the last flag of the five-argument overload.
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
            String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables, String bpmnBatchTransition) {
        // 将List<BatchTicketVariable>转换为Map<String, List<TicketVariable>>
        Map<String, List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
        // If a ticket appears in more than one group, the group that comes later in the list wins,
        // because its put replaces the earlier variables.
        for (BatchTicketVariable batchTicketVariable : batchTicketVariables) {
            for (String tiecket : batchTicketVariable.getTickets()) {
                ticketVariableMap.put(tiecket, batchTicketVariable.getTicketVariables());
            }
        }
        ProcessResult<List<BpmnBatchCompleteResult>> pr = batchCompleteBpmnTask(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
        return pr;
    }

}
