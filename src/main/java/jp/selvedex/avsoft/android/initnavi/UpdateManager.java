package jp.selvedex.avsoft.android.initnavi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the local Basic file and the modules unzipped from the server in the app's files dir. All
 * downloads run one at a time on a single-thread executor, and every listener call is posted to
 * the main looper.
 */
public class UpdateManager {

    public interface OnProgressUpdateListener {
        void onProgressUpdate(Progress progress);
    }

    public interface OnResolveBasicListener extends OnProgressUpdateListener {
        void onResolveBasic(Basic basic, boolean updated);
    }

    public interface OnResolveSetupNaviListener extends OnProgressUpdateListener {
        void onResolveSetupNavi(boolean isResolved);
    }

    /**
     * Holds the wall-clock millis of the last resolve that saved a new Basic or found it
     * unchanged. The default 0 makes isBasicOld true until the first one.
     */
    private static final String PREF_BASIC_RESOLVED = "PREF_BASIC_RESOLVED";

    private final Context mContext;
    private final CountryMap mCountryMap;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily. After cancel() it is replaced on the next request, so the manager stays
     * usable.
     */
    private ExecutorService mExecutorService;

    public UpdateManager(Context context, CountryMap countryMap) {
        mContext = context;
        mCountryMap = countryMap;
    }

    public final Basic getLocalBasic() {
        return getLocalBasic(InitNaviApplication.WEBVIEW_VALIDATE_BASIC);
    }

    /*
     * validate: WEBVIEW_VALIDATE_BASIC (true) の場合は Basic のみをバリデートする.
     * 読めない Basic は null.
     */
    public final Basic getLocalBasic(boolean validate) {
        // A missing file gives null without parsing.
        File file = getLocalBasicFile();
        return file.exists() ? Basic.parseFile(file) : null;
    }

    public final boolean isBasicOld() {
        long resolved = getPreferences().getLong(PREF_BASIC_RESOLVED, 0);
        // Old when forced, or when more than the interval has passed since the stamp. Example:
        // stamped at 1000 with an interval of 500, it is old from 1501 on.
        return InitNaviApplication.BASIC_RESOLVE_ALWAYS
                || System.currentTimeMillis() - resolved > InitNaviApplication.BASIC_RESOLVE_INTERVAL;
    }

    public final File getIndexHtmlFile(boolean validate) {
        // Null when there is no local Basic or it has no index module; the file itself is not
        // checked for existence.
        Basic basic = getLocalBasic(validate);
        Basic.Module module = (basic == null) ? null : basic.getModuleById(InitNaviApplication.INDEX_MODULE_ID);
        if (module == null) {
            return null;
        }
        return new File(new File(getDocumentRoot(), module.getModuleRoot()), InitNaviApplication.INDEX_HTML);
    }

