/*
 * Keeps one process-wide factory that maps each data type to the storage API that handles it. The
 * first getInstance call builds it and registers every ResourceStoreAPI provider that
 * ServiceLoader finds, and later calls return the same object.
 */
package de.dfki.km.nexus.resource.storage;

import de.dfki.km.nexus.resource.storage.api.ResourceStoreAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class StdResourceStoreFactory implements ResourceStoreFactory
{
    private static ResourceStoreFactory mInstance;
    /**
     * Keyed by each API's getSupportedResourceType, so a second API for the same type replaces the
     * first.
     */
    private Map<Class<?>, ResourceStoreAPI<?>> mRegisteredApis = new HashMap<>();



    private StdResourceStoreFactory()
    {}

    public static ResourceStoreFactory getInstance()
    {
        if(mInstance == null)
            mInstance = createInstance();
        return mInstance;
    }

    private static ResourceStoreFactory createInstance()
    {
        ResourceStoreFactory f = new StdResourceStoreFactory();

        ServiceLoader<ResourceStoreAPI> serviceLoader = ServiceLoader.load( ResourceStoreAPI.class );
        for( ResourceStoreAPI<?> api : serviceLoader )
        {
            f.registerResourceStoreAPI(api);
        }
        return f;
    }

    // Setzt voraus, dass die entsprechenden ResourceStoreAPIs registriert wurden
    @Override
    public <FORMAT> ResourceStoreAPI<FORMAT> getResourceStoreAPI(Class<FORMAT> format)
    {
        // Returns null when no API was registered under exactly this Class, since subtypes do not
        // match the key.
        return (ResourceStoreAPI<FORMAT>) mRegisteredApis.get(format);
    }

    @Override
    public <FORMAT> void registerResourceStoreAPI(ResourceStoreAPI<FORMAT> api)
    {
        mRegisteredApis.put(api.getSupportedResourceType(), api);
    }
}
