package com.tibco.objectrepo.vfile;

import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
VPath is a value class that represents a path to a file or folder in a virtual file system.
*/
public final class VPath implements Cloneable, Serializable
{
    /**
    Constructs a new VPath by parsing the string '_uri'.

    @param _uri A string containing the uri.

    Recognised URIs include:
    -  Absolute unix uri. (/foo/bar/baz)
    -  Relative unix uri. (foo/bar/baz)
    -  Windows uri (begins with c:/)
    -  Absolute url (http://www.foo.com/bar/baz/boo)
    -  Internal uri (#abc123434)
    -  Mixed (template/object#77632)
    -  Internal parts begin with a '#' and occur at the end of the uri.

    If the uri parameter is null no fields are set.
    */
    public VPath(String _uri)
    {
        int pos = 0;
	if(_uri == null)
        {
            return;
        }
        else if(_uri.equals(""))
        {
            pathElements = new String[0];
            absolute = false;
            directory = false;
            return;
	}
	int protocolColon = _uri.indexOf(':');

	if(protocolColon>0)
        {
            // a colon directly after ".dat" is not treated as a protocol separator
            int hackDatCheck=0;
            // For example, in "x.dat:foo" the colon at index 5 follows ".dat", so it does not mark
            // a protocol unless the uri contains "://" with no later "://".
            if(protocolColon>4 && _uri.substring(protocolColon-4, protocolColon).equals(".dat"))
            {
                hackDatCheck = 1;
            }
            // A protocol needs at least two characters before the colon, so "c:/foo" keeps "c:" as
            // a drive element. With "://" present, even a one-letter prefix is taken as a
            // protocol.
            if((protocolColon>1 && hackDatCheck==0 ) || (_uri.indexOf("://")>0 && _uri.indexOf("://", protocolColon +1)<0))
            {
                protocol = _uri.substring(0,protocolColon);
                if(protocol != null)
                {
                    protocol = protocol.intern();
                }
                if(_uri.startsWith("//", protocolColon+1))
                {
                    if(_uri.length() > (protocolColon+3) || protocolColon != 1)
                    {
                        hasAuthority = true;
                        pos=protocolColon+3;
                    }
                    else // handle the case where the local path is "//"
                    {
                        pos=protocolColon+2;
                    }
                }
                else
                {
                    pos = protocolColon+1;
                }
            }
	}

	boolean doubleHashPos_Hack = false;

	// Only a '#' after the protocol part can start the internal part.
	int internalPos = _uri.indexOf('#', pos);

	//index of "password=#"
	int tempInt = _uri.indexOf("password=#");

	int _uriLength = _uri.length();

	//position of the '#' that belongs to "password=#"
	int startPos_Hack = tempInt + 9;

	//the first '#' is part of a password value, not the start of the internal part
	if (tempInt >= 0 && startPos_Hack == internalPos) {
		doubleHashPos_Hack = true;
	}

	// Counts '/' from the password '#' up to the next ':'. The directory test below uses this
	// count so those slashes are not taken as extra path depth.
	int hll_Hack = 0; // number of '/' following the password '#'

	if(doubleHashPos_Hack)
        {
            for(int a = internalPos; a < _uriLength; a++)
            {
                char c = _uri.charAt(a);
                if(c == ':')
                {
                    break;
                }
                if(c == '/')
                {
                    hll_Hack++;
                }
            }
            // The password '#' is skipped, and the next '#' (if any) starts the internal part.
            internalPos = _uri.indexOf('#', internalPos + 1);
	}
        if(internalPos>=0)
        {
            pathElements = split(_uri.substring(pos, internalPos), "/");
            internalPart = _uri.substring(internalPos+1);
            // A '/' directly before the '#' marks the path as a directory, as in "a/b/#x".
            if(internalPos>0 && _uri.charAt(internalPos-1)=='/')
            {
                directory = true;
            }
            else
            {
                directory = false;
            }
        }
        else
        {
            pathElements = split(_uri.substring(pos), "/");

            if(protocol!=null && pathElements!=null && (protocol.equals("http") || protocol.equals("https")))
            {
                // An http or https uri with a single element, such as the host alone, is treated
                // as a directory.
                if(pathElements.length == 1)
                {
                    directory = true;
                }
                else
                {
                    directory=_uri.endsWith("/") || (protocol!=null && pathElements!=null && pathElements.length < 1 + hll_Hack);
                }
            }
            else
            {
                directory=_uri.endsWith("/") || (protocol!=null && pathElements!=null && (pathElements.length < 2 + hll_Hack && !protocol.equals("file")));
            }
        }
        // pos is the start of the local path, so the absolute check skips the protocol and
        // authority.
        if(pos < _uri.length() && _uri.charAt(pos)=='/')
        {
            absolute = true;
        }
        else //a windows uri such as c:/foo/bar is absolute as well
        {
            // A drive letter form such as "c:/x" at pos is absolute too. It needs at least three
            // characters after pos.
            if (_uri.length()>pos+2 && _uri.charAt(pos+1) == ':' && _uri.charAt(pos+2) == '/')
            {
                absolute = true;
            }
            else
            {
                absolute = false;
            }
        }
    }
    /**
    Constructs a new VPath from the <code>parent</code> and <code>uri</code>.
    A relative <i>uri</i> is appended to the parent; if <i>uri</i> has a protocol
    or is absolute its path elements are used instead.

    @param _parent The parent directory to append to.
    @param _uri The path to append to the parent directory. An absolute path
           may only be added to an absolute parent that it starts with,
           otherwise an exception is thrown.

    @throws com.tibco.objectrepo.NotAllowedException The paths could not be combined.
    */
    public VPath(VPath _parent, VPath _uri)
        throws ObjectRepoException
    {
        boolean parentAbsolute, appendAbsolute;

        // A path with a non-empty protocol counts as rooted even when isAbsolute reports false.
        if (!_parent.isAbsolute() && ((_parent.protocol == null) || _parent.protocol.equals("")))
        {
            parentAbsolute=false;
        }
        else
        {
            parentAbsolute=true;
        }

        if (!_uri.isAbsolute() && ((_uri.protocol == null) || _uri.protocol.equals("")))
        {
            appendAbsolute=false;
        }
        else
        {
            appendAbsolute=true;
        }
        if(_parent.internalPart != null && _parent.internalPart.length() != 0)
        {
            throw new NotAllowedException("Can not add to a path with an object specific portion: " + _parent.toString());
        }
        if(parentAbsolute==false && appendAbsolute==true)
        {
            throw new NotAllowedException("Cannot add an absolute path : "+ _uri.toString() +
                                                " to a relative path: " + _parent.toString());
        }
        // Protocols are compared by identity; constructor-parsed protocols are interned.
        if (appendAbsolute==true && _parent.protocol!=null && _uri.protocol!=null && _parent.protocol!=_uri.protocol)
        {
            throw new NotAllowedException("Cannot add to a root: " + _parent.toString() +
                                                " with a different protocol: " + _uri.toString());
        }
        // An appended path that has a protocol or is absolute must repeat the parent's elements as
        // its leading elements.
        if (_uri.protocol!=null || appendAbsolute==true)//the parent must be a prefix of the appended path
        {
            int r=_parent.depth();
            if (_uri.depth() < r)
            {
                throw new NotAllowedException("Root: " + _parent.toString() +
                                                    " must be prefix of appended path or appended path must be relative: " +
                                                    _uri.toString());
            }
            for (int a=0;a<r;a++)
            {
                // Identity comparison; it matches content for interned elements from split.
                if(_uri.pathElements[a] != _parent.pathElements[a])
                {
                    throw new NotAllowedException("Root: " + _parent.toString() +
                                      " must be prefix of appended path or appended path must be relative: " + _uri.toString());
                }
            }
        }
        absolute = (_parent.absolute || _uri.absolute);
        if (_parent.protocol!=null)
        {
            protocol = _parent.protocol;
        }
        else
        {
            protocol = _uri.protocol;
        }
        // A rooted appended path already holds the full element list, so the parent's elements are
        // not copied.
        if (_uri.protocol!=null || _uri.isAbsolute())
        {
            //absolute paths just get assigned
            pathElements = new String[_uri.pathElements.length];
            for (int i=0;i<_uri.pathElements.length;i++)
            {
                pathElements[i]=_uri.pathElements[i];
            }
        }
        else//otherwise they get appended
        {
            //the parent never has an internal part at this point
            int firstLen =_parent.pathElements.length;
            pathElements = new String[firstLen+_uri.pathElements.length];
            for (int i=0;i<firstLen;i++)
            {
                pathElements[i]=_parent.pathElements[i];
            }
            for (int i=0;i<_uri.pathElements.length;i++)
            {
                pathElements[i+firstLen] = _uri.pathElements[i];
            }
        }
        // The directory flag and internal part always come from the appended path.
        internalPart = _uri.internalPart;
        directory=_uri.directory;
        hasAuthority = ((_parent.hasAuthority) || (_uri.hasAuthority));
    }

