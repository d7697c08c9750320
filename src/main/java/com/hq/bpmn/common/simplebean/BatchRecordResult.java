/*
 * A mutable holder for the outcome of a batch run: record count, elapsed time, two string maps and
 * a list of data ids. Setters store the given reference without copying it.
 */
package com.hq.bpmn.common.simplebean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 批量结果
 */
public class BatchRecordResult
{
	// 记录数
	private long numberOfRecords;

	// 消耗的时间
	private long timeSpend;

	// 流程任务map
	private Map<String, String> procTaskMap = new HashMap<String, String>();

	// 流程数据记录map
	private Map<String, String> procTicketIdMap = new HashMap<String, String>();

	// 业务Id
	private List<String> dataIdList;

	/**
	 * Returns the live map, so callers can fill it directly; it starts as an empty HashMap and is
	 * non-null unless set to null.
	 */
	public Map<String, String> getProcTaskMap()
	{
		return procTaskMap;
	}

	public void setProcTaskMap(Map<String, String> procTaskMap)
	{
		this.procTaskMap = procTaskMap;
	}

	public Map<String, String> getProcTicketIdMap()
	{
		return procTicketIdMap;
	}

	public void setProcTicketIdMap(Map<String, String> procTicketIdMap)
	{
		this.procTicketIdMap = procTicketIdMap;
	}

	public long getNumberOfRecords()
	{
		return numberOfRecords;
	}

	public void setNumberOfRecords(long numberOfRecords)
	{
		this.numberOfRecords = numberOfRecords;
	}

	public long getTimeSpend()
	{
		return timeSpend;
	}

	public void setTimeSpend(long timeSpend)
	{
		this.timeSpend = timeSpend;
	}

	/**
	 * Null until setDataIdList is called, unlike the two maps.
	 */
	public List<String> getDataIdList()
	{
		return dataIdList;
	}

	public void setDataIdList(List<String> dataIdList)
	{
		this.dataIdList = dataIdList;
	}
}
