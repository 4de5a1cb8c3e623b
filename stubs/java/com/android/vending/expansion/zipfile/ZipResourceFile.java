// Stand-in for Google's APK expansion zip library (com.android.vending.expansion.zipfile, not served
// here). It reads the zip's central directory itself, so that it knows where each entry's data lies
// in the file: a stored (uncompressed) entry can then be handed out as an AssetFileDescriptor.
// Entries of a patch file added later replace those of the same name.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZipResourceFile {
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;
	private static final int STORED = 0;

	private static class Entry {
		File file;
		int method;
		long localHeaderOffset;
		long compressedSize;
		long uncompressedSize;
	}

	private final HashMap<String, Entry> entries = new HashMap<String, Entry>();
	private final File mainFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		mainFile = new File(zipFileName);
		addPatchFile(zipFileName);
	}

	public void addPatchFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			int tail = (int) Math.min(raf.length(), 65535 + 22);
			ByteBuffer end = read(raf, raf.length() - tail, tail);
			int eocd = -1;
			for (int i = tail - 22; i >= 0; i--) {
				if (end.getInt(i) == EOCD_SIGNATURE) {
					eocd = i;
					break;
				}
			}
			if (eocd < 0) {
				throw new IOException("Not a zip file: " + zipFileName);
			}
			int count = end.getShort(eocd + 10) & 0xffff;
			long size = end.getInt(eocd + 12) & 0xffffffffL;
			long offset = end.getInt(eocd + 16) & 0xffffffffL;
			ByteBuffer dir = read(raf, offset, (int) size);
			int p = 0;
			for (int i = 0; i < count; i++) {
				if (dir.getInt(p) != CENTRAL_SIGNATURE) {
					throw new IOException("Bad central directory in " + zipFileName);
				}
				Entry e = new Entry();
				e.file = file;
				e.method = dir.getShort(p + 10) & 0xffff;
				e.compressedSize = dir.getInt(p + 20) & 0xffffffffL;
				e.uncompressedSize = dir.getInt(p + 24) & 0xffffffffL;
				int nameLength = dir.getShort(p + 28) & 0xffff;
				int extraLength = dir.getShort(p + 30) & 0xffff;
				int commentLength = dir.getShort(p + 32) & 0xffff;
				e.localHeaderOffset = dir.getInt(p + 42) & 0xffffffffL;
				byte[] name = new byte[nameLength];
				dir.position(p + 46);
				dir.get(name);
				entries.put(new String(name, "UTF-8"), e);
				p += 46 + nameLength + extraLength + commentLength;
			}
		} finally {
			raf.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		raf.seek(offset);
		raf.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Where the entry's data starts: after its local header, whose extra field may differ from the central one. */
	private static long dataOffset(Entry e) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(e.file, "r");
		try {
			ByteBuffer header = read(raf, e.localHeaderOffset, 30);
			return e.localHeaderOffset + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
		} finally {
			raf.close();
		}
	}

	public File getZipFile() {
		return mainFile;
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		Entry e = entries.get(assetPath);
		if (e == null) {
			return null;
		}
		final RandomAccessFile raf = new RandomAccessFile(e.file, "r");
		raf.seek(dataOffset(e));
		InputStream data = new FilterInputStream(Channels.newInputStream(raf.getChannel())) {
			@Override
			public void close() throws IOException {
				raf.close();
			}
		};
		if (e.method == STORED) {
			return new BoundedInputStream(data, e.uncompressedSize);
		}
		return new InflaterInputStream(new BoundedInputStream(data, e.compressedSize), new Inflater(true));
	}

	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry e = entries.get(assetPath);
		if (e == null || e.method != STORED) {
			return null;
		}
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, dataOffset(e), e.uncompressedSize);
		} catch (IOException ex) {
			return null;
		}
	}

	private static class BoundedInputStream extends FilterInputStream {
		private long left;

		BoundedInputStream(InputStream in, long length) {
			super(in);
			left = length;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) {
				return -1;
			}
			int b = super.read();
			if (b >= 0) {
				left--;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = super.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}
	}
}
