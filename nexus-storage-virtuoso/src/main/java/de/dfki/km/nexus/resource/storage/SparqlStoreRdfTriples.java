/*
 * Runs SPARQL CONSTRUCT, SELECT and ASK queries against a Virtuoso repository by preparing each
 * query string on the inherited connection and evaluating it at once. The constructors open the
 * connection through VirtuosoConnector, so an instance is ready to query as soon as construction
 * returns. main shows the round trip: a SELECT whose binding names print as a header and whose
 * binding sets print as rows, then a CONSTRUCT printed as subject, predicate and object, with each
 * result closed after reading.
 */
package de.dfki.km.nexus.resource.storage;

import org.openrdf.model.Statement;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;

public class SparqlStoreRdfTriples extends VirtuosoConnector implements SparqlStoreRdfTriplesAPI
{
  public static void main(String[] args)
  {
    SparqlStoreRdfTriplesAPI store;
    try
    {
      store = new SparqlStoreRdfTriples("rdfstore.example", "1111", "dba", "PASSWORD");

      String selectQuery = "SELECT DISTINCT ?p ?o WHERE {<http://dbpedia.org/resource/Germany> ?p ?o}";
      TupleQueryResult selectResult = store.execSparqlSelect(selectQuery);

      for(String name : selectResult.getBindingNames())
        System.out.print(name + "\t|\t");

      while(selectResult.hasNext())
      {
        System.out.println();
        BindingSet values = selectResult.next();
        for(Binding v : values)
          System.out.print(v.getValue() + "\t|\t");
      }

      selectResult.close();

      String constructQuery = "CONSTRUCT {<http://dbpedia.org/resource/Germany> ?p ?o} WHERE {<http://dbpedia.org/resource/Germany> ?p ?o}";
      GraphQueryResult constructResult = store.execSparqlConstruct(constructQuery);

      System.out.println("s\tp\to");
      while(constructResult.hasNext())
      {
        Statement stmt = constructResult.next();
        System.out.println(stmt.getSubject().toString() + "\t|\t" + stmt.getPredicate().toString() + "\t|\t"
                + stmt.getObject().toString());
      }

      constructResult.close();

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * dbServer is a full JDBC URL and is used as given.
   */
  public SparqlStoreRdfTriples(String dbServer, String dbUser, String dbPwd) throws Exception
  {
    super(dbServer, dbUser, dbPwd);
  }

  public SparqlStoreRdfTriples(String dbDomain, String dbPort, String dbUser, String dbPwd) throws Exception
  {
    super(dbDomain, dbPort, dbUser, dbPwd);
  }

  @Override
  public GraphQueryResult execSparqlConstruct(String query) throws Exception
  {
    // The result is read on demand from the connection, so the caller must close it.
    return con.prepareGraphQuery(QueryLanguage.SPARQL, query).evaluate();
  }

  @Override
  public TupleQueryResult execSparqlSelect(String query) throws Exception
  {
    return con.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
  }

  @Override
  public boolean execSparqlAsk(String query) throws Exception
  {
    // Returns the answer directly, leaving no result to close.
    return con.prepareBooleanQuery(QueryLanguage.SPARQL, query).evaluate();
  }
}
