package com.obvovel.adsystem;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The game server's addresses, in the order they are tried, and the key its answers are signed
 * with.
 */
public class Connection
{
	private static final int TIMEOUT_MS = 15000;

	private final String[] addresses;
	private final String secretKey;

	public Connection(String[] addresses, String secretKey)
	{
		this.addresses = addresses != null ? addresses.clone() : new String[0];
		this.secretKey = secretKey != null ? secretKey : "";
	}

	/**
	 * A POST of the request text to the index-th address, or null past the last one. Nothing is
	 * sent until the response is asked for, so a failure to connect shows there.
	 */
	public HttpURLConnection BuildUrlConnection(String request, int index)
	{
		if (index < 0 || index >= addresses.length)
			return null;

		try
		{
			return new PostConnection(new URL(addresses[index]), request.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// A malformed address is passed over: the next one is tried.
			return BuildUrlConnection(request, index + 1);
		}
	}

	/**
	 * The body when the Content-Hash is the lowercase hex HMAC-SHA256 of the body keyed with the
	 * secret key, else null.
	 */
	public String Validate(Pair<String, String> rawData)
	{
		if (rawData == null || rawData.first == null || rawData.second == null)
			return null;

		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String hash = Utils.AsHex(mac.doFinal(rawData.first.getBytes(StandardCharsets.UTF_8)));

			if (MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), rawData.second.getBytes(StandardCharsets.UTF_8)))
				return rawData.first;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends its body on the first call that needs the answer.
	 */
	private static class PostConnection extends HttpURLConnection
	{
		private final HttpURLConnection connection;
		private final byte[] body;

		PostConnection(URL url, byte[] body) throws IOException
		{
			super(url);
			this.body = body;
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		}

		@Override
		public void connect() throws IOException
		{
			if (connected)
				return;

			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}
			connected = true;
		}

		@Override
		public int getResponseCode() throws IOException
		{
			connect();
			return connection.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			connect();
			return connection.getInputStream();
		}

		@Override
		public String getHeaderField(String name)
		{
			return connection.getHeaderField(name);
		}

		@Override
		public void disconnect()
		{
			connection.disconnect();
		}

		@Override
		public boolean usingProxy()
		{
			return connection.usingProxy();
		}
	}
}
