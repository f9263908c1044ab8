/*
 * Static helpers that read and write the agent's settings and backup-selection files. They parse
 * and write name=value property text, write objects to a backup-set file through FileTemplate,
 * load selection XML with NanoXML, and compute an MD5 digest of a file. saveLockdownSettings uses
 * that digest to refresh a Base64 HASH entry. The only shared state is selectionSetLastModified,
 * which loadSelectionFileSet and saveSelectionFileSet set under the class lock and
 * getSelectionSetLastModified reads.
 */
package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.DirInfoI;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.file.FileTemplate;
import com.jalvelio.util.file.ObjectOutputStreamCallback;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Loader {

  private static Logger log = Logger.getRootLogger();
  /**
   * The backup set file's lastModified value recorded by the latest load or successful save, or 0
   * before either has run.
   */
  private static long selectionSetLastModified;

  @Deprecated
  public static Map<String, Object> parseProperties(String data) throws IOException {
    final Map<String, Object> result = new HashMap<String, Object>(20);
    final BufferedReader in = new BufferedReader(new StringReader(data));

    String line;
    while ((line = in.readLine()) != null) {
      // strip comment
      int pos = line.indexOf('#');
      if (pos >= 0) {
        line = line.substring(0, pos);
      }

      // The split is at the first '=', so "a=b=c" gives a -> "b=c".
      pos = line.indexOf('=');
      if (pos < 0) {
        // token property (no =true needed)
        line = line.trim().toLowerCase();
        if (line.length() > 0) {
          result.put(line, Boolean.TRUE);
        }
        continue;
      }
      final String name = line.substring(0, pos).trim().toLowerCase();
      final String value = line.substring(pos + 1).trim();
      result.put(name, value);
    }

    return (result);
  }

  /**
   * Appends one name=value line per entry, each ending in CRLF, to the caller's builder. Keys are
   * trimmed and lowercased, values are rendered by Cast.stream, and entries whose key has no text
   * are skipped.
   */
  public static void streamProperties(Map<String, Object> properties, StringBuilder result) {
    // arguments must be valid, return value will be built iteratively
    if ((properties == null) || (result == null)) {
      throw (new IllegalArgumentException("properties and result parameters must be specified"));
    }

    // if there is something already in the result, add a newline terminator
    if (result.length() > 0) {
      result.append("\r\n");
    }


    // scan over each property and append it as a name=value line
    for (Map.Entry<String, Object> prop : properties.entrySet()) {
      if (!StringUtils.hasText(prop.getKey())) {
        continue;
      }

      result.append(prop.getKey().trim().toLowerCase());
      result.append("=");
      result.append(Cast.stream(prop.getValue()));
      result.append("\r\n");
    }

  }

  /**
   * Selection sets and directory infos are rejected at runtime, and any other object is written
   * whole by FileTemplate. Any failure is rethrown as an IOException that names the file and keeps
   * the original cause.
   */
  public static void saveBackupSet(File backupSetFile, final Object root) throws IOException {

    if (root instanceof SelectionFileSetI || root instanceof DirInfoI) {
      throw new RuntimeException("BackupUtils.saveBackupSet() should not be used to save a DirInfoAbs or a SelectionFileSet. Use saveSelectionFileSet()");
    } else {
      try {
        FileTemplate fileTemplate = new FileTemplate();
        fileTemplate.writeObject(backupSetFile, root);
      } catch (Exception ex) {
        IOException exception = new IOException("Failed saving selection to file '" + backupSetFile.getAbsolutePath() + "': " + ex.getClass().toString() + " : " + ex.getMessage());
        exception.initCause(ex);

        throw exception;
      }
    }
  }

  /**
   * Reads the whole file in 1024-byte chunks into a fresh MD5 digest and returns it unfinished, so
   * the caller must still call digest(). A missing MD5 provider is reported as an IOException.
   */
  public static MessageDigest getMD5MessageDigest(File file) throws IOException {
    MessageDigest messagedigest;
    try {
      messagedigest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException nsa) {
      IOException exception = new IOException(nsa.getMessage());
      exception.initCause(nsa);

      throw exception;
    }

    int n = 0;
    byte inb[] = new byte[1024];
    try (FileInputStream fin = new FileInputStream(file)) {
      while ((n = fin.read(inb)) > -1) {
        messagedigest.update(inb, 0, n);
      }
    }

    return messagedigest;
  }

  /**
   * The lockdown store gets the new settings first, and only then is the lockdown file hashed.
   * Outside the server edition, the defaults store's HASH is replaced with the Base64 MD5 of that
   * file, but only if a HASH entry already exists.
   */
  public static void saveLockdownSettings(Properties settings) throws IOException {
    PropertyStore lockDownPropertyStore = PropertyStore.getLockDownPropertyStore();
    lockDownPropertyStore.setProperties(settings);

    if (!Manager.isServerEdition()) {
      // update hash
      PropertyStore defaultsPropertyStore = PropertyStore.getDefaultsPropertyStore();
      final Properties properties = defaultsPropertyStore.getProperties();


      if (properties.getProperty("HASH") != null) {
        String newHash = Base64.encode(getMD5MessageDigest(Files.getFile(Files.LOCKDOWN_FILE)).digest());

        // now set hash
        properties.put("HASH", newHash);
        defaultsPropertyStore.setProperties(properties);
      }
    }
  }

  public static long getSelectionSetLastModified() {
    return selectionSetLastModified;
  }

  /**
   * Counts every descendant of root, not root itself. A root with two children, one of which has
   * three children, gives 2 + 3 = 5.
   */
  private static int countChildNodes(IXMLElement root) {
    int children = 0;
    Vector<IXMLElement> childNodes = root.getChildren();
    Iterator<IXMLElement> iter = childNodes.iterator();

    while (iter.hasNext()) {
      IXMLElement child = iter.next();
      children++;
      if (child.hasChildren()) {
        children += countChildNodes(child);
      }
    }

    return children;
  }

  /**
   * Reads the whole file into a string, parses it, and returns the root element. The recursive
   * node count is only computed when debug logging is on.
   */
  public synchronized static XMLElement loadSelectionFileSet(File backupSetFile) throws Exception {
    log.debug("++++++++++++++++++++++++++++++++++++++++");
    log.debug("ENTERING loadSelectionFileSet() FOR " + backupSetFile.getAbsolutePath());
    XMLElement rootEl = null;
    String content = FileUtils.readFileToString(backupSetFile);

    log.debug("PARSING XML - START");

    try {
      IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
      IXMLReader reader = StdXMLReader.stringReader(content);
      parser.setReader(reader);
      rootEl = (XMLElement) parser.parse();
      if (log.isDebugEnabled()) {
        int recursiveCount = countChildNodes(rootEl);
        log.debug("TOTAL CHILD XML NODES: " + recursiveCount);
      }
      log.debug("PARSING XML - DONE");

      return rootEl;
    } finally {
      log.debug("backupset.xml size (bytes): " + backupSetFile.length());
      log.debug("EXITING loadSelectionFileSet()");
      log.debug("++++++++++++++++++++++++++++++++++++++++");
      // This runs in finally, so the timestamp is recorded even when reading or parsing throws.
      selectionSetLastModified = backupSetFile.lastModified();
    }
  }

  /**
   * The selection set serializes itself as XML through the callback onto the stream that
   * FileTemplate opens for the backup set's file. Failures are wrapped in an IOException with the
   * cause.
   */
  public synchronized static void saveSelectionFileSet(BackupSetI backupSet, final SelectionFileSetI set) throws IOException {
    final File backupSetFile = backupSet.getFile();
    try {
      FileTemplate fileTemplate = new FileTemplate();
      fileTemplate.writeObject(backupSetFile, new ObjectOutputStreamCallback() {

        @Override
        public void write(ObjectOutputStream os) throws Exception {
          set.toXML(os);
        }
      });
      // This line is reached only after a successful write, so a failed save leaves the earlier
      // timestamp in place.
      selectionSetLastModified = backupSetFile.lastModified();

    } catch (Exception ex) {
      IOException exception = new IOException("Failed saving selection to file '" + backupSetFile.getAbsolutePath() + "': " + ex.getClass().toString() + " : " + ex.getMessage());
      exception.initCause(ex);

      throw exception;
    }
  }
}
