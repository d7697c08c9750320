/*
 * Carries a batch submission's ticket ids and its list of per-ticket variable entries, with plain
 * accessors.
 */
package com.hq.bpmn.unify.bean;

import java.util.List;

/**
 * @Description:批量提交流程：流程变量及票据信息
 */
public class BatchTicketVariable {
	private String[] tickets;
	private List<TicketVariable> ticketVariables;

	public String[] getTickets() {
		return tickets;
	}

	/**
	 * Varargs, so ids may be passed one by one or as an array, whose reference is kept.
	 */
	public void setTickets(String... tickets) {
		this.tickets = tickets;
	}

	public List<TicketVariable> getTicketVariables() {
		return ticketVariables;
	}

	public void setTicketVariables(List<TicketVariable> ticketVariables) {
		this.ticketVariables = ticketVariables;
	}
}
