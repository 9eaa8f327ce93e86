/*
 * Writes four files into a temporary folder and imports them twice, first without and then with
 * subfolders. The files are a valid top-level .nt file, a valid .nt file in a subfolder, a valid
 * .txt file and a top-level .nt file that does not parse. The expected collections show that only
 * files with the given extension are read and that a file that fails is reported but does not stop
 * the import.
 */
package de.dfki.km.nexus.resource.storage.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.km.nexus.resource.storage.ResourceStoreRdfTriples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrdf.rio.RDFFormat;

public class VirtuosoRdfImporterTest
{
  private static final String NS = "http://test.example/import/";

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * mkdirs creates the parent folders for nested names such as "sub/b.nt".
   */
  private File write(String name, String text) throws Exception
  {
    File f = new File(mFolder.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private String triple(String subject)
  {
    // Each file holds one statement whose object literal repeats the subject's name, so only
    // subjects appear among the resources.
    return "<" + NS + subject + "> <" + NS + "p> \"" + subject + "\" .\n";
  }

  @Test
  public void importsMatchingFilesAndSkipsOneThatDoesNotParse() throws Exception
  {
    write("a.nt", triple("a"));
    write("sub/b.nt", triple("b"));
    // This content is valid, but the file is skipped because its extension is not "nt".
    write("c.txt", triple("c"));
    File bad = write("bad.nt", "this is not N-Triples\n");

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ResourceStoreRdfTriples store = new ResourceStoreRdfTriples();
    store.connect("rdfstore.example", "1111", "dba", "PASSWORD");
    try
    {
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      VirtuosoRdfImporter importer = new VirtuosoRdfImporter("rdfstore.example", "1111", "dba", "PASSWORD");
      // Without recursion only a.nt is imported; the subfolder is skipped and bad.nt fails.
      importer.importDir(mFolder.getRoot().getPath(), NS + "flat", RDFFormat.NTRIPLES, "nt", false);
      importer.importDir(mFolder.getRoot().getPath(), NS + "deep", RDFFormat.NTRIPLES, "nt", true);

      assertEquals(new HashSet<String>(Arrays.asList(NS + "a")), store.getResourcesOfCollection(NS + "flat"));
      assertEquals(new HashSet<String>(Arrays.asList(NS + "a", NS + "b")), store.getResourcesOfCollection(NS + "deep"));
    }
    finally
    {
      System.setOut(out);
      store.deleteCollection(NS + "flat");
      store.deleteCollection(NS + "deep");
      store.close();
    }
    // The failure message names the file's absolute path and is checked only after System.out is
    // restored.
    assertTrue(printed.toString("UTF-8").contains("File = " + bad.getAbsolutePath() + " failed"));
  }
}
