/*
 * Stores one statement through ResourceStoreRdfTriples, then checks SparqlStoreRdfTriples against
 * it. It captures what main prints, and sends two ASK queries through a second connection to the
 * same host and port. One ASK matches the stored literal and one does not.
 */
package de.dfki.km.nexus.resource.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.openrdf.model.ValueFactory;

public class SparqlStoreRdfTriplesTest
{
  private static final String GRAPH = "http://test.example/sparql/g", CAPITAL = "http://test.example/sparql/capital",
          GERMANY = "http://dbpedia.org/resource/Germany";

  @Test
  public void mainAndAskAnswerFromTheStore() throws Exception
  {
    ResourceStoreRdfTriples store = new ResourceStoreRdfTriples();
    store.connect("rdfstore.example", "1111", "dba", "PASSWORD");
    ValueFactory f = store.getValueFactory();
    store.addData(GERMANY, GRAPH, f.createStatement(f.createURI(GERMANY), f.createURI(CAPITAL), f.createLiteral("Berlin")));

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      // main prints its results, so System.out is redirected to capture them for checking once the
      // finally block has run.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      SparqlStoreRdfTriples.main(new String[0]);

      SparqlStoreRdfTriples sparql = new SparqlStoreRdfTriples("rdfstore.example", "1111", "dba", "PASSWORD");
      assertTrue(sparql.execSparqlAsk("ASK { GRAPH <" + GRAPH + "> { <" + GERMANY + "> ?p \"Berlin\" } }"));
      // "Bonn" was never stored, so this ASK must answer false.
      assertFalse(sparql.execSparqlAsk("ASK { GRAPH <" + GRAPH + "> { <" + GERMANY + "> ?p \"Bonn\" } }"));
      sparql.close();
    }
    finally
    {
      // System.out is restored before cleanup, so a failure cannot leave it redirected.
      System.setOut(out);
      store.deleteCollection(GRAPH);
      store.close();
    }
    String text = printed.toString("UTF-8");
    // The SELECT prints the predicate and the value, the CONSTRUCT the whole statement.
    assertTrue(text, text.contains(CAPITAL + "\t|\t\"Berlin\"\t|\t"));
    assertTrue(text, text.contains(GERMANY + "\t|\t" + CAPITAL + "\t|\t\"Berlin\""));
  }
}
