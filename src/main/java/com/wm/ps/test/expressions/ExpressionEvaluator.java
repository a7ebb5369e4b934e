package com.wm.ps.test.expressions;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.jxpath.IDataJXPathContext;
import com.wm.ps.test.WmAssert;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.table.ExpressionRow;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.jxpath.JXPathContext;
import org.custommonkey.xmlunit.Diff;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class performs various different boolean expression evaluations.
 */
public class ExpressionEvaluator {
    /**
     * Creates a new <code>ExpressionEvaluator</code> object for evaluation of a
     * given expression against the specified <code>IData</code> objects.
     */
    public ExpressionEvaluator(final IData actualIData, IData expectedIData) {
        this(actualIData, expectedIData, true, null);
    }
    
    public ExpressionEvaluator(String actualMessage, String expectedMessage) throws IOException, ParserConfigurationException, SAXException {
        // A null expected message leaves the expected document null, so a row with no value
        // compares against $null rather than against the expected document.
        this(WmTestSuiteUtils.getDocumentFromString(actualMessage), (expectedMessage == null) ? null : WmTestSuiteUtils.getDocumentFromString(expectedMessage), true, null);
    }
    
    public ExpressionEvaluator(Document actualDocument, Document expectedDocument) {
        this(actualDocument, expectedDocument, true, null);
    }
    
    /**
     * caseSensitive affects only the equality of two strings. The locale is used only if this
     * evaluator is the first to build the shared collator.
     */
    public ExpressionEvaluator(Object actualOutput, Object expectedOutput, boolean caseSensitive, Locale locale) {
        this.actualOutput = actualOutput;
        this.expectedOutput = expectedOutput;
        this.caseSensitive = caseSensitive;
        this.locale = locale;
    }
    
    /**
     * Regular expression pattern for detecting quoted strings and regular
     * expressions.
     */
    private Pattern quotedPattern = Pattern.compile("\\s*([\"\'/])(.*)\\1\\s*");
    
    /** Quoted string delimiters. */
    private static final String QUOTE_DELIMITERS = "\"'/";
    
    /** Quoted regular expression delimiter. */
    private static final char QUOTE_REGEXP = '/';
    
    /**
     * Expression parser. Converts <code>ExpressionRow[]</code> into
     * <code>Token[]</code> then parses it
     * 
     * @exception MalformedExpressionException
     *            if the expression contains mismatched parenthesis,
     *            unrecognized tokens, incomplete expressions, etc.
     */
    public Object parse() throws MalformedExpressionException {
        Position pos = new Position(0);
        try {
            if (tokens != null && tokens.length > 0) {
                expression(pos);
                
                // Leftover tokens, such as an extra closing parenthesis, mean the grammar did not
                // consume the whole row list.
                if (pos.get() != tokens.length) {
                    throw new MalformedExpressionException(TestSuiteMessages.tooManyExpressionParts);
                }
                
                if (expressionStack.empty()) {
                    throw new MalformedExpressionException(TestSuiteMessages.notAValidExpression);
                }
                
                Object result = popValue();
                
                if (!expressionStack.empty()) {
                    throw new MalformedExpressionException(TestSuiteMessages.tooManyExpressionParts);
                }
                
                // NULL_OBJECT and a bare Pattern are internal markers, so callers get null for
                // them. Any other result is normally TRUE_OBJECT or FALSE_OBJECT, to be read with
                // getBoolean.
                if (result == NULL_OBJECT || result instanceof Pattern) {
                    result = null;
                }
                return result;
            }
        } finally {
            // Clearing the stack in finally means a failed parse leaves no operands behind for the
            // next call.
            expressionStack.removeAllElements();
        }
        
        // With no rows there is no value, and null is returned, which getBoolean treats as false.
        return null;
    }
    
    /**
     * Quote character, used to control translation of escaped characters in
     * quoted strings.
     */
    private static final char ESCAPE = '\\';
    
    /**
     * Min length of a number literal.  Can be zero if it is okay to have an
     * empty value in a value or field comparison expression.
     */
    private static final int MIN_NUMBER_LENGTH = 0;
    
    /**
     * Null constant, returned by <code>getField</code> when the given
     * expression parameter has no match in the underlying <code>IData</code>
     * object.
     */
    private static final Object NULL_OBJECT = new Object() {
        // Returning null makes the marker print as "null" when concatenated.
        public String toString() {
            return null;
        }
    };
    
    /**
     * <code>true</code> constant, returned by the comparison operators when
     * their argument expressions compare to <code>true</code>.
     */
    private static final Object TRUE_OBJECT = new Object();
    
    /**
     * <code>false</code> constant, returned by the comparison operators when
     * their argument expressions compare to <code>false</code>.
     */
    private static final Object FALSE_OBJECT = new Object();
    
