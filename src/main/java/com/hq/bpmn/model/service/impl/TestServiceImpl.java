/*
 * Activiti execution listener that evaluates an injected expression against the current execution.
 * It logs that value together with the number of process variables visible to the execution.
 */
package com.hq.bpmn.model.service.impl;

import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.unify.service.impl.UnifyServiceImpl;

import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TestServiceImpl implements ExecutionListener {
    private static final long serialVersionUID = 1L;
    Logger logger = Logger.getLogger(UnifyServiceImpl.class);
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;
    /**
     * Activiti fills this field through setTest from the listener's field declaration in the
     * process definition.
     */
    private Expression test;

    public void setTest(Expression test) {
        this.test = test;
    }

    public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
        this.candidateUsersService = candidateUsersService;
    }

    @Override
    public void notify(DelegateExecution delegateExecution) throws Exception {
        // The cast fails with ClassCastException if the expression evaluates to a non-String. It
        // throws NullPointerException if no field was injected, and the exception propagates out
        // of notify into the engine call.
        String variablesJson = (String)test.getValue(delegateExecution);

        candidateUsersService.toString();

        delegateExecution.getProcessBusinessKey();

        //1.获取流程变量
        Map<String, Object> variables = delegateExecution.getVariables();
        // For a value "{}" and three visible variables, this logs "{}:3".
        logger.debug(variablesJson+":"+variables.size());
    }
}
