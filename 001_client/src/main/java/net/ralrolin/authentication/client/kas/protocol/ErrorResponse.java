package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ----------------------------------------------------------
 * an error at the server side happened. Not that much to do here, except for
 * inform the user ...
 *
 * -----------------------------------------------------------
 *
 *
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="errorType"/>
 *         &lt;element ref="description"/>
 *         &lt;element ref="errorLog" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}int" fixed="1" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "errorType",
    "description",
    "errorLog"
})
@XmlRootElement(name = "error-response")
public class ErrorResponse {

    // errorType and description are mandatory in the schema, in this order, ahead of the optional
    // errorLog.
    @XmlElement(required = true)
    protected ErrorType errorType;
    @XmlElement(required = true)
    protected String description;
    // errorLog has minOccurs 0, so it is null whenever the server sends no log text.
    protected String errorLog;
    // The schema fixes version at 1. A new instance holds 0 until it is set.
    @XmlAttribute(required = true)
    protected int version;

    /**
     * Gets the value of the errorType property.
     *
     * @return possible object is {@link ErrorType }
     *
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Sets the value of the errorType property.
     *
     * @param value allowed object is {@link ErrorType }
     *
     */
    public void setErrorType(ErrorType value) {
        this.errorType = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the errorLog property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getErrorLog() {
        return errorLog;
    }

    /**
     * Sets the value of the errorLog property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setErrorLog(String value) {
        this.errorLog = value;
    }

    /**
     * Gets the value of the version property.
     *
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     */
    public void setVersion(int value) {
        this.version = value;
    }
}
