/*
 * Reads the printer configuration file QuateRix.xml from the working directory into flat
 * "name=value" lines, and writes single values back into it. parseSTAX first checks that the file
 * is well-formed with a DOM parse. It then reopens the file and walks it with a StAX reader,
 * turning each non-blank text node into a line keyed by its element name. Children of a
 * fiscal_printer whose id is above 1 get that id added to the key, and storeValueInXml maps a
 * trailing "1" or "2" back to the first or second fiscal_printer element.
 */
package org.quaterix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlParser {

    private final static Logger LOG = LoggerFactory.getLogger(XmlParser.class);

    private static final String FILENAME = "QuateRix.xml";
    private static final String FR_NODE_NAME = "fiscal_printer";

    /**
     * Delegates to the StAX parser, which only logs errors, so a missing or malformed file gives
     * an empty string.
     */
    public String parse() {
        return parseSTAX();
    }

    public String parseSTAX() {
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = new FileInputStream(FILENAME);
            // validateXml consumes the stream, so the file is closed and reopened before the StAX
            // pass.
            if (!validateXml(fis)) {
                throw new Exception("Invalid xml config file");
            }
            fis.close();
            fis = new FileInputStream(FILENAME);
            XMLStreamReader xmlr = XMLInputFactory.newInstance().createXMLStreamReader(FILENAME, fis);

            String nodeName = "";
            String nodeData = "";
            // "0" means outside any fiscal_printer element; a missing or non-numeric id makes
            // Integer.valueOf throw, which ends parsing and returns the lines gathered so far.
            String frNodeId = "0";

            while (xmlr.hasNext()) {
                xmlr.next();
                if (xmlr.isStartElement()) {
                    nodeName = xmlr.getLocalName();
                    if (nodeName.equals(FR_NODE_NAME)) {
                        frNodeId = xmlr.getAttributeValue(null, "id");
                    }
                } else if (xmlr.hasText()) {
                    // Whitespace-only text between elements is skipped, so only element content
                    // becomes a value.
                    if (xmlr.getText().trim().length() > 0) {
                        nodeData = xmlr.getText ();
                        // items of printers after the first one get the printer id as suffix
                        if (Integer.valueOf(frNodeId)>1){
                            nodeName=nodeName+frNodeId;
                        }
                        
                        // The non-short-circuit | is true unless the text holds both '<' and '>',
                        // so only text with both is dropped.
                        if (!nodeData.contains("<") | !nodeData.contains(">")){
                            sb.append (nodeName+"="+nodeData+"\n");
                        }
                    }
                }
                if (xmlr.isEndElement()) {
                    nodeName = xmlr.getLocalName();
                    // Leaving a fiscal_printer resets the id, so elements after it get no suffix.
                    if (nodeName.equals(FR_NODE_NAME)) {
                        nodeName = "";
                        frNodeId = "0";
                    }
                }
                nodeData = "";
            }
        } catch (Exception e) {
            LOG.error("XML Config error", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
        return sb.toString();
    }


    /**
     * Example: "port2" updates child "port" of the second fiscal_printer, while "speed" updates
     * "speed" of the first. Any exception gives false, for instance when that fiscal_printer does
     * not exist and item() yields null.
     */
    public boolean storeValueInXml (String itemName, String value){
        try {
            final int FIRST_NODE_IN_LIST = 1;
            final int SECOND_NODE_IN_LIST = 2;
            final String SECOND_NODE_SUFFIX = "2";
            final String FIRST_NODE_SUFFIX = "1";
            int nodeIndex = FIRST_NODE_IN_LIST;
            String xmlItemName = itemName;
            
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(FILENAME));
            
            if (itemName.endsWith (SECOND_NODE_SUFFIX)){
                nodeIndex = SECOND_NODE_IN_LIST;
                xmlItemName = itemName.substring (0,itemName.length()-1);
            }
            
            if (itemName.endsWith (FIRST_NODE_SUFFIX)){
                nodeIndex = FIRST_NODE_IN_LIST;
                xmlItemName = itemName.substring (0,itemName.length()-1);
            }
            
            Node frNode = doc.getElementsByTagName(FR_NODE_NAME).item(nodeIndex - 1);
            NodeList list = frNode.getChildNodes();
            
            // Only direct children are searched and only the first matching one is changed; with
            // no match the file is still rewritten as parsed.
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (xmlItemName.equals(node.getNodeName())) {
                    node.setTextContent(value);
                    break;
                }
            }
            
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(new DOMSource(doc), new StreamResult(new File(FILENAME)));
        } catch (Exception e) {
            return false;
        }
    return true;
    }




    /**
     * Checks well-formedness only, since DTD validation is off; any parse failure gives false.
     */
    private boolean validateXml(FileInputStream fileInputStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new SimpleErrorHandler());
            builder.parse(new InputSource(fileInputStream));
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    
    
 /**
  * Prints parser messages and never rethrows, so warnings and recoverable errors alone do not fail
  * validation.
  */
 public class SimpleErrorHandler implements ErrorHandler {
  public void warning(SAXParseException e) throws SAXException {
      System.out.println(e.getMessage());
  }
  public void error(SAXParseException e) throws SAXException {
      System.out.println(e.getMessage());
  }
  public void fatalError(SAXParseException e) throws SAXException {
    System.out.println(e.getMessage());
  }
 }    
}
