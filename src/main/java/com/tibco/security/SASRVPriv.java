/*
 * Builds a signed authentication statement from a Rendezvous-signed buffer. After the base
 * constructor, it verifies the buffer through the context. On success it overwrites the
 * statement's fields with those of the message that verification returns.
 */
package com.tibco.security;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.Date;

public class SASRVPriv extends SASPriv
{

	public SASRVPriv(
		String name,
		byte[] buf,
		Date timeStamp,
		Date expiration,
		ContextPriv context,
		String signature)
	{
		super(name, buf, timeStamp, expiration, context, signature);

		// One-element arrays act as out-parameters filled by verifySignature.
		TibrvMsg[] msg = new TibrvMsg[1];
		boolean[] replayed = new boolean[1];

		try
		{
			int ret = context.verifySignature(buf, msg, replayed);
			// On a non-zero result the statement keeps the values given to the base constructor.
			if (ret == 0)
			{
				TibrvMsg m = msg[0];

				Object f;

				mStatement.mReplayed = replayed[0];

				f = m.get("timestamp");
				if (f != null && f instanceof Number)
				{
					// timestamp and expires are seconds and are scaled to milliseconds; for
					// example 1000 becomes a Date 1000000 ms after the epoch.
					mStatement.mTimeStamp = new Date(((Number) f).longValue() * 1000);
				}

				f = m.get("expires");

				if (f != null && f instanceof Number)
				{
					mStatement.mExpiration = new Date(((Number) f).longValue() * 1000);
				}

				f = m.get("name");
				if (f != null && f instanceof String)
				{
					mStatement.mName = (String) f;
				}

				f = m.get("props");
				// Unlike the name and dates, a missing or wrongly typed props or extraInfo resets
				// its field to null.
				if (f != null && f instanceof TibrvMsg)
				{
					mStatement.mProps = Comm.propsMessageToPropsArray((TibrvMsg) f);
				}
				else
				{
					mStatement.mProps = null;
				}

				f = m.get("extraInfo");

				if (f != null && f instanceof byte[])
				{
					mStatement.mExtraInfo = (byte[]) f;
				}
				else
				{
					mStatement.mExtraInfo = null;
				}
			}
		}
		catch (TibrvException e)
		{}
	}
}
