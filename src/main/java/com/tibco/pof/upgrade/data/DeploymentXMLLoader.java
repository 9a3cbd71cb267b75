/*
 * Parses a deployment migration XML document with SAX into an Application that holds top-level
 * components and monitors. load resets the result lists, registers this object as the content and
 * error handler, and parses the input as UTF-8 text. startElement creates a data object for each
 * recognized element name and pushes it on a stack. Text inside other elements is collected and
 * handed by endElement to a reader method chosen by the type of the object on top of the stack.
 * When a recognized element closes, it is popped and attached to its parent, or at top level added
 * to the components or monitors list; all parse state lives in instance fields, so one instance
 * handles one document at a time.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.Repo2XMLEscape;
import com.tibco.pof.log.Logger;
import com.tibco.repo.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements a hand-coded SAX parser for use with deployment migration files.
 */
// Implements ContentHandler, DTDHandler, EntityResolver, ErrorHandler
public class DeploymentXMLLoader extends DefaultHandler
{
	/**
	 * Returns an Application built from the root's name and description plus the collected lists;
	 * any parse failure is rethrown as OperationFailedException, wrapping the SAX exception's
	 * embedded cause when it has one.
	 */
	public Application load(InputStream inStream) throws OperationFailedException
	{
		if (Logger.getLogger().isRoleActive("trace"))
		{
			try
			{
				// Only in trace mode and only for a byte array stream, the content is read,
				// printed as UTF-8 and replaced by a fresh stream over the same bytes, so parsing
				// still starts at the beginning; errors in this step are ignored.
				if (inStream instanceof ByteArrayInputStream)
				{
					byte[] bytes = new byte[inStream.available()];
					inStream.read(bytes);

					String str = new String(bytes, "UTF-8");
					System.out.println(str);

					inStream = new ByteArrayInputStream(bytes);
				}
			}
			catch (Exception e)
			{
			}
		}

		// New lists on each call keep results from a previous load out of the new Application.
		components = new ArrayList();
		monitors = new ArrayList();

		XMLReader reader = Utilities.getXMLReader();
		reader.setContentHandler(this);
		reader.setErrorHandler(this);

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new InputStreamReader(
					new BufferedInputStream(inStream), "UTF-8"));

