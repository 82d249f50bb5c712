/*
 * NONE sends the plain update request; MODE adds mode=test-force to it.
 */
package vn.rendanor.flashlighthd.d;

public enum UpdateMode {
	NONE, MODE
}
