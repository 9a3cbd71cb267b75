/*
 * Converts bytes to and from Base64 text using the standard alphabet and '=' padding. encode and
 * encodeString step through the input three bytes at a time, and each step goes to encodeGroup.
 * encodeGroup packs the bytes into 24 bits and maps each 6-bit slice through sextetToChar. decode
 * reverses this four characters at a time through charToSextet.
 */
package com.tibco.sdk.tools;

public class BinaryEncoder{

   public BinaryEncoder(){
   }

   public static String encode(byte[] data)
   {
	   StringBuffer sb = new StringBuffer();
	   for(int i=0; i < data.length; i+=3 )
	   {
		   char[] chars = encodeGroup(data,i);
		   sb.append(chars);
	   }
	   return sb.toString();
   }

   public static String encodeString( String text ){

      int length         = text.length();
      byte[] buf         = new byte[length];
      for( int i = 0; i <= ( length-1 ); ++i ){
         // Keeps only the low 8 bits of each char, so characters above 255 lose their high byte.
         buf[i] = ( byte )( text.charAt( i ));
      }

	  StringBuffer sb = new StringBuffer();
	  for(int i=0; i < buf.length; i+=3 )
	   {
		   char[] chars = encodeGroup(buf,i);
		   sb.append(chars);
	   }
	  return sb.toString();

   }

   protected static char[] encodeGroup( byte[] bytes, int index ){
      int interim = 0;
      int remaining = bytes.length-index;
      // remaining becomes the last valid offset in the group, capped at 2: one byte left gives 0,
      // two give 1, three or more give 2.
      if( --remaining >= 2 ) remaining = 2;
      for(int i = 0; i<=remaining;i++){
         byte b = bytes[index+i];
         // Turns a signed byte into 0..255, e.g. -1 becomes 255.
         int data = ( b < 0 ) ? ( b+256 ) : b;
         // The first byte fills bits 16-23, the second bits 8-15 and the third bits 0-7.
         interim += ( data<<( 8*( 2-i )));
      }
      char[] chars = new char[4];
      for(int i = 0; i < 4; i++ ){
         chars[i] = sextetToChar(( interim>>> ( 6*( 3-i ))) & 0x3F );
      }
      // Example: the single byte 0x4D packs to 0x4D0000, whose sextets 19,16,0,0 give "TQAA", and
      // padding makes it "TQ==".
      if ( remaining < 1 ) chars[2] = '=';
      if ( remaining < 2 ) chars[3] = '=';
      return chars;
   }

   protected static char sextetToChar( int sextet ){
      if( sextet >= 0 && sextet <= 25 ) return (char) (65+sextet);
      else if( sextet >= 26 && sextet <= 51 ) return (char) (97+(sextet-26));
      else if( sextet >= 52 && sextet <= 61 ) return (char) (48+(sextet-52));
      else if( sextet == 62 ) return '+';
      else if( sextet == 63 ) return '/';
      else return '?';
   }

   public static byte[] decode( String encodedString ){

      int slop          = 0;
      int len           = 0;
      String b64String  = encodedString;

      // Empty input returns an empty array before charAt is reached.
      if( b64String.length() == 0 ) return new byte[b64String.length()];
      len = b64String.length()-1;
      while ( b64String.charAt( len ) == '=' ){
         --len;
         ++slop;
      }
      // Each character carries 6 bits, so "TQ==" gives 4*6/8 = 3 bytes minus 2 pads, which is 1
      // byte.
      byte[] bytes = new byte[((( b64String.length()*6 )/8 )-slop )];
      int bytesIndex = 0;
      int strIndex = 0;
      while(strIndex < b64String.length()) {
         int interim = 0;
         // Four characters are read per pass, so the length must be a multiple of four or charAt
         // throws.
         interim += ( charToSextet( b64String.charAt( strIndex++ )) << 18 );
         interim += ( charToSextet( b64String.charAt( strIndex++ )) << 12 );
         interim += ( charToSextet( b64String.charAt( strIndex++ )) << 6 );
         interim += charToSextet( b64String.charAt( strIndex++ ));
         for( int i = 0; i < 3; i++ ){
            // Skips bytes that come only from padding, since the array was sized without them.
            if (( bytesIndex+i ) < bytes.length ){
               bytes[(bytesIndex+i)] = (byte) ((interim >> (8*(2-i))) & 0xFF);
            }
         }
         bytesIndex += 3;
      }
      return bytes;
   }

   protected static int charToSextet( char c ){
      // '=' maps to 0 so padded positions add no bits; any character outside the alphabet gives
      // -1.
      if( c >= 'A' && c <= 'Z' )
         return c - 65;
      else if( c >= 'a' && c <= 'z' )
         return ( c - 97 ) + 26;
      else if( c >= '0' && c <= '9' )
         return ( c - 48 ) + 52;
      else if( c == '+' )
         return 62;
      else if( c == '/' )
         return 63;
      else if( c == '=' )
         return 0;
      else{
         return -1;
      }
   }
}
