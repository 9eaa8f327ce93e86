/*
 * Checks a ResourceStoreAPI<Statement> that the factory returns for Statement.class. Before each
 * test it connects and loads eight statements into two collections, G1 and G2: one statement
 * alone, several as a list, and two parsed from N-Triples text. After each test it deletes both
 * collections and closes the store. The tests cover reads by resource, subject, language and
 * collection, listing, containment and deletion, and check that reads close the results they open.
 * The casts to Connectable and ResourceStoreRdfTriples mean the factory must return that class.
 */
package de.dfki.km.nexus.resource.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.km.nexus.resource.storage.api.Connectable;
import de.dfki.km.nexus.resource.storage.api.ResourceStoreAPI;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.base.RepositoryConnectionWrapper;
import org.openrdf.rio.RDFFormat;

/**
 * Runs the store through the factory's ServiceLoader lookup, over the Virtuoso stand-in.
 */
public class ResourceStoreRdfTriplesTest
{
  private static final String NS = "http://test.example/store/";

  /**
   * G1 and G2 name collections, and the other constants name resources. PUBLISHER is never a
   * subject, yet getResourcesOfCollection(G1) must still list it.
   */
  private static final String G1 = NS + "g1", G2 = NS + "g2", BOOK = NS + "book", AUTHOR = NS + "author",
          PUBLISHER = NS + "publisher", REVIEW = NS + "review", COMMENT = NS + "comment";

  private final ValueFactory mFactory = new ValueFactoryImpl();

  /**
   * The two titles differ only in their language tag, so each language filter keeps exactly one of
   * them.
   */
  private final Statement mTitleDe = statement(BOOK, "title", mFactory.createLiteral("Titel", "de"));

  private final Statement mTitleEn = statement(BOOK, "title", mFactory.createLiteral("Title", "en"));

  /**
   * This literal has no language tag, so every language filter is expected to keep it. The same
   * statement is also loaded from the N-Triples text, and the assertions compare by value.
   */
  private final Statement mIsbn = statement(BOOK, "isbn", mFactory.createLiteral("12345"));

  private final Statement mAuthor = statement(BOOK, "author", mFactory.createURI(AUTHOR));

  private final Statement mPublisher = statement(BOOK, "publisher", mFactory.createURI(PUBLISHER));

  private final Statement mName = statement(AUTHOR, "name", mFactory.createLiteral("Autorin", "de"));

  /**
   * This statement in G2 has BOOK as its object, so BOOK also turns up in G2 and in reads across
   * all collections.
   */
  private final Statement mReview = statement(REVIEW, "about", mFactory.createURI(BOOK));

  /**
   * This statement's only literal is German, which is why the English listing of G2 drops COMMENT.
   */
  private final Statement mComment = statement(COMMENT, "text", mFactory.createLiteral("Toll", "de"));

  private ResourceStoreAPI<Statement> mStore;

  /**
   * The predicate is a local name appended to NS. The statement carries no context; the collection
   * is given when it is added.
   */
  private Statement statement(String subject, String predicate, Value object)
  {
    return mFactory.createStatement(mFactory.createURI(subject), mFactory.createURI(NS + predicate), object);
  }

  /**
   * A HashSet ignores order. Because AbstractSet.equals accepts only another Set, the assertions
   * also require the store's results to be Sets.
   */
  private static Collection<Statement> set(Statement... statements)
  {
    return new HashSet<Statement>(Arrays.asList(statements));
  }

  @Before
  public void addData() throws Exception
  {
    // A fresh store and connection are made for each test, and deleteData closes them again.
    mStore = StdResourceStoreFactory.getInstance().getResourceStoreAPI(Statement.class);
    ((Connectable) mStore).connect("rdfstore.example", "1111", "dba", "PASSWORD");

    mStore.addData(BOOK, G1, mTitleDe);
    mStore.addData(BOOK, G1, Arrays.asList(mTitleEn, mAuthor, mPublisher));
    // Each URI is absolute, which is why an empty base URI is passed with this text.
    String nTriples = "<" + BOOK + "> <" + NS + "isbn> \"12345\" .\n<" + AUTHOR + "> <" + NS + "name> \"Autorin\"@de .\n";
    ((ResourceStoreRdfTriples) mStore).addData(new ByteArrayInputStream(nTriples.getBytes("UTF-8")), "",
            RDFFormat.NTRIPLES, G1);
    // The first argument is REVIEW, but mComment's subject is COMMENT. Since COMMENT is expected
    // among G2's resources, the resource argument does not limit which statements are stored.
    mStore.addData(REVIEW, G2, Arrays.asList(mReview, mComment));
  }

  @After
  public void deleteData() throws Exception
  {
    // Both collections are deleted while the connection is still open, so every test starts from
    // the same eight statements.
    mStore.deleteCollection(G1);
    mStore.deleteCollection(G2);
    ((ResourceStoreRdfTriples) mStore).close();
  }

  @Test
  public void writesAndReadsAResource() throws Exception
  {
    assertEquals(set(mTitleDe, mTitleEn, mIsbn, mAuthor, mPublisher), mStore.getData(BOOK, G1));
    // mAuthor matches because AUTHOR is its object, so getData also covers the object position.
    // getDataForSubject on the next line covers only the subject position.
    assertEquals(set(mName, mAuthor), mStore.getData(AUTHOR, G1));
    assertEquals(set(mName), mStore.getDataForSubject(AUTHOR, G1));
  }

