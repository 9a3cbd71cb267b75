package com.tibco.objectrepo.tool;

import com.tibco.objectrepo.NotSupportedException;

import java.util.Arrays;

public class Repo2XMLEscape
{   
    // a lookup table with a bit set for each character which needs escape 
    private static final int[] charFlags = { 
            0xFFFF,     // 0000 0x00 - 0x0F
            0xFFFF,     // 0001 0x10 - 0x1F
            0xFFF9,     // 0010 0x20 - 0x2F
            0x003F,     // 0011 0x30 - 0x3F
            0x8000,     // 0100 0x40 - 0x4F
            0x001E,     // 0101 0x50 - 0x5F
            0x8000,     // 0110 0x60 - 0x6F
            0x001F,     // 0111 0x70 - 0x7F
        } ;

    /**
     * Must stay in step with escapeTokens: the character at index i is written as the token at the
     * same index.
     */
    private static final char[] escapedChars = {
	'&', '\'', '*', '@', '|', '/', '^', ':', ',', '\r',
	'$', '=', '!', '>', '{', '[', '\n', '(', '<', '#',
	'%', '+', '?', '"', '}', ']', ')', ';', '\\', '\t',
	'~', '`', ' '
    };

    /**
     * Must stay sorted, as binarySearch is used on it, and parallel to escapedChars.
     */
    private static final String[] escapeTokens = {
	"_AMPSIGN_", "_APOS_", "_ASTERISK_", "_AT_", "_BAR_", "_BSLASH_", "_CARET_", "_COLON_", "_COMMA_", "_CR_",
	"_DOLLAR_", "_EQUAL_", "_EXCLAM_", "_GT_", "_LBRACE_", "_LBRAC_", "_LF_", "_LPARE_", "_LT_", "_NUMBER_",
	"_PERCENT_", "_PLUS_", "_QUESTION_", "_QUOT_", "_RBRACE_", "_RBRAC_", "_RPARE_", "_SEMICOLON_", "_SLASH_", "_TAB_",
	"_TILDA_", "_UNKNOWN_", "_WSPACE_"
    };

    // Escapes required entity such as '<' ,'>', '&' ,"", ''
    static String entityEscape(String oldName)
    {
        StringBuffer newName = new StringBuffer(oldName.length());
        int len = oldName.length();
        for (int i = 0; i < len; i++) 
        {    
             char ch = oldName.charAt(i);
             // Carriage return and line feed become numeric references.
             switch (ch)
             {
             case '<' :  // less than/greater so not allowed
        		 newName.append("&lt;");
        		 break;
            	 case '>' :
            		 newName.append("&gt;");
            		 break;
            	 case '&' :
            		 newName.append("&amp;");
            		 break;
            	 case '\'' :
            		 newName.append("&apos;");
            		 break;
            	 case '"' :
            		 newName.append("&quot;");
            		 break;
		 case '\r': 
		         newName.append("&#13;");
			 break;
                case '\n':
			 newName.append("&#10;");
			 break;
		 default :
			 newName.append(ch);				 	 
            	}
        }
        return newName.toString();
    }
    
    static int getCharsIndex(char []carry, char ch)
    {
        int ret = -1;
        for (int i=0; i<carry.length; i++)
            if (carry[i] == ch) {
                ret =  i;
                break;
            }
        return ret;
    }

    // Prefixes _AMP_ to a leading ASCII character that may not start a name
    // and is not escaped otherwise.
    static String escapeIllegalLeadingChar(String oldName)
    {   
	char ch;
	if (oldName.length() > 0) {
	   ch = oldName.charAt(0);

	    if (Character.isLetter(ch) || (ch == '_')) {
		return oldName;
	    }
	    // Characters outside 0..0x80 are left as they are.
	    if (!Character.isLetter(ch)   && (ch != '_') && ( (ch < 0 ) || (ch > 0x80))) {
		return oldName;
	    }   
	    if (!Character.isLetter(ch)   && (ch != '_') && isEscapableChar(ch)) {
		return oldName;
	    } else {
		    // Reached for ASCII characters not escaped elsewhere, such as a leading digit, "-" or
		    // ".".
		    return  "_AMP_"+oldName;
	    }	
        }	
	return oldName;
    }

    // The below method handles all strings irrespective of whether they have escape characters or not.
    // this method uses an array of escaped token strings.
    static String escapeEscapeChar(String oldName)
    {
       int len = oldName.length();
       StringBuffer newName = new StringBuffer(len);

       int ii = 0, foundBarPos=-1;
       String escTok = null;

       // compare with all defined esc chars
       int escIdx = -1;
       char ch;
       String sub;
       for (ii=0; ii<len; ii++) {
           ch = oldName.charAt(ii);
           // An underscore that starts an escape token gets "_AMP_" in front, so the reverse pass
           // does not read that literal text as an escaped character.
           if (ch == '_')  {
              // check if the next character starts an escape token
              int searchPos = oldName.substring(ii+1).indexOf('_');
              //check if its the last _ in the string
              if (searchPos == -1)
                 break;
              sub = oldName.substring(ii,ii+searchPos+2);
              // see if substr is an escape token
              escIdx =  Arrays.binarySearch(escapeTokens, sub);
             if (escIdx >= 0) {
                // prepend _AMP_ string
                newName.append("_AMP_"+escapeTokens[escIdx]);
                // The loop increment then moves to the character after the token.
                ii = ii+escapeTokens[escIdx].length()-1;
             } else {
                 newName.append(ch);
	     }
           } else {
              newName.append(ch);
           }
       }
       // fill the remaining string
       newName.append(oldName.substring(ii));
       return newName.toString();
    }

