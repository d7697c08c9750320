/*
 * Builds the client-side JAX-WS service for the remote BPMN endpoint and hands out typed proxies
 * for its one port. The default WSDL URL is parsed once, in the static block. The no-argument
 * constructors then use that cached URL through __getWsdlLocation. The other constructors take a
 * caller-supplied URL and, in one case, a service name. getBpmnCommonClientWsPort is called after
 * construction and returns an IBpmnCommonClientWs proxy whose methods become remote calls.
 */
package com.hq.bpmn.clientAll.cclient;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "webservice/common/client/bpmn", 
                  wsdlLocation = "http://203.0.113.10:7006/hqbpmn/webservice/common/client/bpmn?wsdl",
                  targetNamespace = "http://clientws.webservice.bpmn.hq.com/") 
public class Webservice_002fCommon_002fClient_002fBpmn extends Service {

    private final static URL WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_WSDL_LOCATION;
    private final static WebServiceException WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_EXCEPTION;
    private final static QName WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_QNAME = new QName("http://clientws.webservice.bpmn.hq.com/", "webservice/common/client/bpmn");

    static {
        // A malformed default URL is stored as a WebServiceException rather than thrown here.
        // Loading the class therefore never fails, and the error only surfaces when a constructor
        // that needs the default URL runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://203.0.113.10:7006/hqbpmn/webservice/common/client/bpmn?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_WSDL_LOCATION = url;
        WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_EXCEPTION = e;
    }

    public Webservice_002fCommon_002fClient_002fBpmn() {
        super(__getWsdlLocation(), WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_QNAME);
    }
    
    public Webservice_002fCommon_002fClient_002fBpmn(WebServiceFeature ... features) {
        super(__getWsdlLocation(), WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_QNAME);
    }

    /**
     * Passing a URL skips the cached default entirely, so a stored URL error has no effect on this
     * path.
     */
    public Webservice_002fCommon_002fClient_002fBpmn(URL wsdlLocation) {
        super(wsdlLocation, WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_QNAME);
    }

    public Webservice_002fCommon_002fClient_002fBpmn(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_QNAME);
    }

    public Webservice_002fCommon_002fClient_002fBpmn(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Webservice_002fCommon_002fClient_002fBpmn(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName);
    }

    /**
     *
     * @return
     *     returns IBpmnCommonClientWs
     */
    @WebEndpoint(name = "BpmnCommonClientWsPort")
    public IBpmnCommonClientWs getBpmnCommonClientWsPort() {
        // The port QName must name a port declared in the WSDL. The returned proxy implements
        // IBpmnCommonClientWs.
        return super.getPort(new QName("http://clientws.webservice.bpmn.hq.com/", "BpmnCommonClientWsPort"), IBpmnCommonClientWs.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IBpmnCommonClientWs
     */
    @WebEndpoint(name = "BpmnCommonClientWsPort")
    public IBpmnCommonClientWs getBpmnCommonClientWsPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://clientws.webservice.bpmn.hq.com/", "BpmnCommonClientWsPort"), IBpmnCommonClientWs.class, features);
    }

    // Rethrows the error from building the default WSDL URL, if any
    private static URL __getWsdlLocation() {
        // Each call from a default-URL constructor rethrows the same stored exception instance.
        if (WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_EXCEPTION != null) {
            throw WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_EXCEPTION;
        }
        return WEBSERVICE_002FCOMMON_002FCLIENT_002FBPMN_WSDL_LOCATION;
    }

}
