import com.evlarel.simplelpr.Candidate;
import com.evlarel.simplelpr.CountryMatch;
import com.evlarel.simplelpr.EngineSetupParams;
import com.evlarel.simplelpr.Processor;
import com.evlarel.simplelpr.SimpleLPR;

import java.nio.file.Path;

/**
 * Reads the plates in each image file named on the command line and prints every candidate with its
 * country matches. The native library is found through the {@code simplelpr.native.path} system property.
 */
public class ReadPlates
{
	public static void main( String[] args )
	{
		// Resources close in reverse order, so the processor is closed before the engine that
		// created it.
		try( SimpleLPR lpr = SimpleLPR.setup( new EngineSetupParams() );
			 Processor processor = lpr.createProcessor() ) {
			for( String file : args ) {
				System.out.println( file + ":" );
				// An image with no plate prints only its file name, because the candidate loop
				// then has nothing to iterate.
				for( Candidate candidate : processor.analyzeFile( Path.of( file ) ) ) {
					System.out.println( "  " + candidate );
					for( CountryMatch match : candidate.getMatches() ) {
						System.out.println( "    " + match + " " + match.getCountry() );
					}
				}
			}
		}
	}
}
