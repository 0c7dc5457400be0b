// Stand-in for the platform's XMLUtil: builds, writes and loads DOM documents with the JDK's XML.
package com.glide.util;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLUtil {
    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document as text, with each output key (javax.xml.transform.OutputKeys) set to its value. */
    public static String toString(Document doc, String[] outputKeys, String[] values) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            for (int i = 0; i < outputKeys.length; i++) {
                transformer.setOutputProperty(outputKeys[i], values[i]);
            }
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document load(String path) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + path, e);
        }
    }
}
