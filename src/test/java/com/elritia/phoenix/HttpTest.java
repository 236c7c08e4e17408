/*
 * Runs DCHttpManager against a local HttpServer and checks how a request travels, through status,
 * pump and Engine's records. A request shows status 0 while in flight, 1 after a refused
 * connection, 2 after a success; pump hands results to the engine, after which status is -1. serve
 * starts the server, whose handler records each request and its body and then holds the answer
 * until the mAnswer latch opens. Tests open the latch themselves to control when responses arrive,
 * and stopServer undoes the server and proxy settings after each test.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HttpTest extends LaunchedApp
{
	/**
	 * A capacity of 4 is more than any test sends; add would throw once the queue is full.
	 */
	private final BlockingQueue<HttpExchange> mReceived = new ArrayBlockingQueue<HttpExchange>(4);
	private final BlockingQueue<byte[]> mBodies = new ArrayBlockingQueue<byte[]>(4);
	/**
	 * Holds every response until counted down, or for 5 s at most, so tests can see a request in
	 * flight.
	 */
	private final CountDownLatch mAnswer = new CountDownLatch(1);
	private final byte[] mResponse = new byte[10000];
	private HttpServer mServer;
	/**
	 * Volatile because the server's threads read it while the test thread sets it.
	 */
	private volatile int mCode = 200;

	private String serve() throws Exception
	{
		Arrays.fill(mResponse, (byte) 'r');
		// Port 0 lets the system pick a free port, which the returned URL then uses.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			try
			{
				mBodies.add(exchange.getRequestBody().readAllBytes());
				mReceived.add(exchange);
				mAnswer.await(5, TimeUnit.SECONDS);
				exchange.getResponseHeaders().add("Answer", "yes");
				exchange.sendResponseHeaders(mCode, mResponse.length);
				exchange.getResponseBody().write(mResponse);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		// A cached pool gives each exchange its own thread, so one response waiting on the latch
		// does not hold back the next request.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/path";
	}

	@After
	public void stopServer()
	{
		// Runs after every test, even a failed one, so no later test in the same JVM sends its
		// requests through the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (mServer != null)
		{
			mServer.stop(0);
		}
	}

	@Test
	public void requestReachesTheServerAndItsAnswerTheEngine() throws Exception
	{
		launch();
		DCHttpManager http = DCCore.getInstance().getDCHttpManager();
		String url = serve();
		// Headers go in as newline-separated "Name: value" lines, and the method as the ordinal of
		// the enum constant.
		long id = http.request(url, DCHttpConnection.HTTP_METHODS.METHOD_PUT.ordinal(),
				"X-One: 1\nX-Two: two words\n".getBytes(), "payload".getBytes(), 30000, true);
		HttpExchange exchange = mReceived.poll(5, TimeUnit.SECONDS);
		assertEquals("PUT", exchange.getRequestMethod());
		assertEquals("1", exchange.getRequestHeaders().getFirst("X-One"));
		assertEquals("two words", exchange.getRequestHeaders().getFirst("X-Two"));
		assertEquals("payload", new String(mBodies.take()));
		// Still 0 while the server holds the answer.
		assertEquals(0, http.status(id));
		mAnswer.countDown();

		waitFor(() -> http.status(id) == 2);
		http.pump();
		Object[] complete = Engine.last("nativeOnConnectionComplete");
		// The arguments are id, data, length and headers; data may be longer than length, so only
		// the first length bytes are compared.
		assertEquals(id, complete[0]);
		assertEquals(mResponse.length, complete[2]);
		assertArrayEquals(mResponse, Arrays.copyOf((byte[]) complete[1], mResponse.length));
		List<String> headers = Arrays.asList((String[]) complete[3]);
		// Headers arrive as a flat array of name, value pairs, so each value follows its name.
		assertEquals("yes", headers.get(headers.indexOf("Answer") + 1));
		assertEquals(-1, http.status(id));

		mCode = 201;	// another success code
		// Method 2 by index, with no headers or body; a 201 also ends with status 2 and the full
		// body delivered.
		long created = http.request(url, 2, null, null, 30000, true);
		waitFor(() -> http.status(created) > 0);
		assertEquals(2, http.status(created));
		http.pump();
		assertEquals(mResponse.length, Engine.last("nativeOnConnectionComplete")[2]);
	}

	@Test
	public void refusedTimedOutCancelledAndSilentRequests() throws Exception
	{
		launch();
		DCHttpManager http = DCCore.getInstance().getDCHttpManager();
		// Binding and then closing a socket leaves a port nothing listens on, so connections there
		// are refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		long refused = http.request(refusedUrl, 2, null, null, 30000, true);
		// Same URL, but with its last argument false: it fails too, yet pump reports only the
		// first request.
		long silent = http.request(refusedUrl, 2, null, null, 30000, false);
		waitFor(() -> http.status(refused) == 1 && http.status(silent) == 1);
		http.pump();
		// Arrays.asList of one long gives a list holding one Long, compared with the recorded
		// argument list, which holds just the id.
		assertEquals(Arrays.asList(refused), Arrays.asList(Engine.last("nativeOnConnectionFailed")));
		assertEquals(1, Engine.calls("nativeOnConnectionFailed").size());

		String url = serve();
		long timedOut = http.request(url, 2, null, null, 30000, true);
		mReceived.poll(5, TimeUnit.SECONDS);
		long cancelled = http.request(url, 2, null, null, 60000, true);
		mReceived.poll(5, TimeUnit.SECONDS);
		http.cancel(cancelled);
		assertEquals(-1, http.status(cancelled));
		// The clock passes the 30 s timeout of the first request but not the 60 s of the cancelled
		// one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		http.pump();
		assertEquals(timedOut, Engine.last("nativeOnConnectionFailed")[0]);
		mAnswer.countDown();
		// Lets the held responses arrive; neither the timed-out nor the cancelled request may then
		// reach the engine.
		Thread.sleep(200);
		http.pump();
		assertEquals(2, Engine.calls("nativeOnConnectionFailed").size());
		assertNull(Engine.last("nativeOnConnectionComplete"));
	}

	@Test
	public void errorReportMadeWhileTheModulesAreBuiltIsSentByTheNextUpdate() throws Exception
	{
		serve();
		// Routes HTTP through the local server as a proxy, so the report reaches it whatever host
		// it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
		mAnswer.countDown();
		// Without Google Play services the launch produces an error report, which is sent only by
		// the first update.
		uninstall("com.google.android.gms");
		launch();
		assertTrue(mReceived.isEmpty());
		update(1);
		HttpExchange report = mReceived.poll(5, TimeUnit.SECONDS);
		assertEquals("POST", report.getRequestMethod());
		assertEquals("/reportruntimeerror", report.getRequestURI().getPath());
		String[] lines = new String(mBodies.take()).split(System.lineSeparator());
		assertEquals("com.elritia.rugbynations18", lines[0]);
		assertEquals("ConnectionResult.SERVICE_MISSING (1)", lines[1]);
		assertTrue(lines[2].startsWith("Google Play Services is missing"));
		assertEquals("App name: Game", lines[3]);
		assertEquals("App version: 1.0", lines[4]);
		assertTrue(lines[5].startsWith("Device name: ") && lines[6].startsWith("OS: "));

		// Once the modules are built a report goes out without waiting for an update; the second
		// body line is the error code.
		DCCore.getInstance().sendErrorReport("E2", "at once");
		assertEquals("E2", new String(mBodies.poll(5, TimeUnit.SECONDS)).split(System.lineSeparator())[1]);
	}
}
