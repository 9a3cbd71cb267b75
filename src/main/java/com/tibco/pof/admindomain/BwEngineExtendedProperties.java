package com.tibco.pof.admindomain;

/**
 * This class holds extended properties for bwengine.
 * 
 * These are properties that would be populated if the engine is of type
 * bwengine.
 * 
 * 
 */
public final class BwEngineExtendedProperties {
	/**
	 * The constructor is private because the class holds only static helpers and is never
	 * instantiated.
	 */
	private BwEngineExtendedProperties() {
		// do nothing
	}

	/**
	 * Check if the engine that the passed in binding uses is of type bwengine.
	 * 
	 * @param binding
	 *            Binding to check.
	 * @return true if binding engine is bwengine. false if not
	 */
	public static boolean isBwEngine(ServiceContainerBinding binding) {
		// Only a ContainerConfiguration carries container software to check, so any other
		// OSProcess, including null, counts as not bwengine.
		if (binding.getOSProcess() instanceof ContainerConfiguration) {
			return ((ContainerConfiguration) binding.getOSProcess())
					.getContainerSoftware().getName().equals(
							ContainerSoftware.BWENGINE);
		}
		return false;
	}

	/**
	 * Retrieve the number of seconds that the engine should wait for jobs to
	 * complete before forcing them to stop when the stop binding action is
	 * performed.
	 * 
	 * @param binding
	 *            service container binding
	 * @return number of seconds that the engine waits for jobs, or 0 if the
	 *         property is missing or not a number
	 */
	public static int getKillJobsTimeoutOnStopCommand(
			ServiceContainerBinding binding) {
		// The value is stored as a string property, so it is parsed on every read.
		String killJobsTimeoutOnStopCommand = binding
				.getProperty("KILL_JOBS_TIMEOUT_ON_STOP_COMMAND");
		try {
			// A missing property gives null, and Integer.valueOf(null) throws
			// NumberFormatException, so both missing and non-numeric values give 0. The Integer is
			// auto-unboxed to int.
			return Integer.valueOf(killJobsTimeoutOnStopCommand);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Set the number of seconds that the engine should wait for jobs to
	 * complete before forcing to stop when the stop binding action is
	 * performed.
	 * 
	 * @param binding
	 *            service container binding
	 * @param i
	 *            number of seconds that the engine waits for jobs
	 */
	public static void setKillJobsTimeoutOnStopCommand(
			ServiceContainerBinding binding, int i) {
		// The int is stored in decimal form so the getter can parse it back; for example 30 is
		// stored as "30" and read back as 30.
		binding.setProperty(
				"KILL_JOBS_TIMEOUT_ON_STOP_COMMAND",
				String.valueOf(i));
	}

	/**
	 * Retrieve the number of seconds that the engine should wait for jobs to
	 * complete before forcing them to stop when the stop binding action is
	 * performed.
	 * 
	 * @param binding
	 *            service container binding runtime configuration
	 * @return number of seconds that the engine waits for jobs, or 0 if the
	 *         property is missing or not a number
	 */
	public static int getKillJobsTimeoutOnStopCommand(
			ServiceContainerBindingRuntimeConfiguration binding) {
		// This is the same property key and parsing as the binding overload, applied to the
		// runtime configuration.
		String killJobsTimeoutOnStopCommand = binding
				.getProperty("KILL_JOBS_TIMEOUT_ON_STOP_COMMAND");
		try {
			return Integer.valueOf(killJobsTimeoutOnStopCommand);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Set the number of seconds that the engine should wait for jobs to
	 * complete before forcing to stop when the stop binding action is
	 * performed.
	 * 
	 * @param binding
	 *            service container binding runtime configuration
	 * @param i
	 *            number of seconds that the engine waits for jobs
	 */
	public static void setKillJobsTimeoutOnStopCommand(
			ServiceContainerBindingRuntimeConfiguration binding, int i) {
		binding
				.setProperty(
						"KILL_JOBS_TIMEOUT_ON_STOP_COMMAND",
						String.valueOf(i));
	}

	/**
	 * Get whether the engine should wait for a checkpoint before it stops when
	 * the Stop Binding action is performed.
	 * 
	 * @param binding
	 *            service container binding
	 * @return whether wait
	 */
	public static boolean getWaitForCheckpointOnStopCommand(
			ServiceContainerBinding binding) {
		// Boolean.valueOf returns true only for "true" in any letter case, so a missing or
		// unrecognised value means do not wait.
		return Boolean
				.valueOf(binding
						.getProperty("WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND"));
	}

	/**
	 * Set whether the engine should wait for a checkpoint before it stops when
	 * the Stop Binding action is performed.
	 * 
	 * @param binding
	 *            service container binding
	 * @param b
	 *            whether to wait
	 */
	public static void setWaitForCheckpointOnStopCommand(
			ServiceContainerBinding binding, boolean b) {
		binding.setProperty(
				"WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND",
				String.valueOf(b));
	}

	/**
	 * Get whether the engine should wait for a checkpoint before it stops when
	 * the Stop Binding action is performed.
	 * 
	 * @param binding
	 *            service container binding runtime configuration
	 * @return whether wait
	 */
	public static boolean getWaitForCheckpointOnStopCommand(
			ServiceContainerBindingRuntimeConfiguration binding) {
		// As in the binding overload, a null or any non-"true" string reads as false.
		return Boolean
				.valueOf(binding
						.getProperty("WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND"));
	}

	/**
	 * Set whether the engine should wait for a checkpoint before it stops when
	 * the Stop Binding action is performed.
	 * 
	 * @param binding
	 *            service container binding runtime configuration
	 * @param b
	 *            whether to wait
	 */
	public static void setWaitForCheckpointOnStopCommand(
			ServiceContainerBindingRuntimeConfiguration binding, boolean b) {
		binding
				.setProperty(
						"WAIT_FOR_CHECKPOINT_ON_STOP_COMMAND",
						String.valueOf(b));
	}
}
