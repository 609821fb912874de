/*
 * Parses an XML descriptor, read either from an asset or from a file, into a Basic: a version
 * string, a ServerList keyed by area, and a map of modules keyed by each Module element's name
 * attribute. Every module holds the same ServerList and uses it to build a download path for a
 * given area. Parse failures in the asset and file entry points are printed and turned into a null
 * result. toJSONObject turns a parsed Basic into a JSONObject with version, moduleList and
 * serverList entries.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Basic {

	/**
	 * One download server for an area; equals compares area, label id and url.
	 */
	public static class Server {

		final String area;
		final String labelId;
		final String url;

		Server(String area, String labelId, String url) {
			this.area = area;
			this.labelId = labelId;
			this.url = url;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if(o != null && o instanceof Server) {
				Server serverThat = (Server)o;
				if(area.equals(serverThat.area) &&
						labelId.equals(serverThat.labelId) &&
						url.equals(serverThat.url)) {
					result = true;
				}
			}
			return result;
		}

	}

	public static class Module {

		final String id;
		final String name;
		final String version;
		/**
		 * The list shared by all modules of one Basic, used to resolve the server for an area.
		 */
		final ServerList servers;

		Module(String id, String name, String version, ServerList servers) {
			this.id = id;
			this.name = name;
			this.version = version;
			this.servers = servers;
		}

		/**
		 * For name "core" and version "1.2" this gives "core-1.2", and getAssetsZip gives
		 * "core-1.2.zip".
		 */
		final String getModuleRoot() {
			return String.format("%s-%s", name, version);
		}

		final String getAssetsZip() {
			return String.format("%s.zip", getModuleRoot());
		}

		/**
		 * An area with no entry resolves to the "Other" server, so the area or "Other" must be
		 * present; with url "U" the result is "U/core-1.2.zip".
		 */
		final String getServerZip(String area) {
			Server server = this.servers.getServer(area);
			return String.format("%s/%s.zip", server.url, this.getModuleRoot());
		}

		final String getVersion() {
			return this.version;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if(o != null && o instanceof Module) {
				Module moduleThat = (Module)o;
				if(id.equals(moduleThat.id) &&
						name.equals(moduleThat.name) &&
						version.equals(moduleThat.version) &&
						servers.equals(moduleThat.servers)) {
					result = true;
				}
			}
			return result;
		}

	}

	public static class ServerList {

		/**
		 * Keyed by area; adding a server for an area that is already present replaces the earlier
		 * entry.
		 */
		private final Map<String, Server> serverMap =
				new HashMap<String, Server>();

		public ServerList() {
		}

		public void addServer(String area, String label, String url) {
			serverMap.put(area, new Server(area, label, url));
		}

		public Server getServer(String area) {
			Server server = serverMap.get(area);
			if(server == null) {
				// unknown areas fall back to the generic server
				server = serverMap.get("Other");
			}
			return server;
		}

		public Set<String> getAreas() {
			// The HashMap key set is a live view, so later addServer calls show up in it.
			return serverMap.keySet();
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if(o != null && o instanceof ServerList) {
				ServerList serverListThat = (ServerList)o;
				if(serverMap.equals(serverListThat.serverMap)) {
					result = true;
				}
			}
			return result;
		}

	}


	/**
	 * Holds "??" when the descriptor has no Version element; equals does not compare it.
	 */
	final String mVersion;
	final ServerList mServerList;
	final Map<String, Module> mModules;

	Basic(String version, ServerList serverList, Map<String, Module> modules) {
		mVersion = version;
		mServerList = serverList;
		mModules = modules;
	}


	public final ServerList getServerList() {
		return mServerList;
	}

	public final Module getModuleById(String id) {
		return mModules.get(id);
	}

	public final Set<String> getModuleIds() {
		return mModules.keySet();
	}


	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o != null && o instanceof Basic) {
			Basic basicThat = (Basic)o;
			if(mServerList.equals(basicThat.mServerList) &&
					mModules.equals(basicThat.mModules)) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Returns null after printing the stack trace if opening or parsing fails; the stream is
	 * handed to Utils.forceClose on every path.
	 */
	public static Basic parseAssets(AssetManager am, String assetsPath) {

		InputStream in = null;
		try {
			in = am.open(assetsPath);
			return parse(in);
		} catch(IOException e) {
			e.printStackTrace();
		} catch(SAXException e) {
			e.printStackTrace();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			Utils.forceClose(in);
		}
		return null;
	}

	public static Basic parseFile(File file) {

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return parse(in);
		} catch(IOException e) {
			e.printStackTrace();
		} catch(SAXException e) {
			e.printStackTrace();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			Utils.forceClose(in);
		}
		return null;
	}

	public static Basic parse(InputStream in)
			throws IOException, SAXException, ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse reads the stream but does not close it; the callers above close it.
		Document doc = builder.parse(in);

		Element data = doc.getDocumentElement();
		String version = parseVersion(data);
		ServerList serverList = parseServerList(data);

		Basic result;
		if(serverList != null) {
			Map<String, Module> modules = parseModuleList(data, serverList);
			result = new Basic(version, serverList, modules);
		} else {
			result = null;
		}
		return result;
	}

	private static String parseVersion(Element parent) {
		Element elmVersion = getChildElementByName(parent,
				"Version", null);
		return elmVersion == null ? "??" : elmVersion.getTextContent();
	}

	private static ServerList parseServerList(Element parent) {

		ServerList serverList = new ServerList();

		Element elmServerList = getChildElementByName(parent,
				"ServerList", null);
		// getElementsByTagName matches Server elements at any depth below ServerList, not only its
		// direct children.
		NodeList servers = elmServerList.getElementsByTagName(
				"Server");

		for(int ii = 0, len = servers.getLength(); ii < len; ii++) {

			Element elmServer = (Element)servers.item(ii);
			String name = elmServer.getAttribute("name");

			// A Server without a URL child is skipped; when a URL is present, a Label child is
			// also required, and its string attribute is used as the label id.
			Element elmUrl = getChildElementByName(elmServer,
					"URL", null);
			if(elmUrl != null) {
				String url = elmUrl.getTextContent();

				Element elmLabel = getChildElementByName(elmServer,
						"Label", null);
				String label = elmLabel.getAttribute("string");

				serverList.addServer(name, label, url);
			}
		}

		return serverList;
	}

	/**
	 * Each Module element needs a Version child to be kept, and once it has one, a Name child is
	 * required too; a later module with the same name attribute replaces an earlier one.
	 */
	private static Map<String, Module> parseModuleList(
			Element parent, ServerList servers) {

		Map<String, Module> moduleList = new HashMap<String, Module>();

		Element elmModuleSet = getChildElementByName(parent,
				"ModuleSet", null);
		NodeList modules = elmModuleSet.getElementsByTagName(
				"Module");

		for(int ii = 0, len = modules.getLength(); ii < len; ii++) {

			Element elm = (Element)modules.item(ii);
			String id = elm.getAttribute("name");
			Element elmVersion = getChildElementByName(elm,
					"Version", null);
			if(elmVersion != null) {

				String version = elmVersion.getTextContent();
				Element elmName = getChildElementByName(elm,
						"Name", null);
				String name = elmName.getTextContent();

				Module module = new Module(id, name, version, servers);
				moduleList.put(id, module);
			}
		}

		return moduleList;
	}

	/**
	 * Returns the first direct element child whose tag matches and, when nameAttr is not null,
	 * whose name attribute equals it; returns null for a null parent or no match.
	 */
	private static Element getChildElementByName(Element elm,
			String tagName, String nameAttr) {

		if(elm != null) {
			NodeList nodelist = elm.getChildNodes();

			for(int ii = 0, length = nodelist.getLength(); ii < length; ii++) {
				Node node = nodelist.item(ii);

				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element)node;

					if(tagName.equals(child.getTagName())) {
						if(nameAttr == null || nameAttr.equals(child.getAttribute(
								"name"))) {
							return child;
						}
					}
				}
			}

			return null;
		}

		return null;
	}


	/**
	 * Builds {"version":..., "moduleList":{id:{id,name,version}},
	 * "serverList":{area:{area,label,url}}}, where label is the server's label id; a null Basic
	 * gives null.
	 */
	public static JSONObject toJSONObject(Basic basic) {
		if(basic != null) {

			JSONObject modules = new JSONObject();
			for(String id : basic.getModuleIds()) {
				Module module = basic.getModuleById(id);

				JSONObject moduleObj = new JSONObject();
				JavascriptDriver.put(moduleObj, "id", id);
				JavascriptDriver.put(moduleObj, "name", module.name);
				JavascriptDriver.put(moduleObj, "version",
						module.version);

				JavascriptDriver.put(modules, id, moduleObj);
			}

			JSONObject servers = new JSONObject();
			ServerList serverList = basic.getServerList();
			for(String area : serverList.getAreas()) {
				// The area comes from getAreas, so this lookup finds its own entry directly and
				// never takes the "Other" fallback.
				Server server = serverList.getServer(area);

				JSONObject serverObj = new JSONObject();
				JavascriptDriver.put(serverObj, "area", area);
				JavascriptDriver.put(serverObj, "label",
						server.labelId);
				JavascriptDriver.put(serverObj, "url", server.url);

				JavascriptDriver.put(servers, area, serverObj);
			}

			JSONObject basicObj = new JSONObject();
			JavascriptDriver.put(basicObj, "version",
					basic.mVersion);
			JavascriptDriver.put(basicObj, "moduleList", modules);
			JavascriptDriver.put(basicObj, "serverList", servers);

			return basicObj;
		}
		return null;
	}

}