    /**
       Creates a VPath from a given protocol, relative path and
       internal component

       @param _protocol A string representing the protocol portion of the path.
              This can be null. If it contains a ':' the part after the
              protocol is used as the leading path.

       @param _path The path from the root (if there is one) to the current template
       (first), then after that the package name, object path etc.

       @param _internalPart The object portion of the current uri, this can always
       be null.

       @throws com.tibco.objectrepo.NotAllowedException if there is an internal error
       constructing the path.
    */
    public VPath(String _protocol, String _path, String _internalPart)
        throws ObjectRepoException
    {
        String pathElementStr =null;
        int    protocolIndex  = 0;
        if (null != _protocol)
        {
            protocolIndex = _protocol.indexOf(":");
        }
        if(protocolIndex>0)
        {
            // In "proj:base/dir", the protocol is "proj" and "base/dir" becomes the leading path.
            protocol=_protocol.substring(0, protocolIndex).intern();
            int len = _protocol.length();
            if(protocolIndex+1 < len)
            {
                if(_protocol.startsWith("//", protocolIndex+1))
                {
                    if(protocolIndex+3 < len)
                    {
                        pathElementStr = _protocol.substring(protocolIndex+3);
                    }
                    hasAuthority = true;
                }
                else
                {
                    pathElementStr = _protocol.substring(protocolIndex+1);
                }
            }
        }
        else
        {
            // A string with a '/' but no colon (or with a colon at index 0) is used as a path, not
            // as a protocol.
            if(null != _protocol && _protocol.indexOf("/")>=0)//a path without protocol
            {
                pathElementStr = _protocol;
            }
            else
            {
                protocol = (null == _protocol) ? null : _protocol.intern();
            }
        }

        //path setup
        if(pathElementStr==null || pathElementStr.length() == 0)
        {
            // _path must not be null here, or this call throws NullPointerException.
            if(_path.startsWith("//"))
            {
                _path = _path.substring(2);
                hasAuthority = true;
            }
            if(null != _path && _path.length() != 0 && (_path.charAt(0) == '/' ||
               (_path.length() >= 3 && _path.startsWith(":/", 1))))
            {
                absolute = true;
            }
            else
            {
                absolute = false;
            }
            pathElements = split(_path, "/");
        }
        else
        {
            // The leading path decides whether the path is absolute; _path is only appended after
            // it.
            if(pathElementStr.charAt(0) == '/')
            {
                absolute = true;
            }
            else
            {
                absolute = false;
            }
            if(null== _path)
            {
                _path = "";
            }
            String[] urlPathElements   = split(pathElementStr, "/");
            String[] parmPathElements  = split(_path, "/");

            // The leading path elements come first and the _path elements follow them.
            pathElements = new String[urlPathElements.length+parmPathElements.length];

            for(int a = 0; a < urlPathElements.length; a++)
            {
                pathElements[a] = urlPathElements[a];
            }
            for(int a = 0; a < parmPathElements.length; a++)
            {
                pathElements[urlPathElements.length+a] = parmPathElements[a];
            }
        }
        internalPart = _internalPart;
        // Only _path decides the directory flag, not the leading path taken from _protocol.
        if(null != _path && _path.endsWith("/"))
        {
            directory=true;
        }
        else
        {
            directory=false;
        }
    }