    /*
     * サーバの Basic がローカルと異なれば index モジュールを展開してから保存する.
     */
    public final void resolveBasic(final OnResolveBasicListener listener) {
        final Progress progress = new UiProgress("resolveBasic", listener);
        getActiveExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Read before the download, so a failed resolve can answer with what is already on
                // disk.
                final Basic local = getLocalBasic();
                // The download goes to a sibling .tmp file. The real Basic is replaced only by the
                // rename below, so a failed download or parse leaves it as it was.
                File tmp = new File(mContext.getFilesDir(), InitNaviApplication.LOCAL_BASIC + ".tmp");
                Basic basic = null;
                try {
                    if (Utils._download(InitNaviApplication.BASIC_URL, tmp, progress)) {
                        basic = Basic.parseFile(tmp);
                    }
                } catch (Exception e) {
                    // Any failure here leaves basic null, which is handled as "no server Basic":
                    // no stamp, and the listener gets the local Basic with updated false.
                    e.printStackTrace();
                }
                final boolean unchanged = basic != null && basic.equals(local);
                final Basic.Module index = (basic == null) ? null : basic.getModuleById(InitNaviApplication.INDEX_MODULE_ID);
                // The && order matters: unzip runs only for a changed Basic that has an index
                // module, and the rename only after the unzip succeeded. The saved Basic therefore
                // never names an index module that was not unzipped.
                final boolean updated = index != null && !unchanged
                        && Utils.unzipServer(getServerZip(index), getDocumentRoot(), progress)
                        && tmp.renameTo(getLocalBasicFile());
                // Failures are not stamped, so isBasicOld stays true and a later call tries again.
                if (updated || unchanged) {
                    getPreferences().edit().putLong(PREF_BASIC_RESOLVED, System.currentTimeMillis()).commit();
                }
                // After a successful rename the .tmp is already gone, and this does nothing.
                tmp.delete();
                // The new Basic only when it was saved; otherwise the local one, which may be
                // null.
                final Basic result = updated ? basic : local;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResolveBasic(result, updated);
                    }
                });
            }
        });
    }

    /*
     * ローカルの Basic にあるモジュールをダウンロードして展開する.
     */
    public final boolean resolveSetupNavi(String name, String version, final OnResolveSetupNaviListener listener) {
        // Answers false at once, and the listener is never called, when there is no local Basic,
        // no module of that name, or its version differs. With true, the listener is called once
        // unless the task is cancelled.
        Basic basic = getLocalBasic();
        Basic.Module module = (basic == null) ? null : basic.getModuleById(name);
        if (module == null || !module.getVersion().equals(version)) {
            return false;
        }
        // Resolved on the calling thread, from the locale at request time.
        final String url = getServerZip(module);
        final Progress progress = new UiProgress("resolveSetupNavi", listener);
        getActiveExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean resolved = Utils.unzipServer(url, getDocumentRoot(), progress);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResolveSetupNavi(resolved);
                    }
                });
            }
        });
        return true;
    }

    public final void cancel() {
        if (mExecutorService != null) {
            // Interrupts the running task, whose later posts are then dropped. Queued tasks never
            // run. A callback posted before the interrupt is still delivered.
            mExecutorService.shutdownNow();
        }
    }

    /**
     * A shut-down executor cannot take tasks, so a new one replaces it.
     */
    private final ExecutorService getActiveExecutor() {
        if (mExecutorService == null || mExecutorService.isShutdown())
            mExecutorService = Executors.newSingleThreadExecutor();

        return mExecutorService;
    }

    // 中断されたタスクは結果を通知しない
    private final void post(Runnable r) {
        // isInterrupted does not clear the flag, so every later post from the same task is dropped
        // too.
        if (!Thread.currentThread().isInterrupted()) {
            mUiHandler.post(r);
        }
    }

    /**
     * Forwards each count change to the listener on the main looper as snapshot(), taken on the
     * worker thread when the change happens.
     */
    private final class UiProgress extends Progress {
        private final OnProgressUpdateListener listener;
        UiProgress(String name, OnProgressUpdateListener listener) {
            super(name, "");
            this.listener = listener;
        }
        @Override
        protected void onCountChanged(Stage s) {
            final Progress p = snapshot();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressUpdate(p);
                }
            });
        }
    }

    private String getServerZip(Basic.Module module) {
        String country = Locale.getDefault().getCountry();
        // A locale without a region gives "" here, and DEFAULT_COUNTRY is used instead. Example:
        // en_US maps "US" to its area.
        String area = mCountryMap.getArea(country.isEmpty() ? InitNaviApplication.DEFAULT_COUNTRY : country);
        return module.getServerZip(area);
    }

    private File getLocalBasicFile() {
        return new File(mContext.getFilesDir(), InitNaviApplication.LOCAL_BASIC);
    }

    private File getDocumentRoot() {
        return new File(mContext.getFilesDir(), InitNaviApplication.LOCAL_DOCUMENT_ROOT);
    }

    private SharedPreferences getPreferences() {
        // Private file "UpdateManager", which holds only the resolve stamp.
        return mContext.getSharedPreferences("UpdateManager", Context.MODE_PRIVATE);
    }
}