  @Test
  public void nullCollectionMeansEveryCollection() throws Exception
  {
    // With a null collection, the reads also include mReview from G2, where BOOK is the object.
    assertEquals(set(mTitleDe, mTitleEn, mIsbn, mAuthor, mPublisher, mReview), mStore.getData(BOOK, null));
    assertEquals(set(mReview), mStore.getDataForSubject(REVIEW, null));
    assertTrue(mStore.containsResource(REVIEW, null));
  }

  @Test
  public void languageFilterDropsOnlyLiteralsInOtherLanguages() throws Exception
  {
    // Locale.ENGLISH drops only the German title. The untagged literal and the URI objects stay.
    assertEquals(set(mTitleEn, mIsbn, mAuthor, mPublisher), mStore.getData(BOOK, G1, Locale.ENGLISH));
    assertEquals(set(mTitleDe, mIsbn, mAuthor, mPublisher), mStore.getDataForSubject(BOOK, G1, Locale.GERMAN));
    // REVIEW and COMMENT appear as subjects and BOOK as an object; the literal "Toll" is not a
    // resource.
    assertEquals(new HashSet<String>(Arrays.asList(REVIEW, BOOK, COMMENT)), mStore.getResourcesOfCollection(G2));
    assertEquals(new HashSet<String>(Arrays.asList(REVIEW, BOOK)), mStore.getResourcesOfCollection(G2, Locale.ENGLISH));
    assertEquals(set(mName), mStore.getDataForSubject(AUTHOR, G1, Locale.GERMAN));
    // AUTHOR's only subject statement has a German literal, so nothing is left in English.
    assertTrue(mStore.getDataForSubject(AUTHOR, G1, Locale.ENGLISH).isEmpty());
  }

  @Test
  public void listsCollectionsAndResources() throws Exception
  {
    // containsAll is used instead of equality because the store can hold collections written by
    // other tests.
    assertTrue(mStore.getCollections().containsAll(Arrays.asList(G1, G2)));
    // BOOK is a subject in G1 and the object of mReview in G2.
    assertEquals(new HashSet<String>(Arrays.asList(G1, G2)), mStore.getCollectionsOfResource(BOOK));
    assertEquals(new HashSet<String>(Arrays.asList(G1)), mStore.getCollectionsOfResource(AUTHOR));
    assertTrue(mStore.getResources().containsAll(Arrays.asList(BOOK, AUTHOR, PUBLISHER, REVIEW)));
    // A literal object such as "12345" must never be listed as a resource.
    assertFalse(mStore.getResources().contains("12345"));
    assertEquals(new HashSet<String>(Arrays.asList(BOOK, AUTHOR, PUBLISHER)), mStore.getResourcesOfCollection(G1));
  }

  @Test
  public void readsCloseEveryResultTheyOpen() throws Exception
  {
    final Collection<RepositoryResult<Statement>> results = new ArrayList<RepositoryResult<Statement>>();
    ResourceStoreRdfTriples store = (ResourceStoreRdfTriples) mStore;
    // The wrapper replaces the store's package-visible connection and records every
    // RepositoryResult that getStatements returns. Only the test's own package can reach con and
    // repository.
    store.con = new RepositoryConnectionWrapper(store.repository, store.con)
    {
      @Override
      public RepositoryResult<Statement> getStatements(Resource subj, URI pred, Value obj, boolean includeInferred,
              Resource... contexts) throws RepositoryException
      {
        RepositoryResult<Statement> result = super.getStatements(subj, pred, obj, includeInferred, contexts);
        results.add(result);
        return result;
      }
    };

    store.getData(BOOK, G1);
    store.getDataForSubject(BOOK, G1);
    store.getCollections();
    store.getCollectionsOfResource(BOOK);
    store.getResources();
    store.getResourcesOfCollection(G1, Locale.ENGLISH);
    // The six reads are expected to call getStatements eight times in all; if they make more or
    // fewer calls, this count changes.
    assertEquals(8, results.size());
    for(RepositoryResult<Statement> result : results)
      assertTrue(result.isClosed());
  }

  @Test
  public void checksAndDeletes() throws Exception
  {
    assertTrue(mStore.containsCollection(G1));
    assertFalse(mStore.containsCollection(NS + "empty"));
    assertTrue(mStore.containsResource(PUBLISHER, G1));
    assertFalse(mStore.containsResource(PUBLISHER, G2));

    // The single-statement and list forms of deleteData are both exercised.
    mStore.deleteData(BOOK, G1, mTitleDe);
    mStore.deleteData(BOOK, G1, Arrays.asList(mTitleEn, mIsbn));
    assertEquals(set(mAuthor, mPublisher), mStore.getDataForSubject(BOOK, G1));

    // Afterwards getData(BOOK, G1) no longer holds mAuthor, so deleteResource also removes
    // statements that have AUTHOR as their object.
    mStore.deleteResource(AUTHOR, G1);
    assertFalse(mStore.containsResource(AUTHOR, G1));
    assertEquals(set(mPublisher), mStore.getData(BOOK, G1));

    mStore.deleteCollection(G2);
    assertFalse(mStore.containsCollection(G2));
    // REVIEW was present only in G2, so once G2 is deleted no collection holds it.
    assertFalse(mStore.containsResource(REVIEW, null));
  }
}
