/*
 * Stand-in for the integration server's client library type com.wm.util.coder.IDataCoder.
 */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes IData documents to streams and reads them back.
 */
public abstract class IDataCoder {
	public abstract void encode(OutputStream out, IData data) throws IOException, InvalidDatatypeException;

	public abstract IData decode(InputStream in) throws IOException;

	public IData decodeFromBytes(byte[] bytes) throws IOException {
		return decode(new ByteArrayInputStream(bytes));
	}
}