    public static String tokenNameEscape(String oldName)
        throws NotSupportedException
    {
        // if the string contains escape token then prepend _AMP_
        if (containsEscapeToken(oldName))
	    oldName = escapeEscapeChar(oldName);
        // prepend _AMP_ to the illegal leading char, if any 
        oldName = escapeIllegalLeadingChar (oldName);
        
        int len = oldName.length();
        StringBuffer newName = new StringBuffer(len);
        for (int i = 0; i < len; i++) 
        {
            char ch = oldName.charAt(i);            
            if (isEscapableChar(ch))
            {
		int index = getCharsIndex(escapedChars, ch);
		if(index<0) {
		    throw new NotSupportedException ("Illegal character "+ch+" in " + oldName);
		} else {
		    newName.append(escapeTokens[index]);
		}
            } else {
                newName.append(ch);
            }
        }
        return newName.toString();       
    }

    private static boolean containsEscapeToken(String str) {
        int start, end ;
        boolean retVal = false ;

        if( (start = str.indexOf('_')) < 0 )    {
            return retVal ;
        }

        // A token needs at least two underscores with two or more characters between them; shorter
        // spans are rejected without scanning.
        if( (end = str.lastIndexOf('_')) <= (start + 2) )   {
            return retVal ;
        }

        String sub = str.substring(start) ;

        for (int i = 0; i < escapeTokens.length; i++) 
        {
            if (sub.indexOf(escapeTokens[i]) >= 0)
            {
                retVal = true ;
                break ;
            }    
        }

        return retVal ;
    }
    
    static boolean startsWithEscapeCharacter(String name) {
	boolean retStat = false;
	// Throws StringIndexOutOfBoundsException on an empty name.
	if(name.charAt(0) == '_') {
	    for (int ii=0; ii< escapeTokens.length; ii++) {
		if (name.startsWith(escapeTokens[ii])) {
		    return true;}
	    }
	}
	return retStat;
    }

    static String removeLeadingEscapeChar(String theStr) {
	// check if the string starts with _AMP_ 
	if (theStr.startsWith("_AMP_") && theStr.length() > 5) {
	    // this is an invalid character
	    char tokAfterAMP = theStr.charAt(5);
	    // "_AMP_" before a letter or underscore is kept, as it may be part of token text;
	    // otherwise it was a leading-character prefix and is removed.
	    if ((Character.isLetter(tokAfterAMP)) || (tokAfterAMP == '_')) {
		return theStr;
	    } else {
		return theStr.substring(5);
	    }
	} 
	return theStr;                
    }

    // this method reverses the changes that are made in the method tokenNameEscape.
    public static String tokenNameEscapeReverse ( String inputStr) {
	inputStr = removeLeadingEscapeChar(inputStr);
	if (containsEscapeToken(inputStr)) {

	    int len = inputStr.length();
	    StringBuffer newName = new StringBuffer(len);

	    int ii = 0, foundBarPos=-1;
	    String escTok = null;

	    // compare with all defined esc chars
	    int escIdx = -1;
	    char ch;
	    String sub;
	    for (ii=0; ii<len; ii++) {
		ch = inputStr.charAt(ii);
		if (ch == '_')  {
		    // check if the next character starts an escape token
		    int searchPos = inputStr.substring(ii+1).indexOf('_');
		 
		    //check if its the last _ in the string
		    if (searchPos == -1)
			break;
		    sub = inputStr.substring(ii,ii+searchPos+2);

		    if (sub.equals("_AMP_")) {
			// check further 
			String subStr = inputStr.substring(ii+5);
			int nextUnderScorePos = subStr.indexOf('_');
			int nextUnderScorePos2 = subStr.indexOf('_', nextUnderScorePos+1);
			if((nextUnderScorePos >=0) && (nextUnderScorePos2 >0)) {
			    String chkStr = subStr.substring(nextUnderScorePos, nextUnderScorePos2+1);
			  
			    escIdx =  Arrays.binarySearch(escapeTokens, chkStr);

			    if (escIdx >= 0) {
				newName.append(chkStr);
				// Moves past "_AMP_" and the token, appending the token's text without turning it
				// back into a character.
				ii+=chkStr.length()+4;
			    } else {
				newName.append(sub);
				ii+=5;
			    }
			}
		    } else {
			// see if substr is an escape token
			escIdx =  Arrays.binarySearch(escapeTokens, sub);
			if (escIdx >= 0) {
			    // A real escape token becomes its original character.
			    newName.append(escapedChars[escIdx]);
			    ii = ii+sub.length()-1;
			} else {
			    newName.append(ch);
			}
		    }
		} else {
		    newName.append(ch);
		}
	    }
	    // fill the remaining string
	    newName.append(inputStr.substring(ii));
	    return newName.toString();
	} else {
	    return inputStr;
	}
    }
    

    private static boolean isEscapableChar(char ch)
    {
         // take care of legal chars in XML naming 
        if ( Character.isLetterOrDigit(ch) )
        {
            return false;
        }
        
        // Only ASCII can be escapable; other characters pass through as they are.
        if ( ch < 0 || ch >= 0x80) {
            return false;
        }
        
        // then check with the charFlag
        return ( (charFlags[(ch >>4)] & (0x8000 >> (ch & 0xF)) ) != 0);
    }

}
