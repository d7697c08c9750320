/*
 * Calls the person web service with a CXF JAX-WS client against the server started by
 * ServerTestBase and checks its fixed reply.
 */
package com.hq.bpmn.webservice;

import static org.junit.Assert.assertEquals;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.Test;

import com.hq.bpmn.webservice.servicews.PersonService;

public class PersonServiceTest extends ServerTestBase {

    @Test
    public void personServiceAnswersOverHttp() {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(PersonService.class);
        factory.setAddress(base + "/webservice/common/service/person");
        PersonService client = (PersonService) factory.create();
        assertEquals("yfnihaoa", client.getPersonById());
    }
}
