/*
 * Exercises the engine object end to end. It loads the native library from an explicit folder or
 * through the system property, and it checks that native error codes and messages arrive in
 * SimpleLPRException. It also reads the version and country list, sets and realizes country
 * weights, refuses product keys, and checks that use after close fails with IllegalStateException.
 * Each test opens its own engine in try-with-resources, so the native handle is closed even when
 * an assertion fails.
 */
package com.evlarel.simplelpr;

import static org.junit.jupiter.api.Assertions.*;

import com.evlarel.simplelpr.internal.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class EngineTest
{
	/** The native stand-in built by the Maven build; surefire points the system property at it. */
	static final Path NATIVE_FOLDER = Path.of( System.getProperty( "simplelpr.native.path" ) ).toAbsolutePath();

	@Test
	void setupLoadsFromTheExplicitFolder( @TempDir Path folder ) throws Exception
	{
		// The library is copied under its platform file name into a fresh temp folder, so the path
		// check below passes only if setup loaded it from that folder and not from the property
		// folder.
		Path library = Files.copy( NATIVE_FOLDER.resolve( Platform.nativeLibraryFileName() ),
			folder.resolve( Platform.nativeLibraryFileName() ) );
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams(), folder ) ) {
			assertEquals( library.toAbsolutePath(), lpr.getNativeLibraryPath() );
			// Six matches the length of the country list asserted in versionAndCountries.
			assertEquals( 6, lpr.getNumSupportedCountries() );
		}
	}

	@Test
	void setupFindsTheLibraryThroughTheSystemProperty()
	{
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() ) ) {
			// The property folder is made absolute when the class loads, and the expected path is
			// normalized so the comparison still holds if the property contains relative segments.
			assertEquals( NATIVE_FOLDER.resolve( Platform.nativeLibraryFileName() ).normalize(), lpr.getNativeLibraryPath() );
		}
	}

	@Test
	void failedSetupCarriesTheNativeError()
	{
		// Asking for GPU image processing makes setup fail here, and the exception must carry the
		// native error code as well as the native message text.
		SimpleLPRException e = assertThrows( SimpleLPRException.class,
			() -> SimpleLPR.setup( new EngineSetupParams().setEnableImageProcessingWithGPU( true ) ) );
		assertTrue( e.hasErrorCode() );
		assertEquals( 3, e.getErrorCode() );
		assertTrue( e.getMessage().contains( "no GPU" ), e.getMessage() );
	}

	@Test
	void versionAndCountries()
	{
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() ) ) {
			assertEquals( "3.0.0.0", lpr.getVersionNumber().toString() );
			assertEquals( List.of( "ES", "FR", "IT", "GB", "PT", "BR" ), lpr.getSupportedCountries() );
			// The six countries occupy indexes 0 to 5, so index 6 is one past the end and is
			// refused with the same code 1 that an unknown country name gets.
			SimpleLPRException e = assertThrows( SimpleLPRException.class, () -> lpr.getCountryCode( 6 ) );
			assertEquals( 1, e.getErrorCode() );
		}
	}

	@Test
	void countryWeightIsSetRealizedAndReadBack()
	{
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() ) ) {
			assertEquals( 1.0f, lpr.getCountryWeight( "FR" ) );
			// The weight starts at 1.0 and is realized before it is read back; ProcessorTest shows
			// that a set weight has no effect on analysis until realize.
			lpr.setCountryWeight( "FR", 2.5f );
			lpr.realizeCountryWeights();
			assertEquals( 2.5f, lpr.getCountryWeight( "FR" ) );
			SimpleLPRException e = assertThrows( SimpleLPRException.class, () -> lpr.setCountryWeight( "Atlantis", 1f ) );
			assertEquals( 1, e.getErrorCode() );
			assertTrue( e.getMessage().contains( "unknown country 'Atlantis'" ), e.getMessage() );
			// A negative weight is refused, while zero is accepted elsewhere and drops the
			// country.
			assertThrows( SimpleLPRException.class, () -> lpr.setCountryWeight( "ES", -1f ) );
		}
	}

	@Test
	void productKeyIsRefused( @TempDir Path folder ) throws Exception
	{
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() ) ) {
			SimpleLPRException missing = assertThrows( SimpleLPRException.class,
				() -> lpr.setProductKey( folder.resolve( "none.xml" ) ) );
			assertTrue( missing.getMessage().contains( "cannot read product key file" ), missing.getMessage() );
			// A readable file with well-formed content gets past the read step that failed above
			// and then fails validation with code 4.
			Path key = Files.writeString( folder.resolve( "key.xml" ), "<key/>" );
			SimpleLPRException invalid = assertThrows( SimpleLPRException.class, () -> lpr.setProductKey( key ) );
			assertTrue( invalid.getMessage().contains( "product key not valid" ), invalid.getMessage() );
			assertEquals( 4, invalid.getErrorCode() );
		}
	}

	@Test
	void useAfterCloseThrows()
	{
		SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() );
		lpr.close();
		// A second close must be harmless; only later use of the closed engine throws
		// IllegalStateException.
		lpr.close();
		assertThrows( IllegalStateException.class, lpr::getSupportedCountries );
		assertThrows( IllegalStateException.class, lpr::createProcessor );
	}
}
