/*
 * Stand-in for the integration server's client library type com.wm.util.coder.IDataXMLCoder:
 * the XML format of the server's saved pipelines.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes {@code <IDataXMLCoder version="1.0">} documents holding one record.
 */
public class IDataXMLCoder extends IDataCoder {

	/**
	 * Every leaf that is not a document or an array is written as its toString() text in a value
	 * element, and readValue reads it back as a String, so an Integer comes back as text in this
	 * stub; the server's coder writes numbers and other objects with their types and keeps them.
	 */
	@Override
	public void encode(OutputStream out, IData data) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n");
		writeRecord(writer, null, data, "  ");
		writer.write("</IDataXMLCoder>\n");
		writer.flush();
	}

	private void writeRecord(Writer writer, String name, IData data, String indent) throws IOException {
		writer.write(indent + "<record" + nameAttribute(name) + ">\n");
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			writeValue(writer, cursor.getKey(), cursor.getValue(), indent + "  ");
		}
		writer.write(indent + "</record>\n");
	}

	private void writeValue(Writer writer, String name, Object value, String indent) throws IOException {
		if (value == null) {
			writer.write(indent + "<null" + nameAttribute(name) + "/>\n");
		} else if (value instanceof IData) {
			writeRecord(writer, name, (IData) value, indent);
		} else if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			String type = value instanceof IData[] ? "record" : "value";
			writer.write(indent + "<array" + nameAttribute(name) + " type=\"" + type + "\" depth=\"1\">\n");
			for (Object element : array) {
				writeValue(writer, null, element, indent + "  ");
			}
			writer.write(indent + "</array>\n");
		} else {
			writer.write(indent + "<value" + nameAttribute(name) + ">" + escape(value.toString()) + "</value>\n");
		}
	}

	private static String nameAttribute(String name) {
		return name == null ? "" : " name=\"" + escape(name) + "\"";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public IData decode(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			for (Element child : children(root)) {
				if ("record".equals(child.getNodeName())) {
					return readRecord(child);
				}
			}
			return IDataFactory.create();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private IData readRecord(Element record) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (Element child : children(record)) {
			IDataUtil.put(cursor, child.getAttribute("name"), readValue(child));
		}
		return data;
	}

	private Object readValue(Element element) {
		switch (element.getNodeName()) {
		case "record":
			return readRecord(element);
		case "array":
			List<Object> items = new ArrayList<>();
			boolean allStrings = true;
			for (Element child : children(element)) {
				Object item = readValue(child);
				allStrings &= item == null || item instanceof String;
				items.add(item);
			}
			if ("record".equals(element.getAttribute("type"))) {
				return items.toArray(new IData[0]);
			}
			return allStrings ? items.toArray(new String[0]) : items.toArray();
		case "null":
			return null;
		default:
			return element.getTextContent();
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) node);
			}
		}
		return list;
	}
}