    /**
    Returns the protocol portion of the VPath
    @return Returns the protocol portion of the path. This will be null if the
            vpath has no protocol.
    */
    public String getProjectRootPath() { return protocol; }
    /**
    Returns the package path component of the URI, this does not include the
    protocol portion of the VPath, or the trailing object portion of the VPath.
    @return The package directory represented by the VPath
    */
    public String getLocalPath()  { return buildPathString(pathElements, absolute, false); }
    /**
    Returns the internal component of the VPath.
    @returns The internal portion (object portion) of the VPath, this may be
    null.
    */
    public String getInternalPath() { return internalPart; }


    /*
    Returns this path relative to _parent, or null if both are equal.
    */
    public VPath getPathRelativeTo(VPath _parent)
       throws NotAllowedException
    {
        // An equal path gives null rather than an empty relative path.
        if(_parent.equals(this))
        {
            return null;
        }
        if(protocol !=null && _parent.protocol!=null &&
           _parent.protocol != protocol)
        {
            throw new NotAllowedException("Invalid target uri", _parent.toString());
        }
        if(_parent.pathElements.length > pathElements.length)
        {
            throw new NotAllowedException("Invalid target uri", _parent.toString());
        }
        if(_parent.pathElements.length > 0)
        {
            // A drive element such as "c:" is compared ignoring case; other first elements must
            // match exactly.
            if(pathElements[0].length() == 2 && pathElements[0].charAt(1) == ':')
            {
                if(!pathElements[0].equalsIgnoreCase(_parent.pathElements[0]))
                {
                    throw new NotAllowedException("Invalid target uri", _parent.toString());
                }
            }
            else
            {
                if(pathElements[0].equals(_parent.pathElements[0]) == false)
                {
                    throw new NotAllowedException("Invalid target uri", _parent.toString());
                }
            }
        }
        // After the first element, elements are compared by identity, which relies on interned
        // elements.
        for(int s = 1; s < _parent.pathElements.length; s++)
        {
            if(_parent.pathElements[s] != pathElements[s])
            {
                throw new NotAllowedException("Invalid target uri", _parent.toString());
            }
        }

        int    preNameElements    = _parent.pathElements.length;
        int    relElementsNeeded       = (pathElements.length - preNameElements);
        String relativePathString = null;
        String[] relativePathElements =  null;

        // With no remaining elements, the result is the single element "." for a file, or "" for a
        // directory.
        if(relElementsNeeded > 0)
        {
            relativePathElements = new String[relElementsNeeded];
            for(int x = 0; x < relativePathElements.length; x++)
            {
                relativePathElements[x] = pathElements[preNameElements+x];
            }
        }
        else
        {
            relativePathElements = new String[1];
            if(directory == false)
            {
                relativePathElements[0] = ".";
            }
            else
            {
                relativePathElements[0] = "";
            }
        }
        // The result has no protocol and is never absolute.
        VPath relResult = new VPath(null, relativePathElements, internalPart, false, directory, false);
        return relResult;
    }

