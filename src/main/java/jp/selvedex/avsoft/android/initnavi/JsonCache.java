/*
 * Loads JSON asset files through a caller-supplied JsonLoader and caches the parsed results by
 * asset path. get(Context, path) loads on a cache miss, while get(path) only reads the cache. Both
 * return the nullObject placeholder when nothing is available. Failed loads are not cached, so a
 * later call tries again.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class JsonCache<T> {
    public interface JsonLoader<T> {
        T load(String s) throws JSONException;
    }

	private final JsonLoader<T> loader;
	private final T nullObject;
    private final Map<String, T> map = new HashMap<String, T>();

    private JsonCache(T nullObject, JsonLoader<T> loader) {
        this.loader = loader;
        this.nullObject = nullObject;
    }

    public static<T> JsonCache<T> newInstance(T nullObject, JsonLoader<T> loader) {
        return new JsonCache<T>(nullObject, loader);
    }

    /**
     * Example: the first get(ctx, "a.json") reads and stores the asset, and later calls return the
     * cached value. A missing asset or a null load gives nullObject, which is not stored.
     */
    public T get(Context activity, String path) {
        T r = map.get(path);
        if (r != null) {
            return r;
        } else {
            r = loadAssetsJson(activity, path);
            if (r == null) {
                r = nullObject;
            } else {
                map.put(path, r);
            }
            return r;
        }
    }

    public T get(String path) {
        T r = map.get(path);
        if (r != null) {
            return r;
        } else {
            return nullObject;
        }
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * A null context or an IOException such as a missing asset gives null; a JSONException is
     * rethrown as RuntimeException. Bytes are read one at a time and decoded with the platform
     * default charset.
     */
    public T loadAssetsJson(Context activity, String path) {
        if (activity == null) {
            return null;
        }
        InputStream src = null;
        T r = null;
        try {
            src = activity.getResources().getAssets().open(path);
            BufferedInputStream bis = new BufferedInputStream(src);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (;;) {
                int b = bis.read();
                if (b >= 0) {
                    bos.write(b);
                } else {
                    r = loader.load(bos.toString());
                    break;
                }
            }
        } catch (IOException ex) {
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            // The stream is closed on every path; errors from close are ignored.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException ex) {
                }
            }
        }
        return r;
    }

}
