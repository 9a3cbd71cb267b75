/*
 * Builds a signed authentication statement from a length-prefixed binary buffer. Once the
 * signature checks out against the digest, the constructor walks the buffer for the principal
 * name, the start and end date strings, and optional Properties and extraInfo sections, using
 * readInt for every length. Dates are parsed as US FULL date-times. If that fails,
 * FrancoUSDateFormat maps French weekday, month and AM/PM words to English and rebuilds a US
 * string. Any exception along the way ends in SecRTException(1).
 */
package com.tibco.security;

import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class SASUSCPriv extends SASPriv
{
	/**
	 * Trace channel registered once when the class loads; every trace call below is guarded by its
	 * on flag.
	 */
	static RepoTraceType mSASUSCPrivTrace = new RepoTraceType ("SASUSCPriv");

	static {
		 RepoTrace.register (mSASUSCPrivTrace);	
	}
	
	/**
	 * Lookup tables come from the JDK's French and US DateFormatSymbols; the same index in a
	 * French/English pair is the same weekday, month or AM/PM marker.
	 */
	private class FrancoUSDateFormat
	{
		String[] daysInFrench = null;
		String[] monthsInFrench = null;
		String[] ampmInFrench = null;
		String[][] timezonesInFrench = null;

		String[] daysInEnglish = null;
		String[] monthsInEnglish = null;
		String[] ampmInEnglish = null;
		String[][] timezonesInEnglish = null;

		public FrancoUSDateFormat()
		{
			if (SASUSCPriv.mSASUSCPrivTrace.on)
				SASUSCPriv.mSASUSCPrivTrace.trace ("FrancoUSDateFormat::Inside constructor");
			DateFormatSymbols frenchSymbols = new DateFormatSymbols(Locale.FRANCE);

			daysInFrench = frenchSymbols.getWeekdays();
			monthsInFrench = frenchSymbols.getMonths();
			ampmInFrench = frenchSymbols.getAmPmStrings();
			timezonesInFrench = frenchSymbols.getZoneStrings();

			DateFormatSymbols englishSymbols = new DateFormatSymbols(Locale.US);

			daysInEnglish = englishSymbols.getWeekdays();
			monthsInEnglish = englishSymbols.getMonths();
			ampmInEnglish = englishSymbols.getAmPmStrings();
			timezonesInEnglish = englishSymbols.getZoneStrings();
		}

		/**
		 * Sorts each whitespace token into day of month, year, weekday, month, AM/PM, hour, minute
		 * or zone, then reassembles the pieces into a string for the US FULL parser.
		 */
		public Date parse(String strangeDate) throws ParseException
		{
			if (SASUSCPriv.mSASUSCPrivTrace.on)
				SASUSCPriv.mSASUSCPrivTrace.trace ("FrancoUSDateFormat::Inside parse");
			StringTokenizer st = new StringTokenizer(strangeDate);

			// vars for storing parsed elements
			String normalDate = "";

			String year = null;
			String date = null;
			String month = null;
			String time = null;
			String min = null;
			String day = null;
			String ampm = null;
			String tz = null;

			boolean matchFound = false;

			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				matchFound = false;

				if (SASUSCPriv.mSASUSCPrivTrace.on)
					SASUSCPriv.mSASUSCPrivTrace.trace ("FrancoUSDateFormat::Inside parse:: Found token  " + token);
						
				
				// A trailing comma is dropped so a token such as "12," still parses as a number.
				if (token.endsWith(","))
					token = token.substring(0,token.length()-1);

				//first see if the token is an integer
				try 
				{
				  // The first integer up to 31 is the day of the month; the next integer while
				  // year is unset becomes the year. For example, tokens 5 then 42 give date 5 and
				  // year 42, and later integers fall through to the time handling.
				  int d = Integer.parseInt(token);
				  if (d <= 31 && date == null) {
					date = token;
				  	matchFound = true;
				  }  else if (year == null) {
					year = token;
					matchFound = true;				  	
				  		
				  }
				}
				catch (Exception e)
				{
					//not an integer 	
				}

				//try days
				for (int i = 0; i < daysInFrench.length; i++)
				{
					if (token.equals(daysInFrench[i]))
					{
						day = daysInEnglish[i];
						matchFound = true;
						break;
					}
				}

				//try months
				for (int i = 0; i < monthsInFrench.length; i++)
				{
					if (token.equals(monthsInFrench[i]))
					{
						month = monthsInEnglish[i];
						matchFound = true;
						break;
					} else if (token.startsWith("f") && token.endsWith("r")) {
						//fev : because when fev is followed by a . the comparison above fails
						month = monthsInEnglish[1];
						matchFound = true;
						break;
					} else if (token.startsWith("a") && token.endsWith("t")) {
						//aug : because when aug is followed by a . the comparison above fails
						month = monthsInEnglish[7];
						matchFound = true;
						break;
					} else if (token.startsWith("d") &&  token.endsWith("e")) {
						month = monthsInEnglish[11];
						matchFound = true;
						break;
				  }
					
				}

				//AM or PM ?
				for (int i = 0; i < ampmInFrench.length; i++)
				{
					if (token.equals(ampmInFrench[i]))
					{
						ampm = ampmInEnglish[i];
						matchFound = true;
						break;
					}
				}

				// Unmatched tokens are positional: a lone "h" is skipped, the first other token is
				// the hour, the second the minute and any later one the zone. A non-numeric hour
				// throws NumberFormatException, which the constructor's outer handler turns into
				// error 1.
				if (!matchFound)
				{
					//this has to be time
					if (token.equals("h")) {
						matchFound = true;
						
					} else if (time == null) {
						// Hours are converted to 12-hour form: 9 gives 9 AM, 12 gives 12 PM, 14
						// gives 2 PM; this overwrites any AM/PM word matched earlier.
						int t = Integer.parseInt(token);
						if (t < 12)
						{
							ampm = "AM";
							time = token;
						} else
						{
							ampm = "PM";
							if (t > 12)
								time = new Integer(t - 12).toString();
							else
								time = token;
						}

					} else if (min == null) {
						min = token;
						
					} else {
						tz = token;
						
					}
				}
			}

			// now put parsed tokens together
			String startTime = time + ":" + min + ":00";
			// Laid out as weekday, month day, year h:mm:00 AM/PM zone; any part never found is
			// concatenated as the text null.
			normalDate = day + ", " + month + " " + date + ", " + year + " "+ startTime + " " + ampm + " " + tz;

			//trace parsed date
			if (SASUSCPriv.mSASUSCPrivTrace.on)
				SASUSCPriv.mSASUSCPrivTrace.trace ("FrancoUSDateFormat::Inside parse:: The parsed time is " + normalDate);

			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US);
			return df.parse(normalDate);

		}
	}

	/**
	 * Parsing runs only when verifySignature returns 0; otherwise the statement keeps its
	 * base-constructor values and no error is raised.
	 */
	public SASUSCPriv(
		String name,
		byte[] buf,
		Date timeStamp,
		Date expiration,
		ContextPriv context,
		String signature,
		byte[] digest)
		throws SecRTException
	{
		super(name, buf, timeStamp, expiration, context, signature);

		int ret;
		
		if (SASUSCPriv.mSASUSCPrivTrace.on)
			SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor");

		byte[] buffer = (byte[]) buf;
		int nameLen = 0, arrayLen = 0;
		String startDate = null, endDate = null;
		String prop = null, val = null;
		// Cursor into buffer. Each field is a 4-byte big-endian length followed by that many UTF-8
		// bytes; the name and dates are then followed by 2 bytes that are skipped without being
		// checked.
		int dataWalker = 0; // a pointer to walk over the data

		try
		{
			boolean[] replayed = new boolean[1];
			ret = context.verifySignature(buffer, digest, mStatement.mCheckSum, replayed);
			if (ret == 0)
			{
				if (SASUSCPriv.mSASUSCPrivTrace.on)
					SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::Signature verifies OK");
				mStatement.mReplayed = replayed[0];

				// extract the name
				nameLen = readInt(buffer, dataWalker);
				dataWalker += 4;
				// The field must end before the buffer's last byte, so a field ending exactly at
				// the end fails with 1; a length with its top bit set is negative and throws
				// NegativeArraySizeException. A name already set on the statement is kept.
				if (nameLen < buffer.length && nameLen + dataWalker < buffer.length)
				{
					// read the raw bytes into array
					byte name_[] = new byte[nameLen];
					for (int i = 0; i < nameLen; i++)
						name_[i] = buffer[dataWalker++];

					// parse to get name
				
					if (mStatement.mName == null)
					{
						mStatement.mName = new String(name_, "UTF-8");
					}
				}
				else
					throw new SecRTException(1);

				// move pointer beyond name ending sequence
				dataWalker += 2;

				// extract the start Date
				arrayLen = readInt(buffer, dataWalker);
				dataWalker += 4;
				if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
				{
					byte array[] = new byte[arrayLen];
					for (int i = 0; i < arrayLen; i++)
						array[i] = buffer[dataWalker++];
					// Date strings are kept as text and parsed only after every section has been
					// read.
					dataWalker += 2;

					startDate = new String(array, "UTF-8");
					
					if (SASUSCPriv.mSASUSCPrivTrace.on)
						SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::startTime = " + startDate);
					
				}
				else
					throw new SecRTException(1);

				// extract the end Date
				arrayLen = readInt(buffer, dataWalker);
				dataWalker += 4;
				if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
				{
					byte array[] = new byte[arrayLen];
					for (int i = 0; i < arrayLen; i++)
						array[i] = buffer[dataWalker++];
					dataWalker += 2;

					endDate = new String(array, "UTF-8");
					
					if (SASUSCPriv.mSASUSCPrivTrace.on)
						SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::endTime = " + endDate);
				}
				else
					throw new SecRTException(1);

				// The remaining bytes hold tagged sections. Each tag is a length-prefixed string
				// whose prefix selects Properties or extraInfo; other tags are read and skipped.
				while (dataWalker < buffer.length)
				{
					arrayLen = readInt(buffer, dataWalker);
					dataWalker += 4;

					if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
					{
						byte array[] = new byte[arrayLen];
						for (int i = 0; i < arrayLen; i++)
							array[i] = buffer[dataWalker++];
						String data = new String(array, "UTF-8");

						if (data.startsWith("Properties"))
						{
							if (SASUSCPriv.mSASUSCPrivTrace.on)
								SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::deserializing props");
							// Properties go into one Hashtable. Each entry is a length-prefixed
							// name and then a value, after which one byte is skipped.
							mStatement.mProps = new java.util.Hashtable[1];
							mStatement.mProps[0] = new java.util.Hashtable();

							// read the object
							do
							{
								// read each property
								// extract name
								arrayLen = readInt(buffer, dataWalker);
								dataWalker += 4;

								if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
								{
									array = new byte[arrayLen];
									for (int i = 0; i < arrayLen; i++)
										array[i] = buffer[dataWalker++];
									prop = new String(array,"UTF-8");									
								}
								else
									throw new SecRTException(1);

								// extract value
								arrayLen = readInt(buffer, dataWalker);
								dataWalker += 4;
								if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
								{
									array = new byte[arrayLen];
									for (int i = 0; i < arrayLen; i++)
										array[i] = buffer[dataWalker++];
									val = new String(array,"UTF-8");
								}
								else
									throw new SecRTException(1);

									++dataWalker;

								// update the property hash
								mStatement.mProps[0].put(prop, val);
							} 
							// The loop stops when either of the next two bytes is 0xFF or at most
							// two bytes remain; for example FF FF after an entry ends the section,
							// and both bytes are then skipped.
							while ((buffer[dataWalker] != (byte)0xFF &&
								buffer[dataWalker + 1] != (byte)0xFF) &&
								(buffer.length - dataWalker > 2));
							dataWalker += 2;
						}
						else if (data.startsWith("extraInfo"))
						{
							if (SASUSCPriv.mSASUSCPrivTrace.on)
								SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::deserializing extraInfo");
							// Repeats while both of the next two bytes are non-zero, and each pass
							// replaces mExtraInfo, so only the last chunk is kept.
							do
							{
								arrayLen = readInt(buffer, dataWalker);
								dataWalker += 4;
								if (arrayLen < buffer.length && arrayLen + dataWalker < buffer.length)
								{
									mStatement.mExtraInfo = new byte[arrayLen];
									for (int i = 0; i < arrayLen; i++)
										mStatement.mExtraInfo[i] = buffer[dataWalker++];
								}
								else
									throw new SecRTException(1);
							} while (buffer[dataWalker] != (byte)0x0 && buffer[dataWalker + 1] != (byte)0);
							dataWalker += 2;
						}
					}
					else
						throw new SecRTException(1);
				}

				// set the dates that we constructed above. But we have to create the date
				// objects first
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US);
				// Both dates are tried as US FULL date-time strings first; if either fails, both
				// are reparsed with FrancoUSDateFormat.
				try
				{
					mStatement.mTimeStamp = df.parse(startDate);
					mStatement.mExpiration = df.parse(endDate);
				}
				catch (ParseException pe)
				{
					//error while using the default parsing techniques. It is likely that the string is not in English.
					// try to do a French to US conversion on the string and then parse
					FrancoUSDateFormat fdf = new FrancoUSDateFormat();
					try
					{
						mStatement.mTimeStamp = fdf.parse(startDate);
					}
					catch (ParseException pe1)
					{
						
//						the exception here is only a JDK exception. We need to throw a valid SecRT error

						//generate a trace statement, fail the request and don't send back the statement
						if (SASUSCPriv.mSASUSCPrivTrace.on)
							SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::error parsing the date:: " + pe);

						throw new SecRTException(1);

					}
					try
					{
						mStatement.mExpiration = fdf.parse(endDate);
					}
					catch (ParseException pe1)
					{
						
//						the exception here is only a JDK exception. We need to throw a valid SecRT error

						//generate a trace statement, fail the request and don't send back the statement
						if (SASUSCPriv.mSASUSCPrivTrace.on)
							SASUSCPriv.mSASUSCPrivTrace.trace ("SASUSCPriv::Inside Constructor::error parsing the date:: " + pe);

						throw new SecRTException(1);

					}
				}
			}
		}
		catch (Exception e)
		{			
			// Every failure, including the explicit error-1 throws, index overruns, negative
			// lengths and encoding errors, is reported as SecRTException(1), and the original
			// exception is dropped.
			throw new SecRTException(1);
		}
	}

	/**
	 * Reads four bytes at off as a big-endian int; for example 00 00 01 02 gives 258. off is a
	 * local copy, so callers advance their own cursor by 4, and fewer than four remaining bytes
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int readInt(byte[] b, int off)
	{
		int ret = 0;
		for (int i = 0; i < 4; i++)
		{
			byte b3 = b[off++];
			int i3 = b3 & 0xFF;

			ret |= i3 << (24 - i * 8);
		}
		return ret;
	}
}