    public VPath getPathRelativeTo(String _context)
       throws NotAllowedException
    {
        VPath contextVPath = new VPath(_context);

        return getPathRelativeTo(contextVPath);
    }

    /*
    Returns this path relative to the given context path. Paths without a
    protocol have the context removed from their start (ignoring case) if
    they begin with it.
    */
    public VPath getProjectPath(VPath contextPath)
        throws ObjectRepoException
    {
        VPath resultPath = null;

        if(null != protocol)
        {
            if(isAbsolute())
            {
              resultPath = getPathRelativeTo(contextPath);
            }
            else
            {
              resultPath = new VPath(null, pathElements, internalPart, false, isDirectory(), false);
            }
        }
        else // no protocol
        {
            if(isAbsolute())
            {
                String[] resultElements = pathElements;
                // The context is only stripped when it is strictly shorter than this path, so an
                // equal-length match keeps all elements.
                if(contextPath.depth() < depth())
                {
                    boolean matches = true;

                    for(int a = 0; a < contextPath.depth(); a++)
                    {
                        // Paths without a protocol are matched against the context ignoring case.
                        if(contextPath.pathElements[a].equalsIgnoreCase(pathElements[a]) == false)
                        {
                            matches = false;
                            break;
                        }
                    }
                    if(matches == true)
                    {
                        resultElements = new String[pathElements.length-contextPath.pathElements.length];
                        for(int a = 0; a < resultElements.length; a++)
                        {
                            resultElements[a] = pathElements[a+contextPath.pathElements.length];
                        }
                    }
                }
                resultPath = new VPath(null, resultElements, internalPart, false, isDirectory(), false);
            }
            else
            {
	      // A relative path without a protocol is returned as is, not copied.
	      resultPath = this;
            }
        }
        return resultPath;
    }

    public VPath getAbsoluteProjectPath(VPath contextPath)
        throws ObjectRepoException
    {
        VPath resultPath = null;

        if(null != protocol)
        {
            if(isAbsolute())
            {
              VPath rel = getPathRelativeTo(contextPath);

              // Null from getPathRelativeTo means this path equals the context.
              if(null == rel)
              {
                  return null;
              }
              // Same elements as getProjectPath, but the result is marked absolute.
              resultPath = new VPath(null, rel.pathElements, internalPart, true, isDirectory(), false);
            }
            else
            {
              resultPath = new VPath(null, pathElements, internalPart, true, isDirectory(), false);
            }
        }
        else // no protocol
        {
            if(isAbsolute())
            {
                String[] resultElements = pathElements;
                if(contextPath.depth() < depth())
                {
                    boolean matches = true;

                    for(int a = 0; a < contextPath.depth(); a++)
                    {
                        // Unlike getProjectPath, the context match here is case sensitive.
                        if(contextPath.pathElements[a].equals(pathElements[a]) == false)
                        {
                            matches = false;
                            break;
                        }
                    }
                    if(matches == true)
                    {
                        resultElements = new String[pathElements.length-contextPath.pathElements.length];
                        for(int a = 0; a < resultElements.length; a++)
                        {
                            resultElements[a] = pathElements[a+contextPath.pathElements.length];
                        }
                    }
                }
                resultPath = new VPath(null, resultElements, internalPart, true, isDirectory(), false);
            }
            else
            {
                resultPath = new VPath(null, pathElements, internalPart, true, isDirectory(), false);
	    }
        }
        return resultPath;
    }
    /**
    Returns true or false depending on wether or not the path is a descendent of
    the _parent path, this is true for a direct descendent or any descendent.
    Path elements are compared ignoring case.
    A path whose internal part starts with the internal part of _parent
    is also considered a descendent.
    @param _parent The "potential" ancestor of this vpath.
    @return True is yes, false if no.
    */
    //the directory status is not compared here
    public boolean isDescendentOfIgnoreCase(VPath _parent)
        throws NotAllowedException
    {
        if(null == _parent)
        {
            throw new NotAllowedException("invalid uri", null);
        }
        else if(protocol != null && _parent.protocol != null && protocol != _parent.protocol)
        {
            return false;
        }
        else if(_parent.pathElements == null || _parent.pathElements.length == 0)
        {
            return true;
        }

        //an absolute path without elements does not descend from a non-empty parent
        if(isAbsolute() && (null == pathElements || pathElements.length == 0))
        {
            return false;
        }
        if(isAbsolute() || null != pathElements)
        {
            // A relative "." matches any parent's elements, but the internal part checks below
            // still apply.
            if(!isAbsolute() && pathElements.length == 1 && pathElements[0].equals("."))
            {
                //a relative "." is descendent of anything.
            }
            else
            {
                if(_parent.pathElements.length > pathElements.length)
                {
                    return false;
                }
                for(int i = 0; i < _parent.pathElements.length; i++)
                {
                    if(_parent.pathElements[i].equalsIgnoreCase(pathElements[i]) == false)
                    {
                        return false;
                    }
                }
            }
        }
        // The internal part only needs to start with the parent's internal part. For example,
        // "ab1" descends from "ab".
        if(_parent.internalPart != null)
        {
            if(internalPart == null)
            {
                return false;
            }
            //a different internal part would represent a sibling
            else if(internalPart.startsWith(_parent.internalPart) == false)
            {
                return false;
            }
        }
        return true;

    }

