package net.ralrolin.authentication.client.kas.protocol;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the net.ralrolin.authentication.client.kas.protocol
 * package. <p>An ObjectFactory allows you to programatically construct new
 * instances of the Java representation for XML content. The Java representation
 * of XML content can consist of schema derived interfaces and classes
 * representing the binding of schema type definitions, element declarations and
 * model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: net.ralrolin.authentication.client.kas.protocol
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AccessGroups }
     *
     */
    public AccessGroups createAccessGroups() {
        // A JAXBContext built from this package name finds the bound classes through this
        // @XmlRegistry class. Each create method returns a new instance with object fields null
        // and version 0. A class added to the package needs a matching create method here.
        return new AccessGroups();
    }

    /**
     * Create an instance of {@link ErrorResponse }
     *
     */
    public ErrorResponse createErrorResponse() {
        return new ErrorResponse();
    }

    /**
     * Create an instance of {@link AuthenticateUserResponse }
     *
     */
    public AuthenticateUserResponse createAuthenticateUserResponse() {
        return new AuthenticateUserResponse();
    }

    /**
     * Create an instance of {@link UserRoles }
     *
     */
    public UserRoles createUserRoles() {
        return new UserRoles();
    }

    /**
     * Create an instance of {@link AccessGroupsResponse }
     *
     */
    public AccessGroupsResponse createAccessGroupsResponse() {
        return new AccessGroupsResponse();
    }

    /**
     * Create an instance of {@link AccessDeniedType }
     *
     */
    public AccessDeniedType createAccessDeniedType() {
        return new AccessDeniedType();
    }

    /**
     * Create an instance of {@link Credentials }
     *
     */
    public Credentials createCredentials() {
        return new Credentials();
    }

    /**
     * Create an instance of {@link AuthenticateUserRequest }
     *
     */
    public AuthenticateUserRequest createAuthenticateUserRequest() {
        return new AuthenticateUserRequest();
    }

    /**
     * Create an instance of {@link AccessGrantedType }
     *
     */
    public AccessGrantedType createAccessGrantedType() {
        return new AccessGrantedType();
    }

    /**
     * Create an instance of {@link AccessGroupsRequest }
     *
     */
    public AccessGroupsRequest createAccessGroupsRequest() {
        return new AccessGroupsRequest();
    }
}