    public void setExpressionRows(ExpressionRow[] rows) throws MalformedExpressionException {
        tokens = getTokens(rows);
    }
    
    private Token[] tokens;
    
    /**
     * Classifies a string to one of the tokens defined in the
     * <code>TOKEN_TABLE</code> array.
     * 
     * @param str
     *        a <code>String</code>
     * @return token representing <code>str</code> if <code>str</code> is
     *         found in <code>TOKEN_TABLE</code>; null otherwise
     */
    private Token matchToken(String str) {
        for (int i = 0; i < ExpressionEvaluator.TABLE_LENGTH; ++i) {
            if (ExpressionEvaluator.TOKEN_TABLE[i][0].equals(str)) {
                return (Token) ExpressionEvaluator.TOKEN_TABLE[i][1];
            }
        }
        
        return null;
    }
    
    /**
     * Builds a <code>BigDecimal</code> object from an object.
     * 
     * @param object
     *        an <code>Object</code>.
     * @return a <code>BigDecimal</code> object or null if parameter object
     *         does not represent a valid number.
     */
    private BigDecimal getBigDecimal(Object object) {
        if (object instanceof String) {
            String str = (String) object;
            int len = str.length();
            // With MIN_NUMBER_LENGTH at 0, only the empty string is skipped; it yields null here
            // rather than through a NumberFormatException.
            if (len > MIN_NUMBER_LENGTH) {
                try {
                    return new BigDecimal(str);
                } catch (NumberFormatException x) {
                    return null;
                }
            }
        } else if (object instanceof BigDecimal) {
            return (BigDecimal) object;
        } else if (((object instanceof Float) || (object instanceof Double))) {
            // Float and Double go through their decimal string, so 0.1f becomes 0.1 rather than
            // the binary expansion that new BigDecimal(double) would give.
            return new BigDecimal(object.toString());
        } else if (object instanceof Long) {
            // A long past 2^53 has no exact double, so it is taken as it is.
            return BigDecimal.valueOf(((Long) object).longValue());
        } else if (object instanceof Number) {
            return new BigDecimal(((Number) object).doubleValue());
        }
        
        return null;
    }
    
    private Long getDate(Object object) {
        if (object instanceof Date) {
            return new Long(((Date) object).getTime());
        } else if (object instanceof String) {
            return string2Date((String) object);
        }
        
        return null;
    }
    
    static final String defaultDateFormat = "yyyy-MM-dd HH:mm:ss z";
    
    /**
     * To count as a date, a string must start with text in the form "yyyy-MM-dd HH:mm:ss z",
     * including the zone. This formatter is static and shared by every evaluator, so each parse
     * holds its lock.
     */
    static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(defaultDateFormat);
    
    private Long string2Date(final String dateString) {
        Date date;
        try {
            synchronized (simpleDateFormat) {
                date = simpleDateFormat.parse(dateString);
            }
            return new Long(date.getTime());
        } catch (Throwable t) {
            // Every failure, including a null string, means "not a date".
            return null;
        }
    }
    
    private void checkPosition(Position position) throws MalformedExpressionException {
        if (position.get() >= tokens.length) {
            throw new MalformedExpressionException(TestSuiteMessages.unexpectedEndOfExpression);
        }
    }
    
    /* expression ::= logicalAnd | expression TOKEN_OR logicalAnd */
    private void expression(Position position) throws MalformedExpressionException {
        logicalAnd(position);
        // OR binds looser than AND because each OR operand is a whole logicalAnd. Both loops are
        // left-associative.
        while (position.get() < tokens.length && tokens[position.get()] == Token.TOKEN_OR) {
            position.incr();
            // Checking here reports a trailing operator as an unexpected end instead of indexing
            // past the array in element.
            checkPosition(position);
            logicalAnd(position);
            evalSymOr();
        }
    }
    
    /* logicalAnd ::= comparator | logicalAnd TOKEN_AND comparator */
    private void logicalAnd(Position position) throws MalformedExpressionException {
        comparator(position);
        while (position.get() < tokens.length && tokens[position.get()] == Token.TOKEN_AND) {
            position.incr();
            checkPosition(position);
            comparator(position);
            evalSymAnd();
        }
    }
    
    /*
     * comparator ::= element | element TOKEN_GREATER_THAN element | element
     * TOKEN_GREATER_OR_EQUAL element | element TOKEN_LESS_THAN element |
     * element TOKEN_LESS_OR_EQUAL element | element TOKEN_EQUALS element |
     * element TOKEN_NOT_EQUAL element
     */
    private void comparator(Position position) throws MalformedExpressionException {
        element(position);
        
        // token type 4 marks a comparison operator
        if ((position.get() < tokens.length) && tokens[position.get()].type == 4) {
            // The operator's index is saved because parsing the right operand moves the position
            // past it.
            int savePos = position.get();
            position.incr();
            checkPosition(position);
            element(position);
            evalSymComparator(tokens[savePos]);
        }
    }
    
