/*
 * Extends the HTTP client's multipart entity so that writing its body reports progress. writeTo
 * wraps the target stream in a CountingOutputStream, which forwards each byte to the real stream
 * and then passes the running total written so far to a ProgressListener. A new wrapper is made on
 * every writeTo call, so each write of the body counts from zero.
 */
package com.ixsarex.cloud;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
	private final ProgressListener progressListener;

	public CustomMultiPartEntity(ProgressListener progressListener) {
		super();
		this.progressListener = progressListener;
	}

	public CustomMultiPartEntity(HttpMultipartMode mode,
			ProgressListener progressListener) {
		super(mode);
		this.progressListener = progressListener;
	}

	public CustomMultiPartEntity(HttpMultipartMode mode, String boundary,
			Charset charset, ProgressListener progressListener) {
		super(mode, boundary, charset);
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The listener is passed through unchecked and is called on every write, so it must be
		// non-null.
		super.writeTo(new CountingOutputStream(outstream, this.progressListener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		/**
		 * Running byte total for this wrapper only; it is never reset.
		 */
		private long transferred;

		public CountingOutputStream(OutputStream out,
				ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writes to the wrapped stream directly: super.write(byte[], int, int)
			// delegates to write(int), which would count every byte twice.
			out.write(b, off, len);
			this.transferred += len;
			// Reports the cumulative total, not the chunk size: writes of 100 then 50 bytes report
			// 100, then 150.
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}

	public static interface ProgressListener {
		/**
		 * num is the total number of bytes written so far in the current writeTo call.
		 */
		void transferred(long num);
	}

}
