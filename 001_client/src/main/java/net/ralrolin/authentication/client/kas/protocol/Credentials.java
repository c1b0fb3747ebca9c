package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A user name and password, or a token.
 *
 * <pre>
 * &lt;complexType name="Credentials">
 *   &lt;sequence>
 *     &lt;element name="username" type="string" minOccurs="0"/>
 *     &lt;element name="password" type="string" minOccurs="0"/>
 *     &lt;element name="token" type="string" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Credentials", propOrder = {
    "username",
    "password",
    "token"
})
public class Credentials {

    protected String username;
    protected String password;
    protected String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
