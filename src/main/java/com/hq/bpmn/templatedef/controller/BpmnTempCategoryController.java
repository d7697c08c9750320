/*
 * Serves the template-category endpoints over HTTP: each handler reads request parameters, calls
 * the injected BpmnTempCategoryService and writes the outcome as JSON. Most handlers pass a
 * ProcessResult to JsonUtil.outPutPRToJSON, while the two tree endpoints map category rows to
 * TreeJson nodes, nest them through a TreeJson formatting call and write the JSON array straight
 * to the response writer. The versionMode parameter of findTempCategoryTree uses the same 0 and 1
 * codes that findDefaultVersionMode reads from config rows.
 */
package com.hq.bpmn.templatedef.controller;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.JsonUtil;
import com.hq.bpmn.common.util.TreeJson;
import com.hq.bpmn.processinstance.bean.BusinessSystemDto;
import com.hq.bpmn.templatedef.bean.BpmnTempCategory;
import com.hq.bpmn.templatedef.service.BpmnTempCategoryService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/**/tempCategory")
public class BpmnTempCategoryController {
    private final static Logger logger = LoggerFactory.getLogger(BpmnTempCategoryController.class);

    @Autowired
    private BpmnTempCategoryService bpmnTempCategoryService;

    /**
     * Writes whatever ProcessResult the service builds; its success flag and payload are
     * serialized unchanged.
     */
    @RequestMapping(value = "/findTempCategory")
    public void selectTempCategory(HttpServletRequest request,
                                   HttpServletResponse response) {
        ProcessResult<List<BpmnTempCategory>> pr = bpmnTempCategoryService
                .queryTempCategory();
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Returns the business-system list in the same ProcessResult envelope as the category query.
     */
    @RequestMapping(value = "/findBusSysTree")
    public void findBusSysTree(HttpServletRequest request,
                               HttpServletResponse response) {
        ProcessResult<List<BusinessSystemDto>> pr = bpmnTempCategoryService
                .selectBusSysTree();
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Reports a text label for the default version mode. dvm starts at 2, so control goes to the
     * config lookup, and the stored value then picks one of three mixed-mode labels.
     */
    @RequestMapping(value = "/findDefaultVersionMode")
    public void findDefaultVersionMode(HttpServletRequest request,
                                       HttpServletResponse response) {
        ProcessResult<String> pr = new ProcessResult<String>();
        String result = null;
        String key = "key_";
        String value = "value2_";
        int dvm = 2;

        if (dvm == 0) {
            result = "\u5168\u7248";   //全版
        } else if (dvm == 1) {
            result = "\u7b80\u7248"; //简版
        } else {
            // Rows may come back with upper- or lower-case column names, so both spellings of the
            // key column and the value column are checked.
            List<Map<String, Object>> hqList = bpmnTempCategoryService.selectHqConfigInfo();
            for (Map<String, Object> map : hqList) {
                if ("default_version_mode_".equals(map.get(key.toUpperCase())) || "default_version_mode_".equals(map.get(key.toLowerCase()))) {
                    // If a row carries both VALUE2_ and value2_, the lower-case one is read second
                    // and wins; a non-numeric value makes Integer.valueOf throw
                    // NumberFormatException, which is not caught here.
                    if (map.containsKey(value.toUpperCase())) {
                        dvm = Integer.valueOf(map.get(value.toUpperCase()).toString());
                    }
                    if (map.containsKey(value.toLowerCase())) {
                        dvm = Integer.valueOf(map.get(value.toLowerCase()).toString());
                    }
                    // Only the first row whose key matches is used.
                    break;
                }
            }
            // Example: a matching row with value2_ = "1" gives dvm 1 and the second label; with no
            // matching row or no value column, dvm stays 2 and the plain mixed label is returned.
            if (dvm == 0) {
                result = "\u6df7\u5408\u7248(\u5168\u7248)";
            } else if (dvm == 1) {
                result = "\u6df7\u5408\u7248(\u7b80\u7248)";
            } else {
                result = "\u6df7\u5408\u7248";
            }
        }
        // Success is set on every path because a label is always produced, even when no config row
        // matched.
        pr.setSuccess(true);
        pr.setResult(result);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Builds a nested category tree for a tree widget. Rows are chosen by precedence: a non-empty
     * deptId wins, then year and province both empty (or both the literal text "null") load the
     * full tree, and anything else goes through a year/province filter.
     */
    @RequestMapping(value = "/findTempCategoryTree")
    public void findTempCategoryTree(HttpServletRequest request,
                                     HttpServletResponse response) {
        String category = request.getParameter("category");
        String deptId = request.getParameter("deptId");
        String province = request.getParameter("province");
        String year = request.getParameter("year");
        String versionMode = request.getParameter("versionMode");
        category = category == null ? "" : category;
        List<BpmnTempCategory> list = null;
        if (!"".equals(deptId) && deptId != null) {
            list = bpmnTempCategoryService.selectTempCategoryTreeByDeptId(deptId);
        } else if (("".equals(year) && "".equals(province)) || ("null".equals(year) && "null".equals(province))) {
            list = bpmnTempCategoryService.selectTempCategoryTree();
        } else {
            Map<String, String> map = new HashMap<String, String>();
            if ("".equals(year) || "null".equals(year)) {
                map.put("province", province);
                map.put("year", "");
            } else {
                if ("null".equals(province) || "".equals(province)) {
                    map.put("province", "");
                    map.put("year", year);
                } else {
                    map.put("province", province);
                    map.put("year", year);
                }
            }
            list = bpmnTempCategoryService.selectTempCategoryTreeByYearAndProvince(map);
        }
        // Only versionMode "1" or "0" fills this list; any other value, or no parameter at all,
        // leaves it empty before formatting.
        List<TreeJson> treeJsonList = new ArrayList<TreeJson>();
        // In mode 1, leaves with batchType 0 get a marker suffix on their name and batchType 1
        // leaves keep the plain name; mode 0 below does the reverse and marks batchType 1. A leaf
        // with any other batchType gets neither text nor a batchType attribute, and non-leaf rows
        // always show the plain name with leafNode "0".
        if ("1".equals(versionMode)) {//<!--混合板（简版）-->
            for (BpmnTempCategory tc : list) {
                JSONObject jo = new JSONObject();
                TreeJson tj = new TreeJson();
                tj.setId(tc.getCategory());
                int batchType = tc.getBatchType();
                if ("1".equals(tc.getLeafNode())) {
                    jo.put("leafNode", "1");
                    if (1 == batchType) {
                        tj.setText(tc.getName());
                        jo.put("batchType", 1);
                    } else if (0 == batchType) {
                        tj.setText(tc.getName() + "[\u5168]");
                        jo.put("batchType", 0);
                    }
                } else {
                    jo.put("leafNode", "0");
                    tj.setText(tc.getName());
                }
                tj.setPid(tc.getpId());
                // pdkey is added only when present, so the attribute is missing from nodes without
                // a key.
                if (tc.getPdKey() != null) {
                    jo.put("pdkey", tc.getPdKey());
                }
                tj.setAttributes(jo);
                treeJsonList.add(tj);
            }
        } else if ("0".equals(versionMode)) {
            for (BpmnTempCategory tc : list) {
                JSONObject jo = new JSONObject();
                TreeJson tj = new TreeJson();
                tj.setId(tc.getCategory());
                int batchType = tc.getBatchType();
                if ("1".equals(tc.getLeafNode())) {
                    jo.put("leafNode", "1");
                    if (1 == batchType) {
                        tj.setText(tc.getName() + "[\u7b80]");
                        jo.put("batchType", 1);
                    } else if (0 == batchType) {
                        tj.setText(tc.getName());
                        jo.put("batchType", 0);
                    }
                } else {
                    jo.put("leafNode", "0");
                    tj.setText(tc.getName());
                }
                tj.setPid(tc.getpId());
                if (tc.getPdKey() != null) {
                    jo.put("pdkey", tc.getPdKey());
                }
                tj.setAttributes(jo);
                treeJsonList.add(tj);
            }
        }
        // 转换为树形结构
        List<TreeJson> treeList = TreeJson.formatTree(treeJsonList);
        // 转换json
        response.setContentType("text/json;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        JSONArray jsonObject = JSONArray.fromObject(treeList);
        try {
            PrintWriter writer = response.getWriter();
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Grid variant: always loads the full tree and works out leafNode itself instead of reading it
     * from the row.
     */
    @RequestMapping(value = "/findTempCategoryTreeGrid")
    public void findTempCategoryTreeGrid(HttpServletRequest request,
                                         HttpServletResponse response) {
        String category = request.getParameter("category");
        category = category == null ? "" : category;
        List<BpmnTempCategory> list = bpmnTempCategoryService
                .selectTempCategoryTree();
        List<TreeJson> treeJsonList = new ArrayList<TreeJson>();
        for (BpmnTempCategory tc : list) {
            boolean isLeafNode = true;
            TreeJson tj = new TreeJson();
            tj.setId(tc.getCategory());
            tj.setText(tc.getName());
            tj.setPid(tc.getpId());
            tj.setDescription(tc.getDescription());
            // A node is a leaf when no row names its category as parent. Example: rows A (pId
            // root) and B (pId A) make A a branch and B a leaf. The nested scan costs n×n
            // comparisons over the list.
            for (BpmnTempCategory c : list) {
                if (tc.getCategory().equals(c.getpId())) {
                    isLeafNode = false;
                    break;
                }
            }
            tj.setLeafNode(isLeafNode);
            // setAttributes is called only when pdKey exists, so nodes without a key get no pdkey
            // attribute.
            if (tc.getPdKey() != null) {
                JSONObject jo = new JSONObject();
                jo.put("pdkey", tc.getPdKey());
                tj.setAttributes(jo);
            }
            treeJsonList.add(tj);
        }
        // 转换为树形结构
        List<TreeJson> treeList = TreeJson.formatTreeGrid(treeJsonList);
        // 转换json
        response.setContentType("text/json;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        JSONArray jsonObject = JSONArray.fromObject(treeList);
        try {
            PrintWriter writer = response.getWriter();
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @RequestMapping(value = "/getTempCategoryByExcludeSpecialCat")
    public void getTempCategoryByExcludeSpecialCat(
            HttpServletRequest request, HttpServletResponse response) {
        String category = request.getParameter("category");
        ProcessResult<List<BpmnTempCategory>> pr = bpmnTempCategoryService
                .queryTempCategoryByExcludeSpecialCat(category);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Creates a category from request parameters without checking them here. orderId is parsed
     * only when non-empty, and a non-numeric value makes Integer.valueOf throw
     * NumberFormatException before the service is called.
     */
    @RequestMapping(value = "/addTempCategory")
    public void addTempCategory(HttpServletRequest request,
                                HttpServletResponse response) {
        String name = request.getParameter("name");
        String category = request.getParameter("category");
        String parentId = request.getParameter("parentId");
        String description = request.getParameter("description");
        String pdKey = request.getParameter("pdKey");
        String orderId = request.getParameter("orderId");
        String deptId = request.getParameter("deptId");

        BpmnTempCategory bpmnTempCategory = new BpmnTempCategory();
        bpmnTempCategory.setName(name);
        bpmnTempCategory.setCategory(category);
        bpmnTempCategory.setpId(parentId);
        bpmnTempCategory.setDescription(description);
        bpmnTempCategory.setPdKey(pdKey);
        bpmnTempCategory.setDeptId(deptId);
        if (!"".equals(orderId) && orderId != null) {
            bpmnTempCategory.setOrderId(Integer.valueOf(orderId));
        }

        ProcessResult<String> pr = bpmnTempCategoryService
                .addTempCategory(bpmnTempCategory);

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Both category and oldCategory are forwarded, so the service receives the previous code
     * alongside the new one. orderId is left out of the map when blank, so a lookup on that key
     * returns null.
     */
    @RequestMapping(value = "/modifyTempCategory")
    public void modifyTempCategory(HttpServletRequest request,
                                   HttpServletResponse response) {
        String id = request.getParameter("id");
        String name = request.getParameter("name");
        String category = request.getParameter("category");
        String pcategory = request.getParameter("pcategory");
        String oldCategory = request.getParameter("oldCategory");
        String description = request.getParameter("description");
        String pdKey = request.getParameter("pdKey");
        String orderId = request.getParameter("orderId");

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("name", name);
        params.put("pcategory", pcategory);
        params.put("category", category);
        params.put("oldCategory", oldCategory);
        params.put("description", description);
        params.put("pdKey", pdKey);
        if (!"".equals(orderId) && orderId != null) {
            params.put("orderId", orderId);
        }
        ProcessResult<List<BpmnTempCategory>> pr = bpmnTempCategoryService
                .modifyTempCategory(params);

        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * The category parameter is passed to the service as received, including null when it is
     * absent.
     */
    @RequestMapping(value = "/deleteTempCategoryByCategory")
    public void deleteTempCategoryById(HttpServletRequest request,
                                       HttpServletResponse response) {
        String category = request.getParameter("category");
        ProcessResult<String> pr = bpmnTempCategoryService.deleteTempCategoryByCategory(category);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Forwards the raw name parameter; the reply is whatever the service's ProcessResult holds.
     */
    @RequestMapping(value = "/selectTempCategoryName")
    public void selectTempCategoryName(HttpServletRequest request,
                                       HttpServletResponse response) {
        String name = request.getParameter("name");
        ProcessResult<String> pr = bpmnTempCategoryService.selectTempCategoryName(name);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    @RequestMapping(value = "/selectTempCategoryByCategory")
    public void selectTempCategoryByCategory(HttpServletRequest request,
                                             HttpServletResponse response) {
        String Category = request.getParameter("category");
        ProcessResult<String> pr = bpmnTempCategoryService.selectTempCategoryByCategory(Category);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Unlike selectTempCategoryByCategory, this returns a list of category objects rather than a
     * string result.
     */
    @RequestMapping(value = "/selectTempCategoryByCate")
    public void selectTempCategoryByCate(HttpServletRequest request, HttpServletResponse response) {
        String category = request.getParameter("category");
        ProcessResult<List<BpmnTempCategory>> pr = bpmnTempCategoryService.queryTempCategoryByCategory(category);
        JsonUtil.outPutPRToJSON(pr, response);
    }

    /**
     * Returns one category object. When category is absent or blank after trimming, the service is
     * not called and the ProcessResult is written without success being set or a result assigned.
     */
    @RequestMapping(value = "/selectTempCategoryByCategoryGetCategory")
    public void selectTempCategoryByCategoryGetCategory(HttpServletRequest request,
                                                        HttpServletResponse response) {

        String category = request.getParameter("category");

        ProcessResult<BpmnTempCategory> pr = new ProcessResult<BpmnTempCategory>();
        if (category != null && !"".equals(category.trim())
                && category.trim() != null) {
            BpmnTempCategory btc = bpmnTempCategoryService
                    .selectTempCategoryByCategoryGetCategory(category);
            pr.setSuccess(true);
            pr.setResult(btc);
        }

        JsonUtil.outPutPRToJSON(pr, response);
    }
}