    /**
    Returns true or false depending on wether or not the path is a descendent of
    the _parent path, this is true for a direct descendent or any descendent.
    A path whose internal part starts with the internal part of _parent
    is also considered a descendent.
    @param _parent The "potential" ancestor of this vpath.
    @return True is yes, false if no.
    */
    //the directory status is not compared here
    public boolean isDescendentOf(VPath _parent)
        throws NotAllowedException
    {
        if(null == _parent)
        {
            throw new NotAllowedException("invalid uri", null);
        }
        else if(protocol != null && _parent.protocol != null && protocol != _parent.protocol)
        {
            return false;
        }
        else if(_parent.pathElements == null || _parent.pathElements.length == 0)
        {
            return true;
        }

        //an absolute path without elements does not descend from a non-empty parent
        if(isAbsolute() && (null == pathElements || pathElements.length == 0))
        {
            return false;
        }
        if(isAbsolute() || null != pathElements)
        {
            if(!isAbsolute() && pathElements.length == 1 && pathElements[0].equals("."))
            {
                //a relative "." is descendent of anything.
            }
            else
            {
                if(_parent.pathElements.length > pathElements.length)
                {
                    return false;
                }
                for(int i = 0; i < _parent.pathElements.length; i++)
                {
                    // Unlike isDescendentOfIgnoreCase, elements are compared by identity, which
                    // matches content only for interned strings.
                    if(_parent.pathElements[i] != pathElements[i])
                    {
                        return false;
                    }
                }
            }
        }
        if(_parent.internalPart != null)
        {
            if(internalPart == null)
            {
                return false;
            }
            //a different internal part would represent a sibling
            else if(internalPart.startsWith(_parent.internalPart) == false)
            {
                return false;
            }
        }
        return true;

    }

    /**
    Returns a copy of the path with one element replaced by a new string.
    */
    public VPath replacePathElement(int _pathElement, String _newName)
    {
        // clone copies the element array, so replacing an element here does not change this path.
        VPath result = (VPath) clone();

        // A negative index also ends up as ArrayIndexOutOfBoundsException, thrown by the array
        // store.
        if(_pathElement < result.pathElements.length)
        {
            result.pathElements[_pathElement] = _newName;
            return result;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(_pathElement);
        }
    }

    /**
    Returns the string representation of the VPath which can be suitably passed
    back to the VPath constructor.
    */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        if(protocol!=null)
        {
            result.append(protocol);
            result.append(":");
        }

