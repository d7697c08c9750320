/*
 * Implements PersonService by returning one fixed string on every call.
 */
package com.hq.bpmn.webservice.servicews.impl;

import com.hq.bpmn.webservice.servicews.PersonService;

public class PersonServiceImpl  implements PersonService { 
	
	@Override
	public String getPersonById() {
		return "yfnihaoa";
	}

}
