package com.tibco.infra.repository;

// An object array of key components with optional indices. The array
// contains Strings and/or NameCnt's. A String entry is a component
// without an index; a NameCnt entry carries a name and an index.
// Wildcard ("*") and blank ("") components are stored as null.
// AssocKey is immutable.
public final class AssocKey
{
	// Creates an empty key with a null parts field.
	public AssocKey()
	{
		parts = null;
	}

	/**
	 * Interned so parsed components can be tested against these by identity (==) rather than
	 * equals().
	 */
	static final String wildKey = "*".intern();
	static final String blankKey = "".intern();

	public AssocKey(String name)
	{
		this(name, false, false);
	}

	public AssocKey(String name, boolean unescapeIntermediateDots)
	{
		this(name, unescapeIntermediateDots, false);
	}

	/**
	 * With unescapeIntermediateDots, a dot not preceded by a backslash is also kept inside the
	 * current component, so the whole name ends up as one component.
	 * keepEscapesForIntermediateDots writes such dots as "\." instead of ".".
	 */
	public AssocKey(String name, boolean unescapeIntermediateDots,
					boolean keepEscapesForIntermediateDots)
	{
		// A null or empty name yields an empty key. Components are separated
		// by unescaped dots, and a trailing "[n]" on a component becomes its index.

		if (null == name)
		{
			parts = null;
			return;
		}

		/* Split up the key into its component parts */
		int len = 8;
		Object[] keyeez = new Object[len];
		/* Pull the parts of the key out into separate strings */
		int keycomponentcnt = 0;
		int keycomponentstart = 0;
		int keycomponentend = 0;
		// When true, the component in progress is finished and namePart starts fresh; escaped dots
		// set it false so the next slice is concatenated onto the same component.
		boolean ruck = true;
		boolean done = false;
		String namePart = null;
		int total = name.length();
		if (0 == total)
		{
			parts = null;
			return;
		}
		do
		{
			int components = -1;

			if (ruck)
				namePart = null;

			// The search starts at the current component, so a dot found here always lies at or
			// after keycomponentstart.
			keycomponentend = name.indexOf('.', keycomponentstart);

			if (0 > keycomponentend)
			{
				done = true;
				keycomponentend = total;
			}
			else if ((0 < keycomponentend) &&
					 '\\' == name.charAt(keycomponentend - 1))
			{
				// An escaped dot stays part of the current component.
				namePart = (null == namePart) ?
					name.substring(keycomponentstart, keycomponentend + 1) :
					namePart + name.substring(keycomponentstart, keycomponentend + 1);
				keycomponentstart = keycomponentend + 1;
				ruck = false;
				// The escaped dot is kept together with its backslash, e.g. "a\.b.c" gives the
				// components "a\.b" and "c".
				continue;
			}
			else if (unescapeIntermediateDots)
			{
				if (keepEscapesForIntermediateDots)
				{
					namePart = (null == namePart) ?
						name.substring(keycomponentstart, keycomponentend) + "\\." :
						namePart + name.substring(keycomponentstart, keycomponentend) + "\\.";
				}
				else
				{
					namePart = (null == namePart) ?
						name.substring(keycomponentstart, keycomponentend + 1) :
						namePart + name.substring(keycomponentstart, keycomponentend + 1);
				}
				keycomponentstart = keycomponentend + 1;
				ruck = false;
				continue;
			}
			namePart = (null == namePart) ?
				name.substring(keycomponentstart, keycomponentend) :
				namePart + name.substring(keycomponentstart, keycomponentend);
			int runlen = namePart.length();
			keycomponentstart = keycomponentend + 1;
			// At this point, we've got a key element. We need to check it for indexing
			// spill, and if present, split it out.
			if ((0 < runlen) && (']' == namePart.charAt(runlen - 1)))
			{
				// Only a '[' after position 0 counts, so "[3]" alone stays a plain name. A
				// non-numeric index such as "a[x]" keeps the whole text, brackets included, as the
				// name.
				keycomponentend = namePart.indexOf('[');
				if (0 < keycomponentend)
				{
					try
					{
						components = Integer.parseInt(namePart.substring(keycomponentend + 1, runlen - 1));
						// Interning every name is what lets equals(), startsWith() and replace()
						// compare components by reference.
						namePart = namePart.substring(0, keycomponentend).intern();
					}
					catch (Exception e)
					{
						namePart = namePart.intern();
					}
				}
				else
					namePart = namePart.intern();
			}
			else
				namePart = namePart.intern();
			// Growth is by half: 8 slots become 12, then 18. The array is only enlarged when the
			// next slot would fall past the end.
			if (len <= keycomponentcnt)
			{
				// Expand the array. We do this when it's gonna fill up.
				Object[] tmpeez = keyeez;
				keyeez = new Object[len = keycomponentcnt +
									      keycomponentcnt / 2];
				for (int i = 0; i < keycomponentcnt; i++)
					keyeez[i] = tmpeez[i];
			}
			/* Wildcard and blank key elements are both stored as null. */
			if (wildKey == namePart || blankKey == namePart)
				namePart = null;
			// A component with an index but a wildcard or blank name, such as "*[2]", becomes a
			// NameCnt with a null name.
			Object aPart = (-1 == components) ? (Object)namePart : (Object)(new NameCnt(namePart, components));
			keyeez[keycomponentcnt++] = aPart;
			ruck = true;
		}
		while (!done);

		/* Trim the key */
		if (len == keycomponentcnt)
			parts = keyeez;
		else if (0 == keycomponentcnt)
			parts = null;
		else
		{
			parts = new Object[keycomponentcnt];
			for (int i = 0; i < keycomponentcnt; i++)
				parts[i] = keyeez[i];
		}
	}

