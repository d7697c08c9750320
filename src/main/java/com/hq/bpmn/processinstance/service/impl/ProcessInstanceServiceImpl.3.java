package com.hq.bpmn.processinstance.service.impl;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
    @Autowired
    BpmnSequenceExtendDao bpmnSequenceExtendDao;

    @Autowired
    BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    protected BpmnTableService bpmnTableService;

    @Autowired
    protected FreeBpmnService freeBpmnService;

    private void queryTaskTransition(List<BpmnProcess> bpmnProcessList, Task task, RuntimeService runtimeService,
                                                    ReadOnlyProcessDefinition processDefinitionEntity, TaskService taskService,String userId,String ticketId){
        List<BpmnProcess> bpmnProcessPvmList = new ArrayList<>();
        List<BpmnProcess> bpmnProcessPvmListDefault = new ArrayList<>();
        //获取扩展流程，判断审批类节点（接收任务，退回到指定任务）

        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        bpmnTaskExtend.setProcessDefinitionId(processDefinitionEntity.getId());
        bpmnTaskExtend.setTaskKey(task.getTaskDefinitionKey());
        // This may return null when the task has no extension. Every later use checks for that.
        bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);

        //根据扩展流程设置，获取审批类节点（接收任务，退回到指定任务）
        boolean isNeedReceived = queryReceiveAndReturnedTransition(bpmnProcessList,bpmnTaskExtend,userId,task,processDefinitionEntity,taskService);
        ExecutionQuery executionQuery=runtimeService.createExecutionQuery().executionId(task.getExecutionId());
        // The task's execution must exist. Otherwise findActivity is called with a null activity.
        Execution execution=(Execution) executionQuery.singleResult();

        PvmActivity pvmActivity=processDefinitionEntity.findActivity(execution.getActivityId());
        //查询所有用线条
        List<PvmTransition> pvmTransitionList=pvmActivity.getOutgoingTransitions();
        //条件判断
        boolean isValidateTransition = false;

        Map<String,String> param = new HashMap<>();
        param.put("processDefinitionId",processDefinitionEntity.getId());
        // Task type "4" is a countersign task: every outgoing line becomes a type 9 entry without
        // any condition check. A gateway after a countersign would leave it waiting.
        if(null!=bpmnTaskExtend && null!= bpmnTaskExtend.getTaskType() && bpmnTaskExtend.getTaskType().equals(String.valueOf(4)))  {//若当前任务为会签任务则不走下面的判断   直接进入
            //判断下一节点是否有网关   不能有网关  加入此判断有网关的情况下  会导致会签任务一直在等待    如果有网关  子执行流 会报错NullExecutionListener
            if(execution.getParentId() != null){
                List<PvmTransition> outTransitionsTemp = null;
                for(PvmTransition tr:pvmTransitionList){
                    PvmActivity ac = tr.getDestination();
                    if ("exclusiveGateway".equals(ac.getProperty("type"))) {
                        outTransitionsTemp=ac.getOutgoingTransitions();
                        pvmTransitionList = outTransitionsTemp;
                    }
                }
            }
            for(PvmTransition pvmTransition:pvmTransitionList){
                BpmnProcess bpmnProcess=new BpmnProcess();
                bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                bpmnProcess.setTaskId(task.getId());
                bpmnProcess.setId(pvmTransition.getId());
                bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));
                param.put("sequenceKey",pvmTransition.getId());
                param.put("processDefinitionId",processDefinitionEntity.getId());
                bpmnProcess.setType(9);
                bpmnProcessList.add(bpmnProcess);
            }
            appendExtendButton(bpmnProcessList,task,processDefinitionEntity.getKey(),bpmnTaskExtend);
        }else {
            //未设置接收任务时，按连线计算可走的路线
            if(!isNeedReceived){
                String conditionTextStr = "";
                List<PvmTransition> pvmTransitionListTemp=new ArrayList<>();
                for(PvmTransition pvmTransition:pvmTransitionList){
                    isValidateTransition = validateTransition(pvmTransition,userId);
                    if(!isValidateTransition) continue;
                    BpmnProcess bpmnProcess=new BpmnProcess();
                    bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                    bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                    bpmnProcess.setTaskId(task.getId());
                    bpmnProcess.setId(pvmTransition.getId());
                    bpmnProcess.setName(String.valueOf(pvmTransition.getProperty("name")));

                    param.put("sequenceKey",pvmTransition.getId());
                    param.put("processDefinitionId",processDefinitionEntity.getId());
                    List<BpmnSequenceExtend> bpmnSequenceExtendlist  = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(param);
                    if(bpmnSequenceExtendlist !=null && bpmnSequenceExtendlist.size()>0){
                        String sequenceSortNumber = bpmnSequenceExtendlist.get(0).getSequenceSortNumber();
                        if(StringUtils.isNotBlank(sequenceSortNumber)){
                            bpmnProcess.setOrderNo(sequenceSortNumber);
                        }
                    }
                    if (null != bpmnSequenceExtendlist && bpmnSequenceExtendlist.size() > 0 && String.valueOf(4).equals(bpmnSequenceExtendlist.get(0).getSequenceType()) ){
                        bpmnProcess.setType(4);
                    } else {
                        bpmnProcess.setType(2);
                        PvmActivity destination = pvmTransition.getDestination();
                        // End events are recognised by an id that starts with "end", not by their
                        // type.
                        if(destination.getId().startsWith("end")) {
                            bpmnProcess.setConnectionEndEvent(true);
                        } else if("userTask".equals(destination.getProperty("type"))) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("processDefinitionId", processDefinitionEntity.getId());
                            map.put("taskKey", destination.getId());
                            BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            if(selectTaskExtendByProDefIdAndTaskKey != null) {
                                bpmnProcess.setConnectionFreedomNode(selectTaskExtendByProDefIdAndTaskKey.isToBeFreedomNode());
                            }
                        }
                    }
                    // The entry is added before its condition is evaluated. A condition that fails
                    // to evaluate leaves the line in the list.
                    bpmnProcessList.add(bpmnProcess);
                    String conditionText=(String)pvmTransition.getProperty("conditionText");
                    // A fresh context for each line keeps variables put in for one condition out
                    // of the next.
                    ExpressionFactory factory = new ExpressionFactoryImpl();
                    SimpleContext context = new SimpleContext();
                    if(null != conditionText && !"".equals(conditionText)){
                        //排他网关需要自行维护流程变量
                        String piId = task.getProcessInstanceId();
                        Map<String, Object> variables = taskService.getVariables(task.getId());
                        variables.put("bpmnTransitionId", pvmTransition.getId());
                        // This regex splits only on lowercase " and " or " or " with single
                        // spaces, so parts joined by "&&" stay in one segment.
                        String[] b = conditionText.split(" and | or ");
                        for(int i = 0 ; i< b.length; i++){
                            //转换$DERP.A001_BAK5_ZT==00
                            if("".equals(b[i].trim())){continue;}
                            String express = b[i].trim();
                            if(express.indexOf("H___Q")>-1){
                                String[] expressArray = b[i].trim().split("H___Q");
                                String tablePart = null;
                                String fieldPart = null;
                                //EXP,判断是否业务主表，若是，则ticketId传参改写  若不是，则要去数据库查询
                                String whereCondition = ticketId;
                                String busField = null;
                                String busTableName = null;
                                // The number of pieces after splitting on H___Q picks the form.
                                // With 3 pieces, for example "${TH___QFH___Q==1}", this is table,
                                // field, rest, looked up by ticketId. With 4, a business variable
                                // comes first. With 5, a business table name comes before that.
                                if(expressArray.length==3){//主表字段
                                    tablePart = expressArray[0];
                                    fieldPart = expressArray[1];
                                }else if(expressArray.length==4){//用户自定义表字段
                                    tablePart = expressArray[1];
                                    fieldPart = expressArray[2];
                                    busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    // The business variable is tried in upper case and then in
                                    // lower case. If neither is present the segment is skipped,
                                    // but the whole condition is still evaluated below.
                                    Object object = variables.get(busField.toUpperCase());
                                    if(object==null){
                                        object = variables.get(busField.toLowerCase());
                                    }
                                    if(object==null){
                                        System.out.println("业务数据没有传入属性:"+busField+"对应的值,请检查业务系统传入工作流的参数！");
                                        continue;
                                    }
                                    whereCondition = object.toString();
                                }else if(expressArray.length==5){
                                    busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    tablePart = expressArray[2];
                                    fieldPart = expressArray[3];
                                    busField = expressArray[1];
                                    Object object = variables.get(busField.toUpperCase());
                                    if(object==null){
                                        object = variables.get(busField.toLowerCase());
                                    }
                                    if(object==null){
                                        System.out.println("业务数据没有传入业务表("+busTableName+")的属性:"+busField+"对应的值,请检查业务系统传入工作流的参数！");
                                        continue;
                                    }
                                    whereCondition = object.toString();
                                }
                                String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                String fieldName = fieldPart;
                                String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName,fieldName,whereCondition);
                                // This needs a non-null ticketId. When the business value equals
                                // the ticket id, the short key table H___Q field H___Q is used
                                // even for the 4 and 5 piece forms.
                                if(ticketId.equals(whereCondition)){
                                    variables.put(tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    // The looked-up value is also written to the process instance,
                                    // so later evaluations by the engine see the same key.
                                    if(piId!=null) runtimeService.setVariable(piId,tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }else if(expressArray.length==5){
                                    variables.put(busTableName+"H___Q"+busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    if(piId!=null) runtimeService.setVariable(piId,busTableName+"H___Q"+busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }else{
                                    variables.put(busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q", bpmnFiledValueByTicketId);
                                    if(piId!=null) runtimeService.setVariable(piId,busField+"H___Q"+tableName+"H___Q"+fieldName+"H___Q",bpmnFiledValueByTicketId);
                                }

                            }
                        }
                        // Each plain variable is registered under its own name and in lower and
                        // upper case, so conditions match regardless of case. Marker keys and
                        // bpmnTransitionId keep their exact name. Null values are not registered
                        // at all.
                        for (Iterator<String> iterator = variables.keySet().iterator(); iterator.hasNext();) {
                            String key = iterator.next();
                            Object obj = variables.get(key);
                            if(null != obj){
                                context.setVariable(key, factory.createValueExpression(obj,obj.getClass()));
                                if(!key.contains("H___Q") && !"bpmnTransitionId".equals(key)){
                                    if(!key.toLowerCase().equals(key)){
                                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj,obj.getClass()));
                                    }
                                    if(!key.toUpperCase().equals(key)){
                                        context.setVariable(key.toUpperCase(), factory.createValueExpression(obj,obj.getClass()));
                                    }
                                }
                            }
                        }
                        try {
                            ValueExpression e=factory.createValueExpression(context,conditionText, boolean.class);
                            //自行维护流程变量的处理方式  第一步我们必须判断该条线是否符合   如果不符合在进行拼接其他判断条件流程变量值
                            if(conditionText.indexOf("bpmnTransitionId") >0 && conditionText.indexOf(" and ") <0 && conditionText.indexOf(" or ") <0 ){
                                bpmnProcessPvmListDefault.add(bpmnProcess);
                            }
                            //任务已经过路  跳转后下一个任务的上一任务的下一条线路    正好符合此线路时 直接进行页面提示走其他线路   不需要计算流程变量值
                            if ((Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") < 0) {
                                conditionTextStr = conditionText.replace("${", "").replace("}", "");//PC做js函数判断展示的时候使用 给常规前台带回
                                bpmnProcessPvmList.add(bpmnProcess);
                            }
                            // Together with the next check, a false condition marks the line for
                            // removal. A condition that begins with bpmnTransitionId is never
                            // marked.
                            if(!(Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") > 0){
                                pvmTransitionListTemp.add(pvmTransition);
                            }
                            if(!(Boolean)e.getValue(context) && conditionText.indexOf("bpmnTransitionId") < 0){
                                pvmTransitionListTemp.add(pvmTransition);
                            }
                        } catch (Exception e) {
                            // An expression that cannot be evaluated keeps its entry as added
                            // above.
                            continue;
                        }
                    }
                }
                 List<BpmnProcess> bpmnProcessListTemp = new ArrayList<>();
                if(pvmTransitionListTemp.size() > 0){
                    for (int i = 0; i < pvmTransitionListTemp.size(); i++) {
                        for (int j = 0; j < bpmnProcessList.size(); j++) {
                            // Removal matches by line id across the whole result list, including
                            // entries added before this loop.
                            if(pvmTransitionListTemp.get(i).getId().equals(bpmnProcessList.get(j).getId())){
                                bpmnProcessListTemp.add(bpmnProcessList.get(j));
                            }
                        }
                    }
                    if(bpmnProcessListTemp.size() > 0){
                        bpmnProcessList.removeAll(bpmnProcessListTemp);
                    }

                }
                // If any plain condition held, all type 2 entries are removed first and then only
                // the lines that held are added back. Doing it the other way round would remove
                // them again.
                if(bpmnProcessPvmList.size()>0){
                    Iterator<BpmnProcess> iter = bpmnProcessList.iterator();
                    while (iter.hasNext()) {
                        BpmnProcess bpmnProcess  = iter.next();
                        if(bpmnProcess.getType() == 2){
                            iter.remove();
                        }
                    }
                    for (BpmnProcess pvmTransition : bpmnProcessPvmList) {
                        bpmnProcessList.add(pvmTransition);
                    }
                    if(bpmnProcessPvmListDefault.size() > 0){
                        for (BpmnProcess pvmTransition : bpmnProcessPvmListDefault) {
                            if(!"".equals(conditionTextStr)){
                                pvmTransition.setJsFunction(conditionTextStr);
                            }
                            bpmnProcessList.add(pvmTransition);
                        }
                    }
                }
                // Order numbers are compared as strings, so "10" sorts before "2". A missing or
                // "null" order number is set to "0" on the entry itself.
                Collections.sort(bpmnProcessList, new Comparator<BpmnProcess>() {
                    @Override
                    public int compare(BpmnProcess arg0, BpmnProcess arg1) {  //升序
                        if(arg0.getOrderNo() == null || "null".equals(arg0.getOrderNo())){
                            arg0.setOrderNo("0");
                        }
                        if(arg1.getOrderNo() == null || "null".equals(arg1.getOrderNo())){
                            arg1.setOrderNo("0");
                        }
                        return arg0.getOrderNo().compareTo(arg1.getOrderNo());
                    }
                });

                //是否会签人 判断
                Map<String, Object> param1 = new HashMap<>();
                param1.put("taskId",task.getId());
                param1.put("assignee",userId);
                //获取会签标识  没有人员处理权限一说 真实存在待办人员查询下一页  会签会拿到多条数据 需要取第一条去下一页查询
                List<BpmnCountersign> list = freeBpmnService.selectWaitingInnerCountersignByUid(param1);
                // If the user has a waiting inner countersign on this task, all line buttons are
                // replaced by countersign buttons. Only the first countersign found is used.
                if(list.size() > 0){
                    bpmnProcessList.clear();
                    BpmnCountersign bpmnCountersign = list.get(0);
                    param1.put("pId",bpmnCountersign.getId());
                    //获取该会签下待处理的子会签
                    List<BpmnCountersign> listSub = freeBpmnService.selectWaitingInnerCountersignByPid(param1);
                    BpmnProcess overBpmnProcess = new BpmnProcess();
                    overBpmnProcess.setId(bpmnCountersign.getId());
                    overBpmnProcess.setName("结束会签");
                    overBpmnProcess.setId("over_innerCountersign");
                    // The id is a fixed button id, so the countersign id travels in keyId.
                    overBpmnProcess.setKeyId(bpmnCountersign.getId());
                    overBpmnProcess.setType(5);
                    overBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    overBpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
                    overBpmnProcess.setTaskId(task.getId());
                    bpmnProcessList.add(overBpmnProcess);
                    //判断是否有转办的配置按钮信息
                    if(bpmnTaskExtend != null && bpmnTaskExtend.getCustomButton() != null && bpmnTaskExtend.getCustomButton().contains("hqbpmn_innerTranform")){
                        BpmnProcess transitionBpmnProcess = new BpmnProcess();
                        transitionBpmnProcess.setId("hqbpmn_innerTranform");
                        transitionBpmnProcess.setKeyId(bpmnCountersign.getId());
                        transitionBpmnProcess.setName("转办");
                        transitionBpmnProcess.setType(5);
                        transitionBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                        transitionBpmnProcess.setProcessDefinitionKey(task.getTaskDefinitionKey());
                        transitionBpmnProcess.setTaskId(task.getId());
                        bpmnProcessList.add(transitionBpmnProcess);
                    }
                    BpmnProcess customBpmnProcess = new BpmnProcess();
                    customBpmnProcess.setKeyId(bpmnCountersign.getId());
                    // Pending sub countersigns show the countersign status button. Otherwise the
                    // button starts a new inner countersign.
                    if(listSub.size() > 0){
                        customBpmnProcess.setId("hqbpmn_innerCountersign_info");
                        customBpmnProcess.setName("会签情况");
                    }else{
                        customBpmnProcess.setId("hqbpmn_innerCountersign");
                        customBpmnProcess.setName("内部会签");
                    }
                    customBpmnProcess.setType(5);
                    customBpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    customBpmnProcess.setProcessDefinitionKey(task.getProcessDefinitionId());
                    customBpmnProcess.setTaskId(task.getId());
                    bpmnProcessList.add(customBpmnProcess);
                }else{
                    appendExtendButton(bpmnProcessList,task,processDefinitionEntity.getKey(),bpmnTaskExtend);
                }
            }
        }
    }
}