    /*
     * element ::= NUMBER | STRING | BOOLEAN | FIELD | NULL | TOKEN_NOT element |
     * TOKEN_OPEN_PAREN expression TOKEN_CLOSE_PAREN
     */
    private void element(Position position) throws MalformedExpressionException {
        // Callers check that the position is in range before calling.
        Token token = tokens[position.get()];
        
        if (token.type == 3) {
            // Operands are pushed as unresolved tokens so that evalComparator can still see their
            // types. popValue or evalComparator resolves them later.
            expressionStack.push(token);
            position.incr();
            evalSymElement(token);
        } else if ((token.type == 0) || (token.type == 2) || (token.type == 1) || (token == Token.TOKEN_NULL)) {
            expressionStack.push(token);
            position.incr();
            evalSymElement(token);
        } else if (token == Token.TOKEN_OPEN_PAREN) {
            position.incr();
            checkPosition(position);
            expression(position);
            
            if ((position.get() >= tokens.length) || (tokens[position.get()] != Token.TOKEN_CLOSE_PAREN)) {
                throw new MalformedExpressionException(TestSuiteMessages.unmatchedParenthesis);
            }
            
            position.incr();
        } else if (token == Token.TOKEN_NOT) {
            position.incr();
            checkPosition(position);
            element(position);
            evalSymNot();
        } else {
            throw new MalformedExpressionException(TestSuiteMessages.expressionExpected);
        }
    }
    
    /**
     * Result objects pushed by the evaluators pass through unchanged.
     */
    protected Object popValue() {
        Object o = expressionStack.pop();
        if (o instanceof Token) {
            return getValue((Token) o);
        }
        
        return o;
    }
    
    protected Object getValue(Token token) {
        String str = (String) token.value;
        if (token.type != 3 || getBigDecimal(str) == null) {
            return getLexicalValue(token);
        }
        
        return str;
    }
    
    protected Stack<Object> expressionStack = new Stack<Object>();
    
    private Object actualOutput;
    private Object expectedOutput;
    private boolean caseSensitive = true;
    
    /** Tokens table. */
    static final Object[][] TOKEN_TABLE = {
            // Comparison tokens
            { "=", Token.TOKEN_EQUALS }, { "==", Token.TOKEN_EQUALS }, { "!=", Token.TOKEN_NOT_EQUALS }, { "<>", Token.TOKEN_NOT_EQUALS }, { ">", Token.TOKEN_GREATER_THAN }, { ">=", Token.TOKEN_GREATER_OR_EQUAL }, { "<", Token.TOKEN_LESS_THAN }, { "<=", Token.TOKEN_LESS_OR_EQUAL },
            // Boolean tokens
            { "&", Token.TOKEN_AND }, { "&&", Token.TOKEN_AND }, { "and", Token.TOKEN_AND }, { "|", Token.TOKEN_OR }, { "||", Token.TOKEN_OR }, { "or", Token.TOKEN_OR }, { "!", Token.TOKEN_NOT }, { "not", Token.TOKEN_NOT },
            // Grouping tokens
            { "(", Token.TOKEN_OPEN_PAREN }, { ")", Token.TOKEN_CLOSE_PAREN },
            // Symbolic tokens
            { "$null", Token.TOKEN_NULL }, { ",", Token.TOKEN_COMMA },
            // Lexical comparison tokens
            { "L_EQUALS", Token.TOKEN_L_EQUALS }, { "L_NOT_EQUALS", Token.TOKEN_L_NOT_EQUALS }, { "L_GREATER_THAN", Token.TOKEN_L_GREATER_THAN }, { "L_GREATER_OR_EQUAL", Token.TOKEN_L_GREATER_OR_EQUAL }, { "L_LESS_THAN", Token.TOKEN_L_LESS_THAN },
            { "L_LESS_OR_EQUAL", Token.TOKEN_L_LESS_OR_EQUAL }, };
    
    /** Table length. */
    static final int TABLE_LENGTH = ExpressionEvaluator.TOKEN_TABLE.length;
    
