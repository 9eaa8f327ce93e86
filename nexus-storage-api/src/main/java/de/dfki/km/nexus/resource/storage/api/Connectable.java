/*
 * Contract for stores that open a connection from host, port and credentials.
 */
package de.dfki.km.nexus.resource.storage.api;

public interface Connectable
{
    public void connect(String host, String port, String username, String password) throws Exception;
}
