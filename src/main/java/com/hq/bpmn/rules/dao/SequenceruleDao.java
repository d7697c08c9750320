/*
 * Mapper interface, extending SuperMapper, for BpmnSequencerule rows. It adds delete-by-code next
 * to the usual insert, update, query-by-example, lookup-by-id and delete-by-id operations.
 */
package com.hq.bpmn.rules.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.rules.bean.BpmnSequencerule;

import java.util.List;

public interface SequenceruleDao extends SuperMapper {

    public void insertSequencerule(BpmnSequencerule bpmnSequencerule);

    public void updateSequencerule(BpmnSequencerule bpmnSequencerule);

    public List<BpmnSequencerule> selectSequencerule(BpmnSequencerule bpmnSequencerule);

    public BpmnSequencerule selectSequenceruleByID(String id);

    public void deleteSequenceruleByID(String id);

    public void deleteSequenceruleByCode(String code);
}
