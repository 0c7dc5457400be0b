// Stand-in for the platform's XPathUtil: evaluates XPath with the JDK's javax.xml.xpath.
package com.glide.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class XPathUtil {
    public static Node selectSingleNode(Node context, String expression) {
        try {
            return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, context, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(expression, e);
        }
    }
}
