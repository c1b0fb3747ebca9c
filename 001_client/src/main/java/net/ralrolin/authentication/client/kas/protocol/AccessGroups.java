package net.ralrolin.authentication.client.kas.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of access groups.
 *
 * <pre>
 * &lt;complexType name="AccessGroups">
 *   &lt;sequence>
 *     &lt;element name="group" type="string" minOccurs="0" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessGroups", propOrder = {
    "group"
})
public class AccessGroups {

    protected List<String> group;

    /**
     * Returns the live list, created on first use.
     */
    public List<String> getGroup() {
        if (group == null) {
            group = new ArrayList<String>();
        }
        return this.group;
    }
}
