/*
 * Mapper interface, extending SuperMapper, that declares insert, update, query-by-example,
 * lookup-by-id and delete operations for RuleMatchCondition rows. RuleMatchConditionServiceImpl
 * calls each of them directly.
 */
package com.hq.bpmn.rules.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.rules.bean.RuleMatchCondition;

import java.util.List;

public interface RuleMatchConditionDao  extends SuperMapper {

    public void insertRuleMatchCondition(RuleMatchCondition ruleMatchCondition);

    public void updateRuleMatchCondition(RuleMatchCondition ruleMatchCondition);

    public List<RuleMatchCondition> selectRuleMatchCondition(RuleMatchCondition ruleMatchCondition);

    public RuleMatchCondition selectRuleMatchConditionByID(String id);

    public void deleteRuleMatchCondition(String id);

}
