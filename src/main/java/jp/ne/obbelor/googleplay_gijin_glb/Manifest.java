/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

public final class Manifest {

	public final static class permission {
		public final static String C2D_MESSAGE = "jp.ne.obbelor.googleplay_gijin_glb.permission.C2D_MESSAGE";
	}

}
