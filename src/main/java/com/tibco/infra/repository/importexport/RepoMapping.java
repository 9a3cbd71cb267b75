/*
 * Static helpers that translate between absolute repository names and element names in the XML
 * export format, in both directions. Pattern and table lookups map global and association names to
 * element names, and predicates classify element names, RepoXMLNode trees and Adom contents. On
 * import, getAbsoluteName builds a full path from a relative name, the element kind, the family
 * and, for references, the referenced node's "@type". On export, getRelativeName strips the same
 * prefixes back off. The sorted tables it reads come through ImportExportPolicy.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.RepoNode;
import com.tibco.xml.adom.Adom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class defines the mapping between DOM XML style export format and RepoNode model.
 */
public class RepoMapping implements ImportExportPolicy {


    /**
     * Case-sensitive form of the lookup below.
     */
    public static int search(String[] target, String value) {
         return search(target, value, false);
    }

    /**
     * Interns value and compares it by reference, so every entry in target must itself be interned
     * (string literals are). With ignoreCase only value is lowercased, so entries must already be
     * lowercase to match. Returns the first matching index, or -1 when none match. A null value
     * throws on toLowerCase or intern.
     */
    public static int search(String[] target, String value, boolean ignoreCase) {
       value = ignoreCase ? value.toLowerCase().intern() : value.intern();

       for (int i = 0; i < target.length; ++i) {
           if (value == target[i]) {
               return i;
           }
       }
       return -1;
   }

   public static String search(String[][] lookuptbl, String value) {
      return search(lookuptbl, value, false);
   }

   /**
    * Looks value up in column 0 of each row and returns column 1 of the first hit, or null. Rows
    * need at least two entries, and the same interning and lowercase rules as the array search
    * apply.
    */
   public static String search(String[][] lookuptbl, String value, boolean ignoreCase) {
      value = ignoreCase ? value.toLowerCase().intern() : value.intern();

      for (int i = 0; i < lookuptbl.length; ++i) {
          if (value == lookuptbl[i][0]) {
              return lookuptbl[i][1];
          }
      }
      return null;
   }

   /**
    * Rows are tried in order and the first pattern that matches wins, so earlier rows take
    * priority over broader patterns further down.
    */
   public static String searchByPattern(String[][] lookuptbl, String value) {
       for (int i = 0; i < lookuptbl.length; ++i) {
             if (match(value, lookuptbl[i][0])) {
                 return lookuptbl[i][1];
             }
       }
       return null;
   }


    /** wildcard pattern match.*/
   public static boolean match(String rawstring, String pattern) {
       return match(rawstring, pattern, false);
   }

   /** wildcard pattern match.*/
   public static boolean match(String rawstring, String pattern, boolean ignoreCase) {
      // The length check counts the '*' characters too, so a pattern longer than the raw string
      // fails even if its literal pieces would fit.
      if (pattern.length() > rawstring.length()) {
         return false;
      }
      // Shortcut for a pattern with no wildcards that appears verbatim. This test runs before any
      // lowercasing, so it is always case-sensitive.
      if (rawstring.indexOf(pattern) != -1) {
         return true;
      }

      String input1 = null;
      String input2 = null;

      if (ignoreCase) {
          input1 = rawstring.toLowerCase();
          input2 = pattern.toLowerCase();
      } else {
          input1 = rawstring;
          input2 = pattern;
      }

      // Consecutive or leading '*' produce no empty tokens. A pattern made only of '*' yields zero
      // tokens, and the empty arrays then compare equal, giving true.
      StringTokenizer taggers = new StringTokenizer(input2, "*");
      int[] locs = new int[taggers.countTokens()];
      int[] locsSorted = new int[locs.length];
      int k = 0;
      while (taggers.hasMoreTokens()) {
         String nexttoken = taggers.nextToken();
         // Only the first occurrence of each piece is used. A later occurrence that would restore
         // the order is not searched for.
         int loc = input1.indexOf(nexttoken);
         if (loc < 0) {
            return false;
         }
         locs[k] = loc;
         locsSorted[k++] = loc;
      }
      // Order check: the positions must already be non-decreasing. Trace of match("sequence[int]",
      // "*sequence[*]"): the lengths are 13 and 12, there is no literal hit, and the tokens
      // "sequence[" and "]" sit at 0 and 12. [0,12] is already sorted, so the result is true. For
      // match("b-a", "a*b") the positions are [2,0], which differ from the sorted [0,2], so the
      // result is false.
      Arrays.sort(locsSorted);
      return Arrays.equals(locs, locsSorted);
   }

