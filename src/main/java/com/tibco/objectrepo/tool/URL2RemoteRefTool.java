package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.SessionValues;

// converts standard URL references to, and from, 
// a TCREF.

public class URL2RemoteRefTool {
	
	private static String  unknownProtocolPrefix = "unknownProtocol://";
	private static String          filePrefix = "file://";
	private static String     legacyTibcrPrefix = "tibcr@";
	private static String          tibcrPrefix = "tibcr://";
	private static String          httpPrefix = "http://";
	private static String         httpsPrefix = "https://";
	private static String    localRepoPrefix = "localrepo@";
	private static String          uddiPrefix = "uddi://";
	
	public static String ConvertToRemoteReference(String anyUrl)
	{
		if (anyUrl == null)
			return null;
		
		// The lowercased copy is used only for prefix and suffix tests. Every substring taken for
		// the output comes from anyUrl, so the caller's case is kept.
		String lowercasedUrl = anyUrl.toLowerCase();
		StringBuffer stringBuffer = new StringBuffer();
		
		String tibcrAugment = null;
		String lowTibcrAugment = null;
		int ind = 0;
		int nextInd = 0;
		int irc = 0;
		
		if ((lowercasedUrl.startsWith(filePrefix)) || (lowercasedUrl.startsWith(localRepoPrefix)))
		{
			if (lowercasedUrl.startsWith(filePrefix))
				tibcrAugment = anyUrl.substring(filePrefix.length());
			else
				tibcrAugment = anyUrl.substring(localRepoPrefix.length());
			
			// A '=' means options follow the file name. Without one, the whole remainder is
			// treated as a path to a .dat file.
			ind = tibcrAugment.indexOf('=');
			if (ind < 0)
			{
				lowTibcrAugment = tibcrAugment.toLowerCase();
				// the augments might be of the form
				//	————› <filesystem-path>

				// no formal override supplied,
				//  must default through supplied filesystem-url using default
				//
				if (lowTibcrAugment.endsWith(".dat") == false)
					return anyUrl;
				
				//	Now path properties  . . .
				//	————› [<filesystem-path>]
				//note if not present, default to current directory for this application
				nextInd = tibcrAugment.lastIndexOf('/');
				// A '/' separator is looked for first. A backslash is used only when the path has
				// no '/' at all.
				if (nextInd < 0)
				{
					irc = tibcrAugment.lastIndexOf('\\');
					if (irc < 0)
					{
					// no path literal, just use the current directory
						stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
						stringBuffer.append(tibcrAugment.substring(0, tibcrAugment.length()-".dat".length()));
						stringBuffer.append(":localInstanceDir=");
						stringBuffer.append('.');
					}
					else
					{
						stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
						stringBuffer.append(tibcrAugment.substring(irc+1, tibcrAugment.length()-".dat".length()));
						stringBuffer.append(":localInstanceDir=");
						stringBuffer.append(tibcrAugment.substring(0, irc));
					}
				}
				else
				{
					stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
					stringBuffer.append(tibcrAugment.substring(nextInd+1, tibcrAugment.length()-".dat".length()));
					stringBuffer.append(":localInstanceDir=");
					stringBuffer.append(tibcrAugment.substring(0, nextInd));
				}
			}
			else
			{
				// Now check for any overrides for the file system url
				//
				nextInd = tibcrAugment.lastIndexOf(':', ind);
				// The colon nearest before the first '=' separates the file path from the options.
				// For example, "dir/repo.dat:timeout=5" splits into "dir/repo.dat" and
				// ":timeout=5". If no colon precedes the '=', the input is returned unchanged.
				if (nextInd < 0)
					return anyUrl;

				// overrides keeps its leading ':', so it can be appended straight after
				// localInstanceDir.
				String overrides = tibcrAugment.substring(nextInd);
				tibcrAugment = tibcrAugment.substring(0, nextInd);
				lowTibcrAugment = tibcrAugment.toLowerCase();
				
				if (lowTibcrAugment.endsWith(".dat") == false)
					return anyUrl;

				//	Now path properties
				//	————› [<filesystem-path>]
				//note if not present, default to current directory for this application
				ind = tibcrAugment.lastIndexOf('/');
				if (ind < 0)
				{
					irc = tibcrAugment.lastIndexOf('\\');
					if (irc < 0)
					{
					// no path literal, just use the current directory
						stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
						stringBuffer.append(tibcrAugment.substring(0, tibcrAugment.length()-".dat".length()));
						stringBuffer.append(":localInstanceDir=");
						stringBuffer.append('.');
						stringBuffer.append(overrides);
					}
					else
					{
						stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
						stringBuffer.append(tibcrAugment.substring(irc+1, tibcrAugment.length()-".dat".length()));
						stringBuffer.append(":localInstanceDir=");
						stringBuffer.append(tibcrAugment.substring(0, irc));
						stringBuffer.append(overrides);
					}
				}
				else
				{
					stringBuffer.append(tibcrPrefix);  // new refs ought to start like this
					stringBuffer.append(tibcrAugment.substring(ind+1, tibcrAugment.length()-".dat".length()));
					stringBuffer.append(":localInstanceDir=");
					stringBuffer.append(tibcrAugment.substring(0, ind));
					stringBuffer.append(overrides);
				}
			}
		}
		//
		// Handle the UDDI use case
		else if (lowercasedUrl.startsWith(uddiPrefix))
		{
			// use the url location to define the uddi location; the query part
			// holds the repo name and any additional parameters.
		
			int ixBusinesskey = anyUrl.indexOf('?');
			if (ixBusinesskey < 0)
				return anyUrl;
			
			String urlFrag = "http" + anyUrl.substring(4, ixBusinesskey);  // just discard whatever the protocol was, always use http for this use case
			
			// presume we will only support the old form of standard
			// query parts start with ? and are separated using & .
			//
			String queryPart = anyUrl.substring(ixBusinesskey+1).replace('&', ':');
			
			// The text before the first option is the repository instance name. With no '=', the
			// whole query is the name.
			ind = queryPart.indexOf('=');
			
			// if has tibcr props then add them here, otherwise just refer to the remote repo using default
			if (ind < 0)
			{
				stringBuffer.append(tibcrPrefix);
				stringBuffer.append(queryPart);  // just use everything
				stringBuffer.append(":uddiUrl=");
				stringBuffer.append(urlFrag);
			}
			else
			{
				//	Here we need to construct the props for the string and then
				// collect them at the end.
				ind = queryPart.lastIndexOf(':', ind);
				if (ind < 0)
					return anyUrl;
					
				stringBuffer.append(tibcrPrefix);
				stringBuffer.append(queryPart.substring(0, ind));
				stringBuffer.append(":uddiUrl=");
				stringBuffer.append(urlFrag);
				stringBuffer.append(queryPart.substring(ind));
			}
		}
		//
		// Handle the plain http case
		else if (lowercasedUrl.startsWith(httpPrefix))
		{
				// we can support the general http use case here
			// [http://<host>[:<port>]<url-path>?c1&c2&c3]
			int ixBusinesskey = anyUrl.indexOf('?');
			if (ixBusinesskey < 0)
				return anyUrl;

			String urlFrag = anyUrl.substring(httpPrefix.length(), ixBusinesskey);  // host port path
			String rhsPart = null;
			// presume we will only support the old form of standard
			// query parts start with ? and are separated using & .
			//
			String queryPart = anyUrl.substring(ixBusinesskey+1).replace('&', ':');
			
			ind = queryPart.indexOf('=');
			
			// if has up front with props then add them here, otherwise just refer to the remote repo using default
			if (ind < 0)
			{
				rhsPart = queryPart;
				// Emptied so the final append adds nothing when there are no options.
				queryPart = "";  // no options to append
			}
			else
			{
				ind = queryPart.lastIndexOf(':', ind);
				if (ind < 0)
					return anyUrl;

				rhsPart = queryPart.substring(0, ind);
				queryPart = queryPart.substring(ind);
			}
			
			// The first '/' starts the path. A ':' is searched for only in the host part before
			// it, so colons inside the path are not read as a port.
			ind = urlFrag.indexOf('/');
			
			String host = null;
			String port = null;
			String path = null;
			
			
			if (ind < 0)
			{
				//	when no path we wont pass any
				ind = urlFrag.indexOf(':');
				if (ind < 0)
				{
					host = urlFrag;
				}
				else
				{
					host = urlFrag.substring(0, ind);
					port = urlFrag.substring(ind+1);
				}
			}  
			else  // has a path after host and port
			{
				// path keeps its leading '/'. splitReference appends it directly after host[:port]
				// when rebuilding the URL.
				path = urlFrag.substring(ind);
				urlFrag = urlFrag.substring(0, ind);
				ind = urlFrag.indexOf(':');
				if (ind < 0)
				{
					host = urlFrag;
				}
				else
				{
					host = urlFrag.substring(0, ind);
					port = urlFrag.substring(ind+1);
				}
			}
			
			// now lets emit.. then the query part.
			stringBuffer.append(tibcrPrefix);
			// rhsPart is the repository instance name, which comes first in the reference. The
			// options in queryPart go last.
			stringBuffer.append(rhsPart);
			stringBuffer.append(":transport=");
			stringBuffer.append("http");
			stringBuffer.append(":httpHost=");
			stringBuffer.append(host);
			
			if (port != null)
			{
				// has port include in suffix
				stringBuffer.append(":httpPort=");
				stringBuffer.append(port);
				
			}
			if (path != null)
			{
				// has trailing path include in suffix
				stringBuffer.append(":httpPath=");
				stringBuffer.append(path);
			}
			
			stringBuffer.append(queryPart);  // then the options

		}
		//
		// Handle the plain https case
		else if (lowercasedUrl.startsWith(httpsPrefix))
		{
				// we can support the general https use case here
			// [https://<host>[:<port>]<url-path>?c1&c2&c3]
			int ixBusinesskey = anyUrl.indexOf('?');
			if (ixBusinesskey < 0)
				return anyUrl;

			// Same parsing as the http branch, with the transport recorded as https.
			String urlFrag =  anyUrl.substring(httpsPrefix.length(), ixBusinesskey);
			String rhsPart = null;
			// presume we will only support the old form of standard
			// query parts start with ? and are separated using & .
			//
			String queryPart = anyUrl.substring(ixBusinesskey+1).replace('&', ':');
			
			ind = queryPart.indexOf('=');
			
			// if has up front with props then add them here, otherwise just refer to the remote repo using default
			if (ind < 0)
			{
				rhsPart = queryPart;
				queryPart = "";  // no options to append
			}
			else
			{
				ind = queryPart.lastIndexOf(':', ind);
				if (ind < 0)
					return anyUrl;

				rhsPart = queryPart.substring(0, ind);
				queryPart = queryPart.substring(ind);
			}
			
			ind = urlFrag.indexOf('/');
			
			String host = null;
			String port = null;
			String path = null;
			
			
			if (ind < 0)
			{
				//	when no path we wont pass any
				ind = urlFrag.indexOf(':');
				if (ind < 0)
				{
					host = urlFrag;
				}
				else
				{
					host = urlFrag.substring(0, ind);
					port = urlFrag.substring(ind+1);
				}
			}  
			else  // has a path after host and port
			{
				path = urlFrag.substring(ind);
				urlFrag = urlFrag.substring(0, ind);
				ind = urlFrag.indexOf(':');
				if (ind < 0)
				{
					host = urlFrag;
				}
				else
				{
					host = urlFrag.substring(0, ind);
					port = urlFrag.substring(ind+1);
				}
			}
			
			// now lets emit.. then the query part.
			stringBuffer.append(tibcrPrefix);
			stringBuffer.append(rhsPart);
			stringBuffer.append(":transport=");
			stringBuffer.append("https");
			stringBuffer.append(":httpHost=");
			stringBuffer.append(host);
			
			if (port != null)
			{
				// has port include in suffix
				stringBuffer.append(":httpPort=");
				stringBuffer.append(port);
				
			}
			if (path != null)
			{
				// has trailing path include in suffix
				stringBuffer.append(":httpPath=");
				stringBuffer.append(path);
			}
			
			stringBuffer.append(queryPart);  // then the options

		}
		//
		// Handle the bare bones TCREF case
		else if (lowercasedUrl.startsWith(tibcrPrefix))
		{
			stringBuffer.append(anyUrl);
		}
		//
		// legacy tibcr@ form
		else if (lowercasedUrl.startsWith(legacyTibcrPrefix))
		{
			stringBuffer.append(tibcrPrefix);
			// The legacy "tibcr@" form differs only in its prefix, so the rest is copied as it is.
			stringBuffer.append(anyUrl.substring(legacyTibcrPrefix.length()));
		}
		else
		{
			// just pass back the reference unchanged, presuming it is tcref
			// and defaults will work fine.
			stringBuffer.append(anyUrl);
		}
		
		return(stringBuffer.toString());
	}
	
