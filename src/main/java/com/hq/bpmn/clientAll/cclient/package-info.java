/**
 * Sets the default XML namespace for this package's JAXB-bound types.
 */
@XmlSchema(namespace = "http://clientws.webservice.bpmn.hq.com/")
package com.hq.bpmn.clientAll.cclient;

import javax.xml.bind.annotation.XmlSchema;