   /**
    * Arrays.binarySearch needs the table sorted in natural String order. An unsorted table gives
    * undefined results, so the same holds for every binarySearch predicate below.
    */
   public static boolean isAdapterStandardName(RepoXMLNode node) {
       return Arrays.binarySearch(AdapterNodeConverter.SORTED_ADAPTER_ELEMENTS, node.getNodeName()) >= 0;
   }



    public static boolean isClassStandardName(String name) {
       return Arrays.binarySearch(SchemaNodeConverter.SORTED_CLASS_ELEMENTS, name) >= 0;
    }

    /**
     * When the sequence table is null, every name counts as standard.
     */
    public static boolean isSequenceStandardName(String name) {
       return SchemaNodeConverter.SORTED_SEQ_ELEMENTS != null ?
              Arrays.binarySearch(SchemaNodeConverter.SORTED_SEQ_ELEMENTS, name) >= 0 :
              true;
    }

    /**
     * Lowercases the name first, so the endpoint table must hold lowercase entries, sorted.
     */
    public static boolean isEndpointStandardAttributeName(String name) {
        return Arrays.binarySearch(NODE_ENDPOINT_STANDARD, name.toLowerCase()) >= 0;
   }

    /**
     * Picks the session element by suffix, and the first suffix that matches wins. A null
     * transform gives null, and an unknown suffix gives the generic "session".
     */
    public static String getSessionElementName(String transform) {
        if (transform == null)
          return null;

      if (transform.endsWith("RV")) {
            return "rvSession";
        } else if (transform.endsWith("RVCM")) {
            return "rvCmSession";
        } else if (transform.endsWith("RVCMQ")) {
            return "rvCmqSession";
      } else if (transform.endsWith("RVTX")) {
          return "rvtxSession";
        } else if (transform.endsWith("RVA")) {
            return "rvaSession";
        } else if (transform.endsWith("JMS")) {
            return "jmsSession";
        } else {
            return "session";
        }
    }

    public static String getEndpointElementName(String transform) {
        if (transform == null)
          return null;

        // The longer, specific suffixes are tested before the generic ones. Any name ending in
        // "JMSPublisher" also ends in "Publisher", and "JMSRPCServer" also ends in "Server", so
        // reordering these tests would send them to "producer" or "server".
        if (transform.endsWith("JMSPublisher")) {
            return "jmsProducer";
        } else if (transform.endsWith("JMSSubscriber")) {
            return "jmsConsumer";
        } else if (transform.endsWith("JMSRPCClient")) {
            return "jmsClient";
        } else if (transform.endsWith("JMSRPCServer")) {
            return "jmsServer";
        } else if (transform.endsWith("Publisher")) {
            return "producer";
        } else if (transform.endsWith("Subscriber")) {
            return "consumer";
        } else if (transform.endsWith("Server")) {
            return "server";
        } else if (transform.endsWith("Client")) {
            return "client";
        } else {
            return "endpoint";
        }
    }

    /**
     * Maps a connection type by its prefix, with "DB" treated like "JDBC". Unknown types come back
     * unchanged, and a null argument throws.
     */
    public static String getTxControlElementName(String connectiontype) {
        if (connectiontype.startsWith("ODBC")) {
            return "txOdbcControlPool";
        }
        else if (connectiontype.startsWith("JDBC") || connectiontype.startsWith("DB")) {
            return "txJdbcControlPool";
        }
      else if (connectiontype.startsWith("NULL")) {
            return "txNullControlPool";
      } else if (connectiontype.startsWith("SIMPLE")) {
            return "txSimpleControlPool";
      } else if (connectiontype.startsWith("MTS")) {
            return "txMtsControlPool";
      } else if (connectiontype.startsWith("XA")) {
            return "txXaControlPool";
      } else {
         return connectiontype;
      }
   }

   /**
    * Inverse by substring, tested in the order shown. "txJdbcControlPool" gives "JDBC_CONTROL". A
    * round trip normalizes the name: "DB2" maps to "txJdbcControlPool" and back to "JDBC_CONTROL",
    * not "DB2".
    */
   public static String getTxControlElementNameRevert(String element) {
      if (element.indexOf("Odbc") != -1)
         return "ODBC_CONTROL";
      else if (element.indexOf("Jdbc") != -1)
         return "JDBC_CONTROL";
      else if (element.indexOf("Null") != -1)
         return "NULL_CONTROL";
      else if (element.indexOf("Simple") != -1)
         return "SIMPLE_CONTROL";
      else if (element.indexOf("Mts") != -1)
         return "MTS_CONTROL";
      else if (element.indexOf("Xa") != -1)
         return "XA_CONTROL";
      else
         return element;
   }

