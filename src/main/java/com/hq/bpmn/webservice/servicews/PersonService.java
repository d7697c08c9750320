/*
 * SOAP contract with one operation that takes no arguments and returns a String.
 */
package com.hq.bpmn.webservice.servicews;

import javax.jws.WebService;

@WebService
public interface PersonService {
	public String getPersonById();
}
