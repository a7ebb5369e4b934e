package com.wm.ps.test.model.internal;

import com.wm.ps.test.DefaultResultsValidator;
import com.wm.ps.test.PipelineFilter;
import com.wm.ps.test.ResultsValidator;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utils {

	/**
	 * Creates an Exception instance that will be thrown by the service. If the
	 * classname is null or blank, a standard Exception instance is created.
	 * 
	 * @param exceptionClassname The name of the Exception class indicated by the
	 * 			testsuite source file.
	 * @param exceptionMessage The value for the exception parameter.
	 * @exception SetupException if the class cannot be found, does not extend Exception
	 * 			or cannot be instantiated.
	 */
	public static Exception createException (String exceptionClassname, String exceptionMessage) throws SetupException {
		Class				expectedClass;
		
	    String classname = exceptionClassname;
		// A null or blank name falls back to java.lang.Exception. Messages still report
		// exceptionClassname, which may be null.
		if ((classname == null) || (classname.trim().length() == 0)) {
			classname = Exception.class.getName();
		}

		try {
			expectedClass = Class.forName(classname);
			// The type is checked before any construction.
			if (!Exception.class.isAssignableFrom(expectedClass)) {
				throw new SetupException(MessageFormat.format(TestSuiteMessages.classDoesNotExtendException, new Object[]{ exceptionClassname }));
			} else if (exceptionMessage != null) {
				// A non-null message needs a public (String) constructor. Without one,
				// NoSuchMethodException is reported as classDoesNotHaveConstructor.
				return (Exception) expectedClass.getConstructor(new Class[]{String.class}).newInstance(new Object[]{ exceptionMessage });	// parm is message
			}

			// A null message uses the public no-argument constructor.
			return (Exception) expectedClass.getConstructor(new Class[]{}).newInstance(new Object[]{});	// no parms, use default message
			
		}	catch (ClassNotFoundException cnfe) {
			throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeFoundInClasspath, new Object[]{ exceptionClassname }));
		} catch (NoSuchMethodException nsme) {
			throw new SetupException(MessageFormat.format(TestSuiteMessages.classDoesNotHaveConstructor, new Object[]{ exceptionClassname }));
		} catch (Throwable t) {
			// This branch also catches the SetupException thrown above and wraps it, with that
			// message as the reason. It also catches exceptions thrown by constructors.
			throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeInstantiatedWithReason, new Object[]{ exceptionClassname, t.getMessage() }));
		}

	}	// createException()

	/**
	 * Creates a ResultsValidator object whose implementing class is indicated by the specified classname.
	 * If classname is null, then a default implementation is created.
	 * 
	 * @param validatorClassname
	 * @return ResultsValidator
	 */
	public static ResultsValidator createValidator (String validatorClassname) throws SetupException {

		// Null gives DefaultResultsValidator. A blank name goes to Class.forName and fails with
		// ClassNotFoundException.
		if (validatorClassname != null) {
			try {
				Class<?> validatorClass = Class.forName(validatorClassname);
				if (!ResultsValidator.class.isAssignableFrom(validatorClass)) {
					throw new SetupException(MessageFormat.format(TestSuiteMessages.validatorClassDoesNotImplementInterface, new Object[]{ validatorClassname, ResultsValidator.class.getName() }));
				}

				// Needs a public no-argument constructor. The Throwable catch also rewraps the
				// SetupException from the interface check.
				return (ResultsValidator) Class.forName(validatorClassname).newInstance();
			} catch (ClassNotFoundException cnfe) {
				throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeFoundInClasspath, new Object[]{ validatorClassname }));
			} catch (Throwable t) {
				throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeInstantiatedWithReason, new Object[]{ validatorClassname, t.getMessage() }));
			}

		}

		return new DefaultResultsValidator();
	}	// createValidator()

	/**
	 * Creates a PipelineFilter object whose classname is indicated in the testsuite document.
	 * 
	 * @param pipelineFilterClassname
	 * @return the filter, or null if no classname is given
	 * @exception SetupException
	 */
	public static PipelineFilter createPipelineFilter (String pipelineFilterClassname) throws SetupException {

		// Null means no filter, so callers must handle a null return.
		if (pipelineFilterClassname != null) {
			try {
				Class<?> pipelineFilterClass = Class.forName(pipelineFilterClassname);
				if (!PipelineFilter.class.isAssignableFrom(pipelineFilterClass)) {
					throw new SetupException(MessageFormat.format(TestSuiteMessages.pipelineFilterClassDoesNotImplementInterface, new Object[]{ pipelineFilterClassname, PipelineFilter.class.getName() }));
				}
				
				// Needs a public no-argument constructor. A failed interface check ends up wrapped
				// by the Throwable catch.
				return (PipelineFilter) Class.forName(pipelineFilterClassname).newInstance();
			}	catch (ClassNotFoundException cnfe) {
				throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeFoundInClasspath, new Object[]{ pipelineFilterClassname }));
			} catch (Throwable t) {
				throw new SetupException(MessageFormat.format(TestSuiteMessages.classCannotBeInstantiatedWithReason, new Object[]{ pipelineFilterClassname, t.getMessage() }));
			}
		}

		return null;	// no filter so just return null
	}
	
	/**
	 * Adds an attribute to the specified element. If isUsed is true, the attribute is always set,
	 * to the value if it is non-null and not blank, otherwise to defaultValue.
	 * If isUsed is false, the attribute is set only if the value is non-empty and not the same
	 * as defaultValue.
	 * 
	 * @param element Element to add the attribute to.
	 * @param name Attribute name .
	 * @param value Attribute value to set if not the same as the defaultValue.
	 * @param defaultValue Default value of the attribute.
	 * @param isUsed True if attribute is added regardless of default.
	 */
	public static void setAttribute(Element element, String name, String value, String defaultValue, boolean isUsed) {
		// With isUsed, a blank value is one that is empty after trim. Without it, only an empty
		// string is skipped. Example: value "  " with default "x" writes "x" when isUsed is true
		// and "  " when it is false.
		if (isUsed) {
			element.setAttribute(name,
					(value == null || WmTestSuiteUtils.trim(value).length() == 0) ? defaultValue : value
			);
		} // else if we have a value that is not null and it is not the default value, then set it
		else if (value != null && value.length() > 0 && !value.equals(defaultValue)) {
			element.setAttribute(name, value);
		}
	} // setAttribute()
	
	/**
	 * Adds an attribute to the specified element. An attribute is added only if isUsed is true or the value
	 * differs from the defaultValue.
	 * 
	 * @param element
	 * @param name
	 * @param value
	 * @param defaultValue
	 * @param isUsed
	 */
	public static void setAttribute(Element element, String name, boolean value, boolean defaultValue, boolean isUsed) {
		// Example: value false, default false, isUsed false writes nothing. Value true writes
		// "true".
		if (isUsed || value != defaultValue) {
			element.setAttribute(name, String.valueOf(value));
		}
	}
	
	/**
	 * This method returns an array of nodes of a parent node where the names of the child nodes
	 * match a given name. It filters out nodes whose name do not match the given name and returns
	 * the others. Only Node.ELEMENT_NODE nodes are scanned. The node names are compared ignoring case. 
	 * 
	 * @param parentNode Node to return filtered child nodes for.
	 * @param name Name of nodes to filter for.
	 * @return An array of the filtered nodes.
	 */
	public static Node[] getFilteredChildElements(Node parentNode, String name) {
		// Scans only direct children, unlike getElementsByTagName. Names are compared ignoring
		// case, so "Field" matches "field", but a prefixed name like "a:field" does not.
		ArrayList<Node> nodeList = new ArrayList<Node>();
		for (org.w3c.dom.Node node = parentNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(name)) {
					nodeList.add(node);
				}				
			}
		}
		
		// Keeps document order and returns an empty array when nothing matches.
		return nodeList.toArray(new Node[nodeList.size()]);
	} // getFilteredChildElements
}	// class Utils
