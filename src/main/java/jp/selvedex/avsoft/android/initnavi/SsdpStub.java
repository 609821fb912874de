/*
 * Discovers UPnP devices over SSDP with a CyberGarage ControlPoint, keeps the root devices that
 * answer searches, and reports them to callers as a JSON array. It can also store one chosen
 * device in SharedPreferences and load it back. start, stop and search all queue their work on one
 * single-thread executor, so control-point calls run in the order they were submitted and off the
 * caller's thread. Search responses reach onSearchResponseReceived through the listener installed
 * in getControlPoint. That method resolves or fetches the root device and appends it to a
 * copy-on-write list, and every append or clear calls the overridable onDeviceListChanged hook.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.json.JSONArray;
import org.json.JSONObject;

public class SsdpStub {

  /**
   * Search target handed to ControlPoint.start when discovery begins.
   */
  private static final String DUMMY_ST = "uuid:";

  private ControlPoint mControlPoint;
	/**
	 * Written from the search-response callback and read by getDeviceList, which may run on other
	 * threads. Iterators work on a snapshot, so a read never fails because of a concurrent add or
	 * clear.
	 */
	private final List<Device> mSearchedDeviceList = new CopyOnWriteArrayList<Device>();

	private ExecutorService mExecutorService;
	
  /**
   * Creates the control point lazily, once, and registers the response listener before first use,
   * so replies to start and search are routed to onSearchResponseReceived.
   */
  private final ControlPoint getControlPoint() {
		if (mControlPoint == null) {
      mControlPoint = new ControlPoint();
      mControlPoint.addSearchResponseListener(new SearchResponseListener() {
				@Override
        public void deviceSearchResponseReceived(final SSDPPacket ssdpPacket) {
          SsdpStub.this.onSearchResponseReceived(ssdpPacket);
				}
			});
		}
		return mControlPoint;
	}

	private final Executor getActiveExecutor() {
		if (mExecutorService != null && mExecutorService.isShutdown()) // avoid reject exception.
			mExecutorService = null;

		// A single worker keeps queued tasks in order: after start then search, the search runs
		// only once the control point has started.
		if (mExecutorService == null)
			mExecutorService = Executors.newSingleThreadExecutor();

		return mExecutorService;
	}

	/**
	 * Clearing first drops devices from any earlier session and notifies the hook. It returns true
	 * as soon as the task is queued; the outcome of the task is not reported.
	 */
	public final boolean start() {
		getActiveExecutor().execute(new Runnable() {

			@Override
      public void run() {
        clearSearchedDeviceList();
        getControlPoint().start(DUMMY_ST);
			}

		});
		return true;
	}

	/**
	 * Queued behind any pending start or search, so the stop happens after them.
	 */
	public final void stop() {
		getActiveExecutor().execute(new Runnable() {

			@Override
      public void run() {
        getControlPoint().stop();
			}

		});
	}

	/**
	 * target and mx go unchanged to ControlPoint.search; in SSDP, mx is the maximum number of
	 * seconds a device may wait before it replies.
	 */
	public final void search(final String target, final int mx) {
		getActiveExecutor().execute(new Runnable() {

			@Override
      public void run() {
        getControlPoint().search(target, mx);
			}

		});
	}
  
  /**
   * Immutable set of the fields kept for a target device, created through PioneerDeviceBuilder.
   */
  public static class PioneerDevice {
    final String modelName;
    final String manufacture;
    final String friendlyName;
    final String presentationURL;
    final String udn;
    final String ipAddress;
    final int ipRemoteReady;
    final int ipRemotePort;
    final String initNaviReady;

    PioneerDevice(final PioneerDeviceBuilder builder) {
      this.modelName = builder.modelName;
      this.manufacture = builder.manufacture;
      this.friendlyName = builder.friendlyName;
      this.presentationURL = builder.presentationURL;
      this.udn = builder.udn;
      this.ipAddress = builder.ipAddress;
      this.ipRemoteReady = builder.ipRemoteReady;
      this.ipRemotePort = builder.ipRemotePort;
      this.initNaviReady = builder.initNaviReady;
    }
  }
  
  /**
   * Unset strings stay null and unset ints stay 0; build copies whatever values are current.
   */
  public static class PioneerDeviceBuilder {
    String modelName;
    String manufacture;
    String friendlyName;
    String presentationURL;
    String udn;
    String ipAddress;
    int ipRemoteReady;
    int ipRemotePort;
    String initNaviReady;

    final PioneerDevice build() {
      return new PioneerDevice(this);
    }
    
    final PioneerDeviceBuilder modelName(final String value) {
      this.modelName = value;
      return this;
    }
    
    final PioneerDeviceBuilder manufacture(final String value) {
      this.manufacture = value;
      return this;
    }
    
    final PioneerDeviceBuilder friendlyName(final String value) {
      this.friendlyName = value;
      return this;
    }
    
    final PioneerDeviceBuilder presentationURL(final String value) {
      this.presentationURL = value;
      return this;
    }
    
    final PioneerDeviceBuilder udn(final String value) {
      this.udn = value;
      return this;
    }
    
    final PioneerDeviceBuilder ipAddress(final String value) {
      this.ipAddress = value;
      return this;
    }
    
    final PioneerDeviceBuilder ipRemoteReady(final int value) {
      this.ipRemoteReady = value;
      return this;
    }
    
    final PioneerDeviceBuilder ipRemotePort(final int value) {
      this.ipRemotePort = value;
      return this;
    }
    
    final PioneerDeviceBuilder initNaviReady(final String value) {
      this.initNaviReady = value;
      return this;
    }
  }
  
  /**
   * Converts the searched root devices in list order; an empty list gives an empty array.
   */
  public final JSONArray getDeviceList() {
    final JSONArray json = new JSONArray();
		for (Device dev : mSearchedDeviceList) {
			json.put(toJSONObject(dev));
		}
		return json;
	}

	/**
	 * Called after every addition and after each clear; the default does nothing.
	 */
	protected void onDeviceListChanged() {}

  /**
   * Derives the UDN from the USN. If that device is already known, its root is added unless it is
   * already listed. Otherwise the description XML is fetched from LOCATION, and a root device is
   * built from its device node and added. Any failure, such as a bad URL, a network error or a
   * parse error, is printed and the response is dropped.
   */
  private final void onSearchResponseReceived(final SSDPPacket ssdpPacket) {
		final String usn = ssdpPacket.getUSN();
		final String udn = USN.getUDN(usn);
		final Device rootDev = getRootDeviceByUDN(udn);

		if (rootDev != null) {
			// Prevents duplicate entries when a device answers repeated searches or replies once
			// for each of its embedded devices.
			if (!mSearchedDeviceList.contains(rootDev))
				addRootDevice(rootDev);
		}
		else {
      final String location = ssdpPacket.getLocation();
      try {
        final URL locationUrl = new URL(location);
        final Parser parser = UPnP.getXMLParser();
        final Node rootNode = parser.parse(locationUrl);
        final Node devNode = rootNode.getNode("device");
        final Device newRootDev = new Device(rootNode, devNode);
        newRootDev.setLocation(location);
        // Checks again by the UDN from the parsed description, because that UDN can match an
        // already-known device even when the USN's UDN did not.
        if (getRootDeviceByUDN(newRootDev.getUDN()) == null)
          addRootDevice(newRootDev);
      } catch (final Exception e) {
        e.printStackTrace();
      }
		}
  }

  private static final String PREF_MODELNAME = "PREF_MODELNAME";
  private static final String PREF_IPADDRESS = "PREF_IPADDRESS";
  private static final String PREF_UDN = "PREF_UDN";
  private static final String PREF_MANUFACTURE = "PREF_MANUFACTURE";
  private static final String PREF_FRIENDLYNAME = "PREF_FRIENDLYNAME";
  private static final String PREF_PRESENTATIONURL = "PREF_PRESENTATIONURL";
  private static final String PREF_IPREMOTE_READY = "PREF_IPREMOTE_READY";
  private static final String PREF_IPREMOTE_PORT = "PREF_IPREMOTE_PORT";
  private static final String PREF_INITNAVI_READY = "PREF_INITNAVI_READY";
  
  /**
   * Removes all nine keys and commits synchronously, so a later loadTargetDevice returns only
   * defaults.
   */
  public static void clearTargetDevice(final Context ctx) {
    getSharedPreferences(ctx)
        .edit()
        .remove(PREF_MODELNAME)
        .remove(PREF_IPADDRESS)
        .remove(PREF_UDN)
        .remove(PREF_MANUFACTURE)
        .remove(PREF_FRIENDLYNAME)
        .remove(PREF_PRESENTATIONURL)
        .remove(PREF_IPREMOTE_READY)
        .remove(PREF_IPREMOTE_PORT)
        .remove(PREF_INITNAVI_READY)
        .commit();
  }
  
  /**
   * Goes through toPioneerDevice, so the same field mapping and defaults apply. The boolean result
   * of commit is ignored.
   */
  public static void saveTargetDevice(final Context ctx,
      final JSONObject device) {
    final PioneerDevice dev = toPioneerDevice(device);
    getSharedPreferences(ctx)
        .edit()
        .putString(PREF_MODELNAME, dev.modelName)
        .putString(PREF_IPADDRESS, dev.ipAddress)
        .putString(PREF_UDN, dev.udn)
        .putString(PREF_MANUFACTURE, dev.manufacture)
        .putString(PREF_FRIENDLYNAME, dev.friendlyName)
        .putString(PREF_PRESENTATIONURL, dev.presentationURL)
        .putInt(PREF_IPREMOTE_READY, dev.ipRemoteReady)
        .putInt(PREF_IPREMOTE_PORT, dev.ipRemotePort)
        .putString(PREF_INITNAVI_READY, dev.initNaviReady)
        .commit();
  }
  
  /**
   * For missing keys, the strings are null except initNaviReady, which is "". ipRemoteReady is 0
   * and ipRemotePort is 8102, the same fallbacks that toJSONObject and toPioneerDevice use.
   */
  public static PioneerDevice loadTargetDevice(final Context ctx) {
    final SharedPreferences pref = getSharedPreferences(ctx);
    final PioneerDeviceBuilder builder = new PioneerDeviceBuilder();
    return builder
        .modelName(pref.getString(PREF_MODELNAME, null))
        .ipAddress(pref.getString(PREF_IPADDRESS, null))
        .udn(pref.getString(PREF_UDN, null))
        .manufacture(pref.getString(PREF_MANUFACTURE, null))
        .friendlyName(pref.getString(PREF_FRIENDLYNAME, null))
        .presentationURL(pref.getString(PREF_PRESENTATIONURL, null))
        .ipRemoteReady(pref.getInt(PREF_IPREMOTE_READY, 0))
        .ipRemotePort(pref.getInt(PREF_IPREMOTE_PORT, 8102))
        .initNaviReady(pref.getString(PREF_INITNAVI_READY, ""))
        .build();
  }
  
  /**
   * Reads the keys that toJSONObject writes; productName and companyName are not carried over.
   */
  public static PioneerDevice toPioneerDevice(final JSONObject dev) {
    return new PioneerDeviceBuilder()
        .modelName(JavascriptDriver.getString(dev, "modelName"))
        .manufacture(JavascriptDriver.getString(dev, "manufacture"))
        .friendlyName(JavascriptDriver.getString(dev, "friendlyName"))
        .presentationURL(JavascriptDriver.getString(dev, "presentationURL"))
        .ipAddress(JavascriptDriver.getString(dev, "ipAddress"))
        .ipRemoteReady(JavascriptDriver.getInt(dev, "ipRemoteReady", 0))
        .ipRemotePort(JavascriptDriver.getInt(dev, "ipRemotePort", 8102))
        .udn(JavascriptDriver.getString(dev, "udn"))
        .initNaviReady(JavascriptDriver.getString(dev, "initNaviReady"))
        .build();
  }
  
  /**
   * One private preference file is shared by save, load and clear.
   */
  private static SharedPreferences getSharedPreferences(final Context ctx) {
    return ctx.getSharedPreferences("SsdpStubTargetDevice", Context.MODE_PRIVATE);
  }

	private final JSONObject toJSONObject(final Device dev) {
		final String modelName = dev.getModelName();
    final String productName = "";
    final String companyName = "";
		final String ipAddress = getHost(dev.getLocation());
		final String udn = dev.getUDN();
    final String manufacture = dev.getManufacture();
    final String friendlyName = dev.getFriendlyName();
    final String presentationURL = dev.getPresentationURL();
    final int ipRemoteReady = ipRemoteReady(dev);
    final int ipRemotePort = ipRemotePort(dev);
    final String initNaviReady = initNaviReady(dev);

		final JSONObject json = new JSONObject();
		JavascriptDriver.put(json, "modelName", modelName);
    JavascriptDriver.put(json, "productName", productName);
    JavascriptDriver.put(json, "companyName", companyName);
		JavascriptDriver.put(json, "ipAddress", ipAddress);
		JavascriptDriver.put(json, "udn", udn);
    JavascriptDriver.put(json, "manufacture", manufacture);
    JavascriptDriver.put(json, "friendlyName", friendlyName);
    JavascriptDriver.put(json, "presentationURL", presentationURL);
    JavascriptDriver.put(json, "ipRemoteReady", ipRemoteReady);
    JavascriptDriver.put(json, "ipRemotePort", ipRemotePort);
    JavascriptDriver.put(json, "initNaviReady", initNaviReady);

		return json;
	}
  
  /**
   * Any exception while reading the element yields "".
   */
  private String initNaviReady(final Device dev) {
    try {
      return dev.getDeviceNode().getNodeValue("av:X_initNaviReady");
    } catch (final Exception e) {
      return "";
    }
  }
  
  /**
   * The text "60128" gives 60128. Null or non-numeric text such as "abc" makes Integer.valueOf
   * throw NumberFormatException, which yields 8102.
   */
  private int ipRemotePort(final Device dev) {
    try {
      final String text = dev.getDeviceNode().getNodeValue("av:X_ipRemoteTcpPort");
      return Integer.valueOf(text);
    } catch (final Exception e) {
      return 8102;
    }
  }
  
  /**
   * The text "1" gives 1. Any exception, including unparseable text, yields 0.
   */
  private int ipRemoteReady(final Device dev) {
    try {
      final String text = dev.getDeviceNode().getNodeValue("av:X_ipRemoteReady");
      return Integer.valueOf(text);
    } catch (final Exception e) {
      return 0;
    }
  }

	private String uuid(final Device dev) {
		final String udn = dev.getUDN();
		if (udn == null)
			return null;
		final String[] fields = udn.split(":");
		return fields.length > 1 ? fields[1] : fields[0];
	}

  private final String getHost(final String url) {
		try {
      return new URL(url).getHost();
		} catch (final Exception e) {
		}
		return "0.0.0.0";
	}

  /**
   * Runs on the thread that delivered the search response, so overrides of onDeviceListChanged run
   * there too.
   */
  private final void addRootDevice(final Device dev) {
    mSearchedDeviceList.add(dev);
    onDeviceListChanged();
  }
  
  private final void clearSearchedDeviceList() {
    mSearchedDeviceList.clear();
    onDeviceListChanged();
  }

  /**
   * First scans the listed roots, matching either the root itself or any device embedded in it,
   * and returns that root. Otherwise it asks the control point's own device registry and returns
   * the root of what it finds, or null if the UDN is unknown.
   */
  private final Device getRootDeviceByUDN(final String udn) {
    for (final Device dev : mSearchedDeviceList)
      if (dev.isDevice(udn) || dev.getDevice(udn) != null)
        return dev;
    final Device dev = getControlPoint().getDevice(udn);
    return dev == null ? null : dev.getRootDevice();
	}

}
