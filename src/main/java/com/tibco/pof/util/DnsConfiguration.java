package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

import java.net.InetAddress;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/*
 * Determines the local host, DNS name and IP address, and the domain used
 * when setting the domain attribute of cookies.
 */
public class DnsConfiguration {
	
	/**
	 * Cached lookups are static and shared by every instance. initialized is set only after all
	 * three succeed, so a failed lookup leaves the fields null and the next constructor tries
	 * again.
	 */
	private static final String LOG_CATEGORY = "DnsConfiguration";
	String domainName = null;
	boolean isHostNameValidForCookie = true;
	
	static String hostName = null;
	static String dnsName = null;
	static String ipAddress = null;
	
	static boolean initialized = false;
	
	public DnsConfiguration()
	{
		try
		{
			if (initialized == false)
			{
				InetAddress localHost = InetAddress.getLocalHost();
				hostName  = localHost.getHostName();
	
			    InetAddress localhost = InetAddress.getByName(localHost.getHostAddress());
			    dnsName = localhost.getHostName();
			    ipAddress = localhost.getHostAddress();
			    initialized = true;
			}
		} catch (Exception e){
			Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
		}
	}
   
	
	public String getHostName()
	{
	    return hostName;
	}
	
	public String getDomainName(HttpServletRequest request)
	{
		// The derived domain is cached per instance, so the first request's host header decides
		// for later calls. A missing header returns "" without caching, so the header is read
		// again next time.
		if (domainName == null)
		{
			String hostName = request.getHeader("host");
			if (hostName == null)
			{
				isHostNameValidForCookie = false;
				return "";
			}
			
			int ipIndex = (ipAddress == null) ? -1 : hostName.indexOf(ipAddress);
			int portIndex = hostName.indexOf(":");
					
			// will not set domain name for cookie if hostname (ie. access URL) is specified using ipAddress
			if (ipIndex == -1)
			{
				int dotIndex = hostName.indexOf('.');
	            if (portIndex == -1)
	            {
		            domainName = hostName.substring(dotIndex+1);
	            }
	            else
	            {
		            domainName = hostName.substring(dotIndex+1, portIndex);
	            }
			}
			else
			{
				isHostNameValidForCookie = false;
				domainName = "";
			}
		}
		return domainName;
	}
	
	public String getDnsName()
	{
		return dnsName;
	}
	
	/**
	 * True only when the derived domain still contains a dot, e.g. "example.com" but not
	 * "localhost" or "".
	 */
	public boolean isDomainNameValidForCookie(HttpServletRequest request)
	{
		if (getDomainName(request).indexOf('.') != -1)
			return true;
		return false;
	}
	
	/*
	 * return false if the host header was missing or contained the local IP address
	 */
	public boolean isHostNameValidForCookie()
	{	
		return isHostNameValidForCookie;	
	}

	public String setCookieDomain(String hostname, Cookie cookie, HttpServletRequest request)
	{
		// This call must come first. It runs getDomainName, which sets the
		// isHostNameValidForCookie flag tested below.
		if (isDomainNameValidForCookie(request) == false)
		{
			return "cookie: WARNING domain name not set for cookie - must have at least one interior '.' in domain name.";
		}
		
		
		// if request to http://hostName.domainName
		//     set-cookie should only have domain = ".domainName"
		// else if request to http://domainName
		//     set-cookie domain = ==> HTTP host
		if (isHostNameValidForCookie() == false)
		{
			return "cookie: WARNING domain name not set for cookie - hostname has '.' in the name (perhaps allocated by dhcp server)";
		}
		
		
		String httpHostName = request.getHeader("host");
		String domainName = getDomainName(request);
		if (httpHostName.indexOf('.') == -1 || domainName.length() == 0)
		{
			return "cookie: WARNING host name specified in url does not have a domain name specified so domain is not being set for the cookie";		
		}
		
		if (isIPAddress(httpHostName))
		{
			return "cookie: WARNING IP address was specified in url so domain is not being set for the cookie";
		}
		 
		// A non-empty hostname that is a suffix of the derived domain is used as is; otherwise the
		// domain gets a leading dot. Success returns null; every other path returns a warning
		// text.
		if (hostname == null || hostname.equals("") || !domainName.endsWith(hostname) )
			cookie.setDomain('.' +domainName);
		else
			cookie.setDomain(hostname);
		return null;
		    
	}
	
	public static boolean isIPAddress(String host)
	{
		if (host == null)
			return false;
	
		int index = host.indexOf(':');
		
		if (index != -1 && index!=host.length()-1)
		{
			/*If only the last character of the input string is the
			 * colon character, then it is assumed to be the colon as
			 *  separator between host/IP-address and the port number.*/
			String portStr = host.substring(index+1);
	
			try
			{
				new Integer(portStr).intValue();
			}
			catch (NumberFormatException ex)
			{
				// this is not considered to be an ip address
				return false;
			}
		}
    
    	
		if (index != -1)
			host = host.substring(0,index);
	
		int curOctet = 0;
		
		while (curOctet < 4)
		{
			int curPeriodIndex = host.indexOf('.');
	
			/*
			 * The last octet must not be followed by another '.';
			 * it extends to the end of the remaining string.
			 */
			if (curOctet == 3) {
				// The fourth octet must run to the end of the string; a further dot rejects the
				// host.
				if (curPeriodIndex != -1) {
					return false;
				}
				curPeriodIndex = host.length();
			}
	
			if (curPeriodIndex == -1)
				return false;
			
			try
			{
				int octetValue = new Integer(host.substring(0,curPeriodIndex)).intValue();
				if (octetValue < 0 || octetValue > 255)
					return false;
				
				if (curOctet != 3) {
					host = host.substring(curPeriodIndex+1);
					++curOctet;
				}
				else
					return true;
			}
			catch (NumberFormatException ex)
			{
				// not an ip address
				return false;
			}
		
		} // end while
			
		return false;
	}
}