    /**
     * True only for an "adapter" node whose first child carries a standard adapter element name. A
     * null node or a missing first child gives false.
     */
    public static boolean isAdapterElement(RepoXMLNode node) {
        if (node == null) {
            return false;
        }

      // Interning lets == act as equals against the literal.
      if (node.getNodeName().intern() == "adapter") {
            RepoXMLNode firstChild = node.getFirstChild();
            if(firstChild == null) {
                return false;
            }
            return isAdapterStandardName(firstChild);
        } else {
            return false;
        }
   }

    /**
     * Maps a global name to an element name using wildcard patterns.
     *
     * @param expression the global name
     * @return the element name, or null if no pattern matches
     */
   public static String gNameToElementNameMapping(String expression) {
      // The first pattern in the global-name table that matches decides the result, so the table's
      // row order is its priority.
      for (int i = 0; i < GNAME_TO_ELEM_MAPPING.length; ++i) {
        if (match(expression, GNAME_TO_ELEM_MAPPING[i][0]))
            return GNAME_TO_ELEM_MAPPING[i][1];
      }
      return null;
   }

    public static String assocNameToElementNameMapping(String expression) {
        for (int i = 0; i < ASSOCNAME_TO_ELEM_MAPPING.length; ++i) {
            if (match(expression, ASSOCNAME_TO_ELEM_MAPPING[i][0])) {
                return ASSOCNAME_TO_ELEM_MAPPING[i][1];
            }
        }
        return null;

    }

    /**
     * mapping assocName to elementnames.
     * <br>
     * Revert method of {@link #assocNameToElementNameMapping} </br>
     */
    public static String assocNameToElementNameMappingRevert(String expression) {
        // Uses its own reverse table, so the forward and reverse mappings are only inverses as far
        // as the two tables agree.
        for (int i = 0; i < ASSOCNAME_TO_ELEM_MAPPING_REVERT.length; ++i) {
            if (match(expression, ASSOCNAME_TO_ELEM_MAPPING_REVERT[i][0])) {
                return ASSOCNAME_TO_ELEM_MAPPING_REVERT[i][1];
            }
        }
        return null;
    }

    /**
     * Reset the root node name.
     */
    public static void resetRootNodeName(RepoXMLNode node, RepoNode parent) {
        // With no parent the node keeps its current name.
        if (parent == null) {
            return;
        }
        // The parent's name object is turned into a string before matching. If no pattern matches,
        // the node is left as it is.
        String gname = parent.getName().toString();
        String name = gNameToElementNameMapping(gname);
        if (name != null) {
            node.setNodeName(name);
        }
    }

    /**
     * Falls back to the child's own name when the association transform has no mapped element
     * name.
     */
    public static String getRepoXMLNodeName(String childname, String assocTransformName) {
        String realname = assocNameToElementNameMapping(assocTransformName);
        if (realname == null) {
            realname = childname;
        }
        return realname;
    }

    public static String getRepoXMLNodeNameRevert(String childname, String assocTransformName) {
        String realname = assocNameToElementNameMappingRevert(assocTransformName);
        if (realname == null) {
            realname = childname;
        }
        return realname;
    }

    /**
     * Covers the five schema kinds only; endpoint and session names have their own checks below.
     */
    public static boolean hasSchemaPrefix(String name) {
        return name.startsWith("/tibco/public/scalar/") ||
                name.startsWith("/tibco/public/sequence/") ||
                name.startsWith("/tibco/public/class/") ||
                name.startsWith("/tibco/public/union/") ||
                name.startsWith("/tibco/public/association/");
    }

    public static boolean hasEndpointPrefix(String name) {
        return name.startsWith("/tibco/public/endpoint/");
    }

    public static boolean hasSessionPrefix(String name) {
        return name.startsWith("/tibco/public/session/");
    }

    public static boolean hasAeUnionPrefix(String name) {
        return name.startsWith("/tibco/public/union/ae/");
    }

    public static boolean hasAeSequencePrefix(String name) {
        return name.startsWith("/tibco/public/sequence/ae/");
    }

