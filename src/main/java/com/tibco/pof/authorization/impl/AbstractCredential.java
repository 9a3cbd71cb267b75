/*
 * Holds an encrypted password plus expiry and removal times, and turns them into and from one
 * colon-separated string. toString and the public writeString both build the text through the
 * protected writeString. The public readString splits the text and passes the tokens to the
 * protected readString, so both must keep the same field order. matchCredential only tests expiry
 * and ignores its argument.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.Credential;

import java.util.StringTokenizer;

/**
 * This class provides a basic implementation for all the credentials 
 * that use expired/remove dates.
 */
public abstract class AbstractCredential implements Credential
{
  protected String mEncryptedPassword = null;
  /**
   * Zero means no expiry, and matchCredential then skips the time check.
   */
  protected long   mExpiredDate = 0;
  protected long   mRemoveableDate = 0;  
  protected static final String CREDENTIAL_TOKEN_SEPARATOR_STRING = ":"; 
  protected static final char CREDENTIAL_TOKEN_SEPARATOR = ':'; 

  public long getExpiredDate()
  {
    return mExpiredDate;
  }

  public void setExpiredDate(long pDate)
  {
    mExpiredDate = pDate;
  }

  public long getRemoveableDate()
  {
    return mRemoveableDate;
  }

  public void setRemoveableDate(long pDate)
  {
    mRemoveableDate = pDate;
  }  

  public String writeString()
  {
    return toString();
  }  
  
  public String toString()
  {
    StringBuffer lBuf = new StringBuffer();

    // For password abc, expired 1000 and removeable 0, this yields abc:1000:0.
    writeString(lBuf);
    return lBuf.toString();
  }

  protected void writeString(StringBuffer pBuf)
  {
    pBuf.append(mEncryptedPassword);
    pBuf.append(CREDENTIAL_TOKEN_SEPARATOR);  
    pBuf.append(mExpiredDate);
    pBuf.append(CREDENTIAL_TOKEN_SEPARATOR);  
    pBuf.append(mRemoveableDate);
  }

  public void readString(String pCredString)
  {
    // StringTokenizer drops empty tokens, so an empty field between separators shifts each later
    // value one place to the left.
    StringTokenizer lTok = new StringTokenizer(pCredString, CREDENTIAL_TOKEN_SEPARATOR_STRING);

    readString(lTok);
  }

  /**
   * Initializes the encrypted password, expired date and removeable date
   * from the next tokens of pTok.
   */
  protected void readString(StringTokenizer pTok)
  {
    // credStr == [hashPasswordStr]:[expiredDateStr]:[removeableDateStr]
    for (int lIdx = 0;
         (lIdx < 3) && pTok.hasMoreTokens();
         lIdx++)
    {
      String lTok = pTok.nextToken();

      if (0 == lIdx)
      {
        mEncryptedPassword = lTok;
      }
      else
      if (1 == lIdx)
      {
        // Fields without a token keep their current values, and a date token that is not a number
        // throws NumberFormatException from the Long constructor.
        mExpiredDate = new Long(lTok).longValue();
      }
      else
      if (2 == lIdx)
      {
        mRemoveableDate = new Long(lTok).longValue();
      }
    }
  }

  /** This default implementation just checks to see if the credential has expired. */
  public boolean matchCredential(Credential pCredential)
  {
    // The time is compared in milliseconds, so a stored expiry of 1000 is already in the past for
    // any current clock.
    if (getExpiredDate() != 0 && getExpiredDate() < System.currentTimeMillis())
    {
      return false;
    }
    return true;
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
