package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;


	/**
	 * 批量发布工单流程
	 *
	 * @return 包含目标节点信息列表的处理结果
	 */
	private ProcessResult<List<BpmnTicket>> batchStartProcessInstanceWithNextTask(String userId, String bpmnType,
			String variable, String[] ticketsArray, String processDefinitionId) {
		// Per-step timings in milliseconds, summed across all tickets and printed at the end.
		long liuchengshilifuzhifaqiren=0L;
		long faqiliuchengshili=0L;
		long chaxunxunijiediandaibanrenwu=0L;
		long xunijiediandaibanrenwutianjiachuliren=0L;
		long xunijiediandaibanrenwutianjiaLocalbianliang=0L;
		long wanchengxunijiediandaibanrenwu=0L;
		long chaxundiyigerenwujiediandaibanrenwu=0L;
		long chadanchuxiandiyigerenwujiedianchuliren=0L;
		long diyigerenwujiediandaibantianjiahouxuanren=0L;
		long chafanhuimubiaojiedianxinxi=0L;
		List<BpmnTicket> bpmnTicketList = new ArrayList<BpmnTicket>();// 存放返回的目标节点信息
		ProcessResult<List<BpmnTicket>> pr = new ProcessResult<List<BpmnTicket>>();// 返回结果

		RuntimeService runtimeService = processEngine.getRuntimeService();

		IdentityService identityService = processEngine.getIdentityService();
		// 根据流程定义获取第一个任务节点，并获取第一个任务结点的出去流向
		ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
		// Only transitions leaving "startevent_userTask" are read. Their destinations are the
		// first real task nodes, and the extension list keeps their order.
		ActivityImpl findActivity = pde.findActivity("startevent_userTask");
		List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
		List<BpmnTaskExtend> bpmnTaskExtendsList=new ArrayList<BpmnTaskExtend>();// 定义数组存放任务节点有关的扩展信息
		for (PvmTransition outgoingTransition : outgoingTransitions) {
			PvmActivity destination = outgoingTransition.getDestination();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("processDefinitionId", processDefinitionId);
			map.put("taskKey", destination.getId());
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
			bpmnTaskExtendsList.add(bpmnTaskExtend);
		}

		Map<String, Object> param = new HashMap<String, Object>(); // 流程变量信息
		queryBpmnParam(variable, param);
		List<String> piIdsList=new ArrayList<String>(); // 存放一批流程实例id
		List<List<String>> piIdsMultiList=new ArrayList<List<String>>();// 存放多批次流程实例id，每批最多1000个
		for (String ticketId : ticketsArray) {
			// 设置流程实例发起人
			long ssa=System.currentTimeMillis();
			// Activiti records the authenticated user as the starter of the next instance started
			// on this thread, so it is set before every start.
			identityService.setAuthenticatedUserId(userId);
			long esa=System.currentTimeMillis();
			liuchengshilifuzhifaqiren=liuchengshilifuzhifaqiren+(esa-ssa);

			// 启动流程实例
			long spi=System.currentTimeMillis();
			// The ticket id becomes the business key. The same variable map is used again for the
			// virtual tasks' locals and completion.
			ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId,
					param);
			
			long epi=System.currentTimeMillis();
			faqiliuchengshili=faqiliuchengshili+(epi-spi);

			piIdsList.add(processInstance.getId());
			// A batch closes when it reaches 1000 ids or when the current ticket id equals the
			// last array element, so every id lands in some batch. A repeated id equal to the last
			// one closes a batch early, giving a shorter batch.
			if (piIdsList.size()==1000||ticketId.equals(ticketsArray[ticketsArray.length-1])) {
				piIdsMultiList.add(piIdsList);
				piIdsList=new ArrayList<String>();
			}
		}
		List<Map<String,Object>> tempTaskInfoList=new ArrayList<Map<String,Object>>();// 查询到的任务节点信息为多张表中的部分数据，此处定义临时变量进行存放
		for (List<String> piIdList : piIdsMultiList) {
			// 查询新增实例在虚拟节点上的待办任务
			long s=System.currentTimeMillis();
			// Runs once per batch of at most 1000 instance ids, before any virtual task is
			// completed, so it returns the tasks on the virtual node.
			List<Map<String, Object>> ruTaskInfos = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
			long e=System.currentTimeMillis();
			chaxunxunijiediandaibanrenwu=chaxunxunijiediandaibanrenwu+(e-s);
			tempTaskInfoList.addAll(ruTaskInfos);
		}
		// 由于我们启动流程后还需要跳转一级，跳转时添加处理人和流程变量，因此还需要查询虚拟节点上的待办任务
		TaskService taskService = processEngine.getTaskService();
		// Assignee and local variables must be set before complete, because completing ends the
		// virtual task and moves the instance to the first real task node.
		for (Map<String, Object> map : tempTaskInfoList) {
			// 设置从虚拟节点启动后的用户
			String taskId=map.get("TASKID").toString();

			long sa=System.currentTimeMillis();
			taskService.setAssignee(taskId, userId);

			long ea=System.currentTimeMillis();
			xunijiediandaibanrenwutianjiachuliren=xunijiediandaibanrenwutianjiachuliren+(ea-sa);

			// 给虚拟任务节点设置作用域内的流程变量
			long sv=System.currentTimeMillis();
			// The same variables as at start, stored locally on the virtual task and then passed
			// again on completion.
			taskService.setVariablesLocal(taskId, param);

			long ev=System.currentTimeMillis();
			xunijiediandaibanrenwutianjiaLocalbianliang=xunijiediandaibanrenwutianjiaLocalbianliang+(ev-sv);

			// 跳转到第一个真实任务节点
			long sc=System.currentTimeMillis();
			taskService.complete(taskId, param);

			long ec=System.currentTimeMillis();
			wanchengxunijiediandaibanrenwu=wanchengxunijiediandaibanrenwu+(ec-sc);
		}
		
		// 根据流程实例id查询第一个任务节点的待办任务
		List<Map<String,Object>> currentTaskInfosList=new ArrayList<Map<String,Object>>(); // 存放配置的第一个任务节点的待办信息
		// Same query as above, but it runs after the virtual tasks were completed, so it now
		// returns the tasks waiting at the first real task nodes.
		for (List<String> piIdList : piIdsMultiList) {
			long s=System.currentTimeMillis();
			List<Map<String, Object>> ruTaskInfosList = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
			long e=System.currentTimeMillis();
			chaxundiyigerenwujiediandaibanrenwu=chaxundiyigerenwujiediandaibanrenwu+(e-s);
			currentTaskInfosList.addAll(ruTaskInfosList);
		}
		// With exactly one outgoing branch, all new tasks sit on the same node and share one
		// handler list.
		if (bpmnTaskExtendsList.size()==1) {
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendsList.get(0);
			List<String> userList = new ArrayList<String>();
			List<String> tempPiId = new ArrayList<String>(); //用此集合是因为虽然返回的是集合但是只包含了一个pid和ticketid
			// The handlers are resolved once, from the first instance of the first batch. With an
			// empty ticket array there is no batch, and this get throws IndexOutOfBoundsException.
			tempPiId.add(piIdsMultiList.get(0).get(0));

			long s=System.currentTimeMillis();
			List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao
					.batchQueryTicketInfosByPiIds(tempPiId);
			Map<String, Object> map = ticketInfosSingle.get(0);
			String piId = map.get("PIID").toString();
			String ticketId = map.get("TICKETID").toString();
			// The taskId passed on is taken from the virtual-node task list gathered before
			// completion.
			for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
				String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
				if (piId.equals(piIdFromTicketInfo)) {
					String taskId = currentTaskInfo.get("TASKID").toString();
					userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), piId, taskId, ticketId, bpmnTaskExtend.getTaskKey(),userId);
					break;
				}
			}
			long e=System.currentTimeMillis();
			chadanchuxiandiyigerenwujiedianchuliren=chadanchuxiandiyigerenwujiedianchuliren+(e-s);

			
			// 发布时若出现待办任务有多个，则需要添加所有相同的处理人
			List<String> currentTaskIdsList=new ArrayList<String>();
			for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
				String taskIdString = currentTaskInfo.get("TASKID").toString();
				currentTaskIdsList.add(taskIdString);
			}
			long sct=System.currentTimeMillis();
			addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			long ect=System.currentTimeMillis();
			diyigerenwujiediandaibantianjiahouxuanren=diyigerenwujiediandaibantianjiahouxuanren+(ect-sct);
			
			// 查询流程实例在第一个节点处的信息
			PvmTransition pvmTransition = outgoingTransitions.get(0);
			PvmActivity destination = pvmTransition.getDestination();

			// One ticket per instance, each reporting the single destination node as its state.
			for (List<String> piIdsListSingle : piIdsMultiList) {
				
				long sq=System.currentTimeMillis();

				List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
				
				long eq=System.currentTimeMillis();
				chafanhuimubiaojiedianxinxi=chafanhuimubiaojiedianxinxi+(eq-sq);

				for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
					String ticketIdString=map2.get("TICKETID").toString();
					String piIdString=map2.get("PIID").toString();

					BpmnTicket bpmnTicket = new BpmnTicket();
					// documentation is optional, but name is required, since toString on a missing
					// name throws.
					if (destination.getProperty("documentation")!=null) {
						bpmnTicket.setDescription(destination.getProperty("documentation").toString());// 工单描述
					}
					bpmnTicket.setProcInstId(piIdString); // 流程实例Id
					bpmnTicket.setBpmnType(bpmnType);// 流程类型
					bpmnTicket.setStateKey(bpmnTaskExtend.getTaskKey()); // 状态键值
					bpmnTicket.setState(destination.getProperty("name").toString());// 状态名称
					bpmnTicket.setTicketId(ticketIdString);
					
					bpmnTicketList.add(bpmnTicket);
				}
			}
		} else {
			List<List<List<Map<String,Object>> >> taskContainerList = new ArrayList<List<List<Map<String,Object>> >>();// 存放不同的待办节点信息容器，三维数组
			List<List<Map<String,Object>> > currentTasksDifferentList=new ArrayList<List<Map<String,Object>> >(); //存放不同的待办节点对应的信息容器
			for (final BpmnTaskExtend bpmnTaskExtend : bpmnTaskExtendsList) {
				final String taskKey = bpmnTaskExtend.getTaskKey();
				   List<Map<String,Object> > currentTaskList = (List)CollectionUtils.select(currentTaskInfosList, new Predicate
						   () {
				           public boolean evaluate(Object element) {    
				               Map<String,Object> map=(Map<String,Object>)element;
				                  return taskKey.equals(map.get("NODEID"));
				               }  
				           });  
				   if (currentTaskList.size()>1000) {
					   setMapCollectionCapacity(1000, currentTaskList, currentTasksDifferentList);
					   taskContainerList.add(currentTasksDifferentList);
				} else if(!(currentTaskList.size()==0||currentTaskList==null)&&currentTaskList.size()<=1000){
					   currentTasksDifferentList.add(0,currentTaskList);
					   taskContainerList.add(0,currentTasksDifferentList);
				}
			}
			List<String> tempPiIdList=new ArrayList<String>(); //根据不同节点的第一个piId获取的票据信息，再根据不同票据信息处理人的配置情况获取处理人列表
			for (List<List<Map<String, Object>>> list2 : taskContainerList) {
				// The first task of each group stands for the whole node when handlers are
				// resolved.
				String piIdTemp=list2.get(0).get(0).get("PIID").toString();
				tempPiIdList.add(piIdTemp);
			}
			List<Map<String, Object>> ticketsInfos=bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiIdList);
			Map<String, List<String>> userListMap=new HashMap<String, List<String>>();
			for (Map<String, Object> map : ticketsInfos) {
				String piId=map.get("PIID").toString();
				String ticketId=map.get("TICKETID").toString();
				// Stays empty when no group holds this instance; then no extension matches and the
				// node gets no handlers.
				String taskId = "";
				String nodeId = "";
				for (List<List<Map<String, Object>>> list2 : taskContainerList) {
					String piIdOfGroup=list2.get(0).get(0).get("PIID").toString();
					if(piIdOfGroup.equals(piId)){
						taskId=list2.get(0).get(0).get("TASKID").toString();
						nodeId=list2.get(0).get(0).get("NODEID").toString();
						break;
					}
				}
			    
				for (BpmnTaskExtend bpmnTaskExtend : bpmnTaskExtendsList) {
					if (nodeId.equals(bpmnTaskExtend.getTaskKey())) {
					    List<String> userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),
							bpmnTaskExtend.getProcessorExpression(), piId, taskId, ticketId, bpmnTaskExtend.getTaskKey(),userId);
						// Holds one handler list per node id; a later match for the same node
						// replaces the earlier one.
						userListMap.put(nodeId, userList);
					}
				}
			}
			
			
			for (String key : userListMap.keySet()) {
				List<String> userList = userListMap.get(key);
				List<String> currentTaskIdsList=new ArrayList<String>(); //在确定处理人后，要按照不同的待办节点划分，从而追加候选人到同一任务待办节点下的不同任务中
				// Collects every task on this node across all groups, so the candidates reach all
				// instances waiting there.
				for (List<List<Map<String, Object>>> taskGroup : taskContainerList) {
					for (List<Map<String, Object>> list2 : taskGroup) {
						for (Map<String, Object> map : list2) {
							if (map.get("NODEID").equals(key)) {
								String taskIdString = map.get("TASKID").toString();
								currentTaskIdsList.add(taskIdString);
							}
						}
					}
				}
			List<Map<String,Object>> ticketInfosAll=new ArrayList<Map<String,Object>>();
				// Ticket info for all batches is fetched again for each node key.
				for(List<String> piIdSingleList:piIdsMultiList){
                    List<Map<String, Object>> ticketInfosAllTemp = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdSingleList);
                    ticketInfosAll.addAll(ticketInfosAllTemp);
                }
				
				for (List<List<Map<String, Object>>> taskDifferentBatch : taskContainerList) {
					for (List<Map<String, Object>> list2 : taskDifferentBatch) {
						for (Map<String, Object> map : list2) {
							String piIdString=map.get("PIID").toString();
							final String taskKey=map.get("NODEID").toString();
							List<Map<String,Object> > currentTicketInfoList = (List)CollectionUtils.select(ticketInfosAll, new Predicate
									   () {
							           public boolean evaluate(Object element) {    
							               Map<String,Object> map=(Map<String,Object>)element;
							                  // Matches only when the DAO returns PIID as a
							                  // String, because String.equals is false for any
							                  // other type.
							                  return piIdString.equals(map.get("PIID"));
							               }  
							           }); 
							for (Map<String, Object> map2 : currentTicketInfoList) {
								for (PvmTransition pvmTransition : outgoingTransitions) {
									String ticket=map2.get("TICKETID").toString();
									String piId=map2.get("PIID").toString();
									PvmActivity destination=pvmTransition.getDestination();
									// A ticket is built only for the transition leading to this
									// task's node.
									if (destination.getId().equals(taskKey)) {
										BpmnTicket bpmnTicket=new BpmnTicket();
										
										if(destination.getProperty("documentation")!=null){
											bpmnTicket.setDescription(destination.getProperty("documentation").toString());// 工单描述
										}
										bpmnTicket.setProcInstId(piId); // 流程实例Id
										bpmnTicket.setBpmnType(bpmnType);// 流程类型
										bpmnTicket.setStateKey(taskKey); // 状态键值
										bpmnTicket.setState(destination.getProperty("name").toString());// 状态名称
										bpmnTicket.setTicketId(ticket);
										bpmnTicketList.add(bpmnTicket);
									}
								}
							}
						}
					}
				}
				addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
			}
		}

		// The timing summary goes to standard output.
		System.out.println("========================================================================");
		System.out.println("设置流程实例发起人，耗时： " + liuchengshilifuzhifaqiren + " 毫秒！");
		System.out.println("发起流程实例，耗时： " + faqiliuchengshili + " 毫秒！");
		System.out.println("查询虚拟节点上的待办任务，耗时： " + chaxunxunijiediandaibanrenwu + " 毫秒！");
		System.out.println("虚拟节点待办任务设置处理人，耗时： " + xunijiediandaibanrenwutianjiachuliren + " 毫秒！");
		System.out.println("添加虚拟节点待办任务作用域内的流程变量，耗时： " + xunijiediandaibanrenwutianjiaLocalbianliang + " 毫秒！");
		System.out.println("完成虚拟节点待办任务，耗时： " + wanchengxunijiediandaibanrenwu + " 毫秒！");
		System.out.println("查询第一个任务节点待办任务，耗时： " + chaxundiyigerenwujiediandaibanrenwu + " 毫秒！");
		System.out.println("查询第一个任务节点配置处理人信息，耗时： " + chadanchuxiandiyigerenwujiedianchuliren + " 毫秒！");
		System.out.println("第一个任务节点待办设置候选人信息，耗时： " + diyigerenwujiediandaibantianjiahouxuanren + " 毫秒！");
		System.out.println("查询返回的目标节点信息，耗时： " + chafanhuimubiaojiedianxinxi + " 毫秒！");
		System.out.println("========================================================================");
		System.out.println("");
		pr.setResult(bpmnTicketList);
		pr.setMessage("流程实例发布成功");
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * 流程上配置的角色和用户具体是否有相同的角色和用户不做判断，只是进行添加
	 */
	private void addCandidateUserToCurrentTaks(List<String> userList, List<String> currentTaskIdsList) {
		// For example, 3 users and 1500 tasks give 4500 > 2000, so tasks go in batches of 2000 / 3
		// = 666: that is 666, 666 and 168.
		int constantScope = 2000; // 单次插入的任务数与用户数乘积上限
		// A null or empty handler list inserts nothing.
		if (userList != null && userList.size() > 0) {
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();
			Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>(); // 存放taskIds和userIds数组的字典
			// Keeps tasks × users at or below 2000 per insert; above that, the task ids are split
			// into batches.
			if (currentTaskIdsListSize * userListSize > constantScope) {
				List<List<String>> targetList = new ArrayList<List<String>>();
				// 每批任务数，保证至少为1
				int section = Math.max(1, constantScope / userListSize);
				setCollectionCapacity(section, currentTaskIdsList, targetList);
				for (List<String> taskIdBatch : targetList) {
					// A fresh map per batch, so each insert gets its own task id list.
					taskIdsMap = new HashMap<String, List<String>>();
					taskIdsMap.put("taskIds", taskIdBatch);
					taskIdsMap.put("userIds", userList);
					bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
				}
			} else {
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("userIds", userList);
				bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
			}
		}
	}

	/**
	 * 将集合按指定大小分批放入目标集合
	 */
	private void setCollectionCapacity(int size, List<String> sourceCollection, List<List<String>> targetCollection) {
		// This is ceiling division: 1500 ids in sections of 666 give 3 batches. size must be
		// positive, or this throws ArithmeticException.
		int resultNo = sourceCollection.size() % size == 0 ? sourceCollection.size() / size
				: sourceCollection.size() / size + 1;
		if (resultNo == 1) {
			// A single batch is the source list itself, not a copy.
			targetCollection.add(sourceCollection);
		} else {
			for (int i = 0; i < resultNo; i++) {
				List<String> collectionTemp = new ArrayList<String>();
				for (int j = i * size; j < (i + 1) * size; j++) {
					collectionTemp.add(sourceCollection.get(j));
					// Ends the last batch when the source runs out, so the final batch may hold
					// fewer than size ids.
					if (j == sourceCollection.size() - 1) {
						break;
					}
				}
				targetCollection.add(collectionTemp);
			}
		}
	}
}
