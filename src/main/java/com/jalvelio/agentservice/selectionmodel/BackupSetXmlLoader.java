/*
 * Parses optional backup-set XML bytes with dom4j and hands the root element to a caller-supplied
 * function, returning its result. Before that, the root's version attribute, or "0" if it is
 * missing, is checked against the upgrade transforms, which may swap the root for an empty
 * selection. Empty content, or an IO, document or SAX failure, returns the caller's default value
 * instead; failures are logged as errors.
 */
package com.jalvelio.agentservice.selectionmodel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Optional;
import java.util.function.Function;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class BackupSetXmlLoader<T> {
    private static final Logger log = LoggerFactory.getLogger(BackupSetXmlLoader.class);
    private final Optional<byte[]> backupSetXmlContent;
    /**
     * Checked in array order; the first transform that matches decides the result.
     */
    private final BackupSetUpgradeTransform[] transforms = new BackupSetUpgradeTransform[]{new BackupSetUpgradeTransformVersion6()};

    BackupSetXmlLoader(Optional<byte[]> backupSetXmlContent) {
        this.backupSetXmlContent = backupSetXmlContent;
    }

    /**
     * The function is never called when the default is returned. Runtime exceptions from the
     * function are not caught.
     */
    public T load(Function<Element, T> function, T defaultValue) {
        if (this.backupSetXmlContent.isEmpty()) {
            return defaultValue;
        } else {
            try {
                T result;
                try (InputStream inputStream = new ByteArrayInputStream(this.backupSetXmlContent.get())) {
                    SAXReader reader = new SAXReader();
                    // keep external entities and DTDs out of the parsed document
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    reader.setEncoding("UTF-8");
                    Document document = reader.read(inputStream);
                    Element rootElement = document.getRootElement();
                    String versionText = rootElement.attributeValue("version", "0");
                    BackupSetVersion version = BackupSetVersion.parse(versionText);
                    Element upgraded = this.upgrade(version, rootElement);
                    result = function.apply(upgraded);
                }

                return result;
            } catch (IOException | DocumentException | SAXException ex) {
                // Restores the interrupt flag, so the calling thread still sees the interruption
                // after getting the default value.
                if (ex instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }

                log.error("Error parsing backup set file: ", ex);
                return defaultValue;
            }
        }
    }

    /**
     * No transform rewrites elements, so the result is either the original root or a new empty
     * selection.
     */
    private Element upgrade(BackupSetVersion version, Element rootElement) {
        for (BackupSetUpgradeTransform transform : this.transforms) {
            boolean isNotUpToDate = transform.getUpgradeVersion().compareTo(version) < 0;
            boolean isSupported = transform.getMinimumVersion().compareTo(version) < 0;
            // a backup set newer than both versions of a transform is replaced by an empty selection
            if (isNotUpToDate && isSupported) {
                return this.createEmptyBackupSet();
            }
        }

        return rootElement;
    }

    /**
     * A root named selection with version "0" and no children. The configurator finds no volumes
     * in it, and the folder scan finds no guid and skips it.
     */
    private Element createEmptyBackupSet() {
        Document document = DocumentHelper.createDocument();
        Element selection = document.addElement("selection");
        selection.addAttribute("version", "0");
        return selection;
    }
}