	/**
	 * 	Convert TCREF values to full Url with special query parts.
	 * <p>
	 * @param remoteRef the tibcr:// reference
	 * @return the url, or remoteRef unchanged if it is not a tibcr:// reference
	 */
	public static String ConvertToURLFromRemoteReference(String remoteRef)
	{
		// The prefix test ignores case, but the substring below assumes the prefix is exactly
		// tibcrPrefix.length() characters long.
		if ((remoteRef == null) || (remoteRef.toLowerCase().startsWith(tibcrPrefix) == false))
			return remoteRef;
	//
	// we use the split function like decode from tokens
	// then we encode back basically .
	//
		String[] tokens = splitReference(remoteRef.substring(tibcrPrefix.length()));
	
	
		String finalResult = null;
		
		// identity comparison: tokens[0] always holds one of the prefix constants
		if (tokens[0] == filePrefix)
		{
			finalResult = filePrefix + tokens[3] + tokens[1] + ".dat";
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				finalResult += tokens[2];
			}
		}
		else if (tokens[0] == localRepoPrefix)
		{
			finalResult = localRepoPrefix + tokens[3] + tokens[1] + ".dat";
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				finalResult += tokens[2];
			}
		}
		else if (tokens[0] == uddiPrefix)
		{
			finalResult = uddiPrefix + tokens[4] + "?" + tokens[1];
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				// This reverses the ':' to '&' mapping used on input. Options begin with ':', so
				// the output reads "?repo&a=1".
				finalResult += tokens[2].replace(':', '&');
			}
		}
		else if (tokens[0] == httpPrefix)
		{
			finalResult = httpPrefix + tokens[5] + "?" + tokens[1];
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				finalResult += tokens[2].replace(':', '&');
			}
		}
		else if (tokens[0] == httpsPrefix)
		{
			finalResult = httpsPrefix + tokens[5] + "?" + tokens[1];
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				finalResult += tokens[2].replace(':', '&');
			}
		}
		else if (tokens[0] == tibcrPrefix)
		{
			finalResult = tibcrPrefix + tokens[1];
			
			if ((tokens[2] == null) || (tokens[2].length() <= 0))  // options part
				;  // good
			else
			{
				finalResult += tokens[2];
			}
		}
		else
		{
			// This is reached for unknownProtocolPrefix. The options slot is ignored here, and
			// tokens[1] alone follows the prefix.
			finalResult = tibcrPrefix + tokens[1];
		}
			
		return finalResult;
	}
	
	/********************************************************
	 * 
	 * @param remoteRef the reference without the tibcr:// prefix
	 * @return array of opaque pieces.  The role identifier, the repo instance name, the repo options
	 * 	(if any), the path name for local repos, the uddi string for uddi, and the host string for http.
	 */
	private static String[] splitReference(String remoteRef)
	{
		String reference		= remoteRef;  // the common part of the reference
		int ind = 0;
		int nextInd = 0;
		String tranSpec = ":transport=";
		String hostSpec = ":httphost=";
		String httpPortSpec = ":httpport=";
		String httpPathSpec = ":httppath=";

		// Slots: 0 is the role prefix constant, 1 the instance name, 2 the options, 3 the local
		// directory, 4 the UDDI location and 5 host[:port][path]. Unused slots stay null.
		String[] resultPieces = new String[6];

		String host = null;
		String port = null;
		String path = null;
		
		// With no '=', the whole reference is just an instance name.
		ind = reference.indexOf('=');
		if (ind < 0)
		{
			resultPieces[1] = reference;
			resultPieces[0] = tibcrPrefix;  // default to bare repo reference format
		}
		else
		{
			// The colon just before the first '=' ends the instance name. The remaining reference
			// starts with ':'.
			nextInd = reference.lastIndexOf(':', ind);
			if (nextInd < 0)
			{
				resultPieces[0] = unknownProtocolPrefix;
				resultPieces[1] = reference;
			}
			else
			{
				resultPieces[1] = reference.substring(0, nextInd);
				reference = reference.substring(nextInd);
				String lowerRef = reference.toLowerCase();
				int idx = 0;
				
				String localDirOption = ":localinstancedir=";  // for just local filesystem, orig
				String uddiOption = ":uddiurl=http://";		// uddi location, always given as http
					
				// A position of 0 means localInstanceDir is the first option. A positive position
				// means other options come before it.
				if ((ind = lowerRef.indexOf(localDirOption)) == 0)
				{  // for the nonUri port
					idx = reference.indexOf('=', ind + localDirOption.length());
					if (idx < 0)
					{
						resultPieces[0] = filePrefix;
						resultPieces[3] = withTrailingSeparator(reference.substring(ind+localDirOption.length()));
					}
					else
					{
						idx = reference.lastIndexOf(':', idx);
						// The colon that ends the directory must lie after the directory's start.
						// Otherwise the reference cannot be split and is reported as unknown.
						if (idx < (ind+localDirOption.length()))
						{
							resultPieces[0] = unknownProtocolPrefix;
							resultPieces[1] = remoteRef;
						}
						else
						{
							resultPieces[0] = localRepoPrefix;
							resultPieces[2] = reference.substring(idx);  // copy the rhs as we are removing path str and it is rest.
							resultPieces[3] = withTrailingSeparator(reference.substring(ind+localDirOption.length(), idx));

						}
					}
				}
				else if (ind > 0)
				{
					// A reference has been seen to mean a local repo.
					idx = reference.indexOf('=', ind + localDirOption.length());
					
					if (idx < 0)
					{
						resultPieces[0] = localRepoPrefix;
						resultPieces[2] = reference.substring(0, ind);
						resultPieces[3] = withTrailingSeparator(reference.substring(ind+localDirOption.length()));
					}
					else
					{
						idx = reference.lastIndexOf(':', idx);
						if (idx < (ind+localDirOption.length()))
						{
							resultPieces[0] = unknownProtocolPrefix;
							resultPieces[1] = remoteRef;
						}
						else
						{
							resultPieces[0] = localRepoPrefix;
							// The directory is cut out, and the options before and after it are
							// joined. Both pieces keep their leading ':'.
							resultPieces[2] = reference.substring(0, ind) + reference.substring(idx);  // copy the rhs reference + path removed
							resultPieces[3] = withTrailingSeparator(reference.substring(ind+localDirOption.length(), idx));
						}
					}
				}
				else if ((ind = lowerRef.indexOf(uddiOption)) >= 0)
				{
					// then we at least have a uri for the repo. 
					idx = reference.indexOf('=', ind + uddiOption.length());
					
					if (idx < 0)
					{
						resultPieces[0] = uddiPrefix;
						resultPieces[2] = reference.substring(0, ind);
						resultPieces[4] = reference.substring(ind+uddiOption.length());
					}
					else
					{
						idx = reference.lastIndexOf(':', idx);
						if (idx < (ind+uddiOption.length()))
						{
							resultPieces[0] = unknownProtocolPrefix;
							resultPieces[1] = remoteRef;
						}
						else
						{
							resultPieces[0] = uddiPrefix;
							resultPieces[2] = reference.substring(0, ind) + reference.substring(idx);  // copy the rhs reference + path removed
							resultPieces[4] = reference.substring(ind+uddiOption.length(), idx);
						}
					}
				}
				else if ((ind = lowerRef.indexOf(":transport=https")) >= 0)
				{
					// then presume we have http://host[:port/path:options
					//	first get the http specified spec.  Make them lower case so we can do substring search then get from orig reference.
					//
					reference = reference.substring(0, ind) + reference.substring(ind + tranSpec.length() + "https".length());  // get rid of https.
					// https is tested before http because ":transport=http" is also a prefix of
					// ":transport=https". These removals delete ":transport=https" from both
					// copies so they stay aligned for index use.
					lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(ind + tranSpec.length() + "https".length());
					
					// default these to null when not present
					host = null;
					port = null;
					path = null;
					
					// presume port will come next, then path, then stuff to end
					if ((ind = lowerRef.indexOf(hostSpec)) >= 0)
					{	// then presume host is trailing stuff 
						// Each value ends at the next ':' or at the end of the string. Removing it
						// keeps the following options, with their leading ':', in reference.
						idx = reference.indexOf(':', ind+hostSpec.length());
						if (idx < 0)
						{
							host = reference.substring(ind+hostSpec.length()); // get everthing else.. 
							// host !=null as we know we have it if here..
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							host = reference.substring(ind+hostSpec.length(), idx);
							// host !=null as we know we have it if here..
							reference = reference.substring(0, ind) + reference.substring(idx);
							// lowerRef is edited in step with reference, so an index found in one
							// stays valid in the other.
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					if ((ind = lowerRef.indexOf(httpPortSpec)) >= 0)
					{
						idx = reference.indexOf(':', ind+httpPortSpec.length());
						if (idx < 0)
						{ 
							port = reference.substring(ind+httpPortSpec.length());
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							port = reference.substring(ind+httpPortSpec.length(), idx);
							reference = reference.substring(0, ind) + reference.substring(idx);
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					if ((ind = lowerRef.indexOf(httpPathSpec)) >= 0)
					{
						idx = reference.indexOf(':', ind+httpPathSpec.length());
						if (idx < 0)
						{
							path = reference.substring(ind+httpPathSpec.length());
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							path = reference.substring(ind+httpPathSpec.length(), idx);
							reference = reference.substring(0, ind) + reference.substring(idx);
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					// The URL is rebuilt as host, then ":port" if non-empty, then the path, which
					// already starts with '/'.
					String url = host;
					if ((port != null) && (port.length() > 0))
						url += (":" + port);
					if ((path != null) && (path.length() > 0))
						url += path;
					
					resultPieces[0] = httpsPrefix;
					// What remains after the transport, host, port and path are removed becomes
					// the options string.
					resultPieces[2] = reference;
					resultPieces[5] = url;
					
				}
				else if ((ind = lowerRef.indexOf(":transport=http")) >= 0)
				{
					// then presume we have http://host[:port/path:options
					//	first get the http specified spec.  Make them lower case so we can do substring search then get from orig reference.
					//
					reference = reference.substring(0, ind) + reference.substring(ind + tranSpec.length() + "http".length());  // get rid of http.
					// Same as the https branch, but the removed length uses "http".
					lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(ind + tranSpec.length() + "http".length());
					
					// default these to null when not present
					host = null;
					port = null;
					path = null;
					
					// presume port will come next, then path, then stuff to end
					if ((ind = lowerRef.indexOf(hostSpec)) >= 0)
					{	// then presume host is trailing stuff 
						idx = reference.indexOf(':', ind+hostSpec.length());
						if (idx < 0)
						{
							host = reference.substring(ind+hostSpec.length()); // get everthing else.. 
							// host !=null as we know we have it if here..
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							host = reference.substring(ind+hostSpec.length(), idx);
							// host !=null as we know we have it if here..
							reference = reference.substring(0, ind) + reference.substring(idx);
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					if ((ind = lowerRef.indexOf(httpPortSpec)) >= 0)
					{
						idx = reference.indexOf(':', ind+httpPortSpec.length());
						if (idx < 0)
						{ 
							port = reference.substring(ind+httpPortSpec.length());
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							port = reference.substring(ind+httpPortSpec.length(), idx);
							reference = reference.substring(0, ind) + reference.substring(idx);
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					if ((ind = lowerRef.indexOf(httpPathSpec)) >= 0)
					{
						idx = reference.indexOf(':', ind+httpPathSpec.length());
						if (idx < 0)
						{
							path = reference.substring(ind+httpPathSpec.length());
							reference = reference.substring(0, ind);
							lowerRef = lowerRef.substring(0,  ind);
						}
						else
						{
							path = reference.substring(ind+httpPathSpec.length(), idx);
							reference = reference.substring(0, ind) + reference.substring(idx);
							lowerRef = lowerRef.substring(0, ind) + lowerRef.substring(idx);
						}
					}
					
					String url = host;
					if ((port != null) && (port.length() > 0))
						url += (":" + port);
					if ((path != null) && (path.length() > 0))
						url += path;
					
					resultPieces[0] = httpPrefix;
					resultPieces[2] = reference;
					resultPieces[5] = url;
					
				}
				else
				{  // then just have  repo instance name the same way as in the library.
					resultPieces[0] = tibcrPrefix;  // default to bare repo reference format.. options not on context
					resultPieces[2] = reference;
				}
				
			}
		}
		
		return resultPieces;
	}
	
	// add a trailing separator if there is none; a backslash when the path only uses backslashes.
	//
	private static String withTrailingSeparator(String path)
	{
		if (path == null)
			return(null);
		
		// '/' wins whenever it appears anywhere in the path. A backslash is chosen only for paths
		// made entirely of backslashes. For example, "C:\\r" becomes "C:\\r\\".
		int mark = path.indexOf('/');
		char sep;
		
		if (mark < 0)
		{
			mark = path.indexOf('\\');
			if (mark < 0)
				sep = '/';	//just use unix
			else
				sep = '\\';
		}
		else
			sep = '/';
		
		// An empty path becomes "/", so "" + name still reads as a root-relative file name.
		if (path.length() == 0)
			return(new String(String.valueOf(sep)));
		
		// mark is reused to hold the last character for comparison.
		mark = path.charAt(path.length()-1);
		if ((mark == '/') || (mark == '\\'))
			return(path);
		
		return(new String(path + sep));
	}
	
	/**
	 * Each non-null value is appended as a ":key=value" option, in the same colon-separated form
	 * used by the references above.
	 */
	private static void appendSessionValues(StringBuffer stringBuffer, SessionValues sessionValues)
	{
		
		if (sessionValues == null)
			return;

		if (sessionValues.userName != null)
		{
			stringBuffer.append(":userName=");
			stringBuffer.append(sessionValues.userName);
		}
			
		if (sessionValues.password != null)
		{
			stringBuffer.append(":password="); 
			stringBuffer.append(sessionValues.password);
		}
		
		switch(sessionValues.intAccessType)
		{
		case 1:
		{
			stringBuffer.append(":typeAccess=");
			stringBuffer.append("CLIENT_USAGE_DONT_CARE"); 
		}
		break;
		case 2:
		{
			stringBuffer.append(":typeAccess=");
			stringBuffer.append("CLIENT_USAGE_READ_ONLY");
		}
		break;
		case 3:
		{
			stringBuffer.append(":typeAccess=");
			stringBuffer.append("CLIENT_USAGE_READ_WRITE");
		}
		break;
		case 5:
		{
			stringBuffer.append(":typeAccess=");
			stringBuffer.append("CLIENT_USAGE_FORCE_INSTANCE_LOCK");
		}
		case 4:
		{
			stringBuffer.append(":typeAccess=");
			stringBuffer.append("CLIENT_USAGE_REACQUIRE_INSTANCE_LOCK");
		}
		break;
		}
		
		if (sessionValues.serverName != null)
		{
			stringBuffer.append(":server=");
			stringBuffer.append(sessionValues.serverName);
		}
		
		if (sessionValues.operationTimeout != null)
		{
			stringBuffer.append(":timpeout=");
			stringBuffer.append(sessionValues.operationTimeout);
		}
		
		if (sessionValues.operationRetry != null)
		{
			stringBuffer.append(":operationRetry=");
			stringBuffer.append(sessionValues.operationRetry);
		}
	}
	
}
