package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Excluded files and folders, persisted in the exclusions XML file. Each list keeps the names as
 * given, for saving. Each matching set keeps names normalized by fixNameSearchCase, for lookups. A
 * list and its set must always change together.
 */
public class ExcludedList
{
	private final static Logger LOGGER = LoggerFactory.getLogger(ExcludedList.class);
	private static ExcludedList instance;
	private final List<String> excludedFiles;
	private final List<String> excludedDirs;
	private final Set<String> excludedFileSet;
	private final Set<String> excludedDirSet;
	/**
	 * Timestamp of the file as last loaded or written, 0 while there is none. Starting at 0 makes
	 * the first check after construction load the file once more.
	 */
	private long lastModified = 0;

	private ExcludedList()
	{
		this.excludedFiles = Collections.synchronizedList(new ArrayList<String>());
		this.excludedDirs = Collections.synchronizedList(new ArrayList<String>());
		this.excludedFileSet = new HashSet<String>();
		this.excludedDirSet = new HashSet<String>();
		load();
	}

	public static ExcludedList getInstance()
	{
		if (instance == null)
		{
			instance = new ExcludedList();
		}
		// Runs on every access, so outside edits to the file are picked up, and a file deleted since
		// it was loaded or written empties all entries. Entries set but not yet saved stay.
		instance.checkForUpdates();
		return instance;
	}
	
	public boolean save()
	{
		synchronized (this)
		{
			try
			{
				// No entries means no file at all, rather than an empty root element.
				if ((excludedFiles.size() > 0) || (excludedDirs.size() > 0))
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.newDocument();
					Element rootEl = document.createElement("exclusions");
					document.appendChild(rootEl);
					Element item;
					// Folders are written before files. Load reads the type attribute, so the
					// order does not matter.
					for (String entry : excludedDirs)
					{
						item = document.createElement("item");
						item.setAttribute("name", entry);
						item.setAttribute("type", "folder");
						rootEl.appendChild(item);
					}
					for (String entry : excludedFiles)
					{
						item = document.createElement("item");
						item.setAttribute("name", entry);
						item.setAttribute("type", "file");
						rootEl.appendChild(item);
					}
					Transformer xformer = TransformerFactory.newInstance().newTransformer();
					Source src = new DOMSource(document);
					File exFile = Files.getFile(Files.EXCLUSIONS_FILE);
					Result result = new StreamResult(exFile);
					xformer.transform(src, result);
					// Records this write so checkForUpdates does not reload the same content.
					lastModified = exFile.lastModified();
				}
				else
				{
					File exFile = Files.getFile(Files.EXCLUSIONS_FILE);
					exFile.delete();
					lastModified = 0;
				}
				return true;
			}
			catch(Exception e)
			{
				LOGGER.error("Exception", e);
				return false;
			}
		}
	}

	public void fireDataChanged()
	{
	}
	
	public boolean isExcludedFile(String filename)
	{
		synchronized (this)
		{
			// The argument is normalized the same way the stored names were, so matching follows
			// fixNameSearchCase.
			return excludedFileSet.contains(com.jalvelio.util.file.FileUtils.fixNameSearchCase(filename));
		}
	}
	
	public boolean isExcludedDir(String dirname)
	{
		synchronized (this)
		{
			return excludedDirSet.contains(com.jalvelio.util.file.FileUtils.fixNameSearchCase(dirname));
		}		
	}
	
	private void load()
	{
		synchronized (this)
		{
			File exFile = Files.getFile(Files.EXCLUSIONS_FILE);
			if (exFile.exists())
			{
				try
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// The exclusions file never carries a DOCTYPE; reject one to avoid external entities
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(exFile);
					Element rootEl = document.getDocumentElement();
					String name, type;
					NodeList items = rootEl.getChildNodes();
					Node node;
					Element item;
					for (int i = 0; i < items.getLength(); i++)
					{
						node = items.item(i);
						// Skips whitespace text and comments between items.
						if (node instanceof Element)
						{
							item = (Element) node;
							name = item.getAttribute("name");
							type = item.getAttribute("type");
							// Any other type, including a missing attribute (read as ""), counts
							// as a folder.
							if (type.equals("file"))
							{
								excludedFiles.add(name);
								excludedFileSet.add(FileUtils.fixNameSearchCase(name));
							}
							else
							{
								excludedDirs.add(name);
								excludedDirSet.add(FileUtils.fixNameSearchCase(name));
							}
						}
					}
				}
				catch(Exception e)
				{
					// Entries read before the failure stay loaded.
					LOGGER.error("Failed to load excluded list.",e);
				}
			}
		}
	}
	
	private synchronized void checkForUpdates()
	{
		File exFile = Files.getFile(Files.EXCLUSIONS_FILE);
		if (exFile.exists())
		{
			// Only a newer timestamp triggers a reload.
			if (exFile.lastModified() > lastModified)
			{
				// load appends, so the old entries must go first.
				clear();
				load();
				lastModified = exFile.lastModified();
			}
		}
		else if (lastModified != 0)
		{
			// Only a file that was loaded or written and has gone since empties the entries.
			clear();
			lastModified = 0;
		}
	}
	
	public void clear()
	{
		synchronized (this)
		{
			excludedFiles.clear();
			excludedDirs.clear();
			excludedFileSet.clear();
			excludedDirSet.clear();
		}
	}
	
	/**
	 * Sets a list of excluded files.
	 * List is processed with <code>FileUtils.fixNameSearchCase</code> function.
	 * @param files a list of files or <code>null</code> if none
	 */
	@Deprecated
	public void setExcludedFiles(List<String> files) {
		synchronized (this)
		{
			excludedFiles.clear();
			excludedFileSet.clear();
			if (files == null) {
				return;
			}
			excludedFiles.addAll(files);
			excludedFileSet.addAll(FileUtils.fixNameSearchCase(files));
		}
	}
	
	/**
	 * Sets a list of excluded folders.
	 * List is processed with <code>FileUtils.fixNameSearchCase</code> function.
	 * @param folders a list of folders or <code>null</code> if none
	 */
	public void setExcludedFolders(List<String> folders) {
		synchronized (this)
		{
			excludedDirs.clear();
			excludedDirSet.clear();
			if (folders == null) {
				return;
			}
			excludedDirs.addAll(folders);
			excludedDirSet.addAll(FileUtils.fixNameSearchCase(folders));
		}		
	}
	
	/**
	 * Returns the internal list, not a copy. Changes made through it do not reach excludedFileSet.
	 */
	public List<String> getExcludedFiles() { synchronized (this) { return excludedFiles; } }
	
	/**
	 * Returns the internal list, not a copy. Changes made through it do not reach excludedDirSet.
	 */
	public List<String> getExcludedDirs() { synchronized (this) { return excludedDirs; } }
}
