package de.dfki.km.nexus.web;

import de.dfki.km.nexus.resource.storage.StdResourceStoreFactory;
import de.dfki.km.nexus.resource.storage.api.Connectable;
import de.dfki.km.nexus.resource.storage.api.ResourceStoreAPI;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.openrdf.sail.memory.MemoryStore;

/**
 * This servlet serves resources of the resource store for the specified webapp.
 * Two different URL patterns are recognized
 *  - RESOURCE_URL request: e.g. http://<hostName:port/>webappname/resource/URL-ENCODED-URL[.mime-type]
 *  - DATA_URL request: e.g. http://<hostName:port/>webappname/data/URL-ENCODED-URL[.mime-type]
 * Additionally the following URL pattern may be handled:
 *  - NAMEDGRAPH_URL request: e.g. http://<hostName:port/>webappname/namedgraph/URL-ENCODED-NAMEDGRAPH-URL[.mime-type]
 *  - NAMEDDATAGRAPH_URL request: e.g. http://<hostName:port/>webappname/namedgraphdata/URL-ENCODED-NAMEDGRAPH-URL[.mime-type]
 * 
 * If a DATA_URL request is processed, the data is fetched from the resource store,
 * put into an in-memory repository and written in the requested RDF format.
 * 
 * Basically RESOURCE_URL request is only a redirection to the corresponding DATA_URL request.
 */
public class NexusStorageRestServlet extends HttpServlet {

    private static final long serialVersionUID = -2248130508164449867L;

    /**
     * This initializer parameter specifies the URL prefix (from the web-app root)
     * which is mapped to resources.
     */
    public final static String RESOURCE_URL_PREFIX_PARAM = "ResourceUrlPrefix";

    /**
     * This initializer parameter specifies the URL prefix (from the web-app root)
     * which is mapped to data.
     */
    public final static String DATA_URL_PREFIX_PARAM = "DataUrlPrefix";

    /**
     * This initializer parameter specifies the URL prefix (from the web-app root)
     * which is mapped to a named graph.
     */
    public final static String NAMEDGRAPH_URL_PREFIX_PARAM = "NamedGraphUrlPrefix";

    /**
     * This initializer parameter specifies the URL prefix (from the web-app root)
     * which is mapped to data of a named graph.
     */
    public final static String NAMEDGRAPH_DATA_URL_PREFIX_PARAM = "NamedGraphDataUrlPrefix";
    /**
     * The host of the storage to apply
     */
    public final static String STORE_HOST_PARAM = "StoreHost";
    /**
     * The port of the storage to apply
     */
    public final static String STORE_PORT_PARAM = "StorePort";
    /**
     * The user of the storage to apply
     */
    public final static String STORE_USER_PARAM = "StoreUser";
    /**
     * The password of the storage to apply
     */
    public final static String STORE_PASSWORD_PARAM = "StorePassword";

    /**
     * A strategy for one URL prefix below the servlet path: canHandle picks the request, and
     * handle writes the whole response.
     */
    abstract class Handler {
        abstract String getUrlPrefix();

        boolean canHandle(final HttpServletRequest req) {
            String requestUrl = req.getPathInfo();
            // The prefix must be followed by "/" or end the path, so "/data" does not match
            // "/dataset". A null path info matches no handler; a prefix left unset in the servlet
            // config makes this check throw.
            return requestUrl != null
                            && (requestUrl.startsWith(getUrlPrefix() + "/") || requestUrl.equals(getUrlPrefix()));
        }

        abstract void handle(final HttpServletRequest req, final HttpServletResponse resp) throws IOException;
    }

    public final static RDFFormat DEFAULT_FORMAT = RDFFormat.NTRIPLES;

    private String mResourceUrlPrefix = null;
    private String mDataUrlPrefix = null;
    private String mNamedGraphUrlPrefix = null;
    private String mNamedGraphDataUrlPrefix = null;
    private String mStoreHost = null;
    private String mStorePort = null;
    private String mStoreUser = null;
    private String mStorePassword = null;

    Collection<Handler> mUrlHandlers = null;

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        final ServletConfig c = getServletConfig();

