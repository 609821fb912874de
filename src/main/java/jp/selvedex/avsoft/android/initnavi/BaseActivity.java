/*
 * Base activity that hands out shared helpers on demand: a country map read through a per-activity
 * JsonCache, an UpdateManager built on that map, and a Handler bound to the main looper.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BaseActivity extends Activity {

	private final JsonCache<CountryMap> mCountryMapCache = CountryMap.newCache();

	private UpdateManager mUpdateManager;

	private Handler mUiHandler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both helpers start empty here and are built only on first use by their getters.
		mUpdateManager = null;
		mUiHandler = null;

		return;
	}

	@Override
	public void onResume() {
		super.onResume();

		return;
	}

	@Override
	public void onPause() {
		// getUpdateManager creates the manager if none exists yet, so cancel is reached on every
		// pause.
		getUpdateManager().cancel();

		super.onPause();

		return;
	}


	public final InitNaviApplication getInitNaviApplication() {
		return (InitNaviApplication)getApplication();
	}

	public final CountryMap getCountryMap() {
		return mCountryMapCache.get(this, "shared_area/Area.json");
	}

	public final UpdateManager getUpdateManager() {
		if(mUpdateManager == null) {
			// The manager keeps the country map it was given on first call; later changes to the
			// cache do not reach it.
			mUpdateManager = new UpdateManager(this, getCountryMap());
		}

		return mUpdateManager;
	}

	public final Handler getUiHandler() {
		if(mUiHandler == null) {
			mUiHandler = new Handler(Looper.getMainLooper());
		}

		return mUiHandler;
	}
}
