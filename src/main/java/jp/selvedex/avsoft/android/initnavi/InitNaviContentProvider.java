/*
 * Serves one content URI path, target_device: a query returns a one-row cursor built from the
 * stored target device, and a delete clears that device. Each public override passes the request
 * to MyUriMatcher, which matches the URI to a code and forwards it to the UriHandler with that
 * code. Unmatched URIs, insert and update throw IllegalArgumentException. onCreate must run before
 * any query or delete, because the matcher is built there from the authority string resource.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class InitNaviContentProvider extends ContentProvider {
    private static final String COL_MODELNAME = "COL_MODELNAME";
    private static final String COL_MANUFACTURE = "COL_MANUFACTURE";
    private static final String COL_FRIENDLYNAME = "COL_FRIENDLYNAME";
    private static final String COL_PRESENTATIONURL = "COL_PRESENTATIONURL";
    private static final String COL_IPADDRESS = "COL_IPADDRESS";
    private static final String COL_IPREMOTE_READY = "COL_IPREMOTE_READY";
    private static final String COL_IPREMOTE_PORT = "COL_IPREMOTE_PORT";
    private static final String COL_UDN = "COL_UDN";
    /**
     * Default column order, used when the caller passes no projection.
     */
    private static final String[] ALL = new String[] {
        COL_MODELNAME,
        COL_MANUFACTURE,
        COL_FRIENDLYNAME,
        COL_PRESENTATIONURL,
        COL_IPADDRESS,
        COL_IPREMOTE_READY,
        COL_IPREMOTE_PORT,
        COL_UDN
    };

    private static abstract class UriHandler {
    	/**
    	 * Shared by all handlers and incremented as each one is built, so every handler gets a
    	 * distinct code starting at 1; no code can equal UriMatcher.NO_MATCH, which is -1.
    	 */
    	private static int maxcode = 1;

        final String path;
        final int code;		//code in URI matcher, usually it auto-increase

        UriHandler(String path) {
            this.path = path;
            this.code = maxcode ++;
        }

        /**
         * By default every operation is rejected; a handler overrides only the operations its path
         * supports.
         */
        Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        	throw new IllegalArgumentException();
        }

        Uri insert(Uri uri, ContentValues values) {
        	throw new IllegalArgumentException();
        }

        int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        	throw new IllegalArgumentException();
        }

        int delete(Uri uri, String selection, String[] selectionArgs) {
        	throw new IllegalArgumentException();
        }
    }

	/**
	 * Fills one cursor row by column name, so values land in projection order whatever order add
	 * is called in. For example, projection {COL_UDN, COL_MODELNAME} turns the chained adds into
	 * the row [udn, modelName].
	 */
	private static class RowBuilder {
		final MatrixCursor cur;
		final Object[] row;
		RowBuilder(MatrixCursor cur) {
			this.cur = cur;
			// The row is sized to the cursor's columns; a column that is never added stays null.
			this.row = new Object[cur.getColumnNames().length];
		}
	
		void build() {
			cur.addRow(row);
		}
	
		RowBuilder add(String columnName, Object columnValue) {
			int i = indexOf(cur.getColumnNames(), columnName);
			// indexOf gives -1 for a column not in the projection, so that value is dropped
			// silently.
			if (0 <= i && i < row.length) {
				row[i] = columnValue;
			}
			return this;
		}
	
		/**
		 * Linear search that skips null names; with duplicate names, the first match wins.
		 */
		int indexOf(String[] a, String v) {
			int i = -1;
			for (int ci=0; ci<a.length; ci++) {
				if (a[ci] != null && a[ci].equals(v)) {
					i = ci;
					break;
				}
			}
			return i;
		}
	}

    private static class MyUriMatcher {
        UriMatcher matcher;
        final UriHandler[] handlers;
        MyUriMatcher(UriHandler[] handlers) {
            this.handlers = handlers;
        }

        /**
         * Must run before query or delete, which read matcher without a null check.
         */
        final void onCreate(Context context) {
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            String authority = context.getResources().getString(R.string.provider_authority);
            for (UriHandler h : handlers) {
                matcher.addURI(authority, h.path, h.code);
            }
        }

        final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        	System.out.println("query(" + uri + ")");
            // An unknown URI gives NO_MATCH, which matches no handler code, so the loop falls
            // through to the exception.
            int code = matcher.match(uri);
            for (UriHandler h : handlers) {
                if (h.code == code) {
                    return h.query(uri, projection, selection, selectionArgs, sortOrder);
                }
            }
            throw new IllegalArgumentException();
        }

        final int delete(Uri uri, String selection, String[] selectionArgs) {
            int code = matcher.match(uri);
            for (UriHandler h : handlers) {
                if (h.code == code) {
                    return h.delete(uri, selection, selectionArgs);
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * The handlers take their codes when this field is initialized, before onCreate registers them
     * with the matcher.
     */
    private final MyUriMatcher mURIMatcher = new MyUriMatcher(new UriHandler[] {

        new UriHandler("target_device") {
            @Override
            Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            	System.out.println("query(target_device)");
            	// A null projection means all columns in ALL order.
            	String[] cols = projection != null ? projection : ALL;
            	MatrixCursor cur = new MatrixCursor(cols);
            	SsdpStub.PioneerDevice device = SsdpStub.loadTargetDevice(getContext());
            	new RowBuilder(cur)
            		.add(COL_MODELNAME, device.modelName)
            		.add(COL_MANUFACTURE, device.manufacture)
            		.add(COL_FRIENDLYNAME, device.friendlyName)
            		.add(COL_PRESENTATIONURL, device.presentationURL)
            		.add(COL_IPADDRESS, device.ipAddress)
            		.add(COL_IPREMOTE_READY, device.ipRemoteReady)
            		.add(COL_IPREMOTE_PORT, device.ipRemotePort)
            		.add(COL_UDN, device.udn)
            		.build();
            	return cur;
            }

            @Override
            int delete(Uri uri, String selection, String[] selectionArgs) {
            	System.out.println("delete(/target_device)");
            	SsdpStub.clearTargetDevice(getContext());
            	// Always reports one row deleted, whether or not a device was stored.
            	return 1;
            }

        },

    });

    @Override
    public boolean onCreate() {
        mURIMatcher.onCreate(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	throw new IllegalArgumentException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mURIMatcher.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	throw new IllegalArgumentException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mURIMatcher.delete(uri, selection, selectionArgs);
    }
}
