package br.com.obdaza.natidroidv2;

import org.junit.After;
import org.junit.Before;

import server.RestaurantServer;

/**
 * Runs each test against a fresh stand-in server, with the app's settings pointed at it.
 */
public abstract class WithServer {

	protected RestaurantServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so tabs seeded by one test never reach another.
		server = Driver.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
