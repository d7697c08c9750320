/*
 * Manages custom buttons through one DAO and returns ProcessResult wrappers. Adding and updating
 * keep button names and keys unique by querying the DAO before writing, and a clash is rejected
 * with a message but no error code. Once a write reaches the DAO, the full current button list is
 * reloaded into the result whether or not rows changed, so callers can redraw from it. The id,
 * all-buttons and department lookups always report success.
 */
package com.hq.bpmn.templatedef.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.templatedef.bean.BpmnTaskButton;
import com.hq.bpmn.templatedef.dao.BpmnCustomButtonDao;
import com.hq.bpmn.templatedef.service.BpmnTempCustomButtonService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnCustomButtonServiceImpl implements BpmnTempCustomButtonService {
    Logger logger = Logger.getLogger(BpmnCustomButtonServiceImpl.class);

    @Autowired
    private BpmnCustomButtonDao bpmnCustomButtonDao;

    /**
     * Order: fetch a new id and set it on the caller's object, reject a duplicate name, reject a
     * duplicate key, then insert. A name clash returns before the key is checked, so only one
     * clash is reported per call. Rejected calls leave the result unset, while an insert attempt
     * always gets the reloaded list.
     */
    @Override
    public ProcessResult<List<BpmnCustomButton>> addTempCustomButton(BpmnCustomButton customButton) {
        ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();
        String id = bpmnCustomButtonDao.selectSysId();
        customButton.setId(id);
        List<BpmnCustomButton> CustomButtonList = bpmnCustomButtonDao.selectCustomButtonsByButtonName(customButton.getButtonName());
        if (CustomButtonList.size() > 0) {
            pr.setSuccess(false);
            pr.setMessage(customButton.getButtonName() + "名称已存在！");
            return pr;
        }
        List<BpmnCustomButton> keylist = bpmnCustomButtonDao.selectCustomButtonsByKey(customButton.getButtonKey());
        if (keylist.size() > 0) {
            pr.setSuccess(false);
            pr.setMessage(customButton.getButtonKey() + "键已存在！");
            return pr;
        }
        int count = bpmnCustomButtonDao.addTempCustomButton(customButton);
        pr.setResult(bpmnCustomButtonDao.selectCustomButtons());
        if (count > 0) {
            pr.setSuccess(true);
            pr.setMessage("添加成功！");
            return pr;
        }
        pr.setSuccess(false);
        pr.setCode("BPM_00071");
        pr.setMessage("自定义按钮添加失败");
        return pr;
    }

    /**
     * The list is reloaded even on failure, so a zero count, for example an unknown id, still
     * returns every remaining button alongside the error code.
     */
    @Override
    public ProcessResult<List<BpmnCustomButton>> deleteBpmnTempCustomButtonById(String id) {
        ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();
        int count = bpmnCustomButtonDao.deleteBpmnTempCustomButtonById(id);
        pr.setResult(bpmnCustomButtonDao.selectCustomButtons());
        if (count > 0) {
            pr.setSuccess(true);
            pr.setMessage("删除成功！");
            return pr;
        }
        pr.setSuccess(false);
        pr.setCode("BPM_00073");
        pr.setMessage("自定义按钮删除失败");
        return pr;
    }

    /**
     * param must contain id, buttonName and buttonKey; equals is called on the last two values, so
     * a missing one throws NullPointerException. A missing row fails with the same error code as a
     * failed update.
     */
    @Override
    public ProcessResult<List<BpmnCustomButton>> updateBpmnTempCustomButtonById(Map<String, String> param) {
        ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();

        BpmnCustomButton bpmnCustomButton = bpmnCustomButtonDao.selectCustomButtonsById(param.get("id"));
        if (bpmnCustomButton == null) {
            pr.setSuccess(false);
            pr.setCode("BPM_00072");
            pr.setMessage("自定义按钮修改失败");
            return pr;
        }
        // A name is checked for clashes only when it differs from the stored one, so resubmitting
        // a button's own name does not collide with itself.
        if (!param.get("buttonName").equals(bpmnCustomButton.getButtonName())) {
            //查询buttonName是否存在
            List<BpmnCustomButton> CustomButtonList = bpmnCustomButtonDao.selectCustomButtonsByButtonName(param.get("buttonName"));
            if (CustomButtonList.size() > 0) {
                pr.setSuccess(false);
                pr.setMessage(param.get("buttonName") + "名称已存在！");
                return pr;
            }
        }
        // Same rule for the key: an unchanged key skips the uniqueness query.
        if (!param.get("buttonKey").equals(bpmnCustomButton.getButtonKey())) {
            //判断buttonKey是否存在
            List<BpmnCustomButton> keylist = bpmnCustomButtonDao.selectCustomButtonsByKey(param.get("buttonKey"));
            if (keylist.size() > 0) {
                pr.setSuccess(false);
                pr.setMessage(param.get("buttonKey") + "键已存在！");
                return pr;
            }
        }
        int count = bpmnCustomButtonDao.updateBpmnTempCustomButtonById(param);
        pr.setResult(bpmnCustomButtonDao.selectCustomButtons());
        if (count > 0) {
            pr.setSuccess(true);
            pr.setMessage("修改成功！");
            return pr;
        }
        pr.setSuccess(false);
        pr.setCode("BPM_00072");
        pr.setMessage("自定义按钮修改失败");
        return pr;
    }

    /**
     * A null from the DAO is still returned with success set to true.
     */
    @Override
    public ProcessResult<BpmnCustomButton> selectCustomButtonsById(String id) {
        ProcessResult<BpmnCustomButton> pr = new ProcessResult<BpmnCustomButton>();

        BpmnCustomButton BpmnCustomButton = bpmnCustomButtonDao.selectCustomButtonsById(id);
        pr.setResult(BpmnCustomButton);
        pr.setSuccess(true);
        pr.setMessage("查询成功！");

        return pr;
    }

    @Override
    public ProcessResult<List<BpmnCustomButton>> selectCustomButtons() {
        ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();

        pr.setResult(bpmnCustomButtonDao.selectCustomButtons());
        pr.setSuccess(true);
        pr.setMessage("查询成功！");

        return pr;
    }

    public void setBpmnCustomButtonDao(BpmnCustomButtonDao bpmnCustomButtonDao) {
        this.bpmnCustomButtonDao = bpmnCustomButtonDao;
    }

    /**
     * Returns the DAO's list directly, with no ProcessResult wrapper or message.
     */
    @Override
    public List<BpmnTaskButton> selectBpmnTaskButtonKey() {
        List<BpmnTaskButton> buttonsList = new ArrayList<>();
        buttonsList = bpmnCustomButtonDao.selectBpmnTaskButtonKey();
        return buttonsList;
    }

    /**
     * Sets no message, unlike selectCustomButtons.
     */
    @Override
    public ProcessResult<List<BpmnCustomButton>> selectCustomButtonsByDeptId(String deptId) {
        ProcessResult<List<BpmnCustomButton>> bpmnCustomButton = new ProcessResult<List<BpmnCustomButton>>();
        bpmnCustomButton.setResult(bpmnCustomButtonDao.selectCustomButtonByDepId(deptId));
        bpmnCustomButton.setSuccess(true);

        return bpmnCustomButton;
    }
}