	public boolean startsWith(AssocKey startAK)
	{
		return startsWith(startAK, 0);
	}

	/**
	 * An empty prefix matches any key. A null or wildcard component matches only another null, so
	 * "*" here is not a pattern match. offset is not range-checked against zero; endsWith relies
	 * on this for empty keys.
	 */
	public boolean startsWith(AssocKey startAK, int offset)
	{
		boolean rc = true;

		if (this == startAK)
			return true;
		if (null == startAK.parts)
			return true;

		Object[] shortParts = startAK.parts;

		if (null == parts)
		{
			if (null == shortParts)
				return true;
			return false;
		}

		int shortLen = shortParts.length;

		if (shortLen + offset > parts.length)
			return false;

		for (int i = 0;  rc && (i < shortLen); i++)
		{
			Object shortPart = shortParts[i];
			Object part = parts[offset + i];

			if ((shortPart != part) &&
				((null == part) ||
				 (null == shortPart) ||
				 (!part.equals(shortPart))))
			{
				rc = false;
				break;
			}
		}

		return rc;
	}

	public boolean endsWith(AssocKey end)
	{
		// When either key is empty, the negative offset is passed on, and startsWith returns on
		// the null parts before using it.
		int offset = length() - end.length();
		// A longer key can't be a suffix of this one.
		if (0 > offset && null != end.parts && null != parts)
			return false;
		return startsWith(end, offset);
	}

