package jp.ne.obbelor.googleplay_gijin_glb;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean( "true" );
}