    /**
     * Field resolver. If <code>actualOutput</code> or the token's source is
     * an <code>IData</code> object, the token's path is resolved with JXPath
     * against that object; otherwise it is resolved with XPath against the
     * corresponding <code>Document</code>. The resolved value is stored in
     * the token and returned.
     */
    private Object getField(final FieldToken token) {
        // Starting from NULL_OBJECT means a path with no match yields NULL_OBJECT, never null.
        Object result = NULL_OBJECT;
        Object source = token.getSource();
        
        // Either branch resolves against the token's source when it has one (the expected output,
        // as set by getValueTokenType) and against the actual output otherwise.
        if ((actualOutput instanceof IData) || (source instanceof IData)) {
            JXPathContext expectedContext = IDataJXPathContext.newContext((source == null ? actualOutput : (IData) source));
            List<?> expectedList = expectedContext.selectNodes((String) token.getValue());
            if ((expectedList != null) && (expectedList.size() > 0)) {
                Object[] array = expectedList.toArray();
                // A single match is unwrapped. Several matches are kept as an Object[], which only
                // the WmAssert branch of evalEquals can compare.
                if (array.length == 1) {
                    result = array[0];
                } else {
                    result = array;
                }
            }
        } else {
            try {
                XpathEngine xpathEngine = new XpathEngine();
                Document document = (source == null ? (Document) actualOutput : (Document) source);
                result = getSingleValue(xpathEngine, (String) token.getValue(), document);
                // A path with no matches comes back as null rather than NULL_OBJECT, so it skips
                // this fallback and becomes NULL_OBJECT at the end of the method.
                if (result == NULL_OBJECT) {
                    result = xpathEngine.getXPathDocument((String) token.getValue(), document);
                }
            } catch (TransformerException tfe) {
                result = null;
            }
        }
        
        if (result == null) {
            result = NULL_OBJECT;
        }
        
        // The resolved value is stored on the token as well as returned.
        token.setResolvedValue(result);
        return result;
    }
    
