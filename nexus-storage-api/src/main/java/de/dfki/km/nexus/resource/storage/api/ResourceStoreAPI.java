/*
 * Generic contract for a store that holds data items of one Java type, grouped by resource id and
 * collection id. Each implementation reports that type so the factory can file it under that key.
 * Every method except getDataFormats declares a checked exception, so callers must handle
 * failures.
 */
package de.dfki.km.nexus.resource.storage.api;

import java.util.Collection;
import java.util.Locale;

public interface ResourceStoreAPI<FORMAT>
{
    public Class<FORMAT> getSupportedResourceType();

    public void addData(String pResourceId, String pCollectionId, Collection<FORMAT> pData) throws Exception;
    public void addData(String pResourceId, String pCollectionId, FORMAT pData) throws Exception;
    public boolean containsCollection(String pCollectionId) throws Exception;
    public boolean containsResource(String pResourceId, String pCollectionId) throws Exception;
    public void deleteCollection(String pCollectionId) throws Exception;
    public void deleteData(String pResourceId, String pCollectionId, Collection<FORMAT> pData) throws Exception;
    public void deleteData(String pResourceId, String pCollectionId, FORMAT pData) throws Exception;
    public void deleteResource(String pResourceId, String pCollectionId) throws Exception;
    public Collection<String> getCollections() throws Exception;
    public Collection<String> getCollectionsOfResource(String pResourceId) throws Exception;
    /**
     * Any number of Locale values, including none, may be passed, and how they narrow the result
     * is left to each implementation.
     */
    public Collection<FORMAT> getData(String pResourceId, String pCollectionId, Locale ... pLimit) throws Exception;
    public Collection<FORMAT> getDataForSubject(String pResourceId, String pCollectionId, Locale ... pLimit) throws Exception;
    /**
     * Unlike the other methods, this one declares no checked exception.
     */
    public Collection<Class<? extends Object>> getDataFormats(String pResourceId);
    public Collection<String> getResources() throws Exception;
    public Collection<String> getResourcesOfCollection(String pCollectionId, Locale ... pLimit) throws Exception;
}
