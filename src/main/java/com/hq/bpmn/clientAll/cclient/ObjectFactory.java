package com.hq.bpmn.clientAll.cclient;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.hq.bpmn.clientAll.cclient package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element names for the four wrappers, all in the service namespace. They must match the
     * localName values declared in IBpmnCommonClientWs, or marshalled messages will not match the
     * service operations.
     */
    private final static QName _UserId_QNAME = new QName("http://clientws.webservice.bpmn.hq.com/", "userId");
    private final static QName _UserIdResponse_QNAME = new QName("http://clientws.webservice.bpmn.hq.com/", "userIdResponse");
    private final static QName _ServiceAdviceUpdateTemp_QNAME = new QName("http://clientws.webservice.bpmn.hq.com/", "serviceAdviceUpdateTemp");
    private final static QName _ServiceAdviceUpdateTempResponse_QNAME = new QName("http://clientws.webservice.bpmn.hq.com/", "serviceAdviceUpdateTempResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.hq.bpmn.clientAll.cclient
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link UserId }
     * 
     */
    public UserId createUserId() {
        // The new wrapper has a null field. The schema marks the element minOccurs 0, so it may be
        // sent that way.
        return new UserId();
    }

    /**
     * Create an instance of {@link ServiceAdviceUpdateTempResponse }
     * 
     */
    public ServiceAdviceUpdateTempResponse createServiceAdviceUpdateTempResponse() {
        return new ServiceAdviceUpdateTempResponse();
    }

    /**
     * Create an instance of {@link ServiceAdviceUpdateTemp }
     * 
     */
    public ServiceAdviceUpdateTemp createServiceAdviceUpdateTemp() {
        return new ServiceAdviceUpdateTemp();
    }

    /**
     * Create an instance of {@link UserIdResponse }
     * 
     */
    public UserIdResponse createUserIdResponse() {
        return new UserIdResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UserId }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://clientws.webservice.bpmn.hq.com/", name = "userId")
    public JAXBElement<UserId> createUserId(UserId value) {
        // Wraps a value as a root element. The null scope makes it a global declaration rather
        // than one local to another type.
        return new JAXBElement<UserId>(_UserId_QNAME, UserId.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UserIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://clientws.webservice.bpmn.hq.com/", name = "userIdResponse")
    public JAXBElement<UserIdResponse> createUserIdResponse(UserIdResponse value) {
        return new JAXBElement<UserIdResponse>(_UserIdResponse_QNAME, UserIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceAdviceUpdateTemp }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://clientws.webservice.bpmn.hq.com/", name = "serviceAdviceUpdateTemp")
    public JAXBElement<ServiceAdviceUpdateTemp> createServiceAdviceUpdateTemp(ServiceAdviceUpdateTemp value) {
        return new JAXBElement<ServiceAdviceUpdateTemp>(_ServiceAdviceUpdateTemp_QNAME, ServiceAdviceUpdateTemp.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceAdviceUpdateTempResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://clientws.webservice.bpmn.hq.com/", name = "serviceAdviceUpdateTempResponse")
    public JAXBElement<ServiceAdviceUpdateTempResponse> createServiceAdviceUpdateTempResponse(ServiceAdviceUpdateTempResponse value) {
        // The same pattern as the other element factories. The QName and declared type must stay
        // paired with the XmlElementDecl above, or JAXB will bind the element to the wrong class.
        return new JAXBElement<ServiceAdviceUpdateTempResponse>(_ServiceAdviceUpdateTempResponse_QNAME, ServiceAdviceUpdateTempResponse.class, null, value);
    }

}
