/*
 * Turns one occurrence of a fixed prefix, followed by a tag name and quoted attributes up to the
 * next '>', into a template element appended to the parsing manager. ParsedJspTemplate.parse asks
 * each parser's nextPrefix for a position, picks the earliest, and calls nextElement there.
 * nextElement reads the attributes with parseAtributeList and rebuilds them as
 * name.type('argument',escape,length,'default','format'). It then returns the text after the tag
 * so the loop can continue; returning null stops parsing.
 */
package com.tibco.pof.template.jsp;

import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.impl.ExtendedVariableImpl;
import com.tibco.pof.template.impl.TemplateVariableImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;


/**
 *  This will parse for the VariableTag and output the proper syntax for an expression
 * 
 */
public class VariableParser implements JspParser { 

    /**
     * These are the keys as stored by parseAtributeList, which lowercases them, so they must stay
     * lowercase to be found.
     */
    public static final String NAME_TAG = "name";
    public static final String TYPE_TAG = "type";
    public static final String ARGUMENT_TAG = "argument";
    public static final String ESCAPE_TAG = "escape";
    public static final String LENGTH_TAG = "length";
    public static final String DEFAULT_TAG = "default";
    public static final String FORMAT_TAG = "format";
    
    /**
     * This prefix is required
     */
    protected String mPrefix = null;
    
