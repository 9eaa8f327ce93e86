/*
 * Loads statements into the collection NS+"g", plus one statement without a collection, then
 * starts Jetty on a free port with the web application. The tests send HTTP requests and check the
 * answers: redirects from /resource and /namedgraph, with the format chosen from an extension or
 * the Accept header. They also check data bodies, language filtering, graph listing and the 400
 * answer for unknown paths. The server and store are static and shared by every test, and are
 * stopped and cleaned up once, after the last test.
 */
package de.dfki.km.nexus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.km.nexus.resource.storage.ResourceStoreRdfTriples;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;

/**
 * Runs the servlet in Jetty with its own web.xml, over the Virtuoso stand-in's store that web.xml
 * names.
 */
public class NexusStorageRestServletTest {

    private static final String NS = "http://test.example/web/";

    private static Server mServer;
    private static ResourceStoreRdfTriples mStore;
    private static String mBaseUrl;

    @BeforeClass
    public static void start() throws Exception {
        mStore = new ResourceStoreRdfTriples();
        mStore.connect("rdfstore.example", "1111", "dba", "PASSWORD");
        final ValueFactory f = mStore.getValueFactory();
        final URI book = f.createURI(NS + "book"), author = f.createURI(NS + "author"), name = f.createURI(NS + "name");
        // The book has a German and an English title, and it points to the author. The author's
        // name is untagged, and the urn subject is reachable only through the graph.
        mStore.addData(null, NS + "g", Arrays.asList(f.createStatement(book, name, f.createLiteral("Titel", "de")),
                        f.createStatement(book, name, f.createLiteral("Title", "en")),
                        f.createStatement(book, f.createURI(NS + "author"), author),
                        f.createStatement(author, name, f.createLiteral("Rowling")),
                        f.createStatement(f.createURI("urn:test:item"), name, f.createLiteral("Item"))));
        // With a null collection, this statement is stored without a context. Its object is the
        // author, whose data the /data answer must follow.
        mStore.addData(null, null, Arrays.asList(f.createStatement(f.createURI(NS + "loose"), name, author)));

        // Port 0 lets the system choose a free port, and the real port is read after start.
        mServer = new Server(0);
        final WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Giving the parent loader priority lets the web application load the store classes from
        // the test's classpath. It then shares the repository classes' static store with mStore.
        context.setParentLoaderPriority(true);
        mServer.setHandler(context);
        mServer.start();
        mBaseUrl = "http://localhost:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        mServer.stop();
        mStore.deleteCollection(NS + "g");
        // The loose statement has no collection, so it is removed by resource with a null
        // collection.
        mStore.deleteResource(NS + "loose", null);
        mStore.close();
    }

    private static HttpURLConnection get(final String path, final String... headers) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        // Redirects are not followed, so the 302 answer and its Location header can be seen.
        c.setInstanceFollowRedirects(false);
        // Java's own default Accept header names text/html first; ask as curl does.
        c.setRequestProperty("Accept", "*/*");
        // The extra headers come as name-value pairs. An odd count would read past the end of the
        // array.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    private static String body(final HttpURLConnection c) throws IOException {
        // getInputStream throws for status codes of 400 and above, so the error stream is read
        // instead.
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    private static String redirect(final String path, final String... headers) throws IOException {
        final HttpURLConnection c = get(path, headers);
        assertEquals(302, c.getResponseCode());
        // Only the path is compared, so the server's host and port do not matter.
        return new URL(c.getHeaderField("Location")).getPath();
    }

    @Test
    public void resourceRedirectsToData() throws Exception {
        assertEquals("/data/test.example/web/book.nt", redirect("/resource/test.example/web/book"));
    }

    @Test
    public void formatComesFromExtensionThenAcceptHeader() throws Exception {
        // The .ttl extension wins over an Accept header that asks for RDF/XML.
        assertEquals("/data/test.example/web/book.ttl",
                        redirect("/resource/test.example/web/book.ttl", "Accept", "application/rdf+xml"));
        // Only the first Accept entry counts, with its parameters dropped. So
        // application/rdf+xml;q=0.9 gives .rdf even though text/turtle carries the higher implied
        // weight.
        assertEquals("/data/test.example/web/book.rdf",
                        redirect("/resource/test.example/web/book", "Accept", "application/rdf+xml;q=0.9, text/turtle"));
    }

    @Test
    public void dataHoldsResourceAndTheResourcesItPointsTo() throws Exception {
        final HttpURLConnection c = get("/data/test.example/web/book");
        final String body = body(c);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
        // The English title is present because no Accept-Language header was sent.
        assertTrue(body, body.contains("<" + NS + "book> <" + NS + "name> \"Title\"@en ."));
        // The author's statement is included because the book points to the author.
        assertTrue(body, body.contains("<" + NS + "author> <" + NS + "name> \"Rowling\" ."));
    }

    @Test
    public void dataOfAStatementWithNoContextFollowsItsObject() throws Exception {
        // The loose statement has no context, but its object's data is still expected in the
        // answer.
        final HttpURLConnection c = get("/data/test.example/web/loose");
        final String body = body(c);
        assertEquals(body, 200, c.getResponseCode());
        assertTrue(body, body.contains("<" + NS + "author> <" + NS + "name> \"Rowling\" ."));
    }

    @Test
    public void acceptLanguageFiltersLiterals() throws Exception {
        // With Accept-Language "de", the English title is dropped and the untagged name is kept.
        final String body = body(get("/data/test.example/web/book.nt", "Accept-Language", "de"));
        assertTrue(body, body.contains("\"Titel\"@de"));
        assertFalse(body, body.contains("\"Title\"@en"));
        assertTrue(body, body.contains("\"Rowling\""));
    }

    @Test
    public void urnKeepsItsSchemeAndLosesTheSuffix() throws Exception {
        // A urn keeps its scheme; only the .nt suffix is removed before the lookup.
        final String body = body(get("/data/urn:test:item.nt"));
        assertTrue(body, body.contains("<urn:test:item> <" + NS + "name> \"Item\" ."));
    }

    @Test
    public void namedGraphRedirectsToItsData() throws Exception {
        assertEquals("/namedgraphdata/test.example/web/g.nt", redirect("/namedgraph/test.example/web/g"));
    }

    @Test
    public void namedGraphDataHoldsTheWholeGraph() throws Exception {
        final HttpURLConnection c = get("/namedgraphdata/test.example/web/g.ttl");
        final String body = body(c);
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/turtle"));
        // The whole graph is returned, including the urn statement that the book never points to.
        assertTrue(body, body.contains("urn:test:item") && body.contains("\"Rowling\"") && body.contains("\"Titel\"@de"));
    }

    @Test
    public void listsNamedGraphs() throws Exception {
        final HttpURLConnection c = get("/named-graphs");
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
        // Each line holds one graph. contains is used because the store may list other graphs too.
        assertTrue(Arrays.asList(body(c).split("\n")).contains(NS + "g"));
    }

    @Test
    public void otherPathAnswers400WithThePrefixes() throws Exception {
        final HttpURLConnection c = get("/other");
        assertEquals(400, c.getResponseCode());
        // The 400 body lists the five path prefixes the servlet accepts.
        assertTrue(body(c).contains("[/resource, /data, /namedgraph, /namedgraphdata, /named-graphs]"));
    }
}
