package net.ralrolin.authentication.client.kas.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * ---------------------------------------------------------------------------
 * A list of roles. -- ------------------------------------------------------
 *
 *
 * <p>Java class for UserRoles complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="UserRoles">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="role" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserRoles", propOrder = {
    "role"
})
public class UserRoles {

    // Stays null until getRole is first called. An absent role list and an empty one look the same
    // to callers.
    protected List<UserRole> role;

    /**
     * Gets the value of the role property.
     *
     * <p>This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the role property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRole().add(newItem);
     * </pre>
     *
     *
     * <p> Objects of the following type(s) are allowed in the list
     * {@link UserRole }
     *
     *
     */
    public List<UserRole> getRole() {
        // The list is created lazily, so getRole never returns null. The schema expects at least
        // one role, but the list may still be empty.
        if (role == null) {
            role = new ArrayList<UserRole>();
        }
        return this.role;
    }
}
