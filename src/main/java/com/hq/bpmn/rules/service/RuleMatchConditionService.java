/*
 * Service contract for rule match conditions: saving, query by example, lookup by id, and delete.
 */
package com.hq.bpmn.rules.service;

import com.hq.bpmn.rules.bean.RuleMatchCondition;

import java.util.List;

public interface RuleMatchConditionService {

    public void saveRuleMatchCondition(RuleMatchCondition ruleMatchCondition);

    public List<RuleMatchCondition> selectRuleMatchCondition(RuleMatchCondition ruleMatchCondition);

    public RuleMatchCondition selectRuleMatchConditionByID(String id);

    public void deleteRuleMatchCondition(String id);

}
