/*
 * Builds an XML document as text in two buffers: header holds the XML declaration and the
 * still-open root start tag, and content holds every element written after it. namespaceUris
 * collects relative schema paths as class descriptions are written, and toXmlString joins the
 * header, the namespace declarations for those paths with the closing '>' of the root tag, and the
 * content. Because the declarations are produced only at that point, paths met while writing
 * nested elements are still declared on the root. writeHeader should run before any
 * writeStartTagForClass so the root type's path sits at index 0, the plain "ns" prefix the root
 * uses.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.metadata.MClassDescription;

import java.util.Vector;

// this is a very basic XML writer! 
/**
 * XML output strem
 */
public class XmlWriter 
  {
  /**
   * Constructs XML output string of predefined size or grows up dynamically
   *
   * @param N size of output
   */
  public XmlWriter(int N)
    {
    // N only sets the initial capacity; the buffer still grows beyond it.
    content = new StringBuffer(N);
    header = new StringBuffer();
    }
  
  /**
   * Constructs XML output string
   * 
   */
  public XmlWriter()
    {
    content = new StringBuffer();
    header = new StringBuffer();
    }

  /**
   * Constructs XML output string
   * 
   * @param s xml document
   */  
  public XmlWriter(String s)
    {
    // This constructor starts with an empty header buffer.
    content = new StringBuffer(s);
    header = new StringBuffer();
    }
    
  /**
   * XML content in byte array, in the platform's default encoding.
   * 
   * @return Document content
   */
  public byte[] toBytes()
    {
    // Returns only the element content, without the header or namespace declarations that
    // toXmlString adds, encoded with the platform default charset.
    return content.toString().getBytes();
    } 
    
  /**
   * Xml content in string
   * 
   * @return Document content
   */
  public String toXmlString()
    {
    // namespaceDeclarations ends with '>', which closes the root start tag that writeHeader leaves
    // open.
    return header + namespaceDeclarations() + content;
    }
    
  /**
   * Characters that toXmlName strips from member names.
   */
  static protected final String RESERVED_CHARS = "<>\"{}|\\^`[]:;/%!@#$&*()-+=,.?'";
 
  /**
   * Maps Logical Name member names to XML names
   * 
   * @param str Logical Name member name
   * @return XML name
   */
  static public String toXmlName(String str)
    {
		String xmlName = new String();
    int size = str.length();
    for (int i = 0; i < size; i++)
      {
      // Reserved characters are dropped, not escaped.
      if (RESERVED_CHARS.indexOf(str.charAt(i)) == -1)
        {
        xmlName = xmlName + str.charAt(i);
        }
      }
      
    // A leading digit gets an underscore, e.g. "1st-name" becomes "1stname" and then "_1stname".
    if (size > 0 && Character.isDigit(xmlName.charAt(0)))
    	{
    	xmlName = "_" + xmlName;
    	}
    return xmlName;
    }

  /**
   * writes xsi:nil="true" 
   * 
   * @param name Name of XML element
   */
  public void writeNil(String name)
    {
    content.append("<");
    content.append(name);
    // Produces, for example, <name xsi:nil = "true" ></name>.
    content.append(" xsi:nil = \"true\" ");
  
    content.append(">");

    writeEndTag(name);
    }



  /**
   * Appends xml declaration and the start of the root element with
   * the xsi and ae namespace declarations to the header.
   * 
   * @param cd describing class of the instance 
   */
  public void writeHeader(MClassDescription cd)
    {
    header.append("<?xml version = \"1.0\" encoding = \"UTF-8\"?>\n");
    
	  // Category 3 types use the ae prefix and short name; all others use the ns prefix, which
	  // namespaceDeclarations binds to the first path in namespaceUris.
	  if (cd.getDataType().getCategory() != 3)
      {
      header.append("<ns:");
      header.append(cd.getXsiTypeName());
      header.append(" xsi:type = \"");
      header.append("ns:" + cd.getXsiTypeName());
      }
    else
      {
      header.append("<ae:");
      header.append(cd.getShortName());
      header.append(" xsi:type = \"");
      header.append("ae:" + cd.getShortName());
      }

    // The start tag is left open so that namespaceDeclarations can add its xmlns attributes and
    // the closing '>' later.
    header.append("\" ");
		header.append(" xmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\" ");
    header.append(" xmlns:ae = \"");
    header.append("http://www.tibco.com/xmlns/ae2xsd/2002/05");
    header.append("\" ");

    // Added without a duplicate check; it must be the first entry for the "ns" prefix written
    // above to refer to it.
    if (cd.getDataType().getCategory() != 3)     
      namespaceUris.addElement(cd.getXsiTypeRelPath());
    }
    
  /**
   * Relative paths in first-seen order; position i is bound to prefix ns when i is 0 and to ns<i>
   * otherwise, so prefixes already written depend on entries keeping their positions.
   */
  protected Vector namespaceUris = new Vector();
       
  /**
   * Generates namespace declaration for output XML document. 
   * 
   * @return xmlns:nsx = "<uri>"...>
   */
  public String namespaceDeclarations()
    {
    String declarations = "";
    
    // declare namespaces for this type
    for (int i = 0; i < namespaceUris.size(); i++)
      {
      // The first path gets "ns" with no number and later ones ns1, ns2 and so on, matching the
      // prefixes chosen in writeStartTagForClass.
      declarations = declarations + " xmlns:ns"; 
      if (i > 0)
        declarations = declarations + Integer.toString(i);
      // Each URI is the ae2xsd base followed by the relative path.
      declarations = declarations + " = \"" + "http://www.tibco.com/xmlns/ae2xsd/2002/05" + namespaceUris.elementAt(i) + "\" ";
      }

    // Appended even when there are no paths, since it also closes the root start tag.
    declarations += ">";
      
    return declarations;
    }
    
    
  public void writeStartTagForClass(String elementName,  MClassDescription cd)
    {
		if (cd.getDataType().getCategory() != 3)
      {
      // declare the namespace for this element
      String xiPrefix = "ns";
	  
      String namespaceUri = cd.getXsiTypeRelPath();
      
      // A path already seen reuses its prefix; a new one is added at the end, e.g. a second
      // distinct path gets index 1 and prefix "ns1".
      int index = namespaceUris.indexOf(namespaceUri);
      if (index == -1)
        {
        namespaceUris.addElement(namespaceUri);
        index = namespaceUris.indexOf(namespaceUri);
        }
      if (index > 0)
        xiPrefix = xiPrefix + Integer.toString(index);
        
      writeStartTagWithType(elementName, xiPrefix, cd.getXsiTypeName());
      }
    else
      {
	  // Category 3 types use the fixed ae prefix and register no namespace.
	  writeStartTagWithType(elementName, "ae", cd.getShortName());
      }
    }

    
  public void writeStartTag(String elementName)
    {
    content.append("<");
    content.append(elementName );
    content.append(">");
    }
   

  public void writeEndTagForClass(MClassDescription cd)
    {
    content.append("</");
    // Uses the same unnumbered ns or ae prefix as writeHeader, so it matches the root start tag
    // rather than elements opened by writeStartTagForClass.
    if (cd.getDataType().getCategory() != 3) 
      content.append("ns:" + cd.getXsiTypeName());
    else 
    	content.append("ae:" + cd.getShortName());

    content.append(">");
    }



  public void writeEndTag(String elementName)
    {
    content.append("</");
    content.append(elementName);
    content.append(">");
    }


  public void writeTypedElement(String elementName, char value , String xsiTypeName)
    {
    writeStartTagWithType(elementName, "ae", xsiTypeName);
    appendText(String.valueOf(value));
    writeEndTag(elementName);
    }
        
        
  public void writeTypedElement(String elementName, int value , String xsiTypeName)
    {
    writeStartTagWithType(elementName, "ae", xsiTypeName);
    // Numbers are written without escaping because their text cannot contain markup characters.
    content.append(value);
    writeEndTag(elementName);
    }
                        
                        
  public void writeTypedElement(String elementName, Object value , String xsiTypeName)
    {
    writeStartTagWithType(elementName, "ae", xsiTypeName);
    appendText(String.valueOf(value));
    writeEndTag(elementName);
    }


  public void writeElement(String elementName, boolean value)
    {
    writeStartTag(elementName);
    content.append(value);
    writeEndTag(elementName);
    }

    
  public void writeElement(String elementName, char value)
    {
    writeStartTag(elementName);
    appendText(String.valueOf(value));
    writeEndTag(elementName);
    }
    
    
  public void writeElement(String elementName, char[] value)
    {
    writeStartTag(elementName);
    appendText(new String(value));
    writeEndTag(elementName);
    }
    
  public void writeElement(String elementName, char[] value, int start, int end)
    {
    writeStartTag(elementName);
    // String(char[],int,int) takes an offset and a count, so end characters are copied beginning
    // at start.
    appendText(new String(value,start,end));
    writeEndTag(elementName);
    }

  public void writeElement(String elementName, double value)
    {
    writeStartTag(elementName);
    content.append(value);
    writeEndTag(elementName);
    }

  public void writeElement(String elementName, float value)
    {
    writeStartTag(elementName);
    content.append(value);
    writeEndTag(elementName);      
    }
    
  public void writeElement(String elementName, int value)
    {
    writeStartTag(elementName);
    content.append(value);
    writeEndTag(elementName);      
    }
    
    
  public void writeElement(String elementName, long value)
    {
    writeStartTag(elementName);
    content.append(value);
    writeEndTag(elementName);      
    }
    
    
  public void writeElement(String elementName, Object value)
    {
    writeStartTag(elementName);
    appendText(String.valueOf(value));
    writeEndTag(elementName);      
    }
    
    
  public void writeElement(String elementName, String value)
    {
    writeStartTag(elementName);
    // A null value is written as the text "null".
    appendText(String.valueOf(value));
    writeEndTag(elementName);      
   }

  private void appendText(String text)
    {
    // Escapes the five XML special characters; every other character, control characters included,
    // is copied unchanged.
    for (int i = 0; i < text.length(); i++)
      {
      char c = text.charAt(i);
      switch (c)
        {
        case '<': content.append("&lt;"); break;
        case '>': content.append("&gt;"); break;
        case '&': content.append("&amp;"); break;
        case '"': content.append("&quot;"); break;
        case '\'': content.append("&apos;"); break;
        default: content.append(c);
        }
      }
    }
	
	
  /*
   * <element xsi:type = "prefix:typeName" >
   */
  public void writeStartTagWithType(String element , String pefix, String instanceName)
    {
    content.append("<");
    content.append(element);
    content.append(" xsi:type = \"");
    content.append(pefix);
    content.append(":");
    content.append(instanceName );
    content.append("\" >");
    }

  /**
   * Element text written after the header; toBytes returns only this buffer.
   */
  private StringBuffer content;
  /**
   * Only writeHeader fills this buffer; if it is never called, toXmlString begins with the
   * namespace declarations and a lone '>' before the content.
   */
  private StringBuffer header;
  }
