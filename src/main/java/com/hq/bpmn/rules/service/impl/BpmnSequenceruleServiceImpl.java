/*
 * Evaluates sequence-flow rules and manages their storage through SequenceruleDao. checkRules
 * tests each rule against one value from a map keyed by business element, ANDs together the
 * results of rules that share a code, and returns true when any code group passes. copyTules reads
 * the rules of one template and saves each rule again through saveSequencerule, with a cleared id.
 * That clearing makes every copy an insert. Every other method passes straight through to the DAO.
 */
package com.hq.bpmn.rules.service.impl;

import com.hq.bpmn.rules.bean.BpmnSequencerule;
import com.hq.bpmn.rules.dao.SequenceruleDao;
import com.hq.bpmn.rules.service.BpmnSequenceruleService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnSequenceruleServiceImpl implements BpmnSequenceruleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BpmnSequenceruleServiceImpl.class);
    @Autowired
    protected SequenceruleDao sequenceruleDao;

    /**
     * 规则核心方法
     * @param bpmnSequenceruleList
     * @param turnoverMap
     * @return true 任一同code规则组全部满足  false 没有满足的规则组
     */
    @Override
    public boolean checkRules(List<BpmnSequencerule> bpmnSequenceruleList, Map turnoverMap) {

        // Maps each rule code to the running AND of its rules' results. An empty rule list leaves
        // the map empty, so checkRules returns false.
        Map<String,Boolean> map = new HashMap<>();
        for(BpmnSequencerule b : bpmnSequenceruleList){
            Boolean match = false;
            /*一条规则只找一个值集*/
            String businessElement = b.getBusinessElement();
            // Values in turnoverMap must be Strings, or this cast throws ClassCastException. An
            // absent key gives null, which leaves match false.
            String turnoverData = (String) turnoverMap.get(businessElement);
            LOGGER.debug("条件：{} , 规则：{} , 业务要素：{} , 传值为：{}",b.getId(),b.getCode(),businessElement,turnoverData);
            if(turnoverData != null){
                String matchCode = b.getMatchConditionCode();

                if("check".equals(matchCode)){//传值在规则的多选值中
                    // A rule value3 of "a,b" becomes ["a","b"], and the passed value must equal
                    // one element exactly, so "a" matches and "a,b" does not.
                    List<String> value3 = Arrays.asList(b.getValue3().split(","));//获取规则多条value值
                    if(value3.contains(turnoverData)){
                        match = true;
                    }
                    /*是否包含 0：不包含 展示时添加叹号 1：包含*/
                    if(0 == b.getIsInclue()){
                        // With isInclue 0, the result flips. For example, value3 "a,b" with passed
                        // value "c" first gives false and then ends as true.
                        match = !match;
                    }

                }else if("==".equals(matchCode)){//相等
                    if(turnoverData.equals(b.getValue1())){
                        match = true;
                    }
                }else if(">=".equals(matchCode)){//大于等于
                    // This comparison and every other numeric one parse both sides with
                    // Integer.valueOf, so a non-integer value throws NumberFormatException out of
                    // checkRules.
                    if(Integer.valueOf(turnoverData)>=Integer.valueOf(b.getValue1())){
                        match = true;
                    }
                }else if("<=".equals(matchCode)){//小于等于
                    if(Integer.valueOf(turnoverData)<=Integer.valueOf(b.getValue1())){
                        match = true;
                    }
                }else if("!=".equals(matchCode)){//不等于
                    if(!turnoverData.equals(b.getValue1())){
                        match = true;
                    }
                }else if(">".equals(matchCode)){//大于
                    if(Integer.valueOf(turnoverData)>Integer.valueOf(b.getValue1())){
                        match = true;
                    }
                }else if("<".equals(matchCode)){//小于
                    if(Integer.valueOf(turnoverData)<Integer.valueOf( b.getValue1())){
                        match = true;
                    }
                }else if("start".equals(matchCode)){//start 以...开始
                    if(turnoverData.startsWith(b.getValue1())){
                        match = true;
                    }
                }else if("end".equals(matchCode)){//end 以...结束
                    if(turnoverData.endsWith(b.getValue1())){
                        match = true;
                    }
                }else if("contain".equals(matchCode)){//contain 包含
                    if(turnoverData.contains(b.getValue1())){
                        match = true;
                    }
                }else if("between".equals(matchCode)){//between 区间
                    // Both bounds are inclusive. With value1 "1" and value2 "3", the passed values
                    // "1", "2" and "3" match and "4" does not.
                    if(Integer.valueOf(b.getValue1())<=Integer.valueOf(turnoverData)&&Integer.valueOf(turnoverData)<=Integer.valueOf(b.getValue2())){
                        match = true;
                    }
                }else if("org".equals(matchCode)){//org 所属机构
                }else if("spe".equals(matchCode)){//spe 专有条件
                }
            }
            /*同code条件取与求交集*/
            Boolean re = map.get(b.getCode());
            // A code seen for the first time starts at true, so the first rule alone sets the
            // group result. Take rules X1 (==, value1 "5") and X2 (>, value1 "3") under code X. A
            // passed value of "5" gives true AND true, which is true. A value of "2" makes X
            // false. Rules with the org or spe condition, or an unknown condition, always give
            // false, so they fail their whole group.
            if(re==null){
                re = true;
            }
            map.put(b.getCode(),match&&re);
        }
        // The result is true when at least one code group has all of its rules matching.
        return map.values().contains(true);
    }

    @Override
    public void copyTules(String oldTemplatedefId, String procDefId, String templatedefId){
        // Rules are looked up by a templatedefId equal to oldTemplatedefId. Each copy keeps every
        // other field, including code and sequenceFlow.
        BpmnSequencerule query = new BpmnSequencerule();
        query.setTemplatedefId(oldTemplatedefId);
        List<BpmnSequencerule> bpmnSequenceruleList = selectSequencerule(query);

        for (BpmnSequencerule b:bpmnSequenceruleList){
            // Clearing the id makes saveSequencerule take its insert branch. Each copy then gets a
            // new UUID instead of overwriting the source row.
            b.setId(null);
            b.setProcDefId(procDefId);
            b.setTemplatedefId(templatedefId);
            saveSequencerule(b);
        }

    }

    @Override
    public void saveSequencerule(BpmnSequencerule bpmnSequencerule){
        String id = bpmnSequencerule.getId();
        // An id that is null or empty means a new rule. The generated UUID is set on the passed
        // bean, so callers can read it after the insert.
        if(!"".equals(id)&&null != id){
            sequenceruleDao.updateSequencerule(bpmnSequencerule);
        }else{
            id = UUID.randomUUID().toString();
            bpmnSequencerule.setId(id);
            sequenceruleDao.insertSequencerule(bpmnSequencerule);
        }
    }

    @Override
    public List<BpmnSequencerule> selectSequencerule(BpmnSequencerule bpmnSequencerule){
        return sequenceruleDao.selectSequencerule(bpmnSequencerule);
    }

    @Override
    public BpmnSequencerule selectSequenceruleByID(String id) {
        return sequenceruleDao.selectSequenceruleByID(id);
    }

    @Override
    public void deleteSequenceruleByID(String id) {
        sequenceruleDao.deleteSequenceruleByID(id);
    }

    @Override
    public void deleteSequenceruleByCode(String code) {
        sequenceruleDao.deleteSequenceruleByCode(code);
    }
}
