/*
 * Stores, reads and deletes RDF statements in a Virtuoso repository through the connection
 * inherited from VirtuosoConnector. A collection is a named graph (context) and a resource is a
 * URI or blank node. Every collection string goes through collectionToContext and every resource
 * string through createUri before reaching the Sesame connection, so a null collection covers all
 * contexts and a null resource acts as a wildcard. The class has only the default constructor, so
 * connect must run before any other method, because they all use the inherited con and value
 * factory. Reads collect into HashSets and close their iterator in finally; getData,
 * getDataForSubject and getResourcesOfCollection also filter through LanguageFilterIterator.
 */
package de.dfki.km.nexus.resource.storage;

import de.dfki.km.nexus.resource.storage.api.Connectable;
import de.dfki.km.nexus.resource.storage.api.ResourceStoreAPI;

import info.aduna.iteration.FilterIteration;
import info.aduna.iteration.Iteration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Logger;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * This class implements methods to access RDF data over a database connection.
 * </p>
 */
public class ResourceStoreRdfTriples extends VirtuosoConnector implements ResourceStoreAPI<Statement>, Connectable
{
  /**
   * <p>
   * <code>LanguageFilterIterator</code> is used to filter statements by their
   * language. If a statement has an object literal with a different language
   * than specified, the statement will not be considered.
   * </p>
   * <p>
   * Note that the filter does not discard all statements with a literal in a
   * non-specified language. If for a subject on additional statement exists,
   * where the object literal is in a specified language, then this statement is
   * considered.
   * </p>
   * 
   */
  static class LanguageFilterIterator extends FilterIteration<Statement, RepositoryException>
  {
    /**
     * Holds lower-cased language codes, one per non-null locale given; when it is empty, nothing
     * is filtered.
     */
    private Collection<String> mLocales = new LinkedList<String>();

    public LanguageFilterIterator(Iteration<? extends Statement, ? extends RepositoryException> iter, Locale... locales)
    {
      super(iter);

      for(Locale l : locales)
      {
        // getLanguage yields only the language part, so Locale("en","US") contributes "en";
        // lower-casing with Locale.US keeps the result independent of the default locale.
        if(l != null) mLocales.add(l.getLanguage().toLowerCase(Locale.US));
      }
    }

    @Override
    protected boolean accept(Statement stmt) throws RepositoryException
    {
      // Calling with no locales, or with only null ones, leaves the list empty and lets every
      // statement through.
      if(mLocales.isEmpty()) return true;

      Value obj = stmt.getObject();

      if(obj != null && obj instanceof Literal)
      {
        String lang = ((Literal) obj).getLanguage();
        // Untagged literals always pass, and so do URI or blank-node objects, which skip this
        // block; only a tagged literal can be dropped.
        if(lang == null) return true;
        // Tags are compared whole: with locales de and en, "Haus"@de passes, "house"@fr is
        // dropped, and "color"@en-US is dropped because "en-us" is not in the list.
        if(!mLocales.contains(lang.toLowerCase(Locale.US))) return false;
      }

      return true;
    }
  }

  /**
   * returns the data type, which is supported by this class
   */
  @Override
  public Class<Statement> getSupportedResourceType()
  {
    return Statement.class;
  }

  /**
   * converts a collection URI into a context array representation
   * @param collectionUris uri of the collection to convert
   * @return the contextes of the specified collection or {@code null} if the collectionURIs is {@code null}, or an empty array
   *         if there is exactly one collectionUri which is {@code null}
   */
  protected Resource[] collectionToContext(String... collectionUris)
  {
    if(collectionUris == null)
    {
      return null;
    }
    else
    {
      // A call with one null String reaches here as a one-element array holding null and maps to
      // an empty array, which Sesame reads as all contexts, so a null collection means the whole
      // store.
      if(collectionUris.length == 1 && collectionUris[0] == null)
      {
        return new Resource[0];
      }
      else
      {
        int i = 0;
        Resource[] contexts = new URI[collectionUris.length];
        for(String collection : collectionUris)
        {
          contexts[i++] = getValueFactory().createURI(collection);
        }

        return contexts;
      }
    }
  }

