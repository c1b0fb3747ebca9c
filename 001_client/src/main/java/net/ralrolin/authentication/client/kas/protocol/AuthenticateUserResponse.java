package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 ----------------------------------------------------------
 *                 answer to what permissions the user has
 *                 ----------------------------------------------------------
 *             
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="accessGranted" minOccurs="0"/>
 *         &lt;element ref="accessDenied" minOccurs="0"/>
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
    "accessGranted",
    "accessDenied"
})
@XmlRootElement(name = "authenticateUser-response")
public class AuthenticateUserResponse {

    // Both accessGranted and accessDenied have minOccurs 0, and nothing here enforces exactly one
    // of them. A response may carry either, both or neither, so callers must null-check both.
    protected AccessGrantedType accessGranted;
    protected AccessDeniedType accessDenied;
    // The schema fixes version at 1. A new instance holds 0 until setVersion is called.
    @XmlAttribute(required = true)
    protected int version;

    /**
     * Gets the value of the accessGranted property.
     * 
     * @return
     *     possible object is
     *     {@link AccessGrantedType }
     *     
     */
    public AccessGrantedType getAccessGranted() {
        return accessGranted;
    }

    /**
     * Sets the value of the accessGranted property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessGrantedType }
     *     
     */
    public void setAccessGranted(AccessGrantedType value) {
        this.accessGranted = value;
    }

    /**
     * Gets the value of the accessDenied property.
     * 
     * @return
     *     possible object is
     *     {@link AccessDeniedType }
     *     
     */
    public AccessDeniedType getAccessDenied() {
        return accessDenied;
    }

    /**
     * Sets the value of the accessDenied property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessDeniedType }
     *     
     */
    public void setAccessDenied(AccessDeniedType value) {
        this.accessDenied = value;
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
