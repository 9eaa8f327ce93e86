/*
 * Owns the single Sesame repository and connection to a Virtuoso server, which subclasses share
 * through the protected con and repository fields. initRDFStore builds the VirtuosoRepository,
 * initializes it and opens the connection, and logs then rethrows any failure. It must succeed
 * before getValueFactory, createUri or any subclass query. close releases the connection and then
 * the repository and clears both fields, so a second call does nothing; finalize also calls it.
 */
package de.dfki.km.nexus.resource.storage;

import java.io.Closeable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;

import virtuoso.sesame2.driver.VirtuosoRepository;

public class VirtuosoConnector implements Closeable
{
  /**
   * The logging facility.
   */
  private static Logger log = Logger.getLogger(VirtuosoConnector.class.getName());

  protected RepositoryConnection con = null;

  protected VirtuosoRepository repository = null;

  public VirtuosoConnector()
  {
  }

  public VirtuosoConnector(String dbServer, String dbUser, String dbPwd) throws Exception
  {
    initRDFStore(dbServer, dbUser, dbPwd);
  }

  public VirtuosoConnector(String dbDomain, String dbPort, String dbUser, String dbPwd) throws Exception
  {
    // Unlike the four-argument initRDFStore, this does not append the charset and log_enable
    // options.
    initRDFStore("jdbc:virtuoso://" + dbDomain + ":" + dbPort, dbUser, dbPwd);
  }

  public void initRDFStore(String dbDomain, String dbPort, String dbUser, String dbPwd) throws Exception
  {
    final String dbServer = "jdbc:virtuoso://" + dbDomain + ":" + dbPort + "/charset=UTF-8/log_enable=2";
    initRDFStore(dbServer, dbUser, dbPwd);
  }

  public void initRDFStore(String dbServer, String dbUser, String dbPwd) throws Exception
  {
    log.info("Connecting virtuoso db at: " + dbServer + " with user: " + dbUser);

    try
    {
      this.repository = new VirtuosoRepository(dbServer, dbUser, dbPwd);
      this.repository.initialize();

      log.info("Initialized virtuoso sesame2 repository");

      // The connection is opened only after initialize succeeds.
      this.con = repository.getConnection();
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Error while connecting to virtuoso store.", e);

      throw e;
    }
  }

  public ValueFactory getValueFactory() {
    // The repository is null before initRDFStore and after close, so this needs an open store.
    return this.repository.getValueFactory();
  }

  @Override
  public void close() {
    try {
      try {
        if(con != null) {
          con.close();
        }
      } finally {
        // The connection is closed before the repository is shut down, even when closing it fails.
        if(this.repository!=null) this.repository.shutDown();
      }
    } catch(RepositoryException e) {
      throw new RuntimeException(e);
    } finally {
      // Both fields are cleared even when closing throws, so a later close or finalize does not
      // retry.
      con = null;
      repository = null;
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }


  protected Resource createUri(String uriAsString)
  {
    if(uriAsString == null) return null;
    // "_:b7" becomes a blank node with id "b7"; any other string becomes a URI.
    if(uriAsString.startsWith("_:"))
      return getValueFactory().createBNode(uriAsString.substring(2));
    else return getValueFactory().createURI(uriAsString);
  }

}
