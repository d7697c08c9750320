/*
 * Thin service over RuleMatchConditionDao. Saving decides between insert and update from the
 * bean's id, and query, lookup and delete pass straight through to the DAO.
 */
package com.hq.bpmn.rules.service.impl;

import com.hq.bpmn.rules.bean.RuleMatchCondition;
import com.hq.bpmn.rules.dao.RuleMatchConditionDao;
import com.hq.bpmn.rules.service.RuleMatchConditionService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RuleMatchConditionServiceImpl implements RuleMatchConditionService {

    @Autowired
    protected RuleMatchConditionDao ruleMatchConditionDao;

    @Override
    public void saveRuleMatchCondition(RuleMatchCondition ruleMatchCondition){
        String id = ruleMatchCondition.getId();
        // A null or empty id leads to an insert under a new random UUID, which is written back
        // onto the passed bean. Any other id updates the existing row.
        if(!"".equals(id)&&null != id){
            ruleMatchConditionDao.updateRuleMatchCondition(ruleMatchCondition);
        }else{
            id = UUID.randomUUID().toString();
            ruleMatchCondition.setId(id);
            ruleMatchConditionDao.insertRuleMatchCondition(ruleMatchCondition);
        }
    }

    @Override
    public List<RuleMatchCondition> selectRuleMatchCondition(RuleMatchCondition ruleMatchCondition){
        return ruleMatchConditionDao.selectRuleMatchCondition(ruleMatchCondition);
    }

    @Override
    public RuleMatchCondition selectRuleMatchConditionByID(String id) {
        return ruleMatchConditionDao.selectRuleMatchConditionByID(id);
    }

    @Override
    public void deleteRuleMatchCondition(String id) {
        ruleMatchConditionDao.deleteRuleMatchCondition(id);
    }
}
