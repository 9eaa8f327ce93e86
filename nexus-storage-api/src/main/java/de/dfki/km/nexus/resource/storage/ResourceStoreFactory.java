/*
 * Contract for finding a storage API by the Java data type it handles, and for registering one.
 */
package de.dfki.km.nexus.resource.storage;

import de.dfki.km.nexus.resource.storage.api.ResourceStoreAPI;

public interface ResourceStoreFactory
{
    <FORMAT> ResourceStoreAPI<FORMAT> getResourceStoreAPI(Class<FORMAT> type);

    <FORMAT> void registerResourceStoreAPI(ResourceStoreAPI<FORMAT> pApi);
}
