/*
 * Bulk-loads RDF files from a directory into one named graph of a store reached through
 * ResourceStoreRdfTriples. The constructor opens the connection, importDir walks the matching
 * files and passes each stream to addData, and main runs one import and then closes the store.
 */
package de.dfki.km.nexus.resource.storage.tools;

import de.dfki.km.nexus.resource.storage.ResourceStoreRdfTriples;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.openrdf.rio.RDFFormat;

public class VirtuosoRdfImporter 
{
private ResourceStoreRdfTriples store = null;

private static Logger log = Logger.getLogger(VirtuosoRdfImporter.class.getName());

public static void main(String[] args) 
	{
	try
		{
		VirtuosoRdfImporter importer = new VirtuosoRdfImporter("rdfstore.example", "1111", "dba", "PASSWORD");
		importer.importDir("D:/data/AmazonRDFCorpus/results/spreading harry potter/", "http://www.amazon.de/harry_potter_spread1/", RDFFormat.RDFXML, "rdf.xml", true);
		importer.store.close();
		}
	catch (Exception e)
		{
		log.log(Level.SEVERE, "", e);
		}	
	}

public VirtuosoRdfImporter(String host, String port, String user, String pwd) throws Exception
	{
	this.store = new ResourceStoreRdfTriples();
	this.store .connect(host, port, user, pwd);
	}

/**
 * imports all files in the dir that match the extension
 */
public void importDir(String dir, String graphUri, RDFFormat format, String fileExtension, boolean recursive)
	{
	try
		{
		// Extensions are given without a leading dot, so "rdf.xml" matches names ending in
		// ".rdf.xml".
		Collection<File> files = FileUtils.listFiles(new File(dir), new String[] { fileExtension }, recursive);
	
		InputStream is = null;
		System.out.flush();

		int i=0;
		
		for (File f : files)
			{
			// The check runs before the increment, so lines appear before the 1st, 501st, 1001st
			// file and report 1, 501, 1001.
			if (i++%500 == 0)
				log.info("handled files: " + i);

			try
				{
				is = new FileInputStream(f);
				
				// The base URI is empty, and every file lands in the same graph.
				this.store.addData(is, "", format, graphUri);
				
				is.close();
				
				}
			catch (Exception e)
				{
				// A failing file is reported and skipped, and the loop moves on to the next file.
				System.out.println("\nFile = " + f.getAbsolutePath() + " failed");
				log.log(Level.WARNING, f.getAbsolutePath(), e);
				if (is != null)
					is.close();
				}
			}
		System.out.println("done");
		}
	catch (Exception e)
		{
		log.log(Level.SEVERE, "import failed", e);
		}
	}

}
