package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Why a user was denied.
 *
 * <pre>
 * &lt;complexType name="AccessDeniedType">
 *   &lt;sequence>
 *     &lt;element name="message" type="string"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessDeniedType", propOrder = {
    "message"
})
public class AccessDeniedType {

    @XmlElement(required = true)
    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
