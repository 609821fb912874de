/*
 * Keeps one line-based TCP session to a remote host running on background threads and passes its
 * events to a CommandListener. connect builds a TcpConnection, which starts a ConnectThread. Its
 * connect thread retries the socket and then reads lines ended by CR LF, while a send thread
 * drains a shared deque and writes each command followed by CR. Every event passes two checks, one
 * against the connection's current ConnectThread and one against the executor's current
 * TcpConnection, so events from a replaced or stopped session are dropped. Listener callbacks run
 * on these background threads. Subclasses supply isWifiEnabled, which both I/O loops test on every
 * pass.
 */
package jp.selvedex.avsoft.android.initnavi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Abstract because isWifiEnabled has to be supplied; an instance holds at most one current
 * TcpConnection at a time.
 */
public abstract class ConnectExecutorEx {

/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  PUBLIC INTERFACES
 * * * * * * * * * * * * * * * * * * * * * * * * */

	public static interface Remote {
		public String getIpAddress();
		public int getPortNumber();
	}

	/**
	 * The host and port are captured as given and are not checked here.
	 */
	public static Remote newRemote(final String ip, final int port) {
		return (new Remote() {
			@Override
			public String getIpAddress() {
				return ip;
			}
			
			@Override
			public int getPortNumber() {
				return port;
			}
		});
	}

/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  CLASS VARIABLES
 * * * * * * * * * * * * * * * * * * * * * * * * */

	private static final int	TIMEOUT_CONNECTION			= 1000;	// msec
	/**
	 * How long the send loop waits on an empty queue before it checks interruption and isConnected
	 * again.
	 */
	private static final int	TIMEOUT_WAIT_SENDCOMMAND	= 500;	// msec
	/**
	 * Socket read timeout; the receive loop swallows a timed-out read, so it checks interruption
	 * and isConnected at least every 200 ms.
	 */
	private static final int	TIMEOUT_READ				= 200;	// msec

	/**
	 * Retries after the first attempt, so connectSocket makes at most six attempts (counter 5 down
	 * to 0).
	 */
	private static final int	MAX_RETRY_CONNECT	= 5;
	private static final int	CR					= '\r';
	private static final int	LF					= '\n';

/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  INSTANCE VARIABLES
 * * * * * * * * * * * * * * * * * * * * * * * * */ 

	private final boolean					mDoSendEmptyOnConnect;

	/**
	 * The current session, or null after disconnect; the perform methods compare against it from
	 * background threads without the lock, so it is volatile.
	 */
	private volatile TcpConnection			mConnection;
	private volatile CommandListener		mListener;


	
/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  CONSTRUCTOR
 * * * * * * * * * * * * * * * * * * * * * * * * */
	
	public ConnectExecutorEx() {
		this(false);
	}

	/**
	 * When doSendEmptyOnConnect is true, each new socket writes a single CR right after it
	 * connects.
	 */
	public ConnectExecutorEx(final boolean doSendEmptyOnConnect) {
		mDoSendEmptyOnConnect = doSendEmptyOnConnect;
	}

	static void log(final String msg) {
		System.out.println("[ConnectExecutorEx] " + msg);
	}
	
/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  PUBLIC METHODS
 * * * * * * * * * * * * * * * * * * * * * * * * */

	public final void setCommandListener(final CommandListener l) {
		mListener = l;
	}
	
	public final CommandListener getCommandListener() {
		return mListener;
	}

	/**
	 * True whenever a session object is held, including while connecting, after a failed attempt
	 * or after sleep; it does not reflect the socket's state.
	 */
	public final synchronized boolean isConnected() {
		return (mConnection != null);
	}
	
	public final void connect(final String ip, final int port) {
		connect(newRemote(ip, port));
	}
	
	/**
	 * Tears down any previous session first, so only one TcpConnection is current; the new one
	 * gets a fresh, empty queue, so commands queued for the old remote are not carried over.
	 */
	public final synchronized void connect(final Remote remote) {
		disconnect();
		
		log(String.format("#connect(%s:%s)", remote.getIpAddress(), remote.getPortNumber()));
		final TcpConnection nextConn = new TcpConnection(remote);
		mConnection = nextConn;
		nextConn.requestConnection();
	}

