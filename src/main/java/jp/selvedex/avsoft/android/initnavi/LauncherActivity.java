/*
 * Start-up screen: shows the launcher layout, makes sure local Basic data exists, resolving it
 * through the update manager if absent, then waits one second before opening WebViewActivity.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        // Resolves only when there is no local Basic; otherwise proceeds at once with updated set
        // to false.
        if (getUpdateManager().getLocalBasic() == null) {
            getUpdateManager().resolveBasic(new UpdateManager.OnResolveBasicListener() {
                @Override
                public void onProgressUpdate(Progress progress) {
                }
                @Override
                public void onResolveBasic(Basic basic, boolean updated) {
                    onResolveLocalBasic(basic, updated);
                }
            });
        } else {
            onResolveLocalBasic(getUpdateManager().getLocalBasic(), false);
        }
    }

    private void onResolveLocalBasic(Basic basic, boolean updated) {
        // After 1000 ms on the UI handler, WebViewActivity starts and finish removes this screen
        // from the back stack.
        getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(
                    new Intent().setClass(LauncherActivity.this, WebViewActivity.class));
                finish();
            }
        }, 1000);
    }
}