    public VariableParser(String prefix) {
        super();
        
        if(prefix == null) {
            throw new IllegalArgumentException("prefix must be specified.");
        }
        mPrefix = prefix;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.template.jsp.JspParser#nextPrefix(java.lang.String, java.util.List)
     */
    public int nextPrefix(String templateContent, List endMatchers) {
        // A pending end matcher means an enclosing scoped tag is open; this parser then never
        // matches, so it leaves variables inside such a scope alone.
        if ((endMatchers != null) && (endMatchers.size()>0)){
            return -1;
        }
        int loc = templateContent.indexOf(mPrefix,0);
        if (loc == -1){
            return -1;
        } else {
            return loc;
        }
   }

    /* (non-Javadoc)
     * @see com.tibco.pof.template.jsp.JspParser#nextElement(com.tibco.pof.template.jsp.JspParsingManager, java.lang.String, int, java.util.List)
     */
    public String nextElement(JspParsingManager mgr, String templateContent,
            int prefixPosition, List endMatchers) throws IOException {
        String subTemplateContent = null;
        // This is where the search for the end of the tag name starts. When the prefix itself ends
        // in a space, '>' or '/', stepping back one lands on that character. For example, a prefix
        // "<v " found at position 10 gives 13, then 12, which is the space, so the tag counts as
        // having attributes.
        int nextEltStart = prefixPosition+mPrefix.length();
        if ( mPrefix.endsWith(" ") || mPrefix.endsWith(">") || mPrefix.endsWith("/") ){
            nextEltStart--;
        }
        boolean hasAttributes = false;
        
        int nextEltEnd = indexOf(templateContent, new char[] {' ', '>','/'}, nextEltStart);
        // No space, '>' or '/' follows the tag name, so the rest of the template is kept as
        // literal text and null ends the caller's loop.
        if (nextEltEnd == -1){
             mgr.append(new PrintableString(templateContent.substring(prefixPosition)));
            return null;
        } else {
            // Only a space after the tag name leads to attributes; a tag ending at '>' or '/' is
            // kept as text with the rest of the template, as when no delimiter follows.
            hasAttributes = ((templateContent.charAt(nextEltEnd)==' ')?true:false);
        }
        int expEnd = -1;

        String attributeList = null;
        if (hasAttributes){
            // The attribute list runs from just past the space to the first '>' after it; expEnd
            // points one past that '>'.
            int attributeListStart = nextEltEnd + 1 ;
            int placeHolderEnd = templateContent.indexOf('>',attributeListStart);
            expEnd = placeHolderEnd+1;
            attributeList = templateContent.substring(attributeListStart,  placeHolderEnd);
            // A self-closing tag leaves a trailing '/', which is dropped before the attributes are
            // parsed.
            if (attributeList.endsWith("/")){
                attributeList = attributeList.substring(0,attributeList.length()-1);
                placeHolderEnd --;
            }
            // This is the complete original tag text. It is handed to every element and printed
            // as-is when the tag cannot be resolved.
            String placeHolder = templateContent.substring(prefixPosition, expEnd);
            
            HashMap map = parseAtributeList(attributeList);
            String name= (String)map.get(NAME_TAG);
            String nameAndType = name+(((map.get(TYPE_TAG) == null)?"":"."+((String)map.get(TYPE_TAG))));
            // Length of the name.type head, moved past the '(' below, so that substring(typedef)
            // later yields only the argument part.
            int typedef = nameAndType.length();
            boolean hasArgs = ((map.get(ARGUMENT_TAG) != null) 
                    || (map.get(ESCAPE_TAG) != null)
                    || (map.get(LENGTH_TAG) != null)
                    || (map.get(DEFAULT_TAG) != null)
                    || (map.get(FORMAT_TAG) != null)
                    || (map.get(TYPE_TAG) != null));
            
            if (hasArgs) {
                nameAndType += "(";
                typedef ++;
            }
            // Once any argument key exists, each of the first four slots is followed by a comma
            // even when empty, which keeps positions fixed; argument, default and format are
            // single-quoted. For name="price" type="currency" default="0", the result is
            // price.currency(,,,'0',) with typedef 15.
            nameAndType += ((map.get(ARGUMENT_TAG) == null)?"":"'"+((String)map.get(ARGUMENT_TAG))+"'") + ((hasArgs)?",":"");
            nameAndType += ((map.get(ESCAPE_TAG) == null)?"":  ((String)map.get(ESCAPE_TAG))) + ((hasArgs)?",":"");
            nameAndType += ((map.get(LENGTH_TAG) == null)?"":  ((String)map.get(LENGTH_TAG))) + ((hasArgs)?",":"");
            nameAndType += ((map.get(DEFAULT_TAG) == null)?""
                                            :"'"+((String)map.get(DEFAULT_TAG))+"'") + ((hasArgs)?",":"");
            nameAndType += ((map.get(FORMAT_TAG) == null)?"":"'"+((String)map.get(FORMAT_TAG)) +"'");
            if (hasArgs) {
                nameAndType += ")";
            }
            // Only a lone name without a dot becomes a plain variable; here nameAndType is just
            // that name, since no argument key is present.
            if (map.size()==1 && map.get(TYPE_TAG) == null && name != null && name.indexOf(".")==-1 ) {
                mgr.append(new TemplateVariableImpl(mgr,nameAndType, placeHolder));
            } else { 
       
                String tagName = (String)map.get(NAME_TAG);
                String tagType = (String)map.get(TYPE_TAG);
                if (tagType != null) {
                    // With an explicit type, the element gets the tag's name and type separately
                    // plus the argument tail, which is ,,,'0',) in the example above.
                    mgr.append(new ExtendedVariableImpl(mgr,nameAndType, placeHolder,tagName,tagType,nameAndType.substring(typedef)));
                } else if (name == null || name.indexOf(".") == -1) {
                    // Without a type or a dotted name the tag cannot be resolved, so it is kept as text.
                    mgr.append(new PrintableString(placeHolder));
                } else {
                    // A dotted name with no type attribute is split at its first dot, so
                    // name="order.date" gives name order and type date.
                    String type = name.substring(1+name.indexOf("."));
                    mgr.append(new ExtendedVariableImpl(mgr,nameAndType, placeHolder,name.substring(0,name.indexOf(".")),type,nameAndType.substring(typedef)));
                }
                
            }
            subTemplateContent = templateContent.substring(expEnd);            

        } else {
            mgr.append(new PrintableString(templateContent.substring(prefixPosition)));
        }

        return subTemplateContent;
        
    }
    /**
     * All names will be made lowercase. This aliases any case of them into the same value of the lowercase.
     * 
     * @param attributeList
     * @return map of attribute names to values
     */
    private HashMap parseAtributeList(String attributeList){
        // Scans the list character by character. Spaces outside quotes are skipped, an unquoted
        // '=' ends the key, and double quotes delimit the value, which is stored only when its
        // closing quote is read. For name="a b" Type="x", the map is {name=a b, type=x}; values
        // keep their case, and a repeated key keeps its last value.
        attributeList = attributeList.trim();
        String key = null;
        String value = null;
        HashMap map = new HashMap();
        StringBuffer buf = new StringBuffer();
        boolean insideQuotes = false;
        boolean readyForName = true;
        if (attributeList.length()==0 ){
            return map;
        }
        for(int i=0, len=attributeList.length(); i<len; i++){
           char c = attributeList.charAt(i);
           switch (c){
           case ' ':
             if (insideQuotes) {
                 buf.append(c);
             }
             break;
           case '=':
               if (insideQuotes){
                 buf.append(c);  
               } else {
                   readyForName = false;
                   key = buf.toString();
                   buf = new StringBuffer();
               }
               break;
           case '\"':
               if (!insideQuotes) {
                   insideQuotes = true;
               } else {
                   insideQuotes = false;
                   value = buf.toString();
                   buf = new StringBuffer();
                   key = key.toLowerCase();
                   map.put(key,value);
                   readyForName = true;
               }
               break;
           default:
                 buf.append(c);  
               break;
           }
        }
        return map;
    }

    /**
     * Returns the first index at or after start holding any of the given characters, or -1 if none
     * does or start is past the end.
     */
    private int indexOf(String s, char[] charArray, int start){
        int len = s.length();
        for(int i=start; i<len; i++){
            char c = s.charAt(i);
            for(int j=0; j<charArray.length; j++){
               if (c == charArray[j]) {
                   return i;
               }
            }
        }
        return -1;
    }
}
