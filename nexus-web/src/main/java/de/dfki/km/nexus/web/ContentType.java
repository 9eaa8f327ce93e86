package de.dfki.km.nexus.web;

/**
 * The media type of a Content-Type or Accept header.
 */
public class ContentType {

    private final String mSimpleString;

    private ContentType(final String simpleString) {
        mSimpleString = simpleString;
    }

    /**
     * Takes the header's first entry and drops its parameters, such as ";q=0.9".
     */
    public static ContentType parseContentType(final String header) {
        final String firstEntry = header.split(",")[0];
        return new ContentType(firstEntry.split(";")[0].trim());
    }

    /**
     * @return the media type as "type/subtype"
     */
    public String asSimpleString() {
        return mSimpleString;
    }
}
