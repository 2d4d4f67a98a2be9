package com.evlarel.simplelpr;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test base: one engine, set up through the {@code simplelpr.native.path} property, for all of a class's tests. */
abstract class WithEngine
{
	/**
	 * Static, so all tests of a subclass share one engine.
	 */
	static SimpleLPR lpr;

	@BeforeAll
	static void setUpEngine()
	{
		lpr = SimpleLPR.setup( new EngineSetupParams() );
	}

	@AfterAll
	static void closeEngine()
	{
		// Runs once, after the class's last test.
		lpr.close();
	}
}