        // Keeps the authority marker so the string parses back with hasAuthority set.
        if (hasAuthority)
        {
            result.append("//");
        }
        if(pathElements != null)
        {
            result.append(buildPathString(pathElements, absolute, false));
        }
        // A directory gets a trailing '/'. For example, elements [a, b] with the absolute and
        // directory flags set give "/a/b/".
        if(directory == true)
        {
            result.append("/");
        }
        if(internalPart != null)
        {
            result.append('#');
            result.append(internalPart);
        }
        return result.toString();
    }

    /**
    Returns the string representation of the VPath without the internal part.
    Apart from that, this is the same as toString.
    */
    public String toNonInternalString()
    {
        StringBuffer result = new StringBuffer();
        if(protocol!=null)
        {
            result.append(protocol);
            result.append(":");
        }

        if (hasAuthority)
        {
            result.append("//");
        }
        if(pathElements != null)
        {
            result.append(buildPathString(pathElements, absolute, false));
        }
        if(directory == true)
        {
            result.append("/");
        }
        return result.toString();
    }

    public String toStringNoTrailingSlash()
    {
        return toStringNoTrailingSlash(true);
    }

    public String toStringNoTrailingSlash(boolean caseSensitive)
    {
        StringBuffer result = new StringBuffer();
        if(protocol!=null)
        {
            result.append(protocol);
            result.append(":");
        }

        if (hasAuthority)
        {
            result.append("//");
        }
        if(pathElements != null)
        {
            // When caseSensitive is false, the elements are lowercased; the protocol and internal
            // part are not.
            result.append(buildPathString(pathElements, absolute, false, caseSensitive));
        }
        if(internalPart != null)
        {
            result.append('#');
            result.append(internalPart);
        }
        return result.toString();
    }


    /**
     * Get the protocol portion of the path
    */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * Reflects the directory status of the object represented by this path.
     * A path without path elements is never considered to be a directory.
    */
    public boolean isDirectory()
    {
        if(null == pathElements)
        {
            return false;
        }
        return directory;
    }
    /**
     * Gets the type of this path. This will return null if it represents a
     * directory. A zero length string if it is a file that does not have
     * a type and otherwise the type of the file object.
    */
    public String getType()
    {
        if(isDirectory())
        {
            return null;
        }
        if(pathElements == null || pathElements.length == 0)
        {
            return "";
        }
        int typePos = pathElements[pathElements.length-1].lastIndexOf(".");
        if(typePos >= 0)
        {
            return (pathElements[pathElements.length-1].substring(typePos+1));
        }
        return "";
    }
    /**
    Returns a hashcode value for the VPath
    @return The hashcode
    */
    @Override
    public int hashCode()
    {
        // The hash uses only the internal part, the elements and trailer. It leaves out the
        // protocol and flags, which equals also tolerates or checks, so equal paths hash alike.
        StringBuffer hashMe = new StringBuffer(200);

        if(null != internalPart)
        {
            hashMe.append(internalPart);
        }
        if(null != pathElements)
        {
            for(int i = 0; i < pathElements.length; i++)
            {
                hashMe.append("/");
                hashMe.append(pathElements[i]);
            }
        }
        // trailer is never assigned in this class, so this branch only runs if it gets set
        // elsewhere.
        if(null != trailer)
        {
            hashMe.append(trailer);
        }

        return hashMe.toString().hashCode();
    }

    /**
    Compares two VPaths for equality.
    The absolute and directory flags, the protocol (when both have one),
    the internal part and the path elements are compared.
    */
    @Override
    public boolean equals(Object _exp)
    {
        boolean result = true;

        if(!(_exp instanceof VPath))
        {
            result = false;
        }
        else
        {
            VPath otherPath = (VPath) _exp;

            if(absolute != otherPath.absolute)
            {
                result = false;
            }
            else if(directory != otherPath.directory)
            {
                result = false;
            }
            else if(protocol != null && otherPath.protocol != null && protocol != otherPath.protocol)
            {
                result = false;
            }
            else if(internalPart != null && !internalPart.equals(otherPath.internalPart))
            {
                result = false;
            }
            else if(internalPart == null && otherPath.internalPart != null)
            {
                result = false;
            }
            else if((pathElements==null) != (otherPath.pathElements==null))
            {
                result = false;
            }

            else if(null == pathElements)  //implied match, if one is null the other is too.
            {
                result = true;
            }
            else if(pathElements.length != otherPath.pathElements.length) //different lengths only match if one is empty and the other has a single element other than "."
            {
                if(pathElements.length + otherPath.pathElements.length != 1)
                {
                    result = false;
                }
                else if (pathElements.length==1 && pathElements[0].equals("."))
                {
                    result = false;
                }
                else if (otherPath.pathElements.length==1 && otherPath.pathElements[0].equals("."))
                {
                    result = false;
                }
            }
            else//same length case, now we make sure they are equal string by string
            {
                for(int a = 0; a < pathElements.length; a++)
                {
                    // Elements are compared by identity, which matches content only for interned
                    // strings such as those produced by split.
                    if(pathElements[a] != otherPath.pathElements[a])
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same as equals.
     */
    public boolean logicalEquals(VPath _exp)
    {
        return equals(_exp);
    }

    /**
    Returns the nth element of the path for example for a VPath representing:

    /template/component/foobar.ip4.0
    ^nameAt(0)   ^nameAt(1)      ^ nameAt(2)
    @param _n The element within the path you wish to retrieve.
    */
    public String nameAt(int _n)
    {
        return pathElements[_n];
    }

    /**

    Returns the last element in the path which corresponds to the filename
    portion of a path.
    
    @return The short name for the object, or "." if the path has no elements.
    */
    public String getShortName()
    {
        if(pathElements == null || pathElements.length == 0)
        {
            return ".";
        }
        else
        {
            return pathElements[pathElements.length-1];
        }
    }

    /**
    Returns the number of elements in the path.
    This does not include the protocol or the internal object component.
    */
    public int depth()
    {
        if(null == pathElements)
        {
            return 0;
        }
        return pathElements.length;
    }
    /**
    Returns the parent to the current VPath, or null if the path has no parent.
    */
    public VPath getParent()
    {
        // A single-element absolute path has the root as its parent, which has null elements and
        // is marked as a directory.
        if(depth()==1 && isAbsolute())
        {
            return new VPath(protocol, null, null, absolute, true, hasAuthority);
        }
        else if(depth() > 1)
        {
            String[] newPathElements = new String[pathElements.length-1];
            for(int a = 0; a < newPathElements.length; a++)
            {
                newPathElements[a] = pathElements[a];
            }
            // A parent is always a directory and has no internal part.
            return new VPath(protocol, newPathElements, null, absolute, true, hasAuthority);
        }
        // A relative single element and an empty path have no parent.
        return null;
    }

    /**
    Returns a new path with the relative uri _name appended. Directory paths
    accept relative paths, object paths only an internal part starting with '#'.
    "." elements are skipped and ".." elements remove the previous element.
    */
    public VPath append(String _name)
        throws NotAllowedException
    {
        if(null == _name)
        {
            throw new NotAllowedException("Invalid relative URI", _name);
        }
        // A file path may only take an internal part, and a directory path only a relative path.
        if(!isDirectory() && !_name.startsWith("#"))
        {
            throw new NotAllowedException("May only append to directory paths", toString());
        }
        if(isDirectory() && _name.startsWith("#"))
        {
            throw new NotAllowedException("May only append internal pieces to object paths", toString());
        }
        if(_name.length()>0&&_name.charAt(0) == '/')
        {
            throw new NotAllowedException("Invalid relative URI", _name);
        }
        String newInternal = null;
        String newPath = _name;
        int internal = _name.indexOf('#');
        // The text after the first '#' becomes the new internal part, replacing any existing one.
        if(internal >= 0)
        {
            newPath=_name.substring(0, internal);
            newInternal = _name.substring(internal+1);
        }

        String one = "..";
        String dot = ".";
        String[] hmm = split(newPath, "/");
        int firstLen = pathElements.length;
        int secondLen= hmm.length;
        ArrayList resultElements = new ArrayList(firstLen+secondLen);
        for (int i=0;i<firstLen;i++)
        {
            resultElements.add(pathElements[i]);
        }
        for (int i=0;i<secondLen;i++)
        {
            String piece=null;

            // split interns its elements, so identity comparison is used
            if((piece = hmm[i]) == dot)
            {
                continue;
            }
            if(piece == one)
            {
                // ".." removes the last element collected so far, which may be one of this path's
                // elements. Going past the start throws.
                int len = resultElements.size();
                if(len > 0)
                {
                    resultElements.remove(len-1);
                }
                else
                {
                    throw new NotAllowedException("Invalid relative URI", _name);
                }
            }
            else
            {
                resultElements.add(piece);
            }
        }
        String[] hail = new String[resultElements.size()];
        
        resultElements.toArray(hail);
        // The new path is a directory exactly when _name ends with '/'.
        return(new VPath(protocol, hail, newInternal, absolute, _name.endsWith("/"), hasAuthority));
    }

    /**
    Removes the appended internal part if there is one.
    */
    public VPath removeInternal()
    {
        if(null == internalPart)
        {
            return this;
        }
        return new VPath(protocol, pathElements, null, absolute, directory, hasAuthority);
    }
    /**
    Returns the current VPath prepending the specified path onto the
    beginning of the pathElements of the existing VPath.

    This does not modify the existing VPath in place but instead returns
    a modified version of it.

    Note: The _newElements parameter _must_ be the same grammar as the uri
    path portion. (foo/ bar/ baz) without the protocol and internal part)
    */
    public VPath insert(String _newElements)
    {
        if(null == _newElements)
        {
            return (VPath) this.clone();
        }
        String[] extraElements = split(_newElements, "/");
        int elementsToCopy = extraElements.length;
        // An empty trailing piece is not inserted; split already leaves none, so "x/y/"
        // inserts "x" and "y".
        if(elementsToCopy > 0 && extraElements[elementsToCopy-1].length() == 0)
        {
            elementsToCopy--;
        }
        int originalLength = pathElements.length;
        String[] newPath = new String[originalLength+elementsToCopy];

        for(int a = 0; a < elementsToCopy; a++)
        {
            newPath[a] = extraElements[a];
        }
        for(int a = 0; a < originalLength; a++)
        {
            newPath[a+elementsToCopy] = pathElements[a];
        }
        // Inserting always drops the internal part.
        return new VPath(protocol, newPath, null, absolute, directory, hasAuthority);
    }

    /**
    Same as insert, but the elements are inserted at the given index.
    Note: The _newElements parameter _must_ be the same grammar as the uri
    path portion. (foo/ bar/ baz) without the protocol and internal part)
    */
    public VPath insert(String _newElements, int _index)
        throws NotAllowedException
    {
        // _index may equal the depth, which appends at the end. An index of 0 is allowed even when
        // pathElements is null.
        if(null == _newElements || _index < 0 || (_index > 0 && (pathElements == null || pathElements.length < _index)) )
        {
            throw new NotAllowedException("Invalid parameter for: " + toString() +
                                          " name: " + _newElements +
                                          " index: " + Integer.toString(_index));
        }
        String[] extraElements = split(_newElements, "/");
        int elementsToCopy = extraElements.length;
        if(elementsToCopy > 0 && extraElements[elementsToCopy-1].length() == 0)
        {
            elementsToCopy--;
        }
        int originalLength = (null == pathElements) ? 0 : pathElements.length;
        String[] newPath = new String[originalLength+elementsToCopy];

        for(int x = 0; x < _index; x++)
        {
            newPath[x] = pathElements[x];
        }
        for(int a = 0; a < elementsToCopy; a++)
        {
            newPath[a+_index] = extraElements[a];
        }
        for(int a = _index; a < originalLength; a++)
        {
            newPath[a+elementsToCopy] = pathElements[a];
        }
        return new VPath(protocol, newPath, null, absolute, directory, hasAuthority);
    }
    /**
    Returns the object specific portion of the VPath.
    */
    public String getObjectSpecific()
    {
        return internalPart;
    }

    /**
    Returns a copy of the VPath
    */
    @Override
    public Object clone()
    {
        return new VPath(protocol, pathElements, internalPart, absolute, directory, hasAuthority);
    }


    /**
     Returns a copy of this path in which the leading elements of _old
     are replaced by the elements of _new. This path must descend from _old.
    */
    public VPath replacePathElements(VPath _old, VPath _new)
        throws NotAllowedException
    {
        if(null == _old || null == _new)
        {
            throw new NotAllowedException("Illegal null parameter");
        }
        // This check guarantees that depth() >= _old.depth(), so the array size below is not
        // negative unless this path is a relative ".".
        if(!isDescendentOf(_old))
        {
            throw new NotAllowedException("Does not descend from specified path", _old.toString());
        }
        int    thisPathLen = depth();
        int    newPathLen  = _new.depth();
        // For example, depth 5, _old depth 2 and _new depth 3 give 5 + 3 - 2 = 6 elements.
        String[] newPathElements = new String[(thisPathLen + newPathLen)-_old.depth()];

        for(int a = 0; a < newPathLen; a++)
        {
            newPathElements[a] = _new.pathElements[a];
        }
        int counter = newPathLen;

        for(int a = _old.depth(); a < thisPathLen; a++)
        {
            newPathElements[counter++] = pathElements[a];
        }
        return new VPath(protocol, newPathElements, internalPart, absolute, directory, hasAuthority);
    }

    /*
    A path with a protocol that is not "file" or empty is absolute if it has
    at least one path element.
    -or-

    Otherwise the path is absolute if it was parsed as absolute.
    */
    public boolean isAbsolute()
    {
        // Without a protocol, or with "file" or an empty one, the parsed flag decides. Any other
        // protocol is absolute when it has at least one element.
        if(null==protocol||protocol.equals("file")||protocol.equals(""))
        {
            return absolute;
        }
        if(depth()>=1)
        {
            return true;
        }    
        return false;
    }

    /**
     * Split up a string into an array of substrings using the specified delimiter.
     * Empty substrings are skipped and all substrings are interned.
     * @param str the string to be split
     * @param delim the delimiter
     * @return An array of the substrings.
     */
    public static String[] split(String str, String delim)
    {
        if(null==str||str.length()==0)
	{
	    String[] ret = new String[1];
	    ret[0]=".";
	}
        ArrayList result = new ArrayList();
        int from = 0;

        // One leading delimiter is skipped. Empty pieces from repeated delimiters are dropped
        // below, so "/a//b/" gives [a, b].
        if(0 == str.indexOf(delim))
        {
            from = delim.length();
        }

        int to=str.indexOf(delim, from);
        while (to >= 0)
        {
            String element = str.substring(from, to);
            if(element.length()>0)
            {
                result.add(element.intern());
            }
            from=to+delim.length();
            // Searching from to + 1 rather than from only matters for delimiters longer than one
            // character.
            to=str.indexOf(delim, to+1);
        }

        try
        {
            String element = str.substring(from);
            if(element.length()>0)
            {
                result.add(element.intern());
            }
        }
        catch(Exception e)
        {
            //Ignore substring boundary exceptions
        }
        String[] strResult = new String[result.size()];

        result.toArray(strResult);

        return strResult;

    }

    private static String buildPathString(String[] s, boolean abs, boolean enc, boolean caseSens)
    {
        if(null==s || s.length==0)
	{
            if(abs)
            {
                return "/";
            }
            return "";
	}
        // the first element is a windows drive letter such as "c:"
        boolean comesFromContext = false;

        // A first element such as "c:" is written without a leading '/' even when the path is
        // absolute, giving "c:/x" rather than "/c:/x".
        if(s.length > 0 && s[0].length() == 2 && s[0].charAt(1) == ':')
	{
            comesFromContext = true;
	}
        StringBuffer fr = new StringBuffer(80);
	
        int size = s.length;
	String slash = "/";
	String emptyString = "";

	for (int i=0;i<size;i++)
	{
            // No separator goes before the first element unless the path is absolute and not a
            // drive path. A separator goes before the second element unless the path is a relative
            // drive path. Later elements always get one.
            if(i > 1 || (1 == i && (comesFromContext == false || abs == true)) || (comesFromContext == false && abs == true))
            {
                fr.append(i > 0 || abs == true ? slash : emptyString);
            }
	    if(enc)
            {
                // URLEncoder.encode without a charset uses the platform default encoding.
                fr.append(URLEncoder.encode(caseSens?s[i]:s[i].toLowerCase()));
            }
            else
            {
	        fr.append(caseSens?s[i]:s[i].toLowerCase());
            }
        }
        return fr.toString();
    }

    private static String buildPathString(String[] s, boolean abs, boolean enc)
    {
        return buildPathString(s, abs, enc, true);    
    }

    /**
     * The element array is copied, but the strings themselves are shared.
     */
    private VPath(String p, String[] s, String ip, boolean a, boolean d, boolean authority)
    {
        protocol=p;
        if(s!=null)
        {

            pathElements=new String[s.length];

            for (int i=0; i < s.length; i++)
            {
                pathElements[i]=s[i];
            }
        }
        else
        {
            pathElements = null;
        }
        internalPart=ip;
        absolute=a;
        directory=d;
        hasAuthority = authority;

    }

    private String   protocol;
    private String[] pathElements;
    private String   trailer;
    private String   internalPart;
    private boolean absolute;
    private boolean directory;

    //true when the uri contains "//" after the protocol
    private boolean hasAuthority = false;

} /* End of VPath class */
