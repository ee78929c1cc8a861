package com.Melrario.xml;

import android.util.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/*
 * Base xml document handler for parsing entity list from server's .xml response
 */
public abstract class AbstractHandler<T> implements ContentHandler {
	
	/**
	 * The meaning of these numeric values is not defined by this class, and no code here reads
	 * them.
	 */
	public static final int TYPE_NODE_PLACES = 5;
	public static final int TYPE_NODE_PHRASEBOOK = 12;
	
	private static final String TAG = "PersonalGuide";
	
	/*
	 * (enum) ParseResult
	 */
	public enum ParseResult {OK, FAILED, IN_POGRESS}
	
	/*
	 * Map between xml element names and it's value setter (QCall instance)
	 */
	private Map<String, QCall> mappings = new HashMap<String, QCall>();
	
	/* list of parsed entities */
	private List<T> elements = new ArrayList<T>();
	
	/*
	 * ticker instance assigned as context to the setter calls while parsing
	 */
	private Ticker ticker;
	
	/* Execute handler when end of current document will be reached */
	private QCall onEndDocumentListener;
	
	/* Current parse operation result
	 * can be set to evaluate currentStatus, e.g. OK or FAILED */
	private ParseResult parseResult = ParseResult.IN_POGRESS;
	
	/* setter instance for current xml element property */
	private QCall currentSetter;
	
	/* current xml element casted to generic type "T" */
	private T currentElement;
	
	/* append value of current xml element being parsed */
	private StringWriter writer;
	
	/* get name of current xml element's property */
	private String currentProperty;
	
	/***************************************/
	/******** OVERRIDABLE METHODS **********/
	/***************************************/
	
	/*
	 * Get the names of the xml root elements
	 * 
	 * @return xml root element names (toplevel xml tags)
	 */
	protected abstract String[] getRoots();
	
	/*
	 * Get the element tag that matches parsed entity object
	 * 
	 * @return xml entity element name
	 */
	protected abstract String getElementName();
	
	/*
	 * Instantiate new xml element
	 * 
	 * @return new element instance
	 */
	protected abstract T createNewElement();
	
	/*
	 * Called when new xml elements becomes 'current'
	 * Override this method to perform some logic on parsed XML attributes
	 * 
	 * @param attribute name
	 * @param attribute value
	 */
	protected void handleAttribute(String name, String value, T currentElement) {}
	
	/*************************************/
	/********* ACCESSOR METHODS **********/
	/*************************************/
	
	/*
	 * Get result of parse operation
	 * 
	 * @return ParseResult enum object
	 * @see ParseResult
	 */
	public ParseResult getParseResult() {
		// IN_POGRESS until setParseResult is called. This class never sets OK or FAILED on its
		// own.
		return parseResult;
	}
	
	/*
	 * Set result status for parse operation 
	 * 
	 * @param set parseResult enum value
	 * @see ParseResult
	 */
	public void setParseResult(ParseResult result) {
		// A FAILED result queues the end listener here, and endDocument queues it again, so one
		// parse can queue it twice.
		parseResult = result;
		
		if (result.equals(ParseResult.FAILED) 
				&& onEndDocumentListener != null)
			onEndDocumentListener.queue();
	}
	
	/*
	 * Get list of parsed xml entities.
	 * 
	 * @return list of parsed elements which becomes complete after the parse process has finished
	 */
	public List<T> getElements() {
		// Returns the live list, not a copy. The last element is added only in endDocument, so the
		// list is short by one until then.
		return elements;
	}
	
	/*
	 * Add new element-to-setter mapping used in for parse element's values 
	 * 
	 * @param element name
	 * @param element value setter
	 */
	protected void map(String element, QCall setter) {
		mappings.put(element, setter);
	}
	
	/*
	 * Get the value setter instance for specified element
	 * 
	 * @param element name
	 * @return setter instance for specified element
	 */
	protected QCall getSetter(String element) {
		// The same QCall instance is returned for every occurrence of a tag. The ticker context is
		// reassigned on each lookup.
		QCall setter = mappings.get(element);
		
		//assign ticker to setter if exists
		if (ticker != null && setter != null)
			setter.context(ticker);
		
		return setter;
	}
	
