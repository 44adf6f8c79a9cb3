/*
 * Drives the Communicator against a GameServer that answers with CONFIG signed with KEY. The first
 * test follows one refresh from the query each module adds, through the accepted answer, to
 * modules, listeners and the ad system's test mode. The second shows that an answer signed with
 * another key changes nothing, and that a new Communicator replays the last accepted answer. The
 * third checks Request and Connection on their own: a retry after a 504, falling through to the
 * next address, and failure once every address is dead.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest
{
	/**
	 * The testmode value true is what turns the ad system's test mode on. The whole object must
	 * reach modules unchanged, which the tests compare through the toString of the reparsed JSON.
	 */
	private static final String CONFIG = "{\"Video\": \"AdMob\", \"eventkeys\": {\"Purchase\": \"tok\"}, \"testmode\": true}";

	/** A module that records what the Communicator gives it. */
	static class RecordingModule extends Module
	{
		/**
		 * Holds each answer handed to Refresh, in order; the refused-answer test relies on it
		 * staying at one entry.
		 */
		final List<JSONObject> refreshes = new ArrayList<>();
		/**
		 * Set only by RefreshFromCache, and already filled when the module is built on a
		 * Communicator that holds a stored answer.
		 */
		JSONObject cached;

		RecordingModule(Communicator communicator)
		{
			super(communicator, "Recording");
			// After PostInit the communicator finds the module under "Recording", and a stored
			// answer is replayed into cached before the constructor returns.
			PostInit();
		}

		protected void Refresh(int type, JSONObject response) { refreshes.add(response); }
		protected void RefreshFromCache(JSONObject data, long timestamp, long timeout) { cached = data; }
		/**
		 * The update flag ends up in the posted query under the module's name: false on the first
		 * refresh, true once an answer has been accepted.
		 */
		protected JSONObject BuildRefreshQuery(int type, JSONObject query, boolean update) { Utils.JSONPut(query, "update", update); return query; }
	}

	private final List<String> heard = new ArrayList<>();
	private final Communicator.ICommunicator listener = new Communicator.ICommunicator()
	{
		public void OnCommunicatorResponseReceived() { heard.add("response"); }
		public void OnTestModeChanged(boolean testMode) { heard.add("testmode " + testMode); }
	};
	private final Map<Integer, Object> params = new HashMap<>();
	private AdSystem adSystem;
	private GameServer server;

	@Before
	public void setUp() throws Exception
	{
		// An answer is accepted only if it is signed with this key, which is also the key the
		// server signs with.
		params.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, TestSetup.KEY);
		params.put(Parameters.EKey.COMMUNICATOR_APP_ID, "app");
		// With BASIC, LogLevelEnabled reports BASIC on and DETAILED off.
		params.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, Parameters.ELogLevels.BASIC.asInt());
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		server = TestSetup.Server(CONFIG);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	@Test
	public void signedConfigurationReachesModulesAndListeners() throws Exception
	{
		Communicator communicator = new Communicator(params, server.url("/config"));
		adSystem.SetCommunicator(communicator);
		Video video = new Video(communicator, null, params);
		Events events = new Events(communicator, params);
		RecordingModule module = new RecordingModule(communicator);
		communicator.AddListener(listener, false);
		// Test mode stays off until an answer turns it on.
		assertFalse(adSystem.IsTestMode());

		communicator.Refresh();
		// Await keeps running the main looper until the listener has recorded the response.
		TestSetup.Await(() -> heard.contains("response"));

		JSONObject query = new JSONObject(server.posts.get(0));
		assertEquals("app", query.getString("appId"));
		assertFalse(query.getJSONObject("Recording").getBoolean("update"));
		assertEquals(new JSONObject(CONFIG).toString(), module.refreshes.get(0).toString());
		// The test mode change is reported before the response itself.
		assertEquals(Arrays.asList("testmode true", "response"), heard);
		assertTrue(adSystem.IsTestMode());
		assertSame(video, communicator.GetModule("Video"));
		assertSame(events, communicator.GetModule(Parameters.EModule.GetName(16)));
		assertTrue(communicator.LogLevelEnabled(Parameters.ELogLevels.BASIC));
		assertFalse(communicator.LogLevelEnabled(Parameters.ELogLevels.DETAILED));

		// Release removes the module from the communicator's lookup by name.
		module.Release();
		assertNull(communicator.GetModule("Recording"));
	}

	@Test
	public void refusedAnswerRefreshesNothingAndLastValidOneIsReplayedNextStart() throws Exception
	{
		Communicator communicator = new Communicator(params, server.url("/config"));
		adSystem.SetCommunicator(communicator);
		RecordingModule module = new RecordingModule(communicator);
		// This test's fresh app holds no stored answer yet, so nothing is replayed.
		assertNull(module.cached);
		communicator.Refresh();
		TestSetup.Await(() -> module.refreshes.size() == 1);

		// From here the server signs with a different key, so its answers must be refused.
		server.setKey("wrong key");
		communicator.AddListener(listener, true);
		communicator.Refresh();
		TestSetup.Await(() -> server.posts.size() == 2);
		// The second query is still sent, and it is marked as an update because the first answer
		// was accepted.
		assertTrue(new JSONObject(server.posts.get(1)).getJSONObject("Recording").getBoolean("update"));
		// Waits 300 ms of wall time with the looper running, which gives a refused answer the
		// chance to reach the module or listener before the checks below.
		long settle = System.currentTimeMillis() + 300;
		TestSetup.Await(() -> System.currentTimeMillis() > settle);
		assertEquals(1, module.refreshes.size());
		assertTrue(heard.isEmpty());

		Communicator next = new Communicator(params, server.url("/config"));
		adSystem.SetCommunicator(next);
		// The new communicator reports test mode before any refresh, taken from the stored answer.
		assertTrue(next.IsTestMode());
		RecordingModule replayed = new RecordingModule(next);
		// The module built on it receives the first, accepted answer and not the refused one.
		assertEquals(module.refreshes.get(0).toString(), replayed.cached.toString());
	}

	@Test
	public void requestRetriesTimeoutsMovesOnAndFailsWhenAddressesRunOut() throws Exception
	{
		// A server that is started and then closed at once leaves an address that refuses
		// connections.
		GameServer closed = TestSetup.Server("{}");
		String dead = closed.url("/config");
		closed.close();
		Connection connection = new Connection(new String[] { dead, server.url("/config") }, TestSetup.KEY);

		// One 504 is queued, so the answer comes from a retry: the live server sees two posts, and
		// the dead address adds none.
		server.queueStatus(504);
		String answer = new Request(new Request.Data(new JSONObject()), connection).Sync();
		assertEquals(new JSONObject(CONFIG).toString(), new JSONObject(answer).toString());
		assertEquals(2, server.posts.size());

		server.queueStatus(504);
		Request noRetry = new Request(new Request.Data(new JSONObject()), connection);
		// With no retries allowed, the queued 504 is final and Sync returns null.
		noRetry.SetRetryCount(0);
		assertNull(noRetry.Sync());
		// An answer signed with a key other than the connection's also makes Sync return null.
		assertNull(new Request(new Request.Data(new JSONObject()), new Connection(new String[] { server.url("/") }, "other key")).Sync());

		final CountDownLatch failed = new CountDownLatch(1);
		Request request = new Request(new Request.Data(new JSONObject()), new Connection(new String[] { dead, dead }, TestSetup.KEY));
		request.SetListener(new Request.Listener()
		{
			protected void OnRequestFailed(Error error) { failed.countDown(); }
		});
		// Start runs asynchronously. With both addresses dead, the listener's OnRequestFailed
		// releases the latch.
		request.Start();
		assertTrue(failed.await(10, TimeUnit.SECONDS));
	}
}
