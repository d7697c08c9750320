/*
 * Tree node for EasyUI tree and treegrid JSON, with id, text, parent id, attributes, a leaf flag
 * and a child list. formatTree turns a flat list into nested roots by linking each node to the
 * node whose id equals its pid. It does this by adding to the nodes' own child lists, so the input
 * nodes are changed.
 */
package com.hq.bpmn.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 树节点（EasyUI tree / treegrid 格式）
 */
public class TreeJson {
	private String id;

	private String text;

	private String pid;

	private String description;

	private JSONObject attributes;

	private boolean leafNode;

	/**
	 * Starts as an empty list so formatTree can add to it without a null check. Passing null to
	 * setChildren would make formatTree throw for that node's children.
	 */
	private List<TreeJson> children = new ArrayList<TreeJson>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public void setAttributes(JSONObject attributes) {
		this.attributes = attributes;
	}

	public boolean isLeafNode() {
		return leafNode;
	}

	public void setLeafNode(boolean leafNode) {
		this.leafNode = leafNode;
	}

	public List<TreeJson> getChildren() {
		return children;
	}

	public void setChildren(List<TreeJson> children) {
		this.children = children;
	}

	/**
	 * 把平铺的节点列表按pid组装成树；父节点不在列表中（如"#"）的节点为根
	 */
	public static List<TreeJson> formatTree(List<TreeJson> list) {
		// Indexes the nodes by id. If two nodes share an id, the later one wins, and children with
		// that pid attach to it.
		Map<String, TreeJson> byId = new HashMap<String, TreeJson>();
		for (TreeJson node : list) {
			byId.put(node.getId(), node);
		}
		List<TreeJson> roots = new ArrayList<TreeJson>();
		for (TreeJson node : list) {
			// A node becomes a root when its pid is null, matches no listed id (for example "#"),
			// or is its own id. Example: A with pid "#" and B with pid A gives roots [A], with A's
			// children [B]. Roots and children keep their input order.
			TreeJson parent = node.getPid() == null ? null : byId.get(node.getPid());
			// Nodes in a cycle, such as A with parent B and B with parent A, never become roots
			// and so are missing from the result.
			if (parent == null || parent == node) {
				roots.add(node);
			} else {
				parent.getChildren().add(node);
			}
		}
		// Child lists are never cleared, so calling this twice on the same nodes adds every child
		// a second time.
		return roots;
	}

	/**
	 * 树表格用的树，组装方式同formatTree
	 */
	public static List<TreeJson> formatTreeGrid(List<TreeJson> list) {
		// Builds exactly the same structure as formatTree.
		return formatTree(list);
	}
}
