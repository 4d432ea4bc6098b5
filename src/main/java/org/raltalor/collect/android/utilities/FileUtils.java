/*
 * Decrypts an XForm through the shared encryptor, parses it into a namespace-aware DOM and pulls
 * four fields into a map keyed by the constants below. Two private helpers find the first title
 * text and the first element under the instance.
 */
package org.raltalor.collect.android.utilities;

import org.syterio.taro.commons.security.Security;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * File helpers of the form-entry part.
 */
public class FileUtils {

    /**
     * Keys of the map parseXML returns; TITLE and VERSION are also the element and attribute names
     * looked up.
     */
    public static final String TITLE = "title";
    public static final String FORMID = "formid";
    public static final String VERSION = "version";
    public static final String SUBMISSIONURI = "submission";

    protected FileUtils() {
    }

    /**
     * Reads the title, form id, version and submission URI of an XForm that is stored encrypted.
     * A file that is not a well-formed XForm throws an unchecked exception.
     */
    public static Map<String, String> parseXML(File xmlFile) {
        Document doc;
        try {
            InputStream is = Security.getInstance().getEncryptor().getDecryptedFileInputStream(xmlFile);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Needed for getElementsByTagNameNS with "*" to match by local name whatever the
                // prefix, e.g. both h:title and title.
                factory.setNamespaceAware(true);
                doc = factory.newDocumentBuilder().parse(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse " + xmlFile.getName(), e);
        }

        Map<String, String> fields = new HashMap<String, String>();
        fields.put(TITLE, firstText(doc, TITLE));

        // A form without a model or an instance element fails on these lines with a
        // NullPointerException.
        Element model = (Element) doc.getElementsByTagNameNS("*", "model").item(0);
        Element instance = (Element) model.getElementsByTagNameNS("*", "instance").item(0);
        Element root = firstElement(instance.getChildNodes());
        // A root <data id="survey"> gives "survey"; a root <household> without an id gives
        // "household".
        fields.put(FORMID, root.hasAttribute("id") ? root.getAttribute("id") : root.getLocalName());
        // The hasAttribute check keeps a missing version null, since getAttribute alone would
        // return an empty string.
        fields.put(VERSION, root.hasAttribute(VERSION) ? root.getAttribute(VERSION) : null);

        NodeList submissions = model.getElementsByTagNameNS("*", SUBMISSIONURI);
        // Only the model's first submission counts; one without an action attribute gives an empty
        // string.
        fields.put(SUBMISSIONURI, submissions.getLength() == 0 ? null
                : ((Element) submissions.item(0)).getAttribute("action"));
        return fields;
    }

    private static String firstText(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static Element firstElement(NodeList nodes) {
        // Skips the whitespace text nodes between tags, so an indented instance still yields its
        // root element.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("The form's instance is empty");
    }
}
