/*
 * Passes a query map straight to the identity-link DAO and returns its list of strings unchanged;
 * Spring injects the DAO into the field, and the setter lets a caller replace it.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.service.BpmnActIdentityLinkEntityService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnActIdentityLinkEntityServiceImpl implements BpmnActIdentityLinkEntityService {
    @Autowired
    private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

    public void setBpmnActIdentityLinkEntityDao(BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao) {
        this.bpmnActIdentityLinkEntityDao = bpmnActIdentityLinkEntityDao;
    }

    /**
     * No keys in the map are checked or added here, and the DAO's list comes back as is, so any
     * filtering happens in the DAO query.
     */
    @Override
    public List<String> selectIdentityLinkEntityByProcAndTaskKey(Map<String, Object> map) {
        return bpmnActIdentityLinkEntityDao.selectIdentityLinkEntityByProcAndTaskKey(map);
    }
}
