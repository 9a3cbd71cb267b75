/*
 * Command-line tool that upgrades two domains in order: the administration domain's install_5_2
 * first, then the authorization domain's. main builds the instance and runs doMigration; if any
 * Exception or Error escapes, it prints a stack trace and exits with status -1. doMigration first
 * calls validate, turning an IllegalArgumentException into usage output plus
 * OperationFailedException, and an IOException into OperationFailedException with the cause
 * attached. A failed install prints which domain was not upgraded and rethrows, so the
 * authorization step does not run after an administration failure.
 */
package com.tibco.pof.util;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.authorization.AuthorizationDomain;

import java.io.IOException;

public class MigrateDomain5_2
{
	final static boolean doTest = false;

	public static void main(String args[]) throws Exception
	{
		MigrateDomain5_2 impl = new MigrateDomain5_2(args);
		try
		{
			impl.doMigration();
		}
		catch (Exception e)
		{
			System.out.println("Error:  Migration failed\n");
			System.out.flush();
			e.printStackTrace();
			System.exit(-1);
		}
		catch (Error err)
		{
			// Errors are caught apart from exceptions and reported as a classpath problem.
			System.out
					.println("Error: Migration failed due to problems with classpath\n");
			err.printStackTrace();
			System.exit(-1);
		}
	}

	public MigrateDomain5_2(String[] args)
	{
		if (!checkArguments(args))
		{
			System.exit(0);
		}
	}

	private boolean checkArguments(String[] args)
	{
		return true;
	}

	void doMigration() throws Exception
	{
		try
		{
			validate();
		}
		catch (IllegalArgumentException ex)
		{
			System.out.println(ex.getMessage());
			printUsage();
			throw new OperationFailedException(ex.getMessage());
		}
		catch (IOException ex)
		{
			throw new OperationFailedException(ex.getMessage(), null, ex);
		}
		try
		{
			AdministrationDomain.install_5_2();
		}
		catch (Exception e)
		{
			System.out
					.println("Error: Administration Domain is NOT upgraded successfully");
			throw e;
		}
		System.out.println("Administration Domain is upgraded successfully");

		try
		{
			AuthorizationDomain.install_5_2();
		}
		catch (Exception e)
		{
			System.out
					.println("Error: Authorization Domain is NOT upgraded successfully");
			throw e;
		}
		System.out.println("Authorization Domain is upgraded successfully");
	}

	void validate() throws IllegalArgumentException, IOException,
			OperationFailedException
	{
	}

	private static void printUsage()
	{
		System.out.println("Usage:");
		System.out.println("");
	}
}
