/*
 * Declares the remote SOAP service contract with two operations: one sends a user id string and
 * gets a string back, and the other sends an app id and gets a boolean back. Each call's single
 * argument travels inside the request wrapper class named in its annotations.
 */
package com.hq.bpmn.clientAll.cclient;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The namespace here must match the one used in the wrapper annotations and in ObjectFactory, or
 * the XML elements will not bind.
 */
@WebService(targetNamespace = "http://clientws.webservice.bpmn.hq.com/", name = "IBpmnCommonClientWs")
@XmlSeeAlso({ObjectFactory.class})
public interface IBpmnCommonClientWs {

    @RequestWrapper(localName = "userId", targetNamespace = "http://clientws.webservice.bpmn.hq.com/", className = "com.hq.bpmn.clientAll.cclient.UserId")
    @WebMethod
    @ResponseWrapper(localName = "userIdResponse", targetNamespace = "http://clientws.webservice.bpmn.hq.com/", className = "com.hq.bpmn.clientAll.cclient.UserIdResponse")
    @WebResult(name = "", targetNamespace = "")
    public java.lang.String userId(

        @WebParam(name = "userId", targetNamespace = "")
        java.lang.String userId
    );

    // The returned boolean comes from the response wrapper class named below.
    @RequestWrapper(localName = "serviceAdviceUpdateTemp", targetNamespace = "http://clientws.webservice.bpmn.hq.com/", className = "com.hq.bpmn.clientAll.cclient.ServiceAdviceUpdateTemp")
    @WebMethod
    @ResponseWrapper(localName = "serviceAdviceUpdateTempResponse", targetNamespace = "http://clientws.webservice.bpmn.hq.com/", className = "com.hq.bpmn.clientAll.cclient.ServiceAdviceUpdateTempResponse")
    @WebResult(name = "", targetNamespace = "")
    public boolean serviceAdviceUpdateTemp(

        @WebParam(name = "appId", targetNamespace = "")
        java.lang.String appId
    );
}
