/*
 * Service contract for sequence-flow rules. It evaluates a rule list against supplied business
 * values and copies rules from one template to another. It also saves, queries and deletes rules
 * by id or by code.
 */
package com.hq.bpmn.rules.service;

import com.hq.bpmn.rules.bean.BpmnSequencerule;

import java.util.List;
import java.util.Map;

/**
 * 规则类
 */
public interface BpmnSequenceruleService {

    public boolean checkRules(List<BpmnSequencerule> bpmnSequenceruleList, Map turnoverMap);

    public void copyTules(String oldTemplatedefId, String procDefId, String templatedefId);

    public void saveSequencerule(BpmnSequencerule bpmnSequencerule);

    public List<BpmnSequencerule> selectSequencerule(BpmnSequencerule bpmnSequencerule);

    public BpmnSequencerule selectSequenceruleByID(String id);

    public void deleteSequenceruleByID(String id);

    public void deleteSequenceruleByCode(String code);
}
