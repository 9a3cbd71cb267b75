package com.tibco.pof.admindomain;

import com.tibco.pof.admindomain.impl.ServiceConfigurationImpl;

/** Service configuration of a repository service.
 *
 */
public class RepoService extends ServiceConfigurationImpl
{
	
}