    public static boolean isPartOfAeSchema(String name) {
        return Arrays.binarySearch(NODE_AESCHEMA, name) >= 0;
    }

    public static boolean isPartOfAeSession(String name) {
        return Arrays.binarySearch(NODE_AESESSION, name) >= 0;
    }

    public static boolean isPartOfAeEndpoint(String name) {
        return Arrays.binarySearch(NODE_AEENDPOINT, name) >= 0;
    }

    public static boolean isPartOfAdapter(String name) {
        return Arrays.binarySearch(NODE_ADAPTER, name) >= 0;
    }

    public static boolean isPartOfRefSDKLoadUrl(String name) {
        return Arrays.binarySearch(REF_SDK_LOADURL, name) >= 0;
    }

    public static boolean isPartOfRefSDKType(String name) {
        return Arrays.binarySearch(REF_SDK_TYPE, name) >= 0;
    }

    public static boolean isPartOfRefSDKSessionType(String name) {
        return Arrays.binarySearch(REF_SDK_SESSION_TYPE, name) >= 0;
    }

    /**
     * Besides the table entries, any name beginning with "char.", "fixed." or "binary." counts as
     * a scalar, whatever follows the dot.
     */
    public static boolean isPartOfAeScalar(String name) {
        return Arrays.binarySearch(SCALAR_AE, name) >= 0 ||
                name.startsWith("char.") ||
                name.startsWith("fixed.") ||
                name.startsWith("binary.");
    }

    public static boolean isPartOfScalarFamily(String family) {
        return Arrays.binarySearch(SCALAR_FAMILY, family) >= 0;
    }

    public static boolean isPartOfMBSchemaRef(String elementname) {
        return Arrays.binarySearch(MB_SCHEMA_REF, elementname) >= 0;
    }


    /**
     * True when the node's name is in the endpoint table and its first child's name, lowercased,
     * is a standard endpoint attribute.
     */
    public static boolean isEndpointElement(RepoXMLNode node) {
        if (node == null) {
            return false;
        }

        if (isPartOfAeEndpoint(node.getNodeName())) {
            RepoXMLNode firstChild = node.getFirstChild();
            if(firstChild == null) {
                return false;
            }
            return isEndpointStandardAttributeName(firstChild.getNodeName());
        } else {
            return false;
        }
   }

