package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of failure an error-response reports.
 */
@XmlType(name = "ErrorType")
@XmlEnum
public enum ErrorType {

    /**
     * The request could not be read.
     */
    @XmlEnumValue("invalid-request")
    INVALID_REQUEST,

    /**
     * The server failed while it answered the request.
     */
    @XmlEnumValue("internal-error")
    INTERNAL_ERROR
}
