/*
 * Enumerates the two available share themes, CLASSIC and SKYBLUE.
 */
package cyralin.base2.onekeyshare;

public enum OnekeyShareTheme {

	CLASSIC,

	SKYBLUE
	
}
