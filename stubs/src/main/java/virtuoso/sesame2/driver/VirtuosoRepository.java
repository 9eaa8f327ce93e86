/*
 * STAND-IN, not Virtuoso's Sesame 2 provider, which no package registry serves. It is a Sesame
 * SailRepository over Sesame's own MemoryStore that keeps its quads in one folder for each server
 * host:port of the jdbc:virtuoso://host:port/... URL, below java.io.tmpdir. So separate programs
 * that connect to the same host and port see the same quads; the host name only picks the folder,
 * and user and password are not checked. Repositories of one program that connect to the same
 * server share one store, as clients of one server do; it is shut down when the last of them is.
 */
package virtuoso.sesame2.driver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

public class VirtuosoRepository extends SailRepository
{
  private static final Map<File, MemoryStore> mStores = new HashMap<File, MemoryStore>();

  private static final Map<File, Integer> mOpenCounts = new HashMap<File, Integer>();

  private final File mFolder;

  public VirtuosoRepository(String url, String user, String password)
  {
    this(folderOf(url));
  }

  private VirtuosoRepository(File folder)
  {
    super(storeOf(folder));
    mFolder = folder;
  }

  private static File folderOf(String url)
  {
    String server = url.substring("jdbc:virtuoso://".length()).split("/")[0];
    return new File(System.getProperty("java.io.tmpdir"), "virtuoso-stand-in/" + server.replace(':', '_'));
  }

  private static synchronized MemoryStore storeOf(File folder)
  {
    return mStores.computeIfAbsent(folder, MemoryStore::new);
  }

  @Override
  protected void initializeInternal() throws RepositoryException
  {
    synchronized(VirtuosoRepository.class)
    {
      if(mOpenCounts.merge(mFolder, 1, Integer::sum) == 1) super.initializeInternal();
    }
  }

  @Override
  protected void shutDownInternal() throws RepositoryException
  {
    synchronized(VirtuosoRepository.class)
    {
      if(mOpenCounts.merge(mFolder, -1, Integer::sum) == 0) super.shutDownInternal();
    }
  }
}
