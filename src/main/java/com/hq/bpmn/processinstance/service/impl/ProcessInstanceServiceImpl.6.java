package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.BatchTicketVariable;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService{

 
	@Autowired
	protected ProcessEngine processEngine;
	
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	@Override
	public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType,
			List<BatchTicketVariable> batchTicketVariables) {
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		List<BpmnTicket> bpmnTicketsList = new ArrayList<BpmnTicket>();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {
			pr.setSuccess(false);
			pr.setMessage("该流程类型无对应的流程定义");
			pr.setCode("BPM_0000");
			return pr;
		}
		// The second count separates a type with no definition (BPM_0000) from one the user cannot
		// start (BPM_0003).
		processDefinitionQuery.startableByUser(userId);
		if (processDefinitionQuery.count() > 0) {
			// An empty batch list still succeeds, with an empty result.
			for (BatchTicketVariable batchTicketVariable : batchTicketVariables) {
				String[] ticketsArray = batchTicketVariable.getTickets();
				List<TicketVariable> ticketVariables = batchTicketVariable.getTicketVariables();

				Map<String, Object> param = new HashMap<String, Object>();
				if (ticketVariables != null) {
					if (ticketVariables.size() != 0) {
						// The JSON round-trip rebuilds each entry as a TicketVariable. Entries
						// with a null or empty name are dropped, and a later duplicate name
						// overwrites an earlier one.
						JSONArray jsonArray = JSONArray.fromObject(ticketVariables);
						TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray,
								TicketVariable.class);
						List<TicketVariable> variableList = Arrays.asList(array);
						for (TicketVariable ticketVariable : variableList) {
							if (ticketVariable.getName() != null && !ticketVariable.getName().equals("")) {
								param.put(ticketVariable.getName(), ticketVariable.getValue());
							}
						}
					}
				}
				// While the list is still empty, the batch result replaces it instead of being
				// merged.
				if (bpmnTicketsList.size() == 0 || bpmnTicketsList == null) {
					bpmnTicketsList = this.batchStartBpmnProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray,
							processDefinitionQuery.singleResult().getId());
					continue;
				}
				
					List<BpmnTicket> bpmnTicketsListTemp = this.batchStartBpmnProcessInstanceWithNextTask(userId, bpmnType, param, ticketsArray,
							processDefinitionQuery.singleResult().getId());
							// union keeps equal tickets only as often as the larger of the two
							// counts, not the sum, and does not keep their order. The List cast
							// relies on the concrete type union returns.
							bpmnTicketsList = (List<BpmnTicket>) CollectionUtils.union(bpmnTicketsList, bpmnTicketsListTemp);
				

			}
			pr.setResult(bpmnTicketsList);
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
		} else {
			pr.setSuccess(false);
			pr.setMessage("该流程类型无启用流程版本");
			pr.setCode("BPM_0003");
		}
		return pr;
	}

}
