/*
 * Static helpers that copy bundled asset files or directories, unpack zip archives from assets, a
 * local file or an HTTP URL, download text or files over HTTP, and read files into strings. Every
 * copy into a file or buffer goes through the stream-to-stream _write loop, which checks the
 * thread's interrupt flag before each 1024-byte chunk and publishes a running byte count to a
 * Progress object. Callers' Progress values are passed through Progress.wrap before use. Each
 * phase brackets its work with pushStage and a popStage in a finally block, so stages stay
 * balanced when a step throws. The wrappers copyAssets, unzipAssets, download and unzipServer
 * swallow exceptions and report failure as false or null, while the underscore variants propagate
 * them.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Utils {
	/**
	 * Both limits are in milliseconds and are applied by _GET to the connection setup and to
	 * socket reads.
	 */
	private static final int DOWNLOAD_CONNECTION_TIMEOUT = 10000;
	private static final int DOWNLOAD_SOCKET_TIMEOUT = 10000;

	/**
	 * Returns true only when the whole recursive copy finishes; an IOException or interruption is
	 * printed and yields false, and files already copied stay in place.
	 */
	public static boolean copyAssets(AssetManager assets, String assetsPath, File destPath, Progress prog) {
		boolean result = false;
		try {
			_copyAssets(assets, assetsPath, destPath, prog);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * assets内のディレクトリまたはファイルを指定のディレクトリへ再帰的にコピーする
	 * 
	 * @param assets
	 *            AssetManager
	 * @param assetsPath
	 *            assets内のパス
	 * @param destPath
	 *            コピー先ディレクトリのパス
	 * @param prog
	 *            Progress オブジェクト
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void _copyAssets(AssetManager assets, String assetsPath, File destPath, Progress prog) throws IOException, InterruptedException {
		prog = Progress.wrap(prog);
		// Any path that cannot be opened as a file is treated as a directory, so a missing asset
		// path still leads to mkdirs on destPath and an attempt to list it.
		if (isAssetsDirectory(assets, assetsPath)) {
			String[] list = assets.list(assetsPath);
			destPath.mkdirs();
			for (String child : list) {
				// Builds the child asset path with File so the separator is inserted, e.g. "data"
				// and "a.txt" become "data/a.txt".
				String _assetsPath = new File(assetsPath, child).toString();
				File _destPath = new File(destPath, child);
				_copyAssets(assets, _assetsPath, _destPath, prog);
			}
		} else {
			_copyAssetsFile(assets, assetsPath, destPath, prog);
		}
	}

	/**
	 * assets内のファイルを指定のパスへコピーする
	 * 
	 * @param assets
	 *            AssetManager
	 * @param assetsFile
	 *            assets内のパス
	 * @param destFile
	 *            コピー先のパス
	 * @param prog
	 *            Progress オブジェクト
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static void _copyAssetsFile(AssetManager assets, String assetsFile, File destFile, Progress prog) throws IOException, InterruptedException {
		InputStream in = null;
		// The stage is pushed before open so the finally block pops it even when open throws.
		prog.pushStage("copyAssetsFile", "copy assets " + assetsFile);
		try {
			in = assets.open(assetsFile);
			_write(in, destFile, prog);
		} finally {
			prog.popStage();
			// in is still null if open threw, which forceClose accepts.
			forceClose(in);
		}
	}

	/**
	 * assets内のパスがディレクトリであるかを調査する
	 * 
	 * @param assets
	 *            AssetManager
	 * @param assetsPath
	 *            assets内のパス
	 * @return パスがディレクトリの場合はtrue、そうでない場合はfalse
	 */
	private static boolean isAssetsDirectory(AssetManager assets, String assetsPath) {
		InputStream in = null;
		boolean result;

		try {
			in = assets.open(assetsPath);
			result = false;
		} catch (IOException e) {
			result = true;
		} finally {
			forceClose(in);
		}

		return result;
	}

	/**
	 * Bytes read per iteration in _write; progress is published after each chunk.
	 */
	private static final int WRITE_BUFFER_SIZE = 1024;

	/**
	 * assetsのzipを指定したディレクトリに展開する
	 * 
	 * @param assets
	 * @param assetsZip
	 * @param destDir
	 * @param prog
	 * @return 成功した場合はtrue
	 */
	public static boolean unzipAssets(AssetManager assets, String assetsZip, File destDir, Progress prog) {
		boolean result = false;
		try {
			_unzipAssets(assets, assetsZip, destDir, prog);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * assets内のzipファイルを指定のディレクトリに展開する
	 * 
	 * @param assets
	 *            AssetManager
	 * @param assetsZip
	 *            assets内のzipファイル
	 * @param destDir
	 *            出力先ディレクトリ
	 * @param prog
	 *            進捗表示に対する進捗値の設定先
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void _unzipAssets(AssetManager assets, String assetsZip, File destDir, Progress prog) throws IOException, InterruptedException {
		prog = Progress.wrap(prog);
		prog.pushStage("_unzipAssets", "zip=" + assetsZip);
		try {
			// The opened stream is not closed here; _unzip closes the ZipInputStream wrapping it,
			// which also closes this stream.
			_unzip(assets.open(assetsZip), destDir, prog);
		} finally {
			prog.popStage();
		}
	}

	public static void _unzipFile(File zipFile, File destDir, Progress prog) throws ZipException, IOException, InterruptedException {
		prog = Progress.wrap(prog);
		ZipFile zip = new ZipFile(zipFile);
		// Sums uncompressed entry sizes up front so the stage total matches the writeSize
		// accumulated below; an entry whose size is unknown reports -1 and lowers the total.
		long zipSize = getZipSize(zip);
		prog.pushStage("_unzipFile", "", zipSize);

		long writeSize = 0;
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				// Checked once per entry; _write also checks inside each file copy.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}

				ZipEntry ent = entries.nextElement();
				File file = new File(destDir, ent.getName());
				// Runs before mkdirs or _write, so an entry that resolves outside destDir is
				// refused before anything is created for it.
				checkInside(destDir, file, ent.getName());
				if (ent.isDirectory()) {
					file.mkdirs();
				} else {
					prog.pushStage("extractFile", "", ent.getSize());
					try {
						_write(zip.getInputStream(ent), file, prog);
					} finally {
						prog.popStage();
					}
				}

				// Directory entries also add their size, so progress is cumulative across entries,
				// e.g. sizes 100 and 50 publish 100 then 150 against a total of 150.
				writeSize += ent.getSize();
				prog.publishProgress(writeSize);
			}
		} finally {
			prog.popStage();
		}
	}

	private static long getZipSize(ZipFile zip) {
		long size = 0;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry ent = entries.nextElement();
			size += ent.getSize();
		}

		return size;
	}

	/**
	 * zipエントリの展開先が出力先ディレクトリの外を指していないかを確認する
	 * 
	 * @param destDir
	 *            出力先ディレクトリ
	 * @param file
	 *            展開先
	 * @param name
	 *            エントリ名
	 * @throws IOException
	 *             出力先ディレクトリの外を指している場合
	 */
	private static void checkInside(File destDir, File file, String name) throws IOException {
		// Canonical paths resolve ".." and symbolic links; with destDir /data/out, entry
		// "../etc/x" becomes /data/etc/x and fails both tests, and appending the separator stops a
		// sibling such as /data/outside from passing the prefix test.
		String dirPath = destDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
			throw new IOException("illegal zip entry: " + name);
		}
	}

	/**
	 * zipファイルを指定のディレクトリに展開する
	 * 
	 * @param in
	 *            zipファイルのInputSteam
	 * @param destDir
	 *            出力先ディレクトリ
	 * @param prog
	 *            進捗表示に対する進捗値の設定先 このメソッドは毎回progressをpublishする
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static void _unzip(InputStream in, File destDir, Progress prog) throws IOException, InterruptedException {
		prog = Progress.wrap(prog);
		ZipInputStream zip = null;
		try {
			// Entries are read in stream order; after getNextEntry the stream yields only that
			// entry's bytes and returns -1 at its end, so each _write call consumes exactly one
			// entry.
			zip = new ZipInputStream(new BufferedInputStream(in));
			while (true) {
				ZipEntry ent = zip.getNextEntry();
				if (ent == null) {
					break;
				}

				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}

				File file = new File(destDir, ent.getName());
				checkInside(destDir, file, ent.getName());
				if (ent.isDirectory()) {
					file.mkdirs();
				} else {
					prog.pushStage("_unzip", ent.getName(), ent.getSize());
					try {
						_write(zip, file, prog);
					} finally {
						prog.popStage();
					}
				}
				// Called once per entry, directories included, after that entry is fully written.
				prog.incrementProgress();
			}
		} finally {
			// Closing the ZipInputStream also closes the buffered stream and the caller's stream
			// beneath it.
			forceClose(zip);
		}
	}

	/**
	 * Closable を非例外時に確実にcloseする
	 * 
	 * @param closable
	 *            Closable または null
	 * @return Closable がnullまたはcloseに成功した場合はtrue、closeに失敗した場合はfalseが返る
	 */
	public static boolean forceClose(Closeable closable) {
		// Returns true for null or a successful close; a failing close prints its trace and
		// returns false instead of throwing.
		if (closable != null) {
			try {
				closable.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * ファイルを再帰的に削除する
	 * 
	 * @param target
	 */
	public static boolean removeFile(File target) {
		// Children are deleted first because File.delete fails on a non-empty directory; child
		// results are ignored, so only the final delete decides the return value.
		if (target.isDirectory()) {
			for (File file : target.listFiles()) {
				removeFile(file);
			}
			return target.delete();
		} else {
			return target.delete();
		}
	}

	/**
	 * Any exception returns null, the same value _download gives for a non-200 status, so callers
	 * cannot tell the two apart.
	 */
	public static String download(String url) {
		String ret = null;
		try {
			ret = _download(url);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * A new DefaultHttpClient is built for every request with the 10-second timeouts; callers read
	 * and consume the entity themselves.
	 */
	private static HttpResponse _GET(String url) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, DOWNLOAD_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DOWNLOAD_SOCKET_TIMEOUT);
		HttpResponse resp = client.execute(get);
		return resp;
	}

	/**
	 * URLをダウンロードする
	 * 
	 * @param url
	 *            URL
	 * @return 取得した文字列、ステータスが200でない場合はnull
	 * @throws ParseException
	 * @throws IOException
	 */
	public static String _download(String url) throws ParseException, IOException {
		String ret = null;

		HttpResponse resp = _GET(url);
		// Only status 200 counts as success; every other code, including other 2xx codes, gives
		// null.
		if (resp.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = resp.getEntity();
			ret = EntityUtils.toString(entity);
			entity.consumeContent();
		} else {
			ret = null;
		}

		return ret;
	}

	/**
	 * Returns false without touching destFile when the status is not 200 or the response has no
	 * usable Content-Length; I/O failures and interruption propagate.
	 */
	public static boolean _download(String url, File destFile, Progress prog) throws ClientProtocolException, IOException, IllegalStateException,
			InterruptedException {
		boolean result = false;
		prog = Progress.wrap(prog);

		HttpResponse resp = _GET(url);

		if (resp.getStatusLine().getStatusCode() == 200) {
			long contentLength = getContentLength(resp);
			// A response with no usable Content-Length gives -1 here and is rejected, so nothing
			// is written.
			if (contentLength != -1) {
				HttpEntity entity = resp.getEntity();
				prog.pushStage("download", "downloading " + destFile.getName(), contentLength);
				try {
					_write(entity.getContent(), destFile, prog);
				} finally {
					prog.popStage();
					// Consuming the entity in finally releases the response even when _write
					// throws.
					entity.consumeContent();
				}
				result = true;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Reads only the first Content-Length header; a missing header makes headers[0] throw and a
	 * non-numeric value makes parseLong throw, and both are caught so the result stays -1.
	 */
	private static long getContentLength(HttpResponse resp) {
		Header[] headers = resp.getHeaders("Content-Length");
		long result = -1;

		try {
			result = Long.parseLong(headers[0].getValue());
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * サーバーからzipファイルをダウンロードしてディレクトリに展開する
	 * 
	 * @param zipURL
	 * @param dir
	 * @param prog
	 * @return 成功した場合はtrue
	 */
	public static boolean unzipServer(String zipURL, File dir, Progress prog) {
		boolean result;
		try {
			result = _unzipServer(zipURL, dir, prog);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Streams the response straight into _unzip without a temporary file; on a non-200 status it
	 * returns false, and the finally block still pops the stage.
	 */
	public static boolean __unzipServer(String url, File destDir, Progress prog) throws ClientProtocolException, IOException, IllegalStateException,
			InterruptedException {
		prog = Progress.wrap(prog);
		prog.pushStage("_unzipServer", "URL=" + url);
		try {
			HttpResponse resp = _GET(url);
			if (resp.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			HttpEntity entity = resp.getEntity();
			_unzip(entity.getContent(), destDir, prog);
		} finally {
			prog.popStage();
		}

		return true;
	}

	public static boolean _unzipServer(String zipURL, File dir, Progress prog) throws Exception {
		// The archive is saved to dir/.tmp/tmp.zip and extracted into dir itself, so the finally
		// block deletes .tmp even on failure, along with any archive entries extracted under .tmp.
		File tmp = new File(dir, ".tmp");
		File tmpZip = new File(tmp, "tmp.zip");

		try {
			tmp.mkdirs();
			// A false result covers a non-200 status or a missing Content-Length; extraction is
			// skipped then.
			if (!_download(zipURL, tmpZip, prog)) {
				return false;
			}
			_unzipFile(tmpZip, dir, prog);
		} finally {
			removeFile(tmp);
		}

		return true;
	}

	/**
	 * InputStreamを指定のパスに出力して閉じる
	 * 
	 * @param in
	 *            InputStream
	 * @param destFile
	 *            出力先
	 * @param prog
	 *            進捗表示に対する進捗値の設定先 このメソッドは毎回progressをpublishする
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void _write(InputStream in, File destFile, Progress prog) throws IOException, InterruptedException {
		// Creates parent directories so a zip entry can be written even when its directory entry
		// comes later or is absent.
		destFile.getParentFile().mkdirs();
		OutputStream out = null;

		try {
			out = new FileOutputStream(destFile);
			_write(in, out, prog);
		} finally {
			// Only the output stream is closed; in stays open so _unzip can keep reading later
			// entries from the same ZipInputStream.
			forceClose(out);
		}
	}

	/**
	 * InputStreamをOutputStreamに出力する
	 * 
	 * @param in
	 *            出力データ
	 * @param out
	 *            追記対象
	 * @param prog
	 *            進捗表示に対する進捗値の設定先 このメソッドは毎回progressをpublishする
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void _write(InputStream in, OutputStream out, Progress prog) throws IOException, InterruptedException {
		prog = Progress.wrap(prog);
		byte[] buff = new byte[WRITE_BUFFER_SIZE];
		// Counts bytes within this one call, e.g. a 2500-byte stream publishes 1024, 2048, then
		// 2500.
		int writeSize = 0;

		while (true) {
			// isInterrupted leaves the flag set, so outer loops that check it stop as well.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			int size = in.read(buff);
			if (size == -1) {
				break;
			}
			out.write(buff, 0, size);
			writeSize += size;
			prog.publishProgress(writeSize);
		}
	}

	public static String _read(File path, Progress prog) throws IOException, InterruptedException {
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			in = new FileInputStream(path);
			_write(in, out, prog);
			// Decodes the collected bytes with the platform default charset.
			return out.toString();
		} finally {
			forceClose(in);
		}
	}
}