	/*
	 * Set ticker instance for enqueuing cals 
	 * 
	 * @param ticker instance
	 */
	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
	}
	
	/******************************************/
	/************** XML HANDLING **************/
	/******************************************/
	
	@Override
	public void characters(char[] buff, int start, int length) 
			throws SAXException {
		String value = String.valueOf(buff, start, length);
		
		// Text is buffered only while a mapped child tag is open. Text anywhere else is dropped.
		if (currentSetter != null) {
			//write characters to buffer
			if (writer == null)		//init new writer
				writer = new StringWriter();
			// SAX may split one text node across several characters() calls, so the chunks are
			// appended instead of replaced.
			writer.write(value);
		}
	}

	/*
	 * xml tag begin event handler
	 * initializes new element on element begin event
	 */
	@Override
	public void startElement(String uri, 
							 String localName,
							 String qName, 
							 Attributes atts) throws SAXException {
		
		// The entity tag is compared case-insensitively. Root tags are compared case-sensitively
		// in matchAny, and setter keys by exact map lookup.
		if (localName.equalsIgnoreCase(getElementName())) {
			//add previous element to resulting set
			if (currentElement != null)
				getElements().add(currentElement);
			// An entity is added to the list only when the next one starts or the document ends,
			// never at its own end tag.
			currentElement = createNewElement();
			
			//read element's attributes
			int len = atts.getLength();
			for (int i = 0; i < len; ++i) {
				String attrName = atts.getLocalName(i);
				String attrValue = atts.getValue(i);
				//call attribute event
				handleAttribute(attrName, attrValue, currentElement);
			}
		} else if (!(matchAny(localName, getRoots())) && currentElement != null) {
			//get setter
			currentSetter = getSetter(localName);
			// A child tag with no mapping, or one that arrives before the first entity tag, leaves
			// the previous currentSetter in place.
			if (currentSetter != null) {
				// The target is set on the shared mapped instance. endElement clones it before
				// adding arguments.
				currentSetter.target(currentElement);
				currentProperty = localName;
			}
		}
	}
	
	/*
	 * End of the xml document event handler
	 */
	@Override
	public void endDocument() throws SAXException {
		// Adds the entity still open after the last entity tag. On an empty document nothing is
		// added.
		if (currentElement != null)
			getElements().add(currentElement);
		
		if (onEndDocumentListener != null)
			onEndDocumentListener.queue();
	}

	/*
	 * End of the xml tag event hanlder
	 * Sets passed value for element that should be bound to current element
	 */
	@Override
	public void endElement(String uri, 
						   String localName,
						   String qname) 
			throws SAXException {
		if (currentSetter != null) {
			// An empty element such as <Name/> produces no characters() call, so the setter is
			// skipped and the property keeps its default.
			if (writer == null) {
				//reset current setter
				currentSetter = null;
				return;
			}
			
			//flush appended buffer
			String buffer = writer.getBuffer().toString();
			// The buffer is cleared before exec, so text from the next tag cannot mix with this
			// one.
			writer = null;
			
			//create new cloned call
			currentSetter = currentSetter.clone().args(buffer);
			//execute setter
			Object result = currentSetter.exec();
			// Setters must return a non-null result. A null aborts parsing with a
			// RuntimeException, while false only logs a warning and parsing continues.
			if (result == null)
				throw new RuntimeException("parser handler error: " +
						"getter method should return boolean value");
			else if (result.equals(false)) {
				// currentProperty is the tag name recorded in startElement, used only for this
				// warning.
				Log.w(TAG, String.format("xml parser handler: Cannot set value \"%s\" for property \"%s\"", 
						buffer, currentProperty));
				currentSetter = null;
			} else
				//reset val buffer
				currentSetter = null;
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	/***************************************/
	/************** UTILITY ****************/
	/***************************************/
	
	/*
	 * Get end of document handler listener 
	 */
	public QCall getOnEndDocumentListener() {
		return onEndDocumentListener;
	}

	/*
	 * Setup the handler listener that will be executed when parse operation has finished (when end of xml document will be reached)
	 */
	public void setOnEndDocumentListener(QCall onEndDocumentListener) {
		this.onEndDocumentListener = onEndDocumentListener;
	}
	
	/*
	 * Comparison util method
	 * 
	 * @param compared element
	 * @param array to compare 
	 * @return true if the compared element equals to any of compared set
	 */
	private boolean matchAny(String cmp, String[] cmpTo) {
		// Exact, case-sensitive match. For example, "GPX" does not match the root "gpx".
		for (String s : cmpTo)
			if (s.equals(cmp))
				return true;
		return false;
	}
	
}
