/*
 * Declares lookups and edits of custom buttons by key, name, id or deployment id, plus a listing
 * of the button keys attached to task steps.
 */
package com.hq.bpmn.templatedef.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.templatedef.bean.BpmnTaskButton;

import java.util.List;
import java.util.Map;

public interface BpmnCustomButtonDao extends SuperMapper {

    /**
     * Takes an array of keys, whereas selectCustomButtonsByButtonKeys takes a List, so the two
     * accept different argument types for a set of keys.
     */
    List<BpmnCustomButton> selectCustomButtonsByButtonKey(String[] key);

    List<BpmnCustomButton> selectCustomButtonsByButtonKeys(List<String> key);

    List<BpmnCustomButton> selectCustomButtons();

    String selectSysId();

    int addTempCustomButton(BpmnCustomButton bpmnCustomButton);

    /**
     * Takes a String-to-String map rather than the button object that addTempCustomButton takes.
     */
    int updateBpmnTempCustomButtonById(Map<String, String> map);

    int deleteBpmnTempCustomButtonById(String id);

    List<BpmnCustomButton> selectCustomButtonsByButtonName(String buttonName);

    BpmnCustomButton selectCustomButtonsById(String id);

    List<BpmnCustomButton> selectCustomButtonsByKey(String key);

    List<BpmnCustomButton> selectSequenceButtonsById(String id);

    //查询环节上按钮Key
    List<BpmnTaskButton> selectBpmnTaskButtonKey();

    List<BpmnCustomButton> selectCustomButtonByDepId(String depId);
}