			reader.parse(new InputSource(br));
		}
		catch (SAXException se)
		{
			Exception exc = se.getException();

			if (exc != null)
				throw new OperationFailedException(se.getMessage(), null, exc);
			else
				throw new OperationFailedException("Parsing error ", null, se);
		}
		catch (Throwable t)
		{
			throw new OperationFailedException(
					"Encounter exception during parsing", null, t);
		}
		finally
		{
			try
			{
				// Closing the reader also closes the wrapped input stream; a failure to close is
				// ignored.
				if (br != null)
				{
					br.close();
					br = null;
				}
			}
			catch (IOException e)
			{
			}
		}
		Application application = new Application(applicationDescription, applicationName);
		application.setmComponents(components);
		application.setmMonitors(monitors);
		System.out.println("\nCompleted loading XML");
		return application;
	}

	/**
	 * Implements ContentHandler
	 */
	public void startDocument() throws SAXException
	{
		// Parse state is reset for each document; depth counts only elements that were pushed on
		// the stack.
		elementStack = new Stack();
		depth = 0;
		textBuffer = new StringBuffer();
		collectingText = false;
	}

	/**
	 * Implements ContentHandler
	 */
	public void endDocument() throws SAXException
	{
		// Every push raises depth and every matching pop lowers it, so a nonzero depth here means
		// that start and end bookkeeping did not match.
		if (depth != 0)
			throw new SAXException("We expected an element at "
					+ String.valueOf(locator.getLineNumber()) + ", depth = "
					+ depth);
	}

	/**
	 * Implements ContentHandler
	 */
	public void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}

	/**
	 * Implements ContentHandler
	 */
	public void startElement(String namespace, String localName,
			String qualifiedName, Attributes attributes) throws SAXException
	{
		Object element = null;

		// Each start tag discards earlier text and starts collecting, so only the text after the
		// most recent start tag reaches endElement.
		textBuffer = new StringBuffer();
		collectingText = true;

		try
		{
			String name = localName;
			if (qualifiedName != null && qualifiedName.length() > 0) 
			{
				// Strips any namespace prefix, e.g. "ns:component" becomes "component"; without a
				// colon indexOf returns -1 and the whole name is kept.
				name = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
			}

			name = Repo2XMLEscape.tokenNameEscapeReverse(name);

			// The root must be deploymentMigration; unrecognized elements never raise depth, so
			// this check applies to every element until the root has been pushed.
			if (0 == depth && !"deploymentMigration".equals(name))
				throw new SAXException(
						"We expected deploymentMigration as first element at "
								+ String.valueOf(locator.getLineNumber()));

			int index = -1;
			String nameAttr = null;
			
			nameAttr		= attributes.getValue("name");
			element			= null;
			// machine stays null here; monitor and binding machines are set later from the text of
			// a machine child element.
			String	machine	= null;
			index			= indexOfElementName(name);
			
			switch (index)
			{
				case MONITOR_CPU:
					element = new CPUMonitor(nameAttr, machine );
					break;
				case MONITOR_PROCESS:
					element = new ProcessMonitor(nameAttr, machine );
					break;
				case MONITOR_DISK:
					element = new DiskMonitor(nameAttr, machine);
					break;
				case BINDING_COMPONENT:
					element = new Component(nameAttr);
					break;
				case BINDING_BW:
					element = new BWBinding(nameAttr);
					break;
				case BINDING_ADAPTER:
					element = new AdapterBinding(nameAttr);
					break;
				// Grouping elements are pushed as their name string: they are never attached, and
				// endElement uses the name to choose the adapter option list for their children.
				case ACTIONS:
				case CUSTOM_VALUES:
				case ADAPTER_OPTION_VALUES:
					element = new String(name);
					break;
				case EVENT_FAILURE:
					element = new FailureEvent(nameAttr, machine);
					break;
				case EVENT_LOG:
					element = new LogEvent(nameAttr, machine);
					break;
				case EVENT_SUSPEND:
					element = new SuspendProcessEvent(nameAttr);
					break;
				case ACTION_ALERT:
					element = new AlertAction(nameAttr);
					break;
				case ACTION_CUSTOM:
					element = new CustomAction(nameAttr);
					break;
				case ACTION_EMAIL:
					element = new EmailAction(nameAttr);
					break;
				case ACTION_RESTART:
					element = new RestartAction(nameAttr, machine);
					break;
				case OPTION_ADAPTER:
					element = new AdapterOption(nameAttr);
					break;
				case BW_PROCESS:
					element = new BWProcess(nameAttr);
					break;
				case DEPLOYMENT_MIGRATION:
					// The root is also pushed as a string; its name and description attributes
					// become the Application's name and description.
					element = new String(name);
					applicationName = attributes.getValue("name");
					applicationDescription = attributes.getValue("description");
					break;

				default:
					// Unknown names push nothing; they are treated as field elements whose text
					// endElement hands to the current object.
					element = null;
			}

			if (null == element)
				return;

			elementStack.push(element);
			depth++;

			// Trace output indents each started element by one space per level below the root.
			for (int i = 1; i < depth; i++)
				System.out.print(' ');

			System.out.println("Starting " + name);
		}
		catch (SAXException se)
		{
			throw new SAXException(se);
		}
		catch (Exception exc)
		{
			throw new SAXException("Unexpected runtime exception at line "
					+ String.valueOf(locator.getLineNumber()), exc);
		}
	}

	/**
	 * Implements ContentHandler
	 */
	public void endElement(String namespace, String localName,
			String qualifiedName) throws SAXException
	{
		Object element = null;

		// Recognized end tags are looked up by the raw qualified name, unlike startElement, which
		// strips a prefix and reverses token escaping first.
		if (indexOfElementName(qualifiedName) >= 0)
		{
			for (int i = 1; i < depth; i++)
				System.out.print(' ');

			System.out.println("End of   " + qualifiedName);

			// The catch below also catches the SAXExceptions thrown in this block and rewraps them
			// with the current line number.
			try
			{
				element = elementStack.pop();

				// Grouping and root strings only need depth undone, because nothing is attached to
				// or from them.
				if (element instanceof String)
				{
					depth--;
					return;
				}

				Object parentElement = null;

				// At depth 2 the element sits directly under the root string, so parentElement
				// stays null and the element is treated as top level; deeper elements take the
				// object below them as parent.
				if (depth > 2)
					parentElement = elementStack.peek();

				String adapterOptionType = null;
				// Top-level elements go to the result lists; any other type at that level fails
				// the parse.
				if (null == parentElement)
				{
					if (element instanceof Component)
						components.add(element);
					else if (element instanceof Monitor)
						monitors.add(element);
					else
						throw new SAXException("Top level elements must be components or monitors");
				}

				// Here begins the process of tying together the parent & child.
				if (parentElement instanceof String)
				{
					// Under a grouping string the real parent lies one level lower: the string is
					// popped to peek beneath it and then pushed back, and its name is kept as the
					// option type. For example, an adapterOption inside customValues inside an
					// adapterbinding is added to that binding as a custom value.
					adapterOptionType = (String) parentElement;
					Object parent = elementStack.pop();
					parentElement = elementStack.peek();
					elementStack.push(parent);
				}

				if (parentElement instanceof Monitor)
				{
					if (!(element instanceof MonitorAction))
						throw new SAXException(
								"Only Monitor Actions can be added to a monitor; not "
										+ element.getClass().getName());

					((Monitor) parentElement).addAction((MonitorAction) element);
				}
				else if (parentElement instanceof MachineBinding)
				{
					MachineBinding binding = (MachineBinding) parentElement;

					if (element instanceof ComponentEvent)
					{
						binding.addEvent((ComponentEvent) element);
					}
					else if (element instanceof AdapterOption)
					{
						// The grouping name decides which binding list receives the option; an
						// option outside customValues or adapterOptionValues fails the parse.
						if (null == adapterOptionType)
						{
							throw new SAXException("Unidentified type of adapter option");
						}
						else if (adapterOptionType.equals("customValues"))
						{
							binding.addCustomValue((AdapterOption) element);
						}
						else if (adapterOptionType.equals("adapterOptionValues"))
						{
							binding.addAdapterOption((AdapterOption) element);
						}
						else
						{
							throw new SAXException("Unrecognized type of adapter option");
						}
					}
					else if (parentElement instanceof BWBinding && element instanceof BWProcess)
					{
						((BWBinding) parentElement).addProcess((BWProcess) element);
					}
					else
					{
						// A BW process is accepted only under a BW binding; any other child type
						// of a binding fails the parse.
						throw new SAXException("Illegal type added to machine binding:  " + element.getClass().getName());
					}
				}
				else if (parentElement instanceof ComponentEvent)
				{
					if (element instanceof MonitorAction)
						((ComponentEvent) parentElement).addAction((MonitorAction) element);
					else
						throw new SAXException(
								"Illegal type added to component event:  " + element.getClass().getName());
				}
				else if (parentElement instanceof Component)
				{
					if (!(element instanceof MachineBinding))
						throw new SAXException(
								"Illegal type added to component:  " + element.getClass().getName());

					((Component) parentElement).addBinding((MachineBinding) element);
				}
				else if (null != parentElement)
					throw new SAXException(
							"Unexpected parent type:" + parentElement.getClass().getName());

				depth--;
				collectingText = false;
			}
			catch (Exception exc)
			{
				throw new SAXException("Unexpected runtime exception at line " + String.valueOf(locator.getLineNumber()), exc);
			}
		}
		else
		{
			// Unrecognized end tags are field elements: the collected text and tag name go to the
			// reader for the object on top of the stack. For example, <url>x</url> inside a
			// component sets that component's url to x, while text under the root or a grouping
			// string matches no reader and is dropped.
			String text = textBuffer.toString();				

			collectingText = false;

			dispatchElementText(text, elementStack.peek(), qualifiedName);
		}
	}

	/**
	 * Collects the text of the current element. The parser may call this
	 * method more than once for the same element.
	 */
	public void characters(char[] characters, int start, int length)
			throws SAXException
	{
		// Text that follows an end tag is ignored, because endElement clears the flag until the
		// next start tag.
		if (collectingText && length > 0)
			textBuffer.append(characters, start, length);
	}

	private void dispatchElementText(String text, Object parentElement, String qualifiedName)
	{
		// The first matching instanceof branch handles the text; a type with no branch, such as a
		// grouping string, drops it.
		if (parentElement instanceof CPUMonitor)
			readCpuMonitorText(text, parentElement, qualifiedName);
		else if (parentElement instanceof ProcessMonitor)
			readProcessMonitorText(text, parentElement, qualifiedName);
		else if (parentElement instanceof DiskMonitor)
			readDiskMonitorText(text, parentElement, qualifiedName);
		else if (parentElement instanceof Component)
			readComponentText(text, parentElement, qualifiedName);
		else if (parentElement instanceof BWBinding)
			readBwBindingText(text, parentElement, qualifiedName);
		else if (parentElement instanceof AdapterBinding)
			readAdapterBindingText(text, parentElement, qualifiedName);
		else if (parentElement instanceof AlertAction)
			readAlertActionText(text, parentElement, qualifiedName);
		else if (parentElement instanceof RestartAction)
			readRestartActionText(text, parentElement, qualifiedName);
		else if (parentElement instanceof CustomAction)
			readCustomActionText(text, parentElement, qualifiedName);
		else if (parentElement instanceof EmailAction)
			readEmailActionText(text, parentElement, qualifiedName);
		else if (parentElement instanceof FailureEvent)
			readFailureEventText(text, parentElement, qualifiedName);
		else if (parentElement instanceof SuspendProcessEvent)
			readSuspendProcessEventText(text, parentElement, qualifiedName);
		else if (parentElement instanceof LogEvent)
			readLogEventText(text, parentElement, qualifiedName);
		else if (parentElement instanceof AdapterOption)
			readAdapterOptionText(text, parentElement, qualifiedName);
		else if (parentElement instanceof BWProcess)
			readBwProcessText(text, parentElement, qualifiedName);
	}

	// [CpuMonitor, DiskMonitor, ProcessMonitor]
	private void readMonitorAttributes(Monitor monitor, Attributes attributes)
	{
		
		String name		= attributes.getValue("name");
		String machine	= attributes.getValue("machine");
		String triggerV = attributes.getValue("triggerVal");
		String operator	= attributes.getValue("operator");
		String desc		= attributes.getValue("description");

		monitor.name = name;
		monitor.machine = machine;
		if (null != triggerV)
			monitor.setCondition(Integer.parseInt(triggerV), operator);
		else
			monitor.setOperator(operator);

		monitor.setDescription(desc);
	}

	private void readCpuMonitorText(String value, Object element, String name)
	{		
		if (true == setMonitorField(value, (CPUMonitor) element, name))
			return;

		// Only fields not shared by all monitors reach this point; empty processor text gives 0.
		if (name.equals("processor"))
			((CPUMonitor) element).setProcessor(parseIntOrDefault(value, 0));
	}

	private void readProcessMonitorText(String value, Object element, String name)
	{
		if (true == setMonitorField(value, (ProcessMonitor) element, name))
			return;
	}

	private void readDiskMonitorText(String value, Object element, String name)
	{
		if (true == setMonitorField(value, (DiskMonitor) element, name))
			return;
		if (name.equals("logicalDisk"))
			((DiskMonitor) element).setLogicalDisk(value);
	}

	/**
	 * Applies fields shared by all monitors and returns true so the caller skips its own checks;
	 * an empty triggerVal keeps the current value.
	 */
	private boolean setMonitorField(String value, Monitor monitor, String name)
	{
		if (name.equals("machine"))
			monitor.machine = value;
		else if (name.equals("triggerVal"))
			monitor.setTriggerVal(parseIntOrDefault(value, monitor.getTriggerVal()));
		else if (name.equals("operator"))
			monitor.setOperator(value);
		else if (name.equals("description"))
			monitor.setDescription(value);
		else
			return false;

		return true;
	}

	private void readComponentText(String value, Object element, String name)
	{
		if (name.equals("description"))
			((Component) element).setDescription(value);
		if (name.equals("url"))
			((Component) element).setUrl(value);
		if (name.equals("urlPath"))
			((Component) element).setUrlPath(value);
		if (name.equals("version"))
			((Component) element).setVersion(value);
		if (name.equals("type"))
			((Component) element).setType(value);
		// isJava is true only for "true" in any letter case; other text or a missing value gives
		// false.
		if (name.equals("isJava"))
			((Component) element).setJava(parseBooleanOrFalse(value));
	}

	private void readBwBindingText(String value, Object element, String name)
	{
		BWBinding binding = (BWBinding) element;
		if (true == setMachineBindingField(value, binding, name))
			return;

		if (name.equals("machine"))
			binding.machine = value;
		else if (name.equals("activationDelay"))
			binding.setActivationDelay(parseIntOrDefault(value, 0));
		else if (name.equals("activationInterval"))
			binding.setActivationInterval(parseIntOrDefault(value, 0));
		else if (name.equals("copyConfFromMaster"))
			binding.setCopyConfFromMaster(parseBooleanOrFalse(value));
		else if (name.equals("faultTolerant"))
			binding.setFaultTolerant(parseBooleanOrFalse(value));
		else if (name.equals("ftHBInterval"))
			binding.setFtHBInterval(parseIntOrDefault(value, 0));
		else if (name.equals("ftWeight"))
			binding.setFtWeight(value);
		else if (name.equals("isMaster"))
			binding.setMaster(parseBooleanOrFalse(value));
		else if (name.equals("logJDBCConnection"))
			binding.setLogJDBCConnection(value);
		else if (name.equals("masterFTName"))
			binding.setMasterFTName(value);
		else if (name.equals("maxLogFileCnt"))
			binding.setMaxLogFileCnt(parseIntOrDefault(value, 0));
		else if (name.equals("maxLogFileSize"))
			binding.setMaxLogFileSize(parseIntOrDefault(value, 0));
		else if (name.equals("memberWeight"))
			binding.setMemberWeight(parseIntOrDefault(value, 0));
		else if (name.equals("threadCount"))
			binding.setThreadCount(parseIntOrDefault(value, 0));
		else if (name.equals("verboseTraceOnStartup"))
			binding.setVerboseTraceOnStartup(parseBooleanOrFalse(value));
	}

	/**
	 * Applies fields shared by BW and adapter bindings and reports whether name was one of them;
	 * numeric fields become 0 on empty text.
	 */
	private boolean setMachineBindingField(String value, MachineBinding lMachineBinding, String name)
	{
		if (name.equals("description"))
			lMachineBinding.setDescription(value);
		else if (name.equals("machine"))
			lMachineBinding.machine = value;
		else if (name.equals("NTService"))
			lMachineBinding.setNTService(parseBooleanOrFalse(value));
		else if (name.equals("startOnReboot"))
			lMachineBinding.setStartOnReboot(parseBooleanOrFalse(value));
		else if (name.equals("user"))
			lMachineBinding.setUser(value);
		else if (name.equals("startupType"))
			lMachineBinding.setStartupType(value);
		else if (name.equals("password"))
			lMachineBinding.setPassword(value);
		else if (name.equals("resetFailCnt"))
			lMachineBinding.setResetFailCnt(parseIntOrDefault(value, 0));
		else if (name.equals("resetFailInt"))
			lMachineBinding.setResetFailInt(parseIntOrDefault(value, 0));
		else if (name.equals("resetFailType"))
			lMachineBinding.setResetFailType(value);
		else if (name.equals("extraClassPath"))
			lMachineBinding.setExtraClassPath(value);
		else if (name.equals("initialJVMSize"))
			lMachineBinding.setInitialJVMSize(value);
		else if (name.equals("maxJVMSize"))
			lMachineBinding.setMaxJVMSize(value);
		else if (name.equals("threadStackSize"))
			lMachineBinding.setThreadStackSize(value);
		
		else 
			return false;
		return true;
	}

	private void readAdapterBindingText(String value, Object element, String name)
	{
		AdapterBinding binding = (AdapterBinding) element;
		if (true == setMachineBindingField(value, binding, name))
			return;

		if (name.equals("machine"))
			binding.machine = value;
		else if (name.equals("adapterType"))
			binding.setAdapterType(value);
		else if (name.equals("appArgs"))
			binding.setAppArgs(value);
		else if (name.equals("isJava"))
			binding.setJava("true".equalsIgnoreCase(value));
	}

	private void readAlertActionText(String value, Object element, String name)
	{
		if (true == setMonitorActionField(value, (MonitorAction) element, name))
			return;

		if (name.equals("level"))
			((AlertAction) element).level = value;
		else if (name.equals("message"))
			((AlertAction) element).message = value;
	}

	private void readRestartActionText(String value, Object element, String name)
	{
		if (true == setMonitorActionField(value, (MonitorAction) element, name))
			return;
	}

	private void readCustomActionText(String value, Object element, String name)
	{
		if (true == setMonitorActionField(value, (MonitorAction) element, name))
			return;

		if (name.equals("arguments"))
			((CustomAction) element).arguments = value;
		else if (name.equals("command"))
			((CustomAction) element).command = value;
	}

	private void readEmailActionText(String value, Object element, String name)
	{
		if (true == setMonitorActionField(value, (MonitorAction) element, name))
			return;

		if (name.equals("cc"))
			((EmailAction) element).cc = value;
		else if (name.equals("message"))
			((EmailAction) element).message = value;
		else if (name.equals("sMTPServer"))
			((EmailAction) element).sMTPServer = value;
		else if (name.equals("subject"))
			((EmailAction) element).subject = value;
		else if (name.equals("to"))
			((EmailAction) element).to = value;
	}

	/**
	 * Shared by every action reader; performPolicy set here is the value CustomAction.loadPof
	 * compares with "Once".
	 */
	private boolean setMonitorActionField(String value, MonitorAction action, String name)
	{
		if (name.equals("description"))
			action.description = value;
		else if (name.equals("performPolicy"))
			action.performPolicy = value;
		else
			return false;
		return true;
	}

	private void readFailureEventText(String value, Object element, String name)
	{
		if (name.equals("failureType"))
			((FailureEvent) element).setFailureType(value);
		else if (name.equals("failure"))
			((FailureEvent) element).setFailure(value);
	}

	private void readSuspendProcessEventText(String value, Object element, String name)
	{

	}

	private void readLogEventText(String value, Object element, String name)
	{
		if (name.equals("match"))
			((LogEvent) element).match = value;
	}

	private void readBwProcessText(String value, Object element, String name)
	{
		BWProcess lBWProcess = (BWProcess) element;
		if (name.equals("url"))
			lBWProcess.setUrl(value);
		else if (name.equals("starter"))
			lBWProcess.setStarter(value);
		else if (name.equals("maxJobs"))
			lBWProcess.setMaxJobs(parseIntOrDefault(value, 0));
		else if (name.equals("enableOnStart"))
			lBWProcess.setEnableOnStart(parseBooleanOrFalse(value));
	}

	private void readAdapterOptionText(String value, Object adapterOption, String name)
	{
		if (name.equals("value"))
			((AdapterOption) adapterOption).value = value;
		else if (name.equals("type"))
			((AdapterOption) adapterOption).type = value;
		else if (name.equals("description"))
			((AdapterOption) adapterOption).description = value;
		else if (name.equals("max"))
			((AdapterOption) adapterOption).max = value;
		else if (name.equals("min"))
			((AdapterOption) adapterOption).min = value;
		else if (name.equals("obfuscate"))
			((AdapterOption) adapterOption).obfuscate = value;
		else if (name.equals("option"))
			((AdapterOption) adapterOption).option = value;
	}

	// Returns the index of the element name in elementNames, or -1
	private int indexOfElementName(String name)
	{
		// Linear search whose index must line up with the constants below, so the array order and
		// the constants have to change together.
		for (int i = 0; i < elementNames.length; i++)
		{
			if (elementNames[i].equals(name))
				return i;
		}

		return -1;
	}

	static private int parseIntOrDefault(String value, int defaultValue)
	{
		int result;
		// Missing or empty text gives the default, e.g. "" with default 0 gives 0; other
		// non-numeric text throws NumberFormatException, which load reports as an
		// OperationFailedException.
		if (null != value && !value.equals(""))
			result = Integer.parseInt(value);
		else
			result = defaultValue;

		return result;
	}

	static private boolean parseBooleanOrFalse(String value)
	{
		boolean result;
		// Null gives false; otherwise Boolean.valueOf is true only for "true" ignoring case, so
		// "yes" gives false.
		if (null != value)
			result = Boolean.valueOf(value).booleanValue();
		else
			result = false;

		return result;
	}

	/**
	 * Names are matched case-sensitively, including the mixed-case event and option names.
	 */
	private String[] elementNames =
			{ "cpumonitor", "processmonitor", "diskmonitor", "component",
					"bwbinding", "adapterbinding", "actions", "alertaction",
					"restartaction", "customaction", "emailaction", "failureEvent",
					"suspendProcessEvent", "logEvent", "customValues", "adapterOptionValues",
					"adapterOption", "deploymentMigration", "bwprocess" };

	private static final int MONITOR_CPU = 0;
	private static final int MONITOR_PROCESS = 1;
	private static final int MONITOR_DISK = 2;
	private static final int BINDING_COMPONENT = 3;
	private static final int BINDING_BW = 4;
	private static final int BINDING_ADAPTER = 5;
	private static final int ACTIONS = 6;
	private static final int ACTION_ALERT = 7;
	private static final int ACTION_RESTART = 8;
	private static final int ACTION_CUSTOM = 9;
	private static final int ACTION_EMAIL = 10;
	private static final int EVENT_FAILURE = 11;
	private static final int EVENT_SUSPEND = 12;
	private static final int EVENT_LOG = 13;
	private static final int CUSTOM_VALUES = 14;
	private static final int ADAPTER_OPTION_VALUES = 15;
	private static final int OPTION_ADAPTER = 16;
	private static final int DEPLOYMENT_MIGRATION = 17;
	private static final int BW_PROCESS = 18;

	/**
	 * Objects of the currently open recognized elements with the root at the bottom; grouping and
	 * root elements appear as name strings.
	 */
	private Stack elementStack;
	private Locator locator;
	/**
	 * Number of open recognized elements, kept equal to the stack size between callbacks.
	 */
	private int depth;
	private ArrayList components = new ArrayList();
	private ArrayList monitors = new ArrayList();

	/**
	 * Text of the current field element, reset on each start tag.
	 */
	private StringBuffer textBuffer;
	private boolean collectingText;
	
	private String applicationName;
	private String applicationDescription;

}
