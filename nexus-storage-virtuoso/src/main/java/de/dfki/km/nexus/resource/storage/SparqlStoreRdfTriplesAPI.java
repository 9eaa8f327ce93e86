/*
 * Declares the three SPARQL query forms a store answers: CONSTRUCT returns statements, SELECT
 * returns binding rows, and ASK returns a boolean.
 */
package de.dfki.km.nexus.resource.storage;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

public interface SparqlStoreRdfTriplesAPI
{
  public GraphQueryResult execSparqlConstruct(String query) throws Exception;

  public TupleQueryResult execSparqlSelect(String query) throws Exception;

  public boolean execSparqlAsk(String query) throws Exception;
}
