/*
 * Loads one resource bundle when the class is first used and copies each of its localized strings
 * into a public static field, so other code can read message text by field name without touching
 * the bundle. That text also includes entries whose keys name column titles and descriptions.
 * Every field is filled during static initialization, in the order written, from a key under one
 * of a few dotted prefixes. The private constructor leaves these fields as the only way in.
 */
package com.wm.ps.test.messages;

import java.util.ResourceBundle;

/***************************************************************************
 *	File:			TestSuiteMessages.java
 *	Purpose:		Class containing I18N strings for error messages in the project
***************************************************************************/
public class TestSuiteMessages 
{
	 
	/**
	 * A compile-time constant, so it can be used even though it sits next to resourceBundle.
	 * getBundle resolves this dotted base name through the class loader, typically to a
	 * testSuiteMessages properties file in the com/wm/ps/test/messages package folder.
	 */
	private static final String bundleName = "com.wm.ps.test.messages.testSuiteMessages";

    /**
     * Resolved once, using the JVM default locale at the moment the class initializes. If no
     * bundle matches, getBundle throws MissingResourceException. That surfaces as
     * ExceptionInInitializerError on first use of the class and as NoClassDefFoundError on any
     * later use.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName);

    /**
     * Each string field below is read eagerly from resourceBundle during static initialization,
     * which runs in textual order. resourceBundle must therefore stay declared above these fields,
     * or it would still be null here and throw NullPointerException. A single absent key makes
     * getString throw MissingResourceException and fails the whole class, not just that one
     * message. Values are fixed when loaded, so a later change of default locale does not alter
     * them.
     */
    public static String actualOutputValueDoesntMatch = resourceBundle.getString("com.wm.ps.test.actualOutputValueDoesntMatch");
    public static String classCannotBeFoundInClasspath = resourceBundle.getString("com.wm.ps.test.classCannotBeFoundInClasspath");
    public static String classCannotBeInstantiatedWithReason = resourceBundle.getString("com.wm.ps.test.classCannotBeInstantiatedWithReason");
    public static String classDoesNotExtendException = resourceBundle.getString("com.wm.ps.test.classDoesNotExtendException");
    public static String classDoesNotHaveConstructor = resourceBundle.getString("com.wm.ps.test.classDoesNotHaveConstructor");
    public static String exceptionExceptionNotRaised = resourceBundle.getString("com.wm.ps.test.exceptionExceptionNotRaised");
    public static String expectedAndActualArrayLengthsDontMatch = resourceBundle.getString("com.wm.ps.test.expectedAndActualArrayLengthsDontMatch");
    public static String expectedAndActualObjectsDontMatch = resourceBundle.getString("com.wm.ps.test.expectedAndActualObjectsDontMatch");
    public static String expectedIDataArrayButFoundNull = resourceBundle.getString("com.wm.ps.test.expectedIDataArrayButFoundNull");
    public static String expectedIDataArrayNotFound = resourceBundle.getString("com.wm.ps.test.expectedIDataArrayNotFound");
    public static String expectedIDataObjectNotFound = resourceBundle.getString("com.wm.ps.test.expectedIDataObjectNotFound");
    public static String expectedNullButFoundIDataArray = resourceBundle.getString("com.wm.ps.test.expectedNullButFoundIDataArray");
    public static String expectedNullButFoundObject = resourceBundle.getString("com.wm.ps.test.expectedNullButFoundObject");
    public static String expectedNullButFoundObjectArray = resourceBundle.getString("com.wm.ps.test.expectedNullButFoundObjectArray");
    public static String expectedObjectArrayButFoundNull = resourceBundle.getString("com.wm.ps.test.expectedObjectArrayButFoundNull");
    public static String expectedObjectArrayNotFound = resourceBundle.getString("com.wm.ps.test.expectedObjectArrayNotFound");
    public static String expectedObjectButFoundNull = resourceBundle.getString("com.wm.ps.test.expectedObjectButFoundNull");
	public static String incorrectDatatypeToCompare = resourceBundle.getString("com.wm.ps.test.incorrectDatatypeToCompare");
	public static String incorrectObjectFoundForIData = resourceBundle.getString("com.wm.ps.test.incorrectObjectFoundForIData");
	public static String missingClassnameInExceptionMessage = resourceBundle.getString("com.wm.ps.test.missingClassnameInExceptionMessage");
	public static String missingMessageInExceptionMessage = resourceBundle.getString("com.wm.ps.test.missingMessageInExceptionMessage");
	public static String validatorClassDoesNotImplementInterface = resourceBundle.getString("com.wm.ps.test.validatorClassDoesNotImplementInterface");
	public static String pipelineFilterClassDoesNotImplementInterface = resourceBundle.getString("com.wm.ps.test.pipelineFilterClassDoesNotImplementInterface");
	public static String expectedAndActualMismatchFormat = resourceBundle.getString("com.wm.ps.test.expectedAndActualMismatchFormat");
	public static String xpathObjectDontMatch = resourceBundle.getString("com.wm.ps.test.xpathObjectDontMatch");
	/**
	 * From here the keys move to the model sub-prefix. Besides error text, they cover titles and
	 * descriptions for columns such as open and close parenthesis, logical, operator, value and
	 * xpath. A new entry of this kind needs its key under that same prefix in the bundle.
	 */
	public static String closeParenColumnTitle = resourceBundle.getString("com.wm.ps.test.model.closeParenColumnTitle");
	public static String endParenColumnDescription = resourceBundle.getString("com.wm.ps.test.model.endParenColumnDescription");
	public static String factoryMustImplementMockDataFactory = resourceBundle.getString("com.wm.ps.test.model.factoryMustImplementMockDataFactory");	
	public static String invalidMockDefinition = resourceBundle.getString("com.wm.ps.test.model.invalidMockDefinition");
	public static String invalidScope = resourceBundle.getString("com.wm.ps.test.model.invalidScope");
	public static String logicalColumnDescription = resourceBundle.getString("com.wm.ps.test.model.logicalColumnDescription");
	public static String logicalColumnTitle = resourceBundle.getString("com.wm.ps.test.model.logicalColumnTitle");
	public static String missingAlternateServiceForMock = resourceBundle.getString("com.wm.ps.test.model.missingAlternateServiceForMock");
	public static String missingFactoryClassForMock = resourceBundle.getString("com.wm.ps.test.model.missingFactoryClassForMock");
	public static String missingFileElementForService = resourceBundle.getString("com.wm.ps.test.model.missingFileElementForService");
	public static String missingOrInvalidAlternateService = resourceBundle.getString("com.wm.ps.test.model.missingOrInvalidAlternateService");
	public static String missingOrInvalidServiceName = resourceBundle.getString("com.wm.ps.test.model.missingOrInvalidServiceName");
	public static String missingPathForFieldElement = resourceBundle.getString("com.wm.ps.test.model.missingPathForFieldElement");
	public static String missingServiceFolder = resourceBundle.getString("com.wm.ps.test.model.missingServiceFolder");
	public static String missingServiceName = resourceBundle.getString("com.wm.ps.test.model.missingServiceName");
	public static String missingServiceNameOrFolder = resourceBundle.getString("com.wm.ps.test.model.missingServiceNameOrFolder");
	public static String mockTypeNotSpecified = resourceBundle.getString("com.wm.ps.test.model.mockTypeNotSpecified");
	public static String openParenColumnTitle = resourceBundle.getString("com.wm.ps.test.model.openParenColumnTitle");
	public static String operatorColumnDescription = resourceBundle.getString("com.wm.ps.test.model.operatorColumnDescription");
	public static String operatorColumnTitle = resourceBundle.getString("com.wm.ps.test.model.operatorColumnTitle");
	public static String serializationError = resourceBundle.getString("com.wm.ps.test.model.serializationError");
	public static String serviceMustHaveFolderAndServiceName = resourceBundle.getString("com.wm.ps.test.model.serviceMustHaveFolderAndServiceName");
	public static String startParenColumnDescription = resourceBundle.getString("com.wm.ps.test.model.startParenColumnDescription");
	public static String testCaseMustHaveName = resourceBundle.getString("com.wm.ps.test.model.testCaseMustHaveName");
	public static String testMustHaveOnlyOneService = resourceBundle.getString("com.wm.ps.test.model.testMustHaveOnlyOneService");	
	public static String fileMustHaveOnlyOneSuite = resourceBundle.getString("com.wm.ps.test.model.fileMustHaveOnlyOneSuite");
	public static String unrecognizedElement = resourceBundle.getString("com.wm.ps.test.model.unrecognizedElement");
	public static String valueColumnDescription = resourceBundle.getString("com.wm.ps.test.model.valueColumnDescription");
	public static String valueColumnTitle = resourceBundle.getString("com.wm.ps.test.model.valueColumnTitle");
	public static String xpathColumnDescription = resourceBundle.getString("com.wm.ps.test.model.xpathColumnDescription");
	public static String xpathColumnTitle = resourceBundle.getString("com.wm.ps.test.model.xpathColumnTitle");
	/**
	 * These four keys return to the base com.wm.ps.test prefix, even though they sit among model
	 * and expressions entries. Each field's key must match the bundle exactly, prefix included.
	 */
	public static String missingOrInvalidServerInfo = resourceBundle.getString("com.wm.ps.test.missingOrInvalidServerInfo");
	public static String expectedExceptionNotThrown = resourceBundle.getString("com.wm.ps.test.expectedExceptionNotThrown");
	public static String expectedGeneralExceptionNotThrown = resourceBundle.getString("com.wm.ps.test.expectedGeneralExceptionNotThrown");
	public static String expectedMessageExceptionNotThrown = resourceBundle.getString("com.wm.ps.test.expectedMessageExceptionNotThrown");
	/**
	 * The expression-related keys use their own expressions sub-prefix.
	 */
	public static String expressionExpected = resourceBundle.getString("com.wm.ps.test.expressions.expressionExpected");
	public static String notAValidExpression = resourceBundle.getString("com.wm.ps.test.expressions.notAValidExpression");
	public static String tooManyExpressionParts = resourceBundle.getString("com.wm.ps.test.expressions.tooManyExpressionParts");
	public static String unableToParseUnicodeValue = resourceBundle.getString("com.wm.ps.test.expressions.unableToParseUnicodeValue");
	public static String unexpectedEndOfExpression = resourceBundle.getString("com.wm.ps.test.expressions.unexpectedEndOfExpression");
	public static String unmatchedParenthesis = resourceBundle.getString("com.wm.ps.test.expressions.unmatchedParenthesis");
	/**
	 * Read from the model prefix again, even though it follows the expressions group.
	 */
	public static String invalidRequestMethod = resourceBundle.getString("com.wm.ps.test.model.invalidRequestMethod");
	/**
	 * The three cc_ fields read from a separate code-coverage key prefix in the same bundle, and
	 * their field names do not mirror the keys. For example, cc_serviceNotInvoked reads the key
	 * ending in ServiceNotCovered, and key lookup is case-sensitive.
	 */
	public static String cc_reportGenerationFailed = resourceBundle.getString("com.zallador.urf.codecoverage.reportGenerationFailed");
	public static String cc_inconsistentReport = resourceBundle.getString("com.zallador.urf.codecoverage.inconsistentTestDetailsAndCoverageReports");
	public static String cc_serviceNotInvoked = resourceBundle.getString("com.zallador.urf.codecoverage.ServiceNotCovered");


	 /**
    * Holder of static messages only; not meant to be instantiated.
    */
    private TestSuiteMessages(){}
}
