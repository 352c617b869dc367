/*
 * Speaks a framed binary protocol over one socket: writeRequests sends request frames, while run
 * reads response frames on its own thread until it is stopped or fails. After each response header
 * is checked, the pool's stream decides whether the body goes into the buffer from payload or is
 * drained, and receive then gets the path with the data or null. Every received chunk is reported
 * through acknowledge and refreshes lastActivity, which the monitor task uses to detect stalls.
 * Read errors reach failSocket only while running is still set.
 */
package app.cache2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class CacheSocketReader implements Runnable
{
	public final Socket socket;
	public final DataInputStream input;
	public final BufferedOutputStream output;
	public final CacheSocketPool dispatcher;
	public volatile boolean running = true;
	public volatile long lastActivity = System.nanoTime();
	// Path of the response body being read and the time it last made
	// progress. Written by the reader thread only.
	public volatile String pendingPath;
	public volatile long lastProgressTime;

	public CacheSocketReader(Socket socket, CacheSocketPool dispatcher) throws IOException
	{
		this.socket = socket;
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
		output = new BufferedOutputStream(socket.getOutputStream(), 8192);
		this.dispatcher = dispatcher;
	}

	public final boolean isRunning()
	{
		return running && !socket.isClosed();
	}

	public final void readFully(byte[] buffer) throws IOException
	{
		int offset = 0;
		// Loops until the buffer is full; a read of 0 bytes just tries again.
		while (offset < buffer.length)
		{
			final int read = input.read(buffer, offset, buffer.length - offset);
			// The stream ended before the declared frame was complete.
			if (read < 0)
				throw new EOFException("cache response ended mid-frame");
			if (read > 0)
			{
				offset += read;
				lastActivity = System.nanoTime();
				// Progress counts for the response body in flight.
				if (pendingPath != null)
					lastProgressTime = lastActivity;
				// Reports the received bytes to the pool.
				dispatcher.acknowledge(this, read);
			}
		}
	}

	public final void writeRequests(ArrayList requests) throws IOException
	{
		if (!isRunning())
			throw new IOException("cache socket reader is closed");

		// Holding the output stream's lock keeps each batch of request
		// frames contiguous.
		synchronized (output)
		{
			for (CacheRequest request : (ArrayList<CacheRequest>) requests)
			{
				byte[] path = request.path.getBytes(StandardCharsets.UTF_8);
				// A request frame is the byte 1, one length byte and the UTF-8 path, so the path
				// must be 1 to 254 bytes long.
				if (path.length == 0 || path.length >= 255)
					throw new IOException("invalid cache request path length: " + path.length);
				output.write(1);
				output.write(path.length);
				output.write(path);
			}
			output.flush();
		}
	}

	public void run()
	{
		try
		{
			while (running)
			{
				final int opcode = input.readUnsignedByte();
				lastActivity = System.nanoTime();
				if (opcode != 1)
					throw new IOException("unexpected cache response opcode: " + opcode);

				final int pathLength = input.readUnsignedByte();
				// The body length is four little-endian bytes; for example, 0x10 0x00 0x00 0x00
				// gives 16.
				final long fileLength = ((long) input.readUnsignedByte()) | (((long) input.readUnsignedByte()) << 8) | (((long) input.readUnsignedByte()) << 16) | (((long) input.readUnsignedByte()) << 24);
				lastActivity = System.nanoTime();
				// Bodies above 64 MiB are rejected, which also keeps the int casts below in range.
				if (pathLength <= 0 || pathLength >= 255 || fileLength <= 0 || fileLength > 67108864)
					throw new IOException("invalid cache response lengths: path=" + pathLength + " file=" + fileLength);

				byte[] pathBytes = new byte[pathLength];
				readFully(pathBytes);
				final String path = new String(pathBytes, StandardCharsets.UTF_8);
				// The response body starts now.
				lastProgressTime = System.nanoTime();
				pendingPath = path;
				final byte[] data;
				if (dispatcher.stream(this, path, (int) fileLength))
				{
					data = dispatcher.payload(this, path);
					readFully(data);
				}
				else
				{
					// The pool does not want this body. Drain it without
					// keeping it so the stream stays framed.
					data = null;
					byte[] discard = new byte[8192];
					// Each read is capped at the bytes left, so nothing of the next frame is
					// consumed.
					int remaining = (int) fileLength;
					while (remaining > 0)
					{
						int read = input.read(discard, 0, Math.min(discard.length, remaining));
						if (read < 0)
							throw new EOFException("late cache response ended mid-frame");
						remaining -= read;
						lastActivity = lastProgressTime = System.nanoTime();
						dispatcher.acknowledge(this, read);
					}
				}
				// Cleared before receive so the monitor stops matching progress to this path.
				pendingPath = null;

				dispatcher.receive(this, path, data);
			}
		}
		catch (EOFException eof)
		{
			// Errors that arrive after running was cleared are not reported.
			if (running)
				dispatcher.failSocket(this, eof);
		}
		catch (IOException exception)
		{
			if (running)
				dispatcher.failSocket(this, exception);
		}
		finally
		{
			// Marks the reader stopped on every exit path, so isRunning turns false.
			running = false;
		}
	}
}