        this.setResourceUrlPrefix(c.getInitParameter(RESOURCE_URL_PREFIX_PARAM));
        this.setDataUrlPrefix(c.getInitParameter(DATA_URL_PREFIX_PARAM));
        this.setNamedGraphUrlPrefix(c.getInitParameter(NAMEDGRAPH_URL_PREFIX_PARAM));
        this.setNamedGraphDataUrlPrefix(c.getInitParameter(NAMEDGRAPH_DATA_URL_PREFIX_PARAM));
        this.mStoreHost = c.getInitParameter(STORE_HOST_PARAM);
        this.mStorePort = c.getInitParameter(STORE_PORT_PARAM);
        this.mStoreUser = c.getInitParameter(STORE_USER_PARAM);
        this.mStorePassword = c.getInitParameter(STORE_PASSWORD_PARAM);

        // Order matters: doGet hands the request to the first handler whose prefix matches, so
        // overlapping prefixes are resolved by position in this list.
        mUrlHandlers =
                        Arrays.asList(new Handler[] { new ResourceRequestHandler(), new DataRequestHandler(),
                                        new NamedGraphRequestHandler(), new NamedGraphDataRequestHandler(),
                                        new ListNamedGraphsHandler() });
    }

    /**
     * @param namedGraphUrlPrefix
     *            the namedGraphUrlPrefix to set
     */
    public void setNamedGraphUrlPrefix(final String namedGraphUrlPrefix) {
        mNamedGraphUrlPrefix = namedGraphUrlPrefix;
    }

    /**
     * @return the namedGraphUrlPrefix
     */
    public String getNamedGraphUrlPrefix() {
        return mNamedGraphUrlPrefix;
    }

    /**
     * @param resourceUrlPrefix
     *            the resourceUrlPrefix to set
     */
    public void setResourceUrlPrefix(final String resourceUrlPrefix) {
        mResourceUrlPrefix = resourceUrlPrefix;
    }

    /**
     * @return the resourceUrlPrefix
     */
    public String getResourceUrlPrefix() {
        return mResourceUrlPrefix;
    }

    /**
     * @param dataUrlPrefix
     *            the dataUrlPrefix to set
     */
    public void setDataUrlPrefix(final String dataUrlPrefix) {
        mDataUrlPrefix = dataUrlPrefix;
    }

    /**
     * @return the dataUrlPrefix
     */
    public String getDataUrlPrefix() {
        return mDataUrlPrefix;
    }

    /**
     * @param namedGraphDataUrlPrefix
     *            the namedGraphDataUrlPrefix to set
     */
    public void setNamedGraphDataUrlPrefix(final String namedGraphDataUrlPrefix) {
        mNamedGraphDataUrlPrefix = namedGraphDataUrlPrefix;
    }

    /**
     * @return the namedGraphDataUrlPrefix
     */
    public String getNamedGraphDataUrlPrefix() {
        return mNamedGraphDataUrlPrefix;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
                    IOException {

        // Handlers are tried in list order and the first match wins. Prefixes collected so far go
        // into the 400 message, but after a match the list holds only the prefixes tried up to
        // that point.
        final Collection<String> mappings = new LinkedList<String>();
        for (final Handler h : mUrlHandlers) {
            mappings.add(h.getUrlPrefix());
            if (h.canHandle(req)) {
                h.handle(req, resp);
                return;
            }
        }

        String webAppContext = req.getContextPath();
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "URL must start with " + webAppContext + mappings);
    }

    /**
     * Answers every request with a redirect to the matching data URL and never reads the store
     * itself.
     */
    abstract class AbstractResourceRequestHandler extends Handler {
        @Override
        public void handle(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

            String requestedUri = getRequestedUri(getUrlPrefix(), req);
            final RDFFormat outputFormat = determineContentType(req);

            // make sure that the '#' gets escaped for URLs
            requestedUri = requestedUri.replace("#", "%23");

            final String webAppContextPath = req.getContextPath();
            final String redirectUrl =
                            webAppContextPath + createDataUrlFromResourceUri(requestedUri) + "."
                                            + outputFormat.getDefaultFileExtension();

            resp.sendRedirect(redirectUrl);
        }

        public abstract String createDataUrlFromResourceUri(String uri);
    }

    /**
     * Connects to the store for each request, lets the subclass pick the statements, and writes
     * them in the negotiated RDF format. Any failure becomes a 500 carrying the exception message.
     */
    abstract class AbstractDataHandler extends Handler {
        public abstract Collection<Statement> fetchData(final ResourceStoreAPI<Statement> store,
                        final String requestedUri, final Locale language) throws Exception;

        @Override
        public void handle(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            ResourceStoreAPI<Statement> store = null;

            final String requestedUri = getRequestedUri(getUrlPrefix(), req);

            final RDFFormat outputFormat = determineContentType(req);
            final Locale language = determineLanguage(req);

            RepositoryConnection conn = null;
            try {
                store = StdResourceStoreFactory.getInstance().getResourceStoreAPI(Statement.class);

                ((Connectable) store).connect(mStoreHost, mStorePort, mStoreUser, mStorePassword);

                final Collection<Statement> data = fetchData(store, requestedUri, language);

                // A fresh in-memory repository is built for each request only to serialize the
                // fetched statements through an RDFWriter; nothing is kept between requests.
                final MemoryStore memStore = new MemoryStore();
                final SailRepository repo = new SailRepository(memStore);
                repo.initialize();
                conn = repo.getConnection();
                conn.add(data);
                conn.commit();

                // Content type and charset must be set before getOutputStream is written to, or
                // the container may already have committed the headers.
                resp.setContentType(outputFormat.getDefaultMIMEType());
                resp.setCharacterEncoding(outputFormat.getCharset().toString());
                final RDFWriter rdfWriter = Rio.createWriter(outputFormat, resp.getOutputStream());
                conn.export(rdfWriter);

                conn.close();

                resp.setStatus(HttpServletResponse.SC_OK);
            } catch (final Exception e) {
                log(e.getMessage());
                e.printStackTrace();
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } finally {
                // The connection may already have been closed after export; closing it again is
                // allowed, and any failure here is ignored so the store is still closed.
                if (conn != null) {
                    try {
                        conn.close();
                    }

                    catch (final RepositoryException e) {

                    }
                }
                // The store is closed only when it implements Closeable; other implementations are
                // left open after the request.
                if (store != null && store instanceof Closeable) {
                    ((Closeable) store).close();
                }
            }
        }
    }

    class ResourceRequestHandler extends AbstractResourceRequestHandler {

        @Override
        public String getUrlPrefix() {
            return getResourceUrlPrefix();
        }

        @Override
        public String createDataUrlFromResourceUri(String uri) {
            if (uri.startsWith("http://")) {
                uri = uri.substring("http://".length());
            }
            return getDataUrlPrefix() + "/" + uri;
        }
    }

    class NamedGraphRequestHandler extends AbstractResourceRequestHandler {

        @Override
        public String getUrlPrefix() {
            return getNamedGraphUrlPrefix();
        }

        @Override
        public String createDataUrlFromResourceUri(String uri) {
            if (uri.startsWith("http://")) {
                uri = uri.substring("http://".length());
            }
            return getNamedGraphDataUrlPrefix() + "/" + uri;
        }
    }

    class DataRequestHandler extends AbstractDataHandler {

        @Override
        String getUrlPrefix() {
            return NexusStorageRestServlet.this.getDataUrlPrefix();
        }

        @Override
        public Collection<Statement> fetchData(final ResourceStoreAPI<Statement> store, final String requestedUri,
                        final Locale language) throws Exception {
            final Collection<Statement> data = store.getData(requestedUri, null, language);

            // Statements whose object is a resource are expanded by one level: the object's own
            // statements from the same context are fetched and appended. Collecting them in a set
            // first drops duplicates among the additions and keeps data from being changed while
            // it is iterated.
            final Set<Statement> resultExtension = new HashSet<Statement>();
            for (final Statement stmt : data) {
                if (!(stmt.getObject() instanceof Resource)) {
                    continue;
                }
                final Resource object = (Resource) stmt.getObject();
                // A statement with no context looks its object up in every collection.
                final Resource context = stmt.getContext();
                final String collection = context == null ? null : context.stringValue();

                // try to fetch the object uri / context pair
                if (object instanceof BNode) {
                    resultExtension.addAll(store.getDataForSubject(object.toString(), collection, language));
                } else {
                    resultExtension.addAll(store.getDataForSubject(object.stringValue(), collection,
                                    language));
                }
            }
            data.addAll(resultExtension);
            return data;
        }
    }

    class NamedGraphDataRequestHandler extends AbstractDataHandler {

        @Override
        String getUrlPrefix() {
            return NexusStorageRestServlet.this.getNamedGraphDataUrlPrefix();
        }

        @Override
        public Collection<Statement> fetchData(final ResourceStoreAPI<Statement> store, final String requestedUri,
                        final Locale language) throws Exception {
            return store.getData(null, requestedUri, language);
        }
    }

    class ListNamedGraphsHandler extends Handler {

        @Override
        String getUrlPrefix() {
            return "/named-graphs";
        }

        @Override
        public void handle(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            ResourceStoreAPI<Statement> store = null;

            RepositoryConnection conn = null;
            try {
                store = StdResourceStoreFactory.getInstance().getResourceStoreAPI(Statement.class);

                ((Connectable) store).connect(mStoreHost, mStorePort, mStoreUser, mStorePassword);

                final Collection<String> data = store.getCollections();
                String responseText = "";
                // Each named graph goes on its own line, ending in a newline; an empty store gives
                // an empty 200 body.
                for (final String ng : data) {
                    responseText += ng + "\n";
                }

                resp.setContentType("text/plain");
                resp.getWriter().append(responseText);
                resp.setStatus(HttpServletResponse.SC_OK);
            } catch (final Exception e) {
                log(e.getMessage());
                e.printStackTrace();
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    }

                    catch (final RepositoryException e) {

                    }
                }
                if (store != null && store instanceof Closeable) {
                    ((Closeable) store).close();
                }
            }
        }
    }

    /**
     * @param urlPrefix
     *            the URL prefix of the handler
     * @param request
     *            the request to take the URI from
     * @return the decoded URI of the requested resource
     */
    protected String getRequestedUri(final String urlPrefix, final HttpServletRequest request) {
        String requestUrl = request.getPathInfo();
        String requestedUri = null;
        if (requestUrl.startsWith(urlPrefix + "/")) {
            requestedUri = requestUrl.substring(urlPrefix.length() + 1);
        } else {
            // Reached when the path is exactly the prefix (e.g. "/data"); the server's host and
            // port plus the full path then stand in for the resource URI.
            requestedUri = request.getServerName() + ":" + request.getServerPort() + requestUrl;
        }
        if (!requestedUri.startsWith("urn:")) {
            requestedUri = "http://" + requestedUri;
        }

        // strip off suffix (something like .rdf, .nt, .json but at most 5 characters long, in the
        // last path segment)
        final int dot = requestedUri.lastIndexOf(".");
        if (dot > requestedUri.lastIndexOf("/")) {
            if (((requestedUri.length() - (dot + 1)) <= 5)) {
                requestedUri = requestedUri.substring(0, dot);
            }
        }

        // Decoding runs after the suffix is stripped, so an encoded dot ("%2E") in the last
        // segment is never taken as a format suffix.
        try {
            requestedUri = URLDecoder.decode(requestedUri, "utf-8");
        } catch (final UnsupportedEncodingException e) {

        }

        return requestedUri;
    }

    private RDFFormat determineContentType(final HttpServletRequest req) {
        String url = req.getRequestURI();
        final String contentTypeAsString = req.getHeader("Accept");

        // A file extension in the request URI overrides the Accept header; the Accept header is
        // consulted only when the name has no known RDF extension, and N-Triples is the fallback.
        RDFFormat outputFormat = RDFFormat.forFileName(url);
        if (outputFormat == null && contentTypeAsString != null) {
            final ContentType contentType = ContentType.parseContentType(contentTypeAsString);
            outputFormat = RDFFormat.forMIMEType(contentType.asSimpleString());
        }

        if (outputFormat == null) {
            outputFormat = DEFAULT_FORMAT;
        }
        return outputFormat;
    }

    private Locale determineLanguage(final HttpServletRequest req) {
        // Without an Accept-Language header, null is returned and the store is queried with no
        // language.
        if (req.getHeader("Accept-Language") == null) {
            // TODO check for language parameter if not found directly deliver result
            return null;
        }
        return req.getLocale();
    }
}