  /**
   * The logging facility.
   */
  private static Logger log = Logger.getLogger(ResourceStoreRdfTriples.class.getName());

  @Override
  public void connect(String dbHost, String dbPort, String dbUser, String dbPwd) throws Exception
  {
    // Uses the domain-and-port form of initRDFStore, so the URL gets the charset and log_enable
    // options appended.
    initRDFStore(dbHost, dbPort, dbUser, dbPwd);
  }

  public void addData(InputStream in, String baseURI, RDFFormat dataFormat, String collectionURI) throws Exception
  {
    // Parses the stream in the given format, resolves relative IRIs against baseURI, and writes
    // the parsed statements into the collection's context.
    con.add(in, baseURI, dataFormat, collectionToContext(collectionURI));
  }

  @Override
  public void addData(String resourceURI, String collectionURI, Collection<Statement> data) throws Exception
  {
    con.add(data, collectionToContext(collectionURI));
  }

  @Override
  public void addData(String resourceURI, String collectionURI, Statement data) throws Exception
  {
    // When a collection is given, its context replaces any context carried by the statement; the
    // add is then committed.
    con.add(data, collectionToContext(collectionURI));
    con.commit();
  }

  @Override
  public boolean containsCollection(String collectionURI) throws Exception
  {
    // True when at least one statement exists in the collection; with a null collection, it asks
    // whether the store holds any statement at all.
    return con.hasStatement(null, null, null, false, collectionToContext(collectionURI));
  }

  @Override
  public boolean containsResource(String resourceURI, String collectionURI) throws Exception
  {
    // The resource counts as present if it is the subject of some statement or, failing that, the
    // object of one; the object query runs only when the subject query finds nothing.
    if(con.hasStatement(createUri(resourceURI), null, null, false, collectionToContext(collectionURI))) return true;
    return con.hasStatement(null, null, createUri(resourceURI), false, collectionToContext(collectionURI));
  }

  @Override
  public void deleteCollection(String collectionURI) throws Exception
  {
    // With a null collection, the empty context array clears the entire repository.
    con.clear(collectionToContext(collectionURI));
  }

  @Override
  public void deleteData(String resourceURI, String collectionURI, Collection<Statement> data) throws Exception
  {
    con.remove(data, collectionToContext(collectionURI));
  }

  @Override
  public void deleteData(String resourceURI, String collectionURI, Statement data) throws Exception
  {
    con.remove(data, collectionToContext(collectionURI));
  }

  @Override
  public void deleteResource(String resourceURI, String collectionURI) throws Exception
  {
    // Removes every statement that has the resource as subject or object, with no language filter
    // because no locales are passed.
    deleteData(null, collectionURI, getData(resourceURI, collectionURI));
  }

  @Override
  public Collection<String> getCollections() throws Exception
  {
    Collection<String> collections = new HashSet<String>();
    // Scans every statement in the store; statements with a null context are skipped, and the
    // HashSet keeps each graph once.
    RepositoryResult<Statement> stmts = con.getStatements(null, null, null, false, new Resource[0]);

    try
    {
      while(stmts.hasNext())
      {
        Statement s = stmts.next();

        if(s.getContext() != null)
          collections.add(s.getContext().toString());

      }
    }
    finally
    {
      stmts.close();
    }

    return collections;
  }

  @Override
  public Collection<String> getCollectionsOfResource(String resourceURI) throws Exception
  {
    // No context argument is passed, so all graphs are searched; both results stay open until the
    // finally block closes them.
    final RepositoryResult<Statement> resSubject = con.getStatements(createUri(resourceURI), null, null, false);
    final RepositoryResult<Statement> resObject = con.getStatements(null, null, createUri(resourceURI), false);
    final Collection<String> collections = new HashSet<String>();
    try {
      while(resSubject.hasNext()) {
        final Resource context = resSubject.next().getContext();
        if(context != null) collections.add(context.stringValue());
      }
      while(resObject.hasNext()) {
        final Resource context = resObject.next().getContext();
        if(context != null) collections.add(context.stringValue());
      }
    } finally {
      resSubject.close();
      resObject.close();
    }
    return collections;
  }