	/**
	 * Compares component by component, with null matching only null. hashCode() is built from the
	 * component names so that equal keys hash alike.
	 */
	public boolean equals(Object other)
	{
		if (this == other) return true;

		if (other instanceof AssocKey)
		{
			AssocKey otherKey = (AssocKey)other;

			if (null == parts)
			{
				if (null == otherKey.parts) return true;
				else return false;
			}

			if (null == otherKey.parts) return false;

			Object[] otherParts = otherKey.parts;
			int partsLen = parts.length;
			if (otherParts.length != partsLen) return false;

			for (int i = 0; i < partsLen; i++)
			{
				if (!((null == parts[i] && null == otherParts[i])))
					if ((parts[i] != otherParts[i]) &&
						((null == parts[i] || null == otherParts[i]) ||
					 	(!parts[i].equals(otherParts[i]))))
					return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	public int hashCode()
	{
		int h = 0;
		if (null != parts)
			for (int i = 0; i < parts.length; i++)
			{
				String n = nameAt(i);
				h = 31 * h + ((null == n) ? 0 : n.hashCode());
			}
		return h;
	}

	public AssocKey subKey(int startPosition)
	{
		if (null != parts)
			return subKey(startPosition, parts.length);
		else
			throw new IndexOutOfBoundsException("AssocKey index out of range, start (" + startPosition + ") is not less than length (" + 0 + ")");
	}

	/**
	 * endPosition is exclusive. startPosition must be strictly less than the length even when
	 * start equals end, so an empty key always throws.
	 */
	public AssocKey subKey(int startPosition, int endPosition)
	{
		if(0 > startPosition)
			throw new IndexOutOfBoundsException("AssocKey index out of range, start (" + startPosition + ") is less than 0");

		int partsLen = (null == parts) ? 0 : parts.length;

		if(partsLen <= startPosition)
			throw new IndexOutOfBoundsException("AssocKey index out of range, start (" + startPosition + ") is not less than length (" + partsLen + ")");

		if(partsLen < endPosition)
			throw new IndexOutOfBoundsException("AssocKey index out of range, end (" + endPosition + ") is greater than length (" + partsLen + ")");

		int subLen = endPosition - startPosition;

		if(0 > subLen)
			throw new IndexOutOfBoundsException("AssocKey index out of range, start (" + startPosition + ") is greater than end (" + endPosition + ")");

		if (0 == subLen)
		{
			// Return an empty key.
			return new AssocKey();
		}

		Object[] newParts = new Object[subLen];

		for (int i = 0; i < subLen; i++)
			newParts[i] = parts[startPosition + i];

		return new AssocKey(newParts);
	}

	/**
	 * A null, "*" or "" oldPart replaces every component. A NameCnt whose name matches is replaced
	 * by the bare newPart, so its index is lost.
	 */
	public AssocKey replace(String oldPart, String newPart)
	{
		if (null == parts)
			return this;

		int partsLen = parts.length;
		Object[] newParts = new Object[partsLen];

		// Internalize the strings so we can do identity comparisons instead
		// of having to do all that equals() and/or wildKey/blankKey work.
		oldPart = (null == oldPart) ? null : (wildKey == oldPart.intern()) ? null : (blankKey == oldPart.intern()) ? null : oldPart.intern();
		newPart = (null == newPart) ? null : (wildKey == newPart.intern()) ? null : (blankKey == newPart.intern()) ? null : newPart.intern();

		for (int i = 0; i < partsLen; i++)
		{
			Object part = parts[i];

			// In this form of the replace method, it's okay to have any combination
			// e.g. duplicates. We don't bother to add the index back in, because
			// the users of this form of the replace method should understand
			// the ramifications of that.
			newParts[i] = ((part == oldPart) || (null == oldPart)) ?
				newPart :
				(((part instanceof NameCnt) && (((NameCnt)part).name == oldPart)) ?
					newPart :
					part);
		}

		return new AssocKey(newParts);
	}

	public AssocKey replace(int position, String newPart)
	{
		if(0 > position)
			throw new IndexOutOfBoundsException("AssocKey index out of range, index (" + position + ") is less than 0");

		int partsLen = (null != parts) ? parts.length : 0;

		if(partsLen <= position)
			throw new IndexOutOfBoundsException("AssocKey index out of range, index (" + position + ") is not less than length (" + partsLen + ")");

		// parts is non-null here because the range check above throws for an empty key.
		partsLen = parts.length;
		Object[] newParts = new Object[partsLen];
		int i;

		for (i = 0; i < position; i++)
			newParts[i] = parts[i];

		newPart = (null == newPart) ? null : (wildKey == newPart.intern()) ? null : (blankKey == newPart.intern()) ? null : newPart.intern();

		newParts[i++] = newPart;

		for (; i < partsLen; i++)
			newParts[i] = parts[i];

		return new AssocKey(newParts);
	}

	public AssocKey prepend(String part)
	{
		Object[] newParts;

		if (null == parts)
			newParts = new Object[1];
		else
		{
			int newLen = 1 + parts.length;

			newParts = new Object[newLen];

			for (int i = 0; i < parts.length; i++)
			{
				newParts[i + 1] = parts[i];
			}
		}

		// Normalized the same way as parsed components: "*" and "" become null and other strings
		// are interned.
		part = (null == part) ? null : (wildKey == part.intern()) ? null : (blankKey == part.intern()) ? null : part.intern();

		newParts[0] = part;

		return new AssocKey(newParts);
	}

	public AssocKey append(String part)
	{
		part = (null == part) ? null : (wildKey == part.intern()) ? null : (blankKey == part.intern()) ? null : part.intern();

		Object[] newParts;
		if (null == parts)
		{
			newParts = new Object[1];
			newParts[0] = part;
		}
		else
		{
			int newLen = 1 + parts.length;

			newParts = new Object[newLen];

			for (int i = 0; i < parts.length; i++)
				newParts[i] = parts[i];


			newParts[newLen - 1] = part;
		}

		return new AssocKey(newParts);
	}

	public AssocKey append(AssocKey part)
	{
		if (null == part || null == part.parts)
			return this;

		// The other key is returned itself rather than a copy; keys are never modified, so sharing
		// is harmless.
		if (null == this.parts)
			return part;

		Object[] appendedParts = part.parts;
		int len1 = this.parts.length;
		int len2 = appendedParts.length;
		int newLen = len2 + len1;
		Object[] newParts = new Object[newLen];

		for (int i = 0; i < len1; i++)
			newParts[i] = this.parts[i];

		for (int i = len1; i < newLen; i++)
			newParts[i] = appendedParts[i - len1];

		return new AssocKey(newParts);
	}

	public int length()
	{
		return (null == parts) ? 0 : parts.length;
	}

	public String nameAt(int pos)
	{
		int partsLen = (null == parts) ? 0 : parts.length;

		if(0 > pos)
			throw new IndexOutOfBoundsException("AssocKey index out of range, pos (" + pos + ") is less than 0");
		if(partsLen <= pos)
			throw new IndexOutOfBoundsException("AssocKey index out of range, pos (" + pos + ") is not less than length (" + partsLen + ")");

		Object part = parts[pos];

		// A null entry is a wildcard or blank component, and it is returned as null.
		return ((part instanceof String) || (null == part)) ? (String)parts[pos] : ((NameCnt)part).name;
	}

	// Returns the integer index at a specific location, or -1 if no index there.
	public int indexAt(int pos)
	{
		int partsLen = (null == parts) ? 0 : parts.length;

		if(0 > pos)
			throw new IndexOutOfBoundsException("AssocKey index out of range, pos (" + pos + ") is less than 0");
		if(partsLen <= pos)
			throw new IndexOutOfBoundsException("AssocKey index out of range, pos (" + pos + ") is not less than length (" + partsLen + ")");

		Object part = parts[pos];

		return (part instanceof String) ? -1 : ((null == part) ? -1 : ((NameCnt)part).cnt);
	}

	public final String lastName()
	{
		if (null == parts)
			return null;

		// The last component of a non-empty key. An index, if present, is dropped.
		Object part = parts[parts.length - 1];

		return ((part instanceof String) || (null == part)) ? (String)part : ((NameCnt)part).name;
	}

	public final boolean isEmpty()
	{
		return null == parts;
	}

	public String toString()
	{
		if (null == parts)
			return "";

		StringBuffer buf = new StringBuffer();

		int partsLen = parts.length;

		for (int i = 0; i < partsLen; i++)
		{
			if(0 < i)
				buf.append('.');

			Object part = parts[i];

			if (part instanceof String)
			{
				buf.append(part.toString());
			}
			else if (null == part)
			{
				// Blank components print as "*" too, so a key parsed from "a..b" prints as
				// "a.*.b".
				buf.append('*');
			}
			else
			{
				// If the name is null, this'll write out a "*" instead.
				if (null == ((NameCnt)part).name)
					buf.append('*');
				else
					buf.append(((NameCnt)part).name);
				buf.append('[');
				buf.append(Integer.toString(((NameCnt)part).cnt));
				buf.append(']');
			}
		}

		return new String(buf);
	}

	// Some special cases need this constructor. Be careful not to
	// construct with parts, where one or more of the elements contains a dot.
	protected AssocKey(Object[] newParts)
	{
		parts = newParts;
	}

	private Object[] parts;
}
