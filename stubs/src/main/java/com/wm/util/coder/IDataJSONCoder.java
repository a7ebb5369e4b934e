/*
 * Stand-in for the integration server's client library type com.wm.util.coder.IDataJSONCoder,
 * handing the JSON text itself to Gson.
 */
package com.wm.util.coder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes an IData as a JSON object (arrays as arrays, leaves as strings, numbers, booleans or
 * null) and reads one back.
 */
public class IDataJSONCoder extends IDataCoder {

	@Override
	public void encode(OutputStream out, IData data) throws IOException {
		out.write(toJson(data).toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private JsonElement toJson(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		} else if (value instanceof IData) {
			JsonObject object = new JsonObject();
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				object.add(cursor.getKey(), toJson(cursor.getValue()));
			}
			return object;
		} else if (value instanceof Object[]) {
			JsonArray array = new JsonArray();
			for (Object element : (Object[]) value) {
				array.add(toJson(element));
			}
			return array;
		} else if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		} else if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		return new JsonPrimitive(value.toString());
	}

	@Override
	public IData decode(InputStream in) throws IOException {
		try {
			JsonElement element = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			return element.isJsonObject() ? (IData) fromJson(element) : IDataFactory.create();
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private Object fromJson(JsonElement element) {
		if (element.isJsonObject()) {
			IData data = IDataFactory.create();
			IDataCursor cursor = data.getCursor();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				IDataUtil.put(cursor, entry.getKey(), fromJson(entry.getValue()));
			}
			return data;
		} else if (element.isJsonArray()) {
			List<Object> items = new ArrayList<>();
			boolean allData = true;
			boolean allStrings = true;
			for (JsonElement item : element.getAsJsonArray()) {
				Object value = fromJson(item);
				allData &= value instanceof IData;
				allStrings &= value instanceof String;
				items.add(value);
			}
			if (!items.isEmpty() && allData) {
				return items.toArray(new IData[0]);
			}
			return !items.isEmpty() && allStrings ? items.toArray(new String[0]) : items.toArray();
		} else if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		} else if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			if (number.scale() > 0) {
				return number.doubleValue();
			}
			long whole = number.longValue();
			return whole == (int) whole ? (Object) (int) whole : (Object) whole;
		}
		return primitive.getAsString();
	}
}