    private Object getSingleValue(XpathEngine xpathEngine, String xpath, Document document) {
        try {
            final NodeList list = xpathEngine.getMatchingNodes(xpath, document);
            if (list.getLength() == 0) {
                return null;
            } else if (list.getLength() == 1) {
                Node node = list.item(0);
                // Only nodes without attributes yield a single value. A text node gives its text,
                // and an element with exactly one child gives that child's value, so <a>x</a>
                // gives "x". Anything else returns NULL_OBJECT, and getField then falls back to
                // the node list.
                if ((node.getAttributes() == null) || (node.getAttributes().getLength() == 0)) {
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        return node.getNodeValue();
                    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                        final NodeList valueNodes = node.getChildNodes();
                        if (valueNodes.getLength() == 1) {
                            String value = valueNodes.item(0).getNodeValue();
                            return value;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        
        return NULL_OBJECT;
    }
    
    /**
     * Get a regular expression.  In this case, regex has already been filtered
     * out from quoted values.
     */
    protected Object getRegExp(String regExp) {
        try {
            // An invalid pattern is kept as plain text and then compared as an ordinary string.
            return Pattern.compile(regExp);
        } catch (PatternSyntaxException pse) {
            return regExp;
        }
    }
    
    /**
     * Evaluate a regular expression and make sure the whole string matches.
     */
    private boolean regExpMatch(String str, Pattern pattern) {
        // matches() requires the whole string to match, so /a/ does not match "ab".
        return pattern.matcher(str).matches();
    }
    
    /**
     * Runs the equality test between <code>lhs</code> and
     * <code>rhs</code>.
     */
    protected boolean evalEquals(Object lhs, Object rhs, BigDecimal lhsBigDec, BigDecimal rhsBigDec, Long lhsLong, Long rhsLong) {
        // The checks run in a fixed order: dates, then numbers, then a regular expression on the
        // right, then the type-specific tests. The first pair that applies decides.
        if (lhsLong != null && rhsLong != null) {
            return lhsLong.longValue() == rhsLong.longValue();
        } else if (lhsBigDec != null && rhsBigDec != null) {
            // compareTo ignores scale, so 1.0 equals 1.00, which BigDecimal.equals would reject.
            return lhsBigDec.compareTo(rhsBigDec) == 0;
        } else if (lhs instanceof String && rhs instanceof Pattern) {
            // comparing string to reg exp pattern
            return regExpMatch((String) lhs, (Pattern) rhs);
        } else if (lhs instanceof String && rhs instanceof String && !caseSensitive) {
            // Case-sensitive string pairs fall through to WmAssert.
            return ((String) lhs).equalsIgnoreCase((String) rhs);
        } else if (lhs instanceof IData && rhs instanceof IData) {
            // The expected value (rhs) is passed first, in assertion order.
            return IDataUtil.equals((IData) rhs, (IData) lhs);
        } else if (lhs instanceof Document && rhs instanceof Document) {
            // XMLUnit's similar() also accepts documents that differ only in ways it treats as
            // recoverable, such as namespace prefixes.
            return new Diff((Document) rhs, (Document) lhs).similar();
        } else { 
            try {
                // Any failure, including an AssertionError, counts as not equal.
                WmAssert.assertEquals(rhs, lhs);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }
    
    /** Push the "and" of the first and second data on the stack. */
    protected void evalAnd() {
        // The right operand is popped first, since it was pushed last.
        final boolean rhs = getBoolean(popValue());
        final boolean lhs = getBoolean(popValue());
        expressionStack.push((lhs && rhs) ? TRUE_OBJECT : FALSE_OBJECT);
    }
    
    protected void evalSymAnd() throws MalformedExpressionException {
        evalAnd();
    }
    
    /** Push the "or" of the first and second data on the stack. */
    protected void evalOr() {
        final boolean rhs = getBoolean(popValue());
        final boolean lhs = getBoolean(popValue());
        // Both operands are already on the stack, so there is no short-circuit: every row is
        // evaluated.
        expressionStack.push((!lhs && !rhs) ? FALSE_OBJECT : TRUE_OBJECT);
    }
    
    protected void evalSymOr() throws MalformedExpressionException {
        evalOr();
    }
    
    /** Push the "not" of the first data on the stack. */
    protected void evalNot() {
        expressionStack.push(getBoolean(popValue()) ? FALSE_OBJECT : TRUE_OBJECT);
    }
    
    protected void evalSymNot() throws MalformedExpressionException {
        evalNot();
    }
    
    /**
     * Subclasses can override this method to handle "element" nodes.
     */
    protected void evalElement(final Token tok) {
    }
    
    /**
     * The evalSym* methods are the hooks a subclass overrides to see parse events; the defaults
     * evaluate at once.
     */
    protected void evalSymElement(Token tok) throws MalformedExpressionException {
        evalElement(tok);
    }
    
    private boolean isConstantNumber(Token token) {
        String str = (String) token.value;
        return (token.type == 3 && getBigDecimal(str) != null);
    }
    
    /**
     * Numbers are used when either side is a numeric constant, or when both sides are type 3 or
     * type 1.
     */
    private boolean useNumbers(Token lhs, Token rhs) {
        if (isConstantNumber(lhs) || isConstantNumber(rhs)) {
            return true;
        } else if ((lhs.type == 3 || lhs.type == 1) && (rhs.type == 3 || rhs.type == 1)) {
            return true;
        }
        
        return false;
    }
    

    
    /**
     * Runs the comparison <code>comp</code> on the two topmost stack entries
     * and pushes the result.
     */
    protected void evalComparator(Token comp) {
        Object rhs = expressionStack.pop();
        Object lhs = expressionStack.pop();
        BigDecimal lhsBigDec = null;
        BigDecimal rhsBigDec = null;
        Long lhsLong = null;
        Long rhsLong = null;
        boolean result = false;
        boolean useNumbers = false;
        
        if (isLexicalOperator(comp)) {
            // Operands are resolved here only when both are tokens. Otherwise neither is resolved,
            // and since neither is then a string, both become "" below.
            if (lhs instanceof Token && rhs instanceof Token) {
                lhs = getLexicalValue((Token) lhs);
                rhs = getLexicalValue((Token) rhs);
            }
            // Anything that is not a string, such as NULL_OBJECT, a Pattern, an IData or a match
            // array, compares as the empty string, so a missing field is L_EQUALS to "".
            if (!(lhs instanceof String)) {
                lhs = "";
            }
            if (!(rhs instanceof String)) {
                rhs = "";
            }
            
            if (comp == Token.TOKEN_L_EQUALS) {
                result = compare((String) lhs, (String) rhs) == 0;
            } else if (comp == Token.TOKEN_L_NOT_EQUALS) {
                result = compare((String) lhs, (String) rhs) != 0;
            } else if (comp == Token.TOKEN_L_GREATER_THAN) {
                result = compare((String) lhs, (String) rhs) > 0;
            } else if (comp == Token.TOKEN_L_GREATER_OR_EQUAL) {
                result = compare((String) lhs, (String) rhs) >= 0;
            } else if (comp == Token.TOKEN_L_LESS_THAN) {
                result = compare((String) lhs, (String) rhs) < 0;
            } else if (comp == Token.TOKEN_L_LESS_OR_EQUAL) {
                result = compare((String) lhs, (String) rhs) <= 0;
            }
        } else {
            // Whether to compare as numbers is decided from the token types before resolution,
            // since resolving discards the type. An operand that is already a result object, such
            // as a parenthesised comparison, is resolved by the two checks below instead.
            if (lhs instanceof Token && rhs instanceof Token) {
                useNumbers = useNumbers((Token) lhs, (Token) rhs);
                lhs = getValue((Token) lhs);
                rhs = getValue((Token) rhs);
            }
            
            if (lhs instanceof Token) {
                lhs = getValue((Token) lhs);
            }
            
            if (rhs instanceof Token) {
                rhs = getValue((Token) rhs);
            }
            
            // A resolved Number, for example one read from an IData field, forces numeric
            // comparison even when the tokens did not.
            if (lhs instanceof Number || rhs instanceof Number) {
                useNumbers = true;
            }
            
            if (useNumbers) {
                lhsBigDec = getBigDecimal(lhs);
                rhsBigDec = getBigDecimal(rhs);
            }
            
            // Dates are tried only when neither side converted to a number. When only one side is
            // numeric, neither dates nor numbers apply, and the comparison falls through to the
            // string or equality tests.
            if (lhsBigDec == null && rhsBigDec == null) { // Try to convert the
                                                          // string into
                                                          // something
                                                          // meaningful.
                lhsLong = getDate(lhs);
                rhsLong = getDate(rhs);
            }
            
            // Characters become strings so they can match a string literal.
            if (lhs instanceof Character) {
                lhs = lhs.toString();
            }
            
            if (rhs instanceof Character) {
                rhs = rhs.toString();
            }
            
            // A Boolean compared with a string is compared as upper-cased text, so Boolean.TRUE
            // and "true" both become "TRUE".
            if ((lhs instanceof Boolean && rhs instanceof String) || (rhs instanceof Boolean && lhs instanceof String)) {
                lhs = lhs.toString().toUpperCase();
                rhs = rhs.toString().toUpperCase();
            }
            
            if (comp == Token.TOKEN_EQUALS) {
                result = evalEquals(lhs, rhs, lhsBigDec, rhsBigDec, lhsLong, rhsLong);
            } else if (comp == Token.TOKEN_NOT_EQUALS) {
                result = !evalEquals(lhs, rhs, lhsBigDec, rhsBigDec, lhsLong, rhsLong);
            } else if (comp == Token.TOKEN_GREATER_THAN) {
                if (lhsLong != null && rhsLong != null) {
                    result = lhsLong > rhsLong;
                } else if (lhsBigDec != null && rhsBigDec != null) {
                    result = lhsBigDec.compareTo(rhsBigDec) > 0;
                } else if (lhs instanceof String && rhs instanceof String) {
                    result = ((String) lhs).compareTo((String) rhs) > 0;
                }
            } else if (comp == Token.TOKEN_GREATER_OR_EQUAL) {
                if (lhsLong != null && rhsLong != null) {
                    result = lhsLong >= rhsLong;
                } else if (lhsBigDec != null && rhsBigDec != null) {
                    result = lhsBigDec.compareTo(rhsBigDec) >= 0;
                } else if (lhs instanceof String && rhs instanceof String) {
                    result = ((String) lhs).compareTo((String) rhs) >= 0;
                }
            } else if (comp == Token.TOKEN_LESS_THAN) {
                if (lhsLong != null && rhsLong != null) {
                    result = lhsLong < rhsLong;
                } else if (lhsBigDec != null && rhsBigDec != null) {
                    result = lhsBigDec.compareTo(rhsBigDec) < 0;
                } else if (lhs instanceof String && rhs instanceof String) {
                    result = ((String) lhs).compareTo((String) rhs) < 0;
                }
            } else if (comp == Token.TOKEN_LESS_OR_EQUAL) {
                if (lhsLong != null && rhsLong != null) {
                    result = lhsLong <= rhsLong;
                } else if (lhsBigDec != null && rhsBigDec != null) {
                    result = lhsBigDec.compareTo(rhsBigDec) <= 0;
                } else if (lhs instanceof String && rhs instanceof String) {
                    result = ((String) lhs).compareTo((String) rhs) <= 0;
                }
            }
        }
        
        expressionStack.push(result ? TRUE_OBJECT : FALSE_OBJECT);
    }
    
    private boolean isLexicalOperator(Token comp) {
        return comp == Token.TOKEN_L_EQUALS || comp == Token.TOKEN_L_NOT_EQUALS || comp == Token.TOKEN_L_GREATER_THAN || comp == Token.TOKEN_L_GREATER_OR_EQUAL || comp == Token.TOKEN_L_LESS_THAN || comp == Token.TOKEN_L_LESS_OR_EQUAL;
    }
    
    private Object getLexicalValue(Token token) {
        String str = (String) token.value;
        if (token instanceof FieldToken) {
            return getField((FieldToken) token);
        } else if (token.type == 0) {
            return str;
        } else if (token.type == 2) {
            return getRegExp(str);
        } else if (token == Token.TOKEN_NULL) {
            return NULL_OBJECT;
        }
        
        return str;
    }
    
    /**
     * Collator for string comparisons. Uses the configured locale; if no
     * collator is obtained, compareTo of the String class is used for String
     * comparisons.
     */
    protected static Collator gCollator = null;
    
    /**
     * The collator is static and built once per process, from the locale of whichever evaluator
     * first runs a lexical comparison. Later evaluators reuse it whatever their own locale.
     * IDENTICAL strength keeps case and accent differences significant, and canonical
     * decomposition makes a precomposed "é" equal to "e" followed by a combining acute accent.
     */
    protected int compare(String lhs, String rhs) {
        
        /*
         * Initialize the collator for string comparisons
         */
        synchronized (gLock) {
            if (!gColInitialized) {

                // A null locale, or one with an empty language, leaves the collator null, so
                // lexical comparisons fall back to String.compareTo, which orders by UTF-16 code
                // unit.
                if ((locale != null) && (!locale.getLanguage().equals(""))) {
                    gCollator = Collator.getInstance(locale);
                    gCollator.setStrength(Collator.IDENTICAL);
                    gCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                } else {
                    gCollator = null;
                }
                gColInitialized = true;
            }
        }
        /*
         * Compare the two strings. Use Collator object if it was obtained
         * successfully
         */
        if (gCollator == null) {
            // Can't obtain collator, use normal string compare
            return lhs.compareTo(rhs);
        } else {
            // Use collator
            int result = gCollator.compare(lhs, rhs);
            return result;
        }
    }
    
    /**
     * Locale used to obtain the collator for string comparisons, in order to
     * preserve locale setting for international data
     */
    private Locale locale = null;
    /*
     * Lock that prevents collator from being initialized more than once
     */
    private static Object gLock = new Object();
    /*
     * Flag telling whether the collator was already initialized. It is static,
     * so the collator is initialized only once per process.
     */
    private static boolean gColInitialized = false;
    
    protected void evalSymComparator(Token tok) throws MalformedExpressionException {
        evalComparator(tok);
    }
    
    /**
     * Get boolean which is used as a logical operand or a comparison operand.
     */
    public static boolean getBoolean(Object o) {
        // Only FALSE_OBJECT, NULL_OBJECT and null count as false. Any other value is true,
        // including Boolean.FALSE, the string "false" and an empty string.
        return ((o != ExpressionEvaluator.FALSE_OBJECT) && (o != ExpressionEvaluator.NULL_OBJECT) && (o != null));
    }
    
    /**
     * This class represents a position in an array of tokens. It is used by the
     * parsing methods.
     * 
     */
    static class Position {
        /** Position in an array of tokens. */
        private int pos;
        
        public Position(int pos) {
            this.pos = pos;
        }
        
        /** Increment position */
        public void incr() {
            ++pos;
        }
        
        public int get() {
            return pos;
        }
    }
    
    /**
     * Each row becomes a logical operator (except for the first row), opening parentheses, the
     * field, the operator, the value and closing parentheses. The first row's logical column is
     * ignored, and any logical value other than OR, AND NOT or OR NOT means AND.
     */
    private Token[] getTokens(ExpressionRow[] rows) throws MalformedExpressionException {
        Vector<Token> tokens = new Vector<Token>();
        
        for (int i = 0; i < rows.length; i++) {
            String logical = rows[i].getLogical();
            if (i > 0) {
                if ("OR".equalsIgnoreCase(logical)) {
                    tokens.add(Token.TOKEN_OR);
                } else if ("AND NOT".equalsIgnoreCase(logical)) {
                    tokens.add(Token.TOKEN_AND);
                    tokens.add(Token.TOKEN_NOT);
                } else if ("OR NOT".equalsIgnoreCase(logical)) {
                    tokens.add(Token.TOKEN_OR);
                    tokens.add(Token.TOKEN_NOT);
                } else { // AND
                    tokens.add(Token.TOKEN_AND);
                }
            }
            
            String startParen = rows[i].getStartParen();
            if (startParen != null) {
                // One parenthesis is added per character, so "((" opens two; the characters
                // themselves are not checked.
                for (int j = 0; j < startParen.length(); j++) {
                    tokens.add(Token.TOKEN_OPEN_PAREN);
                }
            }
            
            String path = rows[i].getPath();
            tokens.add(new FieldToken(path, null));
            
            String comp = rows[i].getOperator();
            if (comp != null) {
                // Operators are matched exactly and case-sensitively against TOKEN_TABLE, so
                // "L_EQUALS" is recognized but "l_equals" is not, and makes the row malformed.
                Token operator = matchToken(comp);
                if (operator == null) {
                    throw new MalformedExpressionException(TestSuiteMessages.notAValidExpression);
                }
                tokens.add(operator);
            } else {
                // A missing operator means equality.
                tokens.add(Token.TOKEN_EQUALS);
            }
        
            tokens.add(getValueTokenType(path, rows[i].getValue()));
            
            String endParen = rows[i].getEndParen();
            if (endParen != null) {
                for (int j = 0; j < endParen.length(); j++) {
                    tokens.add(Token.TOKEN_CLOSE_PAREN);
                }
            }
        }
        
        Token[] tokenArray = new Token[tokens.size()];
        tokens.copyInto(tokenArray);
        return tokenArray;
    }
    
    private Token getValueTokenType(String path, String value) {
        // Now try to determine what sort of expression we have:
        // field expression, string literal, number, date, or null
        if (Token.TOKEN_NULL.value.equals(value) || (expectedOutput == null && value == null)) {
            return Token.TOKEN_NULL;
        } else if (expectedOutput != null && value == null) {
            return new FieldToken(path, expectedOutput);
        } else {
            // The back-reference requires the closing delimiter to match the opening one, and
            // whitespace around the quotes is dropped. The middle group is greedy, so "a" or "b"
            // is read as the single string a" or "b.
            Matcher matcher = quotedPattern.matcher(value);
            
            if (matcher.matches()) {
                if (QUOTE_REGEXP == matcher.group(1).charAt(0)) {
                    return new Token(2, matcher.group(2));
                } else {
                    // Only string literals are unescaped; regular expression bodies keep their
                    // backslashes for Pattern.compile.
                    return new Token(0, unescapeJava(matcher.group(2)));
                }
            } else if ((getBigDecimal(value) != null) || (getDate(value) != null)) {
                return new Token(3, value);
            } else {
                return new Token(0, value);
            }
        }
    }
    
    /**
     * Unescapes Java escape sequences (including unicode escapes) in a string.
     * @param str - String to unescape
     * @return the unescaped string, or null if <code>str</code> is null
     */
    private static String unescapeJava(String str) {
        if (str == null) {
            return null;
        }
        StringWriter writer = new StringWriter(str.length());
        int sz = str.length();
        StringBuffer unicode = new StringBuffer(4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                // if in unicode, then we're reading unicode
                // values in somehow
                unicode.append(ch);
                if (unicode.length() == 4) {
                    // unicode now contains the four hex digits
                    // which represents our unicode character
                    try {
                        int value = Integer.parseInt(unicode.toString(), 16);
                        // Four hex digits reach at most 0xFFFF, so the cast to char loses nothing.
                        writer.write((char) value);
                        unicode.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch (NumberFormatException nfe) {
                        throw new RuntimeException(MessageFormat.format(TestSuiteMessages.unableToParseUnicodeValue, new Object[] {unicode.toString()}), nfe);
                    }
                }
                continue;
            }
            
            if (hadSlash) {
                hadSlash = false;
                switch (ch) {
                    case '\\':
                        writer.write('\\');
                        break;
                    case '\'':
                        writer.write('\'');
                        break;
                    case '\"':
                        writer.write('"');
                        break;
                    case 'r':
                        writer.write('\r');
                        break;
                    case 'f':
                        writer.write('\f');
                        break;
                    case 't':
                        writer.write('\t');
                        break;
                    case 'n':
                        writer.write('\n');
                        break;
                    case 'b':
                        writer.write('\b');
                        break;
                    case 'u': {
                        // start of a unicode escape
                        inUnicode = true;
                        break;
                    }
                    // An unknown escape drops the backslash, so "\q" becomes "q".
                    default :
                        writer.write(ch);
                        break;
                }
                continue;
            } else if (ch == '\\') {
                hadSlash = true;
                continue;
            }
            writer.write(ch);
        }
        if (hadSlash) {
            // then we're in the weird case of a \ at the end of the
            // string, let's output it anyway.
            writer.write('\\');
        }
        return writer.toString();
    }
    
    public String toString() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tokens.length; i++) {
            buffer.append(tokens[i].toString());
            // Each AND or OR ends a line, so each row prints on its own line.
            buffer.append((tokens[i] == Token.TOKEN_AND || tokens[i] == Token.TOKEN_OR) ? lineSeparator : " ");
        }
        return buffer.toString();
    }
    
    /**
     * Parses against empty IData objects, so field lookups find nothing. Only a malformed
     * expression raises an exception, and the result is ignored. Because the expected output is
     * not null, a row with no value becomes a field token rather than TOKEN_NULL.
     */
    public static void syntaxCheck(ExpressionRow[] rows) throws MalformedExpressionException {
        ExpressionEvaluator e = new ExpressionEvaluator(IDataFactory.create(), IDataFactory.create());
        e.setExpressionRows(rows);
        e.parse();
    }
}
