package tech.talvatec.gl_airkiss3;

/**
 * Utility class to keep refrences of resources used in Android Resource XML.
 *
 *
 **/
public final class R {


	private R() {
	}

}
