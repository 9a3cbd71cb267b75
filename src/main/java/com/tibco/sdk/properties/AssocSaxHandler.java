package com.tibco.sdk.properties;

import com.tibco.infra.repository.Assoc;

import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/** SAX callback handler that builds an {@link Assoc} tree from
  * the parsed document. Elements become nested Assocs, attributes
  * become values and character data is stored under "^text^".
  * 
  * <P><NOBR><B>NOTE WELL</B>: This class is not thread safe.
  * </NOBR>
  */
public class AssocSaxHandler
        implements  EntityResolver, DTDHandler, DocumentHandler, ErrorHandler
{
        /**
         * The top of the stack is the Assoc receiving current content; the bottom is the root
         * pushed by startDocument.
         */
        private Stack		nodeStack = new Stack();
        private Assoc       root;
        private boolean     dtdSeen = false;

        /**
         * Each callback appends a separate "^text^" value. A parser may split one run of text
         * across several calls, so an element can hold several text entries.
         */
        public void characters(char ch[], int start, int length)
        {
            ((Assoc)nodeStack.peek()).append("^text^", new String(ch, start, length));
        }

        /**
         * Tabs and newlines are printed as backslash escapes, followed by a final newline.
         */
        private static void printEscaped(char ch[], int start, int length)
        {
            for (int i = start; i < start + length; i++) {
                switch (ch[i]) {
                 case '\t':
                    System.out.print("\\t");
                    break;
                case '\n':
                    System.out.print("\\n");
                    break;
                default:
                    System.out.print(ch[i]);
                    break;
                }
            }
            System.out.print("\n");
        }

        public void endDocument()
        {
            // Pops the root pushed by startDocument; getRoot() still returns it.
            nodeStack.pop();            
        }

        public void endElement(String name)
        {
            nodeStack.pop();          
        }

        /**
         * Parse errors and warnings are not recorded here.
         */
        public void error(SAXParseException exception)
        {
        }

        public void fatalError(SAXParseException exception)
        {
        }

        /** Return the root node of the tree which has been parsed by
          * this handler, or <code>null</code> if none.
          */
        public Assoc getRoot()
        {
            return root;
        }
        
        /** Return <code>true</code> if a DTD has been seen.
        */
        public boolean hasDtd()
        {
            return dtdSeen;
        }
        
        public void ignorableWhitespace(char[] ch, 
                                        int start, int length)
        {
        }

        public void notationDecl(String name, 
                                 String publicId, 
                                 String systemId)
        {
        }

        public void processingInstruction(String target, String data)
        {
        }

        /**
         * The suffix test ignores case, so "x.DTD" also counts. Returning null leaves entity
         * resolution to the parser's default.
         */
        public InputSource resolveEntity(String publicId, String systemId)
        {
            // Any system id with a .dtd suffix counts as a DTD;
            // no entity is resolved here.
            int dot = systemId.lastIndexOf(".");
            if (dot > -1 && systemId.substring(dot).equalsIgnoreCase(".dtd"))
                dtdSeen = true;

            return null;
        }
    
        public void setDocumentLocator(Locator locator)
        {
        }

        public void startDocument()
        {
            // root stays null until a document starts.
            nodeStack.push(root = new Assoc());
        }
    
        public void startElement(String name, AttributeList atts)
        {
            Assoc parent = ((Assoc)nodeStack.peek());
            Assoc me = new Assoc();

            // Repeated element names append further values under the same name, in document order.
            parent.append(name, me);
            nodeStack.push(me);

            for (int i = 0; i < atts.getLength(); i++) {
                String attrName = atts.getName(i);
                String attrValue = atts.getValue(i);
                
                // Attributes share the element's Assoc with child elements, so an attribute and a
                // child of the same name end up under one key.
                me.append(attrName, attrValue);
                }
        }

        public void unparsedEntityDecl(String name, 
                                       String publicId, 
                                       String systemId,
                                       String notationName)
        {
        }
    
        public void warning(SAXParseException exception)
        {
        }
}