    public static boolean isSessionElement(String name) {
        // Comparing the interned name with a literal by reference is the same as equals. A null
        // name throws.
        if (name.intern() == "session") {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEndpointElement(String name) {
        if (name.intern() == "endpoint") {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAdapterElement(String name) {
        if (name.intern() == "adapter") {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isScalarElement(String name) {
        if (name.intern() == "scalar") {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isClassElement(String name) {
        if (name.intern() == "class") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Besides testing, this mutates the node: an accepted class element without a "family"
     * attribute gets "ae" added. Callers should expect the node to change after the call.
     */
    public static boolean isClassElement(RepoXMLNode node) {
        if (node == null) {
            return false;
        }

        if (isClassElement(node.getNodeName())) {
            RepoXMLNode firstChild = node.getFirstChild();
            // A class element must carry a "name" attribute.
            if (node.getAttributeValue("name") == null) {
                return false;
            }

            // A class with no children is accepted; only a child present under a non-standard name
            // rejects it.
            if (firstChild != null &&
                    !isClassStandardName(firstChild.getNodeName())) {
                return false;
            }

            // default the family to ae when it is missing
            if (node.getAttributeValue("family") == null) {
                node.setAttribute("family", "ae");
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSeqElement(String name) {
        if (name.intern() == "sequence") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike a class, a sequence is rejected when it has no first child. On acceptance it gets the
     * same family default written in.
     */
    public static boolean isSeqElement(RepoXMLNode node) {
        if (node == null) {
            return false;
        }

        if (isSeqElement(node.getNodeName())) {
            RepoXMLNode firstChild = node.getFirstChild();
            if (node.getAttributeValue("name") == null) {
                return false;
            }

            if (firstChild == null) {
                return false;
            }

            if (!isSequenceStandardName(firstChild.getNodeName())) {
                return false;
            }

            // default the family to ae when it is missing
            if (node.getAttributeValue("family") == null) {
                node.setAttribute("family", "ae");
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUnionElement(String name) {
        if (name.intern() == "union") {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAssociationElement(String name) {
        if (name.intern() == "association") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reserved Adom keys are names starting with '@' (attributes) plus the fixed '#' keys and
     * "--". An empty localname throws on charAt(0).
     */
    public static boolean isAdomReserved(String localname) {
        String name = localname.intern();
        if (name.charAt(0) == '@' ||
                name == "#text" ||
                name == "#value" ||
                name == "#name" ||
                name == "#value" ||
                name == "#context" ||
                name == "#parent" ||
                name == "--") {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts the class Adom only if every content name is either reserved or a standard class
     * element. Empty content gives true and a null Adom gives false.
     */
    public static boolean isStandardClassAdom(Adom classdom) {
        if (classdom == null) {
            return false;
        }

        Iterator elems = classdom.getContent(null);
        while (elems.hasNext()) {
            String elemPath = (String)elems.next();
            // getContent yields names and values alternately, so each loop step consumes two
            // items. The content must therefore have an even count.
            elems.next(); // skip the value paired with the name

            if (!isAdomReserved(elemPath) && !isClassStandardName(elemPath)) {
                return false;

            }
        }
        return true;
    }

    /**
     * Same walk as the class check, but non-reserved names are tested case-insensitively against
     * the endpoint attribute table.
     */
    public static boolean isStandardEndpointAdom(Adom endpointAdom) {
        if (endpointAdom == null) {
            return false;
        }

        Iterator elems = endpointAdom.getContent(null);
        while (elems.hasNext()) {
            String elemPath = (String)elems.next();
            elems.next(); // skip the value paired with the name

            if (!isAdomReserved(elemPath) ) {
                if (!isEndpointStandardAttributeName(elemPath)) {
                   return false;
                }
            }
        }
        return true;
    }

   /**
    * Returns the innermost type named inside nested brackets.
    *
    * @param type  ex. /tibco/public/class/bw/sequence[/tibco/public/class/bw/element]
    *                  /tibco/public/class/bw/sequence[/tibco/public/class/bw/sequence[/tibco/public/scalar/bw/string]]
    * @return the innermost contained type, trimmed
    */
   public static String getInnerMostContainedClass(String type) {
      // Each pass keeps the text between the first '[' and the last ']'. "A[B[C]]" becomes "B[C]"
      // and then "C". The loop stops once either bracket is absent.
      String buff = type.intern();
      while (buff.indexOf('[') != -1 && buff.lastIndexOf(']') != -1) {
         buff = buff.substring(buff.indexOf('[') + 1, buff.lastIndexOf(']'));
      }

      // Keeps only the part before a comma, so "A[x, y]" yields "x". A comma at position 0 is not
      // cut because the test is > 0.
      if (buff.indexOf(',') > 0) {
         buff = buff.substring(0, buff.indexOf(','));
      }
      return buff.trim();
   }

    /**
     * Builds an absolute sequence name under the given family, or "ae" when the family is null.
     */
    public static String getAbsoluteSequenceName(String type, String afamily) {
        StringBuffer absoluteName=new StringBuffer();
      String family = afamily;
        if (afamily == null) {
         family = "ae";
      }
        absoluteName.append("/tibco/public/sequence/");
        absoluteName.append(family);
        absoluteName.append('/');

      // A plain type is simply appended. For type "Orders" and a null family, the result is the
      // sequence prefix followed by "ae/Orders".
      if (!(match(type, "*sequence[*]"))) {
         absoluteName.append(type);
      } else {
         // choose scalar or class by the innermost element type
            if (isPartOfAeScalar(RepoMapping.getInnerMostContainedClass(type))) {
            absoluteName.append("/scalar/");
         } else {
            absoluteName.append("/class/");
         }
            absoluteName.append(family);
            absoluteName.append('/');
            absoluteName.append(type);
      }
        return absoluteName.toString();
    }

   /**
    * Element kinds are tested in a fixed order: adapter, session and endpoint first (these ignore
    * family), then scalar, class, sequence, union and association, where a null family means "ae".
    * For relativename "Order", element "class" and a null family, the result is the class prefix
    * plus "ae/Order".
    */
   public static String getTopNodeAbsoluteName(String relativename, String elementName, String tagname, String family) {
      if (isPartOfAdapter(elementName)) {
            return ("/tibco/private/adapter/" + relativename);
        }
        if (isPartOfAeSession(elementName)) {
            return ("/tibco/public/session/" + relativename);
        }
        if (isPartOfAeEndpoint(elementName)) {
            return ("/tibco/public/endpoint/" + relativename);
        }

        if (isScalarElement(elementName)) {
            return ("/tibco/public/scalar/" +
                    (family == null ? ("ae/" + relativename) : (family + "/" + relativename)));
        }
        if (isClassElement(elementName)) {
            return ("/tibco/public/class/" +
                    (family == null ? ("ae/" + relativename) : (family + "/" + relativename)));
        }
        if (isSeqElement(elementName)) {

            // Sequences go through the helper so nested sequence types get their scalar or class
            // segment.
            return getAbsoluteSequenceName(relativename, family);
        }
        if (isUnionElement(elementName)) {
            return ("/tibco/public/union/" +
                    (family == null ? ("ae/" + relativename) : (family + "/" + relativename)));
        }
        if (isAssociationElement(elementName)) {
            return ("/tibco/public/association/" +
                    (family == null ? ("ae/" + relativename) : (family + "/" + relativename)));
        }
        // An element name of none of these kinds leaves the name relative.
        return relativename;
    }

   public static String getTopNodeAbsoluteName(String relativename, String elementName, String tagname, Adom node) {
      // The family comes from the node's "@family" value and is interned so later reference
      // comparisons work.
      String family = node.getValue("@family");
      family = family == null ? null : family.intern();
      // Without an element name nothing can be prefixed.
      if (elementName == null) {
         return relativename;
      }  else {
        return getTopNodeAbsoluteName(relativename, elementName, tagname, family);
      }
   }

   /**
    * Absolute name for a reference. Load-URL references, typed references and session-type
    * references each build their own prefix; any other element is treated as a top-level node in
    * family "ae".
    */
   public static String getRefNodeAbsoluteName(String relativename,
                                            String elementName,
                                            String tagname,
                                            Adom node,
                                            Adom refPathNode) {
        String family = node.getValue("@family");
        family = family == null ? null : family.intern();

      if (isPartOfRefSDKLoadUrl(elementName)) {
         String fixedRelativeName;
            // A scalar reached by load URL always lands in family "ae", whatever the node's family
            // is.
            if (isPartOfAeScalar(relativename)) {
                return ("/tibco/public/scalar/ae/" +
                        relativename);
         } else if ((match(relativename, "*sequence[*]"))) {
            fixedRelativeName = getAbsoluteSequenceName(relativename, family);
            return (fixedRelativeName);
         } else {
                String type = refPathNode.getValue("@type");
                type = type == null ? null : type.intern();
                String prefix = "";
                // The referenced node's "@type" picks the kind, with null meaning class. A type
                // outside these five leaves the prefix empty, so the relative name is returned as
                // it is.
                if (type == null || type == "class") {
                    prefix = "/tibco/public/class/ae/";
            } else if (type == "union") {
                    prefix = "/tibco/public/union/ae/";
            } else if (type == "sequence") {
                    prefix = "/tibco/public/sequence/ae/";
            } else if (type == "association"){
                    prefix = "/tibco/public/association/ae/";
            } else if (type == "scalar"){
                    prefix = "/tibco/public/scalar/ae/";
            }
                return (prefix + relativename);
         }
      } else if (isPartOfRefSDKType(elementName)) {
            // A typed reference is made absolute only when a family is set, the element is
            // "class", or the tag belongs to the ae schema table. Otherwise it stays relative.
            if (family != null ||
                    (family == null && (elementName == "class" || isPartOfAeSchema(tagname)))) {
            String fixedRelativeName;
              // A missing family defaults to "ae" from here on.
              family = family == null ? "ae" : family;
                if (isPartOfAeScalar(relativename)) {
                    StringBuffer absoluteName=new StringBuffer();
                    absoluteName.append("/tibco/public/scalar/");
                    absoluteName.append(family);
                    absoluteName.append("/");
                    absoluteName.append(relativename);
                    fixedRelativeName=absoluteName.toString();
            } else if ((match(relativename, "*sequence[*]"))) {
               fixedRelativeName = getAbsoluteSequenceName(relativename, family);
            } else {
                    StringBuffer buffer=new StringBuffer();
                    String type = refPathNode.getValue("@type");
                    type = type == null ? null : type.intern();

                    // A type not listed here, association among them, adds no kind segment. The
                    // result is then just family + "/" + relativename.
                    if (type == null || type == "class") {
                        buffer.append("/tibco/public/class/");
                    } else if (type == "union") {
                        buffer.append("/tibco/public/union/");
                    } else if (type == "sequence") {
                        buffer.append("/tibco/public/sequence/");
                    }else if (type == "scalar"){
                        buffer.append("/tibco/public/scalar/");
                    }
                    buffer.append(family);
                    buffer.append("/");
                    buffer.append(relativename);
                    fixedRelativeName=buffer.toString();
            }
            return (fixedRelativeName);
         }
            return relativename;
      } else if (isPartOfRefSDKSessionType(elementName)) {
            return ("/tibco/public/session/" + relativename);
      }
      // Remaining elements take the top-node rules with family forced to "ae", ignoring the node's
      // own "@family".
      return getTopNodeAbsoluteName(relativename, elementName, tagname, "ae");
   }

   /**
    * Entry point for import: a relative name becomes absolute through either the reference rules
    * or the top-node rules.
    */
   public static String getAbsoluteName(String relativename, String elementName, String tagname, Adom node, Adom refPathNode, boolean isrefnode) {
        // A leading '/' marks a name that is already absolute, and it passes through untouched.
        if (relativename.startsWith("/")) {
            return relativename;
        }

      // Interning here is what makes the == comparisons in the helpers (for example elementName ==
      // "class" and type == "union") act as string equality.
      elementName = elementName == null ? null : elementName.intern();
      tagname = tagname == null ? null : tagname.intern();
      relativename = relativename == null ? null : relativename.intern();
      if (isrefnode) {
         return getRefNodeAbsoluteName(relativename, elementName, tagname, node, refPathNode);
      } else {
         return getTopNodeAbsoluteName(relativename, elementName, tagname, node);
      }
   }

    /**
     * Inverse of getAbsoluteSequenceName, applied only to names in family "ae". Any other family
     * is returned unchanged.
     */
    public static String getRelativeSequenceName(String absoluteName) {
       if (absoluteName.indexOf("/tibco/public/sequence/ae/") != -1) {
           int offset = "/tibco/public/sequence/".length();
           if (!(match(absoluteName, "*sequence[*]"))) {
               String relativeName = absoluteName.substring(offset);
               // For a plain sequence, the leading segment is removed when it starts with a
               // SCALAR_FAMILY entry, along with the one separator character after it. If "ae" is
               // an entry, "ae/Orders" becomes "Orders". With no entry matching, the full absolute
               // name is kept.
               for (int i =0; i < SCALAR_FAMILY.length; i++) {
                   if (relativeName.startsWith(SCALAR_FAMILY[i])) {
                       return relativeName.substring(SCALAR_FAMILY[i].length() + 1, relativeName.length());
                   }
               }
            return absoluteName;
         } else {
               String classprefix = new String("ae/class/ae/");
                String scalarprefix = new String("ae/scalar/ae/");

               // The offset skips the sequence prefix plus the 12 characters of "ae/class/ae/".
               // The presence test below drops the trailing slash from that marker.
               offset = offset + classprefix.length();


               if (absoluteName.indexOf(classprefix.substring(0, classprefix.length() - 1)) != -1) {
                   return absoluteName.substring(offset);
               }

               // The scalar marker "ae/scalar/ae/" is 13 characters long, so the offset is
               // recomputed from the sequence prefix.
               offset = "/tibco/public/sequence/".length() + scalarprefix.length();

               if (absoluteName.indexOf(scalarprefix.substring(0, scalarprefix.length() - 1)) != -1) {
                   return absoluteName.substring(offset);
               }
               return absoluteName;
            }
       }
      return absoluteName;
   }

   /**
    * Entry point for export: strips the prefix that getAbsoluteName would add for this element
    * kind. The substrings count from position 0, so the prefix is expected at the start of the
    * name.
    */
   public static String getRelativeName(String absoluteName, String elementName, boolean isrefnode) {
      String buf;

        // Either the exporter's full-name setting or the isFullnameOn system property keeps every
        // name absolute.
        if (RepoExport.getFullname() || fullnameOn) {
            return absoluteName;
        }

        if (elementName == null) { return absoluteName; }

        // Adapter, session and endpoint names lose their fixed prefix, and only when it is
        // present.
        if (isPartOfAdapter(elementName)) {
            buf = (absoluteName.indexOf("/tibco/private/adapter/") != -1) ? absoluteName.substring("/tibco/private/adapter/".length(),
                    absoluteName.length()) : absoluteName;
        } else if (isPartOfAeSession(elementName)) {
            buf = (absoluteName.indexOf("/tibco/public/session/") != -1) ? absoluteName.substring("/tibco/public/session/".length(),
                    absoluteName.length()) : absoluteName;
        } else if (isPartOfAeEndpoint(elementName)) {
            buf = (absoluteName.indexOf("/tibco/public/endpoint/") != -1) ? absoluteName.substring("/tibco/public/endpoint/".length(),
                    absoluteName.length()) : absoluteName;
      } else if (isScalarElement(elementName)) {
         // Only family "ae" is stripped. A scalar in another family keeps its absolute name so it
         // can be told apart on import.
         int index = absoluteName.indexOf("/tibco/public/scalar/ae/");
            if (index == -1) {
            return absoluteName;
         }

            buf = (index != -1) ? absoluteName.substring("/tibco/public/scalar/".length(),
                    absoluteName.length()) : absoluteName;
         // Removes the family segment, so ".../scalar/ae/int" becomes "ae/int" and then "int".
         if ((index = buf.indexOf('/')) != -1) {
            buf = buf.substring(index + 1, buf.length());
         }
      } else if (isClassElement(elementName) && !isrefnode) {
         int index = absoluteName.indexOf("/tibco/public/class/ae/");
            if (index == -1) {
            return absoluteName;
         }

            buf = (index != -1) ? absoluteName.substring("/tibco/public/class/".length(),
                    absoluteName.length()) : absoluteName;
         if ((index = buf.indexOf('/')) != -1) {
            buf = buf.substring(index + 1, buf.length());
         }
      } else if (isSeqElement(elementName)) {
         // Sequences need the nested-type handling of getRelativeSequenceName.
         buf = getRelativeSequenceName(absoluteName);
      } else if (isUnionElement(elementName)) {
         int index = absoluteName.indexOf("/tibco/public/union/ae/");
            if (index == -1) {
            return absoluteName;
         }

            buf = (index != -1) ? absoluteName.substring("/tibco/public/union/".length(),
                    absoluteName.length()) : absoluteName;
         if ((index = buf.indexOf('/')) != -1) {
            buf = buf.substring(index + 1, buf.length());
         }
      }  else if (isAssociationElement(elementName)) {
         int index = absoluteName.indexOf("/tibco/public/association/ae/");
            if (index == -1) {
            return absoluteName;
         }

            buf = (index != -1) ? absoluteName.substring("/tibco/public/association/".length(),
                    absoluteName.length()) : absoluteName;
         if ((index = buf.indexOf('/')) != -1) {
            buf = buf.substring(index + 1, buf.length());
         }
            } else if (isPartOfRefSDKSessionType(elementName)) {
            buf = (absoluteName.indexOf("/tibco/public/session/") != -1) ? absoluteName.substring("/tibco/public/session/".length(),
                    absoluteName.length()) : absoluteName;
        } else if (isPartOfRefSDKType(elementName) ||
                isPartOfRefSDKLoadUrl(elementName) ||
                isPartOfMBSchemaRef(elementName)) {

         // Reference elements shorten only names in family "ae", trying scalar, class, sequence,
         // union and association prefixes in turn. Names in other families stay absolute.
         if (absoluteName.indexOf("/tibco/public/scalar/ae/") != -1) {
                buf = absoluteName.substring("/tibco/public/scalar/ae/".length(),
                    absoluteName.length());
         } else if (absoluteName.indexOf("/tibco/public/class/ae/") != -1) {
                buf = absoluteName.substring("/tibco/public/class/ae/".length(),
                    absoluteName.length());
         } else if (absoluteName.indexOf("/tibco/public/sequence/ae/") != -1) {
            buf = getRelativeSequenceName(absoluteName);
         } else  if (absoluteName.indexOf("/tibco/public/union/ae/") != -1) {
                buf = absoluteName.substring("/tibco/public/union/ae/".length(),
                    absoluteName.length());
         }  else  if (absoluteName.indexOf("/tibco/public/association/ae/") != -1) {
                buf = absoluteName.substring("/tibco/public/association/ae/".length(),
                    absoluteName.length());
         } else {
            buf = absoluteName;
         }

      } else {
         // Any other element kind keeps the absolute name.
         buf = absoluteName;
      }
      return buf;
   }

    // keep absolute names when the isFullnameOn system property is "true"
    private static boolean fullnameOn =
            System.getProperty("isFullnameOn", "false").equals("true");
}
