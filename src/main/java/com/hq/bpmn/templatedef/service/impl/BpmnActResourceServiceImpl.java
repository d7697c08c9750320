/*
 * Forwards deployment-resource reads, updates and deletes to a single DAO and adds no logic of its
 * own; Spring injects the DAO into the field, and the setter can swap it.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.templatedef.bean.BpmnActResourceEntity;
import com.hq.bpmn.templatedef.dao.BpmnActResourceDao;
import com.hq.bpmn.templatedef.service.BpmnActResourceService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnActResourceServiceImpl implements BpmnActResourceService {
	
	@Autowired
	private BpmnActResourceDao 					bpmnActResourceDao;
	
	public void setBpmnActResourceDao(
			BpmnActResourceDao bpmnActResourceDao) {
		this.bpmnActResourceDao = bpmnActResourceDao;
	}

	/**
	 * Returns nothing, so a caller cannot learn from this method whether any row matched the
	 * deployment id and name.
	 */
	@Override
	public void updateResourceByDeployIdAndName(String DeployId,String name) {
		 bpmnActResourceDao.updateResourceByDeployIdAndName(DeployId,name);
		
	}

	@Override
	public BpmnActResourceEntity selectResourcesByDeploymentId(String DeployId) {
		return bpmnActResourceDao.selectResourcesByDeploymentId(DeployId);
	}

	@Override
	public void deleteResourcesByDeploymentId(String deployId) {
		bpmnActResourceDao.deleteResourcesByDeploymentId(deployId);
	}

	/**
	 * Returns the DAO's count unchanged, so zero means no row was updated and the caller must
	 * check it.
	 */
	@Override
	public int updateResourcesByDeploymentId(Map<String, String> param) {
		return bpmnActResourceDao.updateResourcesByDeploymentId(param);
	}

}