  @Override
  public Collection<Statement> getData(String resourceURI, String collectionURI, Locale... locales) throws Exception
  {
    Resource[] collUris = collectionToContext(collectionURI);
    // A HashSet, so a statement that has the resource as both subject and object, and is found by
    // both queries, is kept once.
    Collection<Statement> stmts = new HashSet<Statement>();

    RepositoryResult<Statement> resSubject = con.getStatements(createUri(resourceURI), null, null, false, collUris);
    LanguageFilterIterator it = new LanguageFilterIterator(resSubject, locales);

    try
    {
      while(it.hasNext())
      {
        stmts.add(it.next());
      }
    }
    finally
    {
      it.close();
    }

    // With a null resource, the subject query already matched every statement, so the object query
    // is skipped.
    if(resourceURI != null)
    {
      RepositoryResult<Statement> resObject = con.getStatements(null, null, createUri(resourceURI), false, collUris);
      it = new LanguageFilterIterator(resObject, locales);

      try
      {
        while(it.hasNext())
        {
          stmts.add(it.next());
        }
      }
      finally
      {
        it.close();
      }
    }

    return stmts;
  }


  @Override
  public Collection<Statement> getDataForSubject(String resourceURI, String collectionURI, Locale... locales) throws Exception
  {
    Resource[] collUris = collectionToContext(collectionURI);
    Collection<Statement> stmts = new HashSet<Statement>();

    // Statements that mention the resource only as object are not returned here.
    RepositoryResult<Statement> resSubject = con.getStatements(createUri(resourceURI), null, null, false, collUris);
    LanguageFilterIterator it = new LanguageFilterIterator(resSubject, locales);

    try
    {
      while(it.hasNext())
      {
        stmts.add(it.next());
      }
    }
    finally
    {
      it.close();
    }
    return stmts;
  }

  @Override
  public Collection<Class<? extends Object>> getDataFormats(String resourceURI)
  {
    // Always returns the single Statement.class, whatever resourceURI is given.
    Collection<Class<? extends Object>> formats = new ArrayList<Class<? extends Object>>();
    formats.add(Statement.class);
    return formats;
  }

  @Override
  public Collection<String> getResources() throws Exception
  {
    Collection<String> resources = new HashSet<String>();
    RepositoryResult<Statement> stmts = con.getStatements(null, null, null, false, new Resource[0]);

    try
    {
      while(stmts.hasNext())
      {
        Statement s = stmts.next();
        // Subjects are added whether they are URIs or blank nodes, but objects only when they are
        // URIs, so literals and blank-node objects are never listed.
        resources.add(s.getSubject().toString());

        if(s.getObject() instanceof URI)
          resources.add(s.getObject().toString());

      }
    }
    finally
    {
      stmts.close();
    }

    return resources;
  }

  @Override
  public Collection<String> getResourcesOfCollection(String collectionURI, Locale... locales) throws Exception
  {
    RepositoryResult<Statement> stmts = con.getStatements(null, null, null, false, collectionToContext(collectionURI));
    // Filtering is applied per statement, so a subject that appears only in statements with
    // literals in other languages is left out of the result.
    LanguageFilterIterator it = new LanguageFilterIterator(stmts, locales);

    Collection<String> resources = new HashSet<String>();
    try
    {
      while(it.hasNext())
      {
        Statement s = it.next();
        resources.add(s.getSubject().stringValue());
        if(s.getObject() instanceof URI) resources.add(s.getObject().stringValue());
      }
    }
    finally
    {
      it.close();
    }

    return resources;
  }
}