	/**
	 * Restarts the socket for the current session and keeps its send queue, so commands queued
	 * during a sleep or after a failure go out once the new socket is up.
	 */
	public final synchronized void reconnect() {
		final TcpConnection con = mConnection;
		if (con != null) {
			log(String.format("#re-connect(%s)", con.mRemote.getIpAddress()));
			con.requestConnection();
		}
	}

	/**
	 * Unlike disconnect, this stops the socket threads but keeps the session and its queue; a
	 * later sendCommand or reconnect starts a new ConnectThread.
	 */
	public final synchronized void sleep() {
		final TcpConnection con = mConnection;
		if (con != null) {
			log(String.format("#sleep(%s)", con.mRemote.getIpAddress()));
			con.requestDisconnection();
		}
	}
	
	/**
	 * mConnection is cleared before the stop, so any event the old threads still raise fails the
	 * perform methods' check and never reaches the listener.
	 */
	public final synchronized void disconnect() {
		final TcpConnection prevConn = mConnection;
		mConnection = null;
		if (prevConn != null) {
			log(String.format("#disconnect(%s)", prevConn.mRemote.getIpAddress()));
			prevConn.requestDisconnection();
		}
	}

	public final synchronized void clearSendCommandQueue() {
		final TcpConnection con = mConnection;
		if (con != null) {
			log(String.format("#clearSendCommandQueue(%s)", con.mRemote.getIpAddress()));
			con.clearSendCommandQueue();
		}
	}

	/**
	 * Returns true as soon as a session is held, even for a null command, which TcpConnection
	 * drops; delivery happens later on the send thread, so true does not mean the bytes went out.
	 */
	public final synchronized boolean sendCommand(final String command) {
		boolean sent = false;
		final TcpConnection nowConn = mConnection;
		if (nowConn != null) {
			log(String.format("#sendCommand(%s, '%s')", nowConn.mRemote.getIpAddress(), command));
			nowConn.sendCommand(command);
			sent = true;
		}
		
		return sent;
	}

/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  COMMAND LISTENER
 * * * * * * * * * * * * * * * * * * * * * * * * */

	public static interface CommandListener {
		/**
		 * Every callback runs on a connect or send thread, and any exception it throws is caught
		 * and printed, so it cannot stop the I/O loops.
		 */
		public void onConnected(ConnectExecutorEx exe, Remote remote);
		public void onConnectFailure(ConnectExecutorEx exe, Remote remote);
		public void onReceiveCommand(ConnectExecutorEx exe, Remote remote, String command);
		public void onNetworkError(ConnectExecutorEx exe, Remote remote, String message);
		public void onWifiError(ConnectExecutorEx exe, Remote remote);
	}

/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  NESTED METHODS
 * * * * * * * * * * * * * * * * * * * * * * * * */

