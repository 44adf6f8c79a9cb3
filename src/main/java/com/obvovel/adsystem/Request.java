/*
 * Sends one request string through a Connection, which supplies an HttpURLConnection for each
 * address index and validates the (body, Content-Hash header) pair. Sync blocks on the calling
 * thread, while Start sends on a new thread and reports to a Listener under listenerLock; Cancel
 * interrupts that thread. Data produces the request string, optionally merged with static defaults
 * shared by every Data.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class Request
{
	public enum ECode
	{
		TIMEOUT(0),
		NO_INTERNET(1),
		CANNOT_CONNECT(2),
		UNRESOLVED_HOST(3),
		UNKNOWN(4);

		public int asInt() { return value; }

		private ECode(int value) { this.value = value; }

		private final int value;
	}

	// OnResponseReceived returning false stops processing before validation; the default returns
	// true.
	public static class Listener
	{
		protected boolean OnResponseReceived(Pair<String, String> rawData) { return true; }
		protected void OnResponseValidated(String data) { }
		protected void OnResponseValidationFailed(Pair<String, String> rawData) { }
		protected void OnRequestFailed(Error error) { }
		protected void OnRequestCanceled() { }
	}

	public static class Data
	{
		/**
		 * Static, so ResetDefaultData and ApplyDefaultData affect every Data built afterwards.
		 */
		static JSONObject _defaultData = new JSONObject();

		static void ResetDefaultData(JSONObject defaultData)
		{
			if (defaultData == null)
				_defaultData = new JSONObject();
			else
				_defaultData = Utils.JSONCopy(defaultData);
		}

		static void ApplyDefaultData(JSONObject defaultData)
		{
			_defaultData = Utils.JSONExtend(_defaultData, defaultData, true);
		}

		public Data()
		{
			this.data = new JSONObject();
		}

		public Data(String rawData)
		{
			this.data = new JSONObject();
			this.rawData = rawData;
		}

		public Data(JSONObject data)
		{
			this.data = new JSONObject();
			this.data = data;
		}

		public Data(JSONObject data, boolean addDefaults)
		{
			this.data = new JSONObject();
			this.data = data;
			this.addDefaults = addDefaults;
		}

		public void SetData(JSONObject data) { this.data = data != null ? data : new JSONObject(); }
		public void SetRawData(String rawData) { this.rawData = rawData; }
		public void SetAddDefaults(boolean addDefaults) { this.addDefaults = addDefaults; }

		/**
		 * A raw string, when set, is sent unchanged; otherwise the JSON is merged with the shared
		 * defaults unless addDefaults was turned off.
		 */
		public String Build()
		{
			String rawData = this.rawData;

			if (rawData == null)
			{
				if (addDefaults)
					return Utils.JSONExtend(_defaultData, data).toString();
				else
					rawData = data.toString();
			}

			return rawData;
		}

		private JSONObject data;
		private boolean addDefaults = true;
		private String rawData = null;
	}

	// The body is built once here, so later changes to the Data or its defaults do not reach this
	// request.
	public Request(Data data, Connection asConnection)
	{
		this.asConnection = asConnection;
		requestString = data.Build();
	}

	public void SetListener(Listener listener)
	{
		synchronized(listenerLock)
		{
			this.listener = listener;
		}
	}

	// Limits retries after timeouts: the default of -1 never reaches zero, so timeouts retry until
	// interrupted; 2 tolerates two timeouts and rethrows the third.
	public void SetRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	// Returns null on any IOException; otherwise returns what Validate yields for the pair.
	public String Sync()
	{
		Pair<String, String> rawData = SyncWithoutValidation();
		if (rawData == null)
			return null;

		return asConnection.Validate(rawData);
	}

	public Pair<String, String> SyncWithoutValidation()
	{
		try
		{
			return SendRequest();
		}
		catch (IOException ignore)
		{
			return null;
		}
	}

	// After a failure or cancellation the listener is cleared, so no further callbacks reach it;
	// all callbacks run on the background thread while holding listenerLock.
	public void Start()
	{
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Pair<String, String> rawData;

				try
				{
					rawData = SendRequest();
				}
				catch (SocketTimeoutException e)
				{
					synchronized(listenerLock)
					{
						if (listener != null)
							listener.OnRequestFailed(new Error("Couldn't get response", e));
						listener = null;
					}

					return;
				}
				catch (InterruptedIOException e)
				{
					synchronized(listenerLock)
					{
						if (listener != null)
							listener.OnRequestCanceled();
						listener = null;
					}

					return;
				}
				catch (IOException e)
				{
					synchronized(listenerLock)
					{
						if (listener != null)
							listener.OnRequestFailed(new Error("Couldn't get response", e));
						listener = null;
					}

					return;
				}

				synchronized(listenerLock)
				{
					if (listener == null)
						return;

					boolean accepted = listener.OnResponseReceived(rawData);

					if (accepted == false)
						return;

					String validData = asConnection.Validate(rawData);

					if (validData != null)
						listener.OnResponseValidated(validData);
					else
						listener.OnResponseValidationFailed(rawData);
				}
			}
		});
		thread.start();
	}

	public void Cancel()
	{
		if (thread == null)
			return;

		thread.interrupt();
	}

	// index is a field, so a later call starts from the address where the previous one stopped;
	// Thread.interrupted also clears the interrupt flag.
	private Pair<String, String> SendRequest() throws IOException
	{
		boolean timeout = false;
		HttpURLConnection urlConnection = asConnection.BuildUrlConnection(requestString, index);

		while(Thread.interrupted() == false)
		{
			timeout = false;

			if (urlConnection == null)
				throw new IOException("No addresses provided");

			try
			{
				int responseCode = urlConnection.getResponseCode();

				// A 504 is handled as a timeout, so it consumes a retry and allows wrapping to the
				// first address.
				if (responseCode == 504)
					throw new SocketTimeoutException("504 Gateway timeout");

				String response = Utils.InputStreamToString(urlConnection.getInputStream());
				String headerField = urlConnection.getHeaderField("Content-Hash");
				if (headerField == null)
					headerField = "";

				return Pair.create(response, headerField);
			}
			catch(SocketTimeoutException e)
			{
				if (this.retryCount == 0)
					throw e;

				if (this.retryCount > 0)
					this.retryCount--;

				timeout = true;
			}
			catch (IOException ignore) { }

			// With two addresses and a timeout at each, index becomes 2, no connection is
			// returned, and because the last attempt timed out the loop wraps back to index 0.
			urlConnection = asConnection.BuildUrlConnection(requestString, ++index);

			if (urlConnection == null)
				if (timeout)
				{
					index = 0;
					urlConnection = asConnection.BuildUrlConnection(requestString, index);
				}
				else
					throw new IOException("No more addresses");
		}

		// Reached only when the thread was interrupted, which Start reports as a cancellation.
		throw new InterruptedIOException("Canceled");
	}

	private final String requestString;
	private final Object listenerLock = new Object();
	private final Connection asConnection;
	private Listener listener = null;
	private Thread thread = null;
	private int index = 0;
	private int retryCount = -1;
}
