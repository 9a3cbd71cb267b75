package com.tibco.xml.ws.wsdl;

public interface WsService {
}