	private void performConnected(final TcpConnection con) {
		// The same pattern holds in each perform method: the event goes on only if con is still
		// current, and the listener is read once into a local so a concurrent setCommandListener
		// cannot change it mid-call.
		final TcpConnection act = mConnection;
		if (act == con) {
			final CommandListener l = mListener;
			if (l != null) {
				try {
					l.onConnected(this, act.mRemote);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void performConnectFailure(final TcpConnection con) {
		final TcpConnection act = mConnection;
		if (act == con) {
			final CommandListener l = mListener;
			if (l != null) {
				try {
					l.onConnectFailure(this, act.mRemote);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void performNetworkError(final TcpConnection con, final String message) {
		final TcpConnection act = mConnection;
		if (act == con) {
			final CommandListener l = mListener;
			if (l != null) {
				try {
					l.onNetworkError(this, act.mRemote, message);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	// EXTENSION: ユーザによるカスタマイズ
	protected void onReceiveCommand(final String command) {
		// 独自に受信コマンドを処理したい場合、本メソッドをオーバライドすること
	}
	
	private void performReceived(final TcpConnection con, final String command) {
		final TcpConnection act = mConnection;
		if (act == con) {
			// The subclass hook runs before the listener, and it is not wrapped in a try; an
			// exception from it reaches the receive loop, which then ends as a receive failure.
			onReceiveCommand(command);
			
			final CommandListener l = mListener;
			if (l != null) {
				try {
					l.onReceiveCommand(this, act.mRemote, command);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void performWifiError(final TcpConnection con) {
		final TcpConnection act = mConnection;
		if (act == con) {
			final CommandListener l = mListener;
			if (l != null) {
				try {
					l.onWifiError(this, act.mRemote);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  NESTED INNER CLASS - TcpConnection
 * * * * * * * * * * * * * * * * * * * * * * * * */ 
	
	private final class TcpConnection {
		
		/**
		 * Shared by every ConnectThread that this session starts, so queued commands outlive
		 * individual sockets; sendCommand appends at the back and the send loop takes from the
		 * front.
		 */
		final LinkedBlockingDeque<String>	mSendCommandQueue;
		final Remote						mRemote;
		/**
		 * The only ConnectThread whose events count; requestConnection replaces it and
		 * requestDisconnection sets it to null.
		 */
		volatile ConnectThread				mThread;

		TcpConnection(final Remote remote) {
			mSendCommandQueue = new LinkedBlockingDeque<String>();
			mRemote = remote;
		}

		boolean isConnected() {
			return (mThread != null) && mThread.isConnected();
		}
		
		void clearSendCommandQueue() {
			mSendCommandQueue.clear();
		}

		/**
		 * Any running thread is stopped first, so one session never has two sockets; each callback
		 * below begins with this != mThread, which drops events from a thread that has been
		 * replaced.
		 */
		void requestConnection() {
			requestDisconnection();
		
			final ConnectThread thread = new ConnectThread(mRemote, mSendCommandQueue, mDoSendEmptyOnConnect) {
				
				@Override
				boolean isWifiEnabled() {
					return ConnectExecutorEx.this.isWifiEnabled();
				}
				
				@Override
				void onThrowable(final Throwable e) {
					// Exceptions from a replaced thread are still printed, only marked in the log.
					if (this != mThread) {
						log("ignored exception");
					}
					e.printStackTrace();
				}
				
				@Override
				void onConnected() {
					if (this != mThread) {
						return;
					}
					trace("onConnected");

					performConnected(TcpConnection.this);
				}
	
				@Override
				void onConnectFailure() {
					if (this != mThread) {
						return;
					}
					trace("onConnectFailure");
					
					performConnectFailure(TcpConnection.this);
				}
	
				@Override
				void onCloseEnd() {
					if (this != mThread) {
						return;
					}
					trace("onCloseEnd");
				}

				@Override
				void onSendFailure() {
					if (this != mThread) {
						return;
					}
					trace("onSendFailure");

					performNetworkError(TcpConnection.this, "Send Failure");
				}

				@Override
				void onSendEnd() {
					if (this != mThread) {
						return;
					}
					trace("onSendEnd");
				}

				@Override
				void onReceived(final String command) {
					if (this != mThread) {
						return;
					}
					// Lines starting with FL are left out of the trace but are still delivered.
					if (!command.startsWith("FL")) {
						trace("onReceived('" + command + "')");
					}

					performReceived(TcpConnection.this, command);
				}
				
				@Override
				void onReceiveFailure() {
					if (this != mThread) {
						return;
					}
					trace("onReceiveFailure");
					
					performNetworkError(TcpConnection.this, "Receive Failure");
				}
				
				@Override
				void onReceiveEnd() {
					if (this != mThread) {
						return;
					}
					trace("onReceiveEnd");
				}

				@Override
				void onWifiError() {
					if (this != mThread) {
						return;
					}
					trace("onWifiError");
					
					performWifiError(TcpConnection.this);
				}
			};
			
			/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
			 *  Start ConnectThread
			 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

			mThread = thread;
			// mThread is set before start, so even the first callback from the new thread passes
			// the this != mThread check.
			thread.start();
		}
		
		/**
		 * mThread is set to null before stop, so the stopped thread's later callbacks are ignored
		 * and this path stops each ConnectThread only once; that matters because its close thread
		 * can be started only once.
		 */
		void requestDisconnection() {
			final ConnectThread prevThread = mThread;
			mThread = null;
			if (prevThread != null) {
				prevThread.stop();
			}
		}
		
		/**
		 * When there is no thread or its connect thread has ended (failed connect, wifi off or
		 * closed socket), the socket is restarted first; the command then waits in the queue until
		 * the new send loop picks it up.
		 */
		void sendCommand(final String command) {
			if (command != null) {
				final ConnectThread thread = mThread;
				if ((thread == null) || thread.isStopped()) {
					requestConnection();
				}
				mSendCommandQueue.addLast(command);
			}
		}
		
		void trace(final String m) {
			// no-op
		}

	}	// end - class TcpConnection


/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  NESTED INNER CLASS - ConnectThread
 * * * * * * * * * * * * * * * * * * * * * * * * */

	private static abstract class ConnectThread {
		
		final Remote					mRemote;
		final BlockingDeque<String>		mSendCommandQueue;
		final boolean					mDoSendEmptyOnConnect;
		
		/**
		 * mConnector connects and then runs the receive loop on its own thread; mSender starts
		 * only after a successful connect; mCloser starts on stop.
		 */
		final Thread					mConnector;
		final Thread					mSender;
		final Thread					mCloser;
		/**
		 * Set by the connect thread; it stays null until a connect attempt succeeds and stays null
		 * on failure, which is why the close thread checks it.
		 */
		volatile MySocket				socket;
		
		ConnectThread(final Remote remote, final BlockingDeque<String> sendCommandQueue, final boolean doSendEmptyOnConnect) {
			mConnector = new Thread("Connect Thread") {
				@Override
				public void run() {
					performConnectThread();
				}
			};
			mSender = new Thread("Send Thread") {
				@Override
				public void run() {
					// The socket is closed on either outcome, which also ends the receive loop on
					// the connect thread through its isConnected check or a failing read.
					if (!socket.handleSendCommands()) {
						// 送信に失敗
						socket.close();
						onSendFailure();
					} else {
						// 送信の異常終了または正常終了
						socket.close();
						onSendEnd();
					}
				}
			};
			mCloser = new Thread("Close Thread") {
				@Override
				public void run() {
					if (socket != null) {
						socket.close();
					}
					// The interrupt ends the receive loop at its next check, which comes at least
					// once per read timeout.
					mConnector.interrupt();
					onCloseEnd();
				}
			};
			mRemote = remote;
			mSendCommandQueue = sendCommandQueue;
			mDoSendEmptyOnConnect = doSendEmptyOnConnect;
		}

		final void start() {
			mConnector.start();
		}
		
		final void stop() {
			mCloser.start();
		}

		final boolean isConnected() {
			return (socket != null) && socket.isConnected();
		}
		
		/**
		 * True before start and once the connect thread has finished; the send thread is not
		 * considered.
		 */
		final boolean isStopped() {
			return !(mConnector.isAlive());
		}
		
		/**
		 * Default no-op callbacks; the anonymous subclass in requestConnection overrides each of
		 * them.
		 */
		void onThrowable(final Throwable e) {
			// dummy
		}

		void onConnectFailure() {
			// dummy
		}
		
		void onConnected() {
			// dummy
		}
		
		void onReceiveFailure() {
			// dummy
		}
		
		void onReceiveEnd() {
			// dummy
		}
		
		void onSendFailure() {
			// dummy
		}
		
		void onSendEnd() {
			// dummy
		}
		
		void onReceived(final String command) {
			// dummy
		}
		
		void onCloseEnd() {
			// dummy
		}
		
		void onWifiError() {
			// dummy
		}
		
		/**
		 * Runs on the connect thread: wifi check, connect with retries, then the receive loop on
		 * this same thread while the send thread writes. After a normal end the sender is
		 * interrupted; after a failure the sender finds the closed socket at its next isConnected
		 * check.
		 */
		private void performConnectThread() {
			if (!isWifiEnabled()) {
				onWifiError();
			} else {
				socket = connectSocket();
				if (socket == null) {
					onConnectFailure();
				} else {
					// 接続成功
					onConnected();
					mSender.start();
					if (!socket.handleReceiveCommands()) {
						// 受信に失敗
						socket.close();
						onReceiveFailure();
					} else {
						// 受信の異常終了または正常終了
						socket.close();
						mSender.interrupt();
						onReceiveEnd();
					}
				}
			}
		}
		
		// 例外を発生しない
		MySocket connectSocket() {
			
			// Built once, outside the retry loop, and reused for every attempt.
			final InetSocketAddress sockaddr = new InetSocketAddress(mRemote.getIpAddress(), mRemote.getPortNumber());
			
			// 初回 + MAX_RETRY_CONNECT 回の再試行
			for (int i = MAX_RETRY_CONNECT;; i--) {
				// i starts at 5 and the method returns once it drops below 0, so attempts run for
				// i = 5 down to 0, six in all, each bounded by the 1000 ms connect timeout.
				if (i < 0) {
					return null;
				}
				try {
					Socket s = new Socket();
					// The read timeout is set before connecting, so a single read in the receive
					// loop never blocks longer than TIMEOUT_READ.
					s.setSoTimeout(TIMEOUT_READ);
					s.connect(sockaddr, TIMEOUT_CONNECTION);
					
					if (mDoSendEmptyOnConnect) {
						// 接続直後に CR のみを送信する
						s.getOutputStream().write(CR);
					}
					
					// The MySocket constructor throws for an unconnected socket, and the catch
					// below turns that into another retry like any other failure.
					return (new MySocket(s, mSendCommandQueue) {
						
						@Override
						boolean isWifiEnabled() {
							return ConnectThread.this.isWifiEnabled();
						}
						
						@Override
						void onThrowable(final Throwable e) {
							ConnectThread.this.onThrowable(e);
						}
						
						@Override
						void onReceiveCommand(final String command) {
							log(String.format("[Remote] Recv Command: '%s'", command));
							ConnectThread.this.onReceived(command);
						}
					});
				
				} catch (Throwable e) {
					// 失敗時は再試行する
					e.getMessage();
				}
			}
		}
		
		abstract boolean isWifiEnabled();

	}	// end - class ConnectThread


/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  NESTED INNER CLASS - MySocket
 * * * * * * * * * * * * * * * * * * * * * * * * */
	
	private static abstract class MySocket {
		
		final BlockingDeque<String>	mSendCommandQueue;
		final Socket				mSocket;

		MySocket(final Socket socket, final BlockingDeque<String> sendCommandQueue) {
			// Accepts only a socket that is already connected.
			if ((socket == null) || !(socket.isConnected())) {
				throw(new RuntimeException("Socket is not connected"));
			}
			mSocket = socket;
			mSendCommandQueue = sendCommandQueue;
		}
		
		void close() {
			try {
				mSocket.close();
			} catch (Throwable e) {
				// ignore
			}
		}
		
		/**
		 * Both I/O loops test this on every pass, so turning wifi off ends them just as a closed
		 * socket does.
		 */
		boolean isConnected() {
			return isWifiEnabled()
				&& mSocket.isConnected()
				&& !(mSocket.isInputShutdown())
				&& !(mSocket.isOutputShutdown())
				&& !(mSocket.isClosed());
		}
		
		/**
		 * Any exception, including the end-of-stream one, is passed to onThrowable and turned into
		 * false; true means the loop ended because of an interrupt or because isConnected became
		 * false.
		 */
		boolean handleReceiveCommands() {
			boolean isOk = true;
			try {
				_handleReceiveCommands();
			} catch (Throwable e) {
				isOk = false;
				onThrowable(e);
			}
			return isOk;
		}
			
		void onThrowable(final Throwable e) {
			// dummy
		}
		
		void onReceiveCommand(final String command) {
			// dummy
		}

		/**
		 * Splits input into lines ended by CR LF and decodes each as UTF-8. pc holds the previous
		 * byte: a CR is held back, an LF after it completes the line, and any other byte first
		 * writes the held CR. Example: A B CR LF gives "AB"; A CR B CR LF gives A, CR, B; a bare
		 * LF stays inside the line.
		 */
		void _handleReceiveCommands() throws Exception {
			
			final BufferedInputStream bis = new BufferedInputStream(mSocket.getInputStream());
			
			int c;
			int pc = -1;
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while(!(Thread.currentThread().isInterrupted()) && isConnected()) {
				try {
					c = bis.read();
				} catch (SocketTimeoutException e) {
					// ignore and continue
					continue;
				}
				switch (c) {
				case CR:	// CRは無視
					break;
				case LF:
					if (pc == CR) {
						// コマンド完成
						onReceiveCommand(baos.toString("UTF-8"));
						baos.reset();
					} else {
						baos.write(c);
					}
					break;
				// End of stream means the peer closed; throwing reports it as a receive failure,
				// not a normal end.
				case -1:
					throw new RuntimeException("InputStream may be closed");
				default:
					if (pc == CR) {
						baos.write(CR);
					}
					baos.write(c);
					break;
				}
				pc = c;
			}
		}

		boolean handleSendCommands() {
			boolean isOk = true;
			try {
				_handleSendCommands();
			} catch (Throwable e) {
				isOk = false;
				onThrowable(e);
			}
			return isOk;
		}
		
		/**
		 * The command is polled and then pushed back to the front, and it is removed only after
		 * its bytes and the trailing CR are written. If the connection drops first or the write
		 * throws, it stays at the head of the shared queue for the next socket.
		 */
		void _handleSendCommands() throws Exception {
			final OutputStream os = mSocket.getOutputStream();
			while(!(Thread.currentThread().isInterrupted()) && isConnected()) {
				String s = mSendCommandQueue.pollFirst(TIMEOUT_WAIT_SENDCOMMAND, TimeUnit.MILLISECONDS);
				if (s == null) {
					// continuously wait
					continue;
				}
				// disconnect 時点でいったんキューに入れておく
				mSendCommandQueue.addFirst(s);
				
				if (isConnected()) {
					_write(os, s);
					os.write(CR);
					
					// remove takes the head of the deque, where s was just put back.
					mSendCommandQueue.remove();
					log(String.format("[Remote] Send Command: '%s'", s));
				} else {
					break;
				}
			}
		}
		
		void _write(final OutputStream os, final String command) throws Exception {
			if (command != null) {
				// Sent as UTF-8 with no terminator; the caller writes the CR.
				byte[] buf = command.getBytes("UTF-8");
				os.write(buf, 0, buf.length);
			}
		}
		
		abstract boolean isWifiEnabled();
		
	}	// end - class MySocket


/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  INITIALIZE FUNCTIONS - MUST BE IMPLEMENTED
 * * * * * * * * * * * * * * * * * * * * * * * * */

	abstract boolean isWifiEnabled();


	
/* * * * * * * * * * * * * * * * * * * * * * * * *
 *  TEST ON MAIN
 * * * * * * * * * * * * * * * * * * * * * * * * */
public static void main(String[] args) {
		
		// Test harness: takes the host and port from args, queues one command, then forwards each
		// stdin line until stdin ends or the session is dropped.
		final ConnectExecutorEx con = (new ConnectExecutorEx() {

			@Override
			boolean isWifiEnabled() {
				return true;
			}
		});
		
		con.setCommandListener(new CommandListener() {
			
			@Override
			public void onConnectFailure(ConnectExecutorEx exe, Remote remote) {
				// dummy
			}
			
			@Override
			public void onConnected(ConnectExecutorEx exe, Remote remote) {
				// dummy
			}

			@Override
			public void onReceiveCommand(ConnectExecutorEx exe, Remote remote, String command) {
				"PWR1".equals(command);
			}
			
			@Override
			public void onNetworkError(ConnectExecutorEx exe, Remote remote, String message) {
				// dummy
			}
			
			@Override
			public void onWifiError(ConnectExecutorEx exe, Remote remote) {
				// dummy
			}
		});
		
		String ip = args[0];
		int port = Integer.parseInt(args[1]);
		
		log(String.format("Connecting to [%s:%d] ...", ip, port));
		con.connect(newRemote(ip, port));
		// Queued right after connect; it waits in the queue until the socket is up.
		con.sendCommand("?P");
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			
			// isConnected only reports that a session is held, so this loop goes on after a failed
			// connect, and each sendCommand then starts a new connect attempt.
			while(con.isConnected()) {
				String r = br.readLine();
				if (r == null) {
					break;
				}
				con.sendCommand(r);
			}
				
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		con.disconnect();
		try { Thread.sleep(3000); } catch (Throwable e) {};

	}	
}
