/*
 * Stand-in for the tracker service's XMPP server (the maker's service at MyStringUtil.SERVICE_NAME,
 * or a private server typed on the login screen). A small XMPP server over plain sockets for
 * Smack 3.2.1: non-SASL jabber:iq:auth login, roster (jabber:iq:roster), presence and message
 * routing, and the custom IQs of com.pribenex.smack (account register actions, user list,
 * transactions, tracker info), all from its own in-memory data. No TLS.
 */
package standin.xmpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class XmppServer {
	public static final String GROUP = "Friend";
	/** Trial days a new account gets (the client's IQHandlerKey.FREE_MEMBERSHIP_DAY). */
	public static final int FREE_MEMBERSHIP_DAY = 2;
	/** UserType ordinals of the client: NONE, ADMIN, USER, TRACKER, WEB. */
	public static final int USER = 2, TRACKER = 3;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	public static class Account {
		public String name, password, rescue, nickname = "", countryCode = "", email = "", phone = "", opcNum;
		public int userType = USER, level;
		public long creationDate = System.currentTimeMillis(), expiryDate, openingDate;
		/** Items by bare JID, in insertion order. */
		public final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
		public final Map<String, RosterItem> whiteList = new LinkedHashMap<String, RosterItem>();
		public final Map<String, RosterItem> blackList = new LinkedHashMap<String, RosterItem>();
	}

	public static class RosterItem {
		public String jid, name, subscription = "none";
	}

	public static class Product {
		public long id;
		public String locale, name;
		public double price;
		public int month, level;
	}

	private final String domain;
	private final int port;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<Long, Product> products = new LinkedHashMap<Long, Product>();
	/** Prepaid card number to product id; a used card is in usedCards. */
	private final Map<String, Long> cards = new HashMap<String, Long>();
	private final Set<String> usedCards = new HashSet<String>();
	private final Set<String> payPalTransactions = new HashSet<String>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private ServerSocket serverSocket;
	private int nextStreamId;

	public XmppServer(String domain, int port) {
		this.domain = domain;
		this.port = port;
	}

	public String getDomain() {
		return domain;
	}

	public int getPort() {
		return serverSocket == null ? port : serverSocket.getLocalPort();
	}

	// ---------------------------------------------------------------- data

	public synchronized Account addUser(String name, String password, String rescue, String countryCode, String nickname) {
		Account account = new Account();
		account.name = name.toLowerCase();
		account.password = password;
		account.rescue = rescue;
		account.countryCode = countryCode;
		account.nickname = nickname;
		account.expiryDate = account.creationDate + FREE_MEMBERSHIP_DAY * DAY;
		accounts.put(name.toLowerCase(), account);
		return account;
	}

	/**
	 * A tracker's account; opcNum is the serial number printed on it, phone its number with the
	 * country code in front.
	 */
	public synchronized Account addTracker(String name, String password, String opcNum, String phone, String nickname) {
		Account account = addUser(name, password, null, "", nickname);
		account.userType = TRACKER;
		account.opcNum = opcNum;
		account.phone = phone;
		return account;
	}

	/** An item in owner's roster (group Friend) with both-way subscription. */
	public synchronized void addRosterItem(String owner, String jid, String name) {
		RosterItem item = new RosterItem();
		item.jid = key(jid.contains("@") ? jid : jid + "@" + domain);
		item.name = name;
		item.subscription = "both";
		getAccount(owner).roster.put(item.jid.toLowerCase(), item);
	}

	public synchronized void addProduct(long id, String locale, String name, double price, int month, int level) {
		Product product = new Product();
		product.id = id;
		product.locale = locale;
		product.name = name;
		product.price = price;
		product.month = month;
		product.level = level;
		products.put(id, product);
	}

	public synchronized void addPrepaidCard(String number, long productId) {
		cards.put(number, productId);
	}

	/** Account names are XMPP nodes, kept and compared in lower case as Smack sends them. */
	public synchronized Account getAccount(String name) {
		return name == null ? null : accounts.get(name.toLowerCase());
	}

	/**
	 * Reads a data file: one entry a line, '#' starts a comment, the last field may hold spaces.
	 * <pre>
	 * user    name password rescue countryCode nickname
	 * tracker name password opcNum phone nickname
	 * roster  owner jid nickname
	 * product id locale price months level name
	 * card    number productId
	 * </pre>
	 */
	public void load(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\s+", 7);
				if (f[0].equals("user")) {
					addUser(f[1], f[2], f[3], f[4], line.split("\\s+", 6)[5]);
				} else if (f[0].equals("tracker")) {
					addTracker(f[1], f[2], f[3], f[4], line.split("\\s+", 6)[5]);
				} else if (f[0].equals("roster")) {
					addRosterItem(f[1], f[2], line.split("\\s+", 4)[3]);
				} else if (f[0].equals("product")) {
					addProduct(Long.parseLong(f[1]), f[2], f[6], Double.parseDouble(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
				} else if (f[0].equals("card")) {
					addPrepaidCard(f[1], Long.parseLong(f[2]));
				}
			}
		} finally {
			reader.close();
		}
	}

	// ---------------------------------------------------------------- network

	/** Listens on 127.0.0.1 and serves each connection on its own daemon thread. */
	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Session session = new Session(serverSocket.accept());
						Thread thread = new Thread(session, "xmpp-session");
						thread.setDaemon(true);
						thread.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "xmpp-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Session session : sessions) {
			session.close();
		}
	}

	/** Usage: XmppServer [-domain name] [-port n] [-data file] */
	public static void main(String[] args) throws Exception {
		String domain = "xmpp.service.example";
		int port = 5222;
		File data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-domain")) {
				domain = args[i + 1];
			} else if (args[i].equals("-port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-data")) {
				data = new File(args[i + 1]);
			}
		}
		XmppServer server = new XmppServer(domain, port);
		if (data != null) {
			server.load(data);
		}
		server.start();
		System.out.println("XMPP stand-in for " + domain + " on 127.0.0.1:" + server.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}

	// ---------------------------------------------------------------- XML

	/** A parsed stanza: name, namespace, attributes, text and child elements. */
	static class Element {
		String name, namespace;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();

		Element child(String childName) {
			for (Element child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		String childText(String childName) {
			Element child = child(childName);
			return child == null ? null : child.text.toString().trim();
		}

		String toXML(String parentNamespace) {
			StringBuilder buf = new StringBuilder("<").append(name);
			if (namespace != null && namespace.length() > 0 && !namespace.equals(parentNamespace)) {
				buf.append(" xmlns='").append(escape(namespace)).append("'");
			}
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				buf.append(" ").append(attribute.getKey()).append("='").append(escape(attribute.getValue())).append("'");
			}
			buf.append(">").append(escape(text.toString()));
			for (Element child : children) {
				buf.append(child.toXML(namespace));
			}
			return buf.append("</").append(name).append(">").toString();
		}
	}

	/** Reads the element the parser stands on, up to its end tag. */
	static Element read(XmlPullParser parser) throws Exception {
		Element element = new Element();
		element.name = parser.getName();
		element.namespace = parser.getNamespace();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				element.children.add(read(parser));
			} else if (event == XmlPullParser.TEXT) {
				element.text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				return element;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("stream ended");
			}
		}
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** A JID as the roster and lists keep it: bare and in lower case. */
	static String key(String jid) {
		return bare(jid).toLowerCase();
	}

	static String node(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? "" : jid.substring(0, at);
	}

	/** An error reply's condition; custom ones carry the client's ACK name, e.g. no-product. */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String condition;

		Failure(String condition) {
			super(condition);
			this.condition = condition;
		}
	}

	// ---------------------------------------------------------------- sessions

	class Session implements Runnable {
		final Socket socket;
		final Writer out;
		final String streamId;
		Account account;
		String jid;
		volatile Element presence;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			synchronized (XmppServer.this) {
				this.streamId = "standin" + (++nextStreamId);
			}
		}

		synchronized void send(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				XmlPullParser parser = new MXParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
						send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
								+ "xmlns:stream='http://etherx.jabber.org/streams' id='" + streamId + "' from='" + domain
								+ "' version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/>"
								+ "<register xmlns='http://jabber.org/features/iq-register'/></stream:features>");
					} else if (event == XmlPullParser.START_TAG) {
						handle(read(parser));
					} else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
						break;
					}
				}
				send("</stream:stream>");
			} catch (Exception e) {
				// connection lost
			} finally {
				close();
				sessions.remove(this);
				if (presence != null) {
					presence = null;
					broadcastPresence(this, "<presence type='unavailable'/>");
				}
			}
		}

		void handle(Element stanza) {
			try {
				if (stanza.name.equals("iq")) {
					handleIq(stanza);
				} else if (account == null) {
					throw new Failure("not-authorized");
				} else if (stanza.name.equals("message")) {
					route(stanza);
				} else if (stanza.name.equals("presence")) {
					handlePresence(stanza);
				}
			} catch (Failure failure) {
				sendError(stanza, failure.condition);
			} catch (RuntimeException e) {
				sendError(stanza, "bad-request");
			}
		}

		void sendError(Element stanza, String condition) {
			String type = stanza.attributes.get("type");
			if ("error".equals(type) || "result".equals(type)) {
				return;
			}
			String code = condition.equals("item-not-found") ? "404" : condition.equals("conflict") ? "409"
					: condition.equals("not-authorized") ? "401" : condition.equals("not-acceptable") ? "406"
					: condition.equals("feature-not-implemented") ? "501" : "400";
			send("<" + stanza.name + " type='error' id='" + escape(stanza.attributes.get("id")) + "' from='" + domain + "'>"
					+ "<error code='" + code + "' type='cancel'><" + condition + " xmlns='" + STANZAS + "'/></error></"
					+ stanza.name + ">");
		}

		void sendResult(Element iq, String query) {
			send("<iq type='result' id='" + escape(iq.attributes.get("id")) + "' from='" + domain + "'"
					+ (jid == null ? "" : " to='" + escape(jid) + "'") + ">" + query + "</iq>");
		}

		void handleIq(Element iq) throws Failure {
			String type = iq.attributes.get("type");
			String to = iq.attributes.get("to");
			if ("result".equals(type) || "error".equals(type)) {
				if (to != null && account != null) {
					route(iq);
				}
				return;
			}
			Element query = iq.children.isEmpty() ? null : iq.children.get(0);
			String namespace = query == null ? "" : query.namespace;
			if (to != null && to.contains("@") && account != null) {
				route(iq);
			} else if (namespace.equals("jabber:iq:auth")) {
				auth(iq, query);
			} else if (namespace.equals("jabber:iq:register")) {
				sendResult(iq, register(this, query));
			} else if (account == null) {
				throw new Failure("not-authorized");
			} else if (namespace.equals("jabber:iq:roster")) {
				roster(iq, query);
			} else if (namespace.equals("jabber:iq:userlist")) {
				sendResult(iq, userList(account, query));
			} else if (namespace.equals("jabber:iq:transaction")) {
				sendResult(iq, transaction(account, query));
			} else if (namespace.equals("jabber:iq:tracker")) {
				sendResult(iq, tracker(query));
			} else if (namespace.equals("urn:ietf:params:xml:ns:xmpp-session")) {
				sendResult(iq, "");
			} else {
				throw new Failure("feature-not-implemented");
			}
		}

		/** Non-SASL login: a get asks which fields to send, a set logs in with password or digest. */
		void auth(Element iq, Element query) throws Failure {
			if ("get".equals(iq.attributes.get("type"))) {
				sendResult(iq, "<query xmlns='jabber:iq:auth'><username>" + escape(query.childText("username"))
						+ "</username><password/><digest/><resource/></query>");
				return;
			}
			String username = query.childText("username");
			String resource = query.childText("resource");
			Account user;
			user = getAccount(username);
			if (user == null || !(user.password.equals(query.childText("password"))
					|| sha1Hex(streamId + user.password).equalsIgnoreCase(String.valueOf(query.childText("digest"))))) {
				throw new Failure("not-authorized");
			}
			if (resource == null || resource.length() == 0) {
				throw new Failure("not-acceptable");
			}
			jid = user.name + "@" + domain + "/" + resource;
			for (Session other : sessions) {
				if (jid.equalsIgnoreCase(other.jid)) {
					other.close();
				}
			}
			account = user;
			sessions.add(this);
			sendResult(iq, "");
		}

		void roster(Element iq, Element query) throws Failure {
			if ("get".equals(iq.attributes.get("type"))) {
				StringBuilder items = new StringBuilder();
				synchronized (XmppServer.this) {
					for (RosterItem item : account.roster.values()) {
						items.append(rosterItem(item));
					}
				}
				sendResult(iq, "<query xmlns='jabber:iq:roster'>" + items + "</query>");
				return;
			}
			Element item = query.child("item");
			if (item == null || item.attributes.get("jid") == null) {
				throw new Failure("bad-request");
			}
			String itemJid = bare(item.attributes.get("jid"));
			String push;
			synchronized (XmppServer.this) {
				if ("remove".equals(item.attributes.get("subscription"))) {
					RosterItem removed = account.roster.remove(key(itemJid));
					if (removed == null) {
						throw new Failure("item-not-found");
					}
					push = "<item jid='" + escape(removed.jid) + "' subscription='remove'/>";
				} else {
					if (!key(itemJid).endsWith("@" + domain.toLowerCase()) || getAccount(node(itemJid)) == null) {
						throw new Failure("item-not-found");
					}
					RosterItem rosterItem = account.roster.get(key(itemJid));
					if (rosterItem == null) {
						rosterItem = new RosterItem();
						rosterItem.jid = key(itemJid);
						account.roster.put(key(itemJid), rosterItem);
					}
					rosterItem.name = item.attributes.get("name");
					push = rosterItem(rosterItem);
				}
			}
			// The push goes first, so the roster has changed when the client sees the result.
			pushRoster(account, push);
			sendResult(iq, "");
		}

		void handlePresence(Element stanza) throws Failure {
			String type = stanza.attributes.get("type");
			String to = stanza.attributes.get("to");
			if (to == null && (type == null || type.equals("unavailable"))) {
				boolean first = presence == null;
				presence = (type == null) ? stanza : null;
				stanza.attributes.remove("from");
				broadcastPresence(this, stanza.toXML("jabber:client"));
				if (first && type == null) {
					// The contacts' presence for the one that has just come online.
					for (Session other : sessions) {
						boolean isContact;
						synchronized (XmppServer.this) {
							isContact = account.roster.containsKey(key(other.jid));
						}
						Element contactPresence = other.presence;
						if (contactPresence != null && isContact) {
							send(presenceFrom(other.jid, contactPresence));
						}
					}
				}
			} else if ("subscribe".equals(type) && to != null) {
				// Subscriptions are granted at once: the requester gets the contact's presence.
				String contact = bare(to);
				String push;
				synchronized (XmppServer.this) {
					RosterItem item = account.roster.get(key(contact));
					if (item == null || getAccount(node(contact)) == null) {
						throw new Failure("item-not-found");
					}
					item.subscription = "both";
					push = rosterItem(item);
				}
				pushRoster(account, push);
				send("<presence type='subscribed' from='" + escape(key(contact)) + "'/>");
				for (Session other : sessions) {
					Element contactPresence = other.presence;
					if (contactPresence != null && key(contact).equals(key(other.jid))) {
						send(presenceFrom(other.jid, contactPresence));
					}
				}
			} else if (to != null && type == null) {
				route(stanza);
			}
		}

		String presenceFrom(String fromJid, Element contactPresence) {
			String xml = contactPresence.toXML("jabber:client");
			return "<presence from='" + escape(fromJid) + "' to='" + escape(jid) + "'" + xml.substring("<presence".length());
		}

		/** Sends a stanza to the addressed session, or to every session of a bare JID. */
		void route(Element stanza) throws Failure {
			String to = stanza.attributes.get("to");
			if (to == null) {
				throw new Failure("bad-request");
			}
			stanza.attributes.put("from", jid);
			String xml = stanza.toXML("jabber:client");
			for (Session other : sessions) {
				if (other.jid.equalsIgnoreCase(to) || key(other.jid).equals(to.toLowerCase())) {
					other.send(xml);
				}
			}
		}
	}

	/** Sends a session's presence to every online account that has it in its roster. */
	private void broadcastPresence(Session from, String presenceXml) {
		String rest = presenceXml.substring("<presence".length());
		for (Session other : sessions) {
			boolean holds;
			synchronized (this) {
				holds = other.account.roster.containsKey(key(from.jid));
			}
			if (holds && other != from) {
				other.send("<presence from='" + escape(from.jid) + "' to='" + escape(other.jid) + "'" + rest);
			}
		}
	}

	private void pushRoster(Account owner, String item) {
		for (Session session : sessions) {
			if (session.account == owner) {
				session.send("<iq type='set' id='push" + System.nanoTime() + "' to='" + escape(session.jid)
						+ "'><query xmlns='jabber:iq:roster'>" + item + "</query></iq>");
			}
		}
	}

	private static String rosterItem(RosterItem item) {
		return "<item jid='" + escape(item.jid) + "'" + (item.name == null ? "" : " name='" + escape(item.name) + "'")
				+ " subscription='" + item.subscription + "'><group>" + GROUP + "</group></item>";
	}

	private static String sha1Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static String fields(String namespace, Object... namesAndValues) {
		StringBuilder buf = new StringBuilder("<query xmlns='").append(namespace).append("'>");
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			buf.append("<").append(namesAndValues[i]).append(">").append(escape(String.valueOf(namesAndValues[i + 1])))
					.append("</").append(namesAndValues[i]).append(">");
		}
		return buf.append("</query>").toString();
	}

	// ---------------------------------------------------------------- custom IQs

	/**
	 * jabber:iq:register by ACTION. Without a login: IS_REGISTERED, CREATE_ACCOUNT,
	 * MODIFY_PASSWORD (checked against the rescue), MODIFY_RESCUE, DELETE_ACCOUNT (checked against
	 * the rescue); GET_ACCOUNT_INFO needs the login.
	 */
	private synchronized String register(Session session, Element query) throws Failure {
		String action = query.childText("ACTION");
		String username = query.childText("USERNAME");
		Account account = getAccount(username);
		if ("GET_ACCOUNT_INFO".equals(action)) {
			if (session.account == null) {
				throw new Failure("not-authorized");
			}
			account = session.account;
			boolean expired = account.expiryDate < System.currentTimeMillis();
			return fields("jabber:iq:register", "USERNAME", account.name, "USER_TYPE", account.userType, "LIST_TYPE", 0,
					"NICKNAME", account.nickname, "EMAIL", account.email, "COUNTRY_CODE", account.countryCode,
					"LEVEL", expired ? -1 : account.level, "EXPIRY_DATE", account.expiryDate,
					"CREATION_DATE", account.creationDate);
		}
		if (username == null || username.length() == 0) {
			throw new Failure("bad-request");
		}
		if ("CREATE_ACCOUNT".equals(action)) {
			if (account != null) {
				throw new Failure("conflict");
			}
			String password = query.childText("PASSWORD");
			if (password == null || password.length() == 0) {
				throw new Failure("bad-request");
			}
			addUser(username, password, query.childText("RESCUE"), String.valueOf(query.childText("COUNTRY_CODE")),
					String.valueOf(query.childText("NICKNAME")));
			return fields("jabber:iq:register", "USERNAME", username);
		}
		if (account == null) {
			throw new Failure("item-not-found");
		}
		String rescue = query.childText("RESCUE");
		if ("IS_REGISTERED".equals(action)) {
			// nothing more: the account exists
		} else if ("MODIFY_PASSWORD".equals(action)) {
			if (account.rescue == null || !account.rescue.equals(rescue)) {
				throw new Failure("not-acceptable");
			}
			account.password = query.childText("PASSWORD");
		} else if ("MODIFY_RESCUE".equals(action)) {
			account.rescue = rescue;
		} else if ("DELETE_ACCOUNT".equals(action)) {
			if (account.rescue == null || !account.rescue.equals(rescue)) {
				throw new Failure("not-acceptable");
			}
			accounts.remove(username.toLowerCase());
		} else {
			throw new Failure("bad-request");
		}
		return fields("jabber:iq:register", "USERNAME", username);
	}

	/** jabber:iq:userlist: the logged-in account's white and black lists. */
	private synchronized String userList(Account account, Element query) throws Failure {
		String action = String.valueOf(query.childText("ACTION"));
		Map<String, RosterItem> list = action.contains("BLACK") ? account.blackList : account.whiteList;
		if (action.startsWith("GET_")) {
			StringBuilder items = new StringBuilder("<query xmlns='jabber:iq:userlist'>");
			for (RosterItem entry : list.values()) {
				Account member = getAccount(node(entry.jid));
				items.append("<ITEM JID='").append(escape(entry.jid)).append("' NICKNAME='").append(escape(entry.name))
						.append("' PHONE_NUMBER='").append(escape(member == null ? "" : member.phone))
						.append("' COUNTRY_CODE='").append(escape(member == null ? "" : member.countryCode))
						.append("' USER_TYPE='").append(member == null ? 0 : member.userType).append("'/>");
			}
			return items.append("</query>").toString();
		}
		Element item = query.child("ITEM");
		if (item == null || item.attributes.get("JID") == null) {
			throw new Failure("bad-request");
		}
		String jid = bare(item.attributes.get("JID"));
		if (action.startsWith("ADD_")) {
			if (getAccount(node(jid)) == null) {
				throw new Failure("item-not-found");
			}
			if (list.containsKey(key(jid))) {
				throw new Failure("conflict");
			}
			RosterItem listItem = new RosterItem();
			listItem.jid = key(jid);
			listItem.name = item.attributes.get("NICKNAME");
			list.put(key(jid), listItem);
		} else if (action.startsWith("DEL_")) {
			if (list.remove(key(jid)) == null) {
				throw new Failure("item-not-found");
			}
		} else if (action.equals("UPDATE_ITEM_NICKNAME")) {
			if (!list.containsKey(key(jid))) {
				throw new Failure("item-not-found");
			}
			list.get(key(jid)).name = item.attributes.get("NICKNAME");
		} else {
			throw new Failure("bad-request");
		}
		return "<query xmlns='jabber:iq:userlist'/>";
	}

	/**
	 * jabber:iq:transaction: the products of a locale, the product of a prepaid card, and the two
	 * transaction records, which give the account the product's level and add its months to the
	 * expiry date.
	 */
	private synchronized String transaction(Account account, Element query) throws Failure {
		String action = String.valueOf(query.childText("ACTION"));
		StringBuilder reply = new StringBuilder("<query xmlns='jabber:iq:transaction'>");
		if (action.equals("GET_PRODUCT_LIST")) {
			for (Product product : products.values()) {
				if (product.locale.equals(query.childText("LOCALE"))) {
					reply.append(productXML(product, null));
				}
			}
			if (reply.indexOf("<PRODUCT") < 0) {
				throw new Failure("no-product");
			}
			return reply.append("</query>").toString();
		}
		String card = query.childText("PREPAID_CARD_NUMBER");
		Product product;
		if (action.equals("GET_PRODUCT_INFO_WITH_PREPAID_CARD_NUMBER") || action.equals("ADD_TRANSACTION_RECORD_BY_PREPAID_CARD")) {
			if (card == null || !cards.containsKey(card)) {
				throw new Failure("no-prepaid-card");
			}
			product = products.get(cards.get(card));
			if (product == null) {
				throw new Failure("no-product");
			}
			if (action.startsWith("GET_")) {
				return reply.append(productXML(product, usedCards.contains(card))).append("</query>").toString();
			}
			if (!usedCards.add(card)) {
				throw new Failure("conflict");
			}
		} else if (action.equals("ADD_TRANSACTION_RECORD_BY_PAYPAL")) {
			String transactionId = query.childText("TRANSACTION_ID");
			try {
				product = products.get(Long.parseLong(query.childText("PRODUCT_ID")));
			} catch (NumberFormatException e) {
				throw new Failure("bad-request");
			}
			if (product == null) {
				throw new Failure("no-product");
			}
			if (transactionId == null || !payPalTransactions.add(transactionId)) {
				throw new Failure("conflict");
			}
		} else {
			throw new Failure("bad-request");
		}
		long now = System.currentTimeMillis();
		account.level = product.level;
		account.expiryDate = Math.max(account.expiryDate, now) + product.month * 30L * DAY;
		return reply.append("</query>").toString();
	}

	private static String productXML(Product product, Boolean isApplied) {
		return "<PRODUCT PRODUCT_ID='" + product.id + "' PRODUCT_NAME='" + escape(product.name) + "' PRODUCT_PRICE='"
				+ product.price + "' PRODUCT_MONTH='" + product.month + "' PRODUCT_LEVEL='" + product.level
				+ "' PRODUCT_LOCALE='" + escape(product.locale) + "'"
				+ (isApplied == null ? "" : " PREPAID_CARD_IS_APPLY='" + isApplied + "'") + "/>";
	}

	/**
	 * jabber:iq:tracker: the tracker with the serial number (16 letters or digits, the last one the
	 * check character of the others, see checkCharacter); the first query sets its opening date.
	 */
	private synchronized String tracker(Element query) throws Failure {
		String action = String.valueOf(query.childText("ACTION"));
		String opcNum = query.childText("OPC_NUM");
		if (!action.startsWith("GET_TRACKER_INFO_WITH_OPC_NUM")) {
			throw new Failure("bad-request");
		}
		if (opcNum == null || !opcNum.matches("[0-9A-Za-z]{16}")) {
			throw new Failure("not-acceptable");
		}
		if (Character.toUpperCase(opcNum.charAt(15)) != checkCharacter(opcNum)) {
			throw new Failure("check-sum-error");
		}
		for (Account tracker : accounts.values()) {
			if (opcNum.equalsIgnoreCase(tracker.opcNum)) {
				if (action.endsWith("_AND_MODIFY") && tracker.openingDate == 0) {
					tracker.openingDate = System.currentTimeMillis();
				}
				return fields("jabber:iq:tracker", "USERNAME", tracker.name, "NICKNAME", tracker.nickname,
						"PHONE_NUMBER", tracker.phone, "COUNTRY_CODE", tracker.countryCode, "USER_TYPE", tracker.userType,
						"LIST_TYPE", 0, "OPENING_DATE", tracker.openingDate);
			}
		}
		throw new Failure("item-not-found");
	}

	/**
	 * The check character of a serial number: the sum of its first fifteen characters as base-36
	 * digits (0-9, A-Z), modulo 36, as a base-36 digit.
	 */
	public static char checkCharacter(String opcNum) {
		int sum = 0;
		for (int i = 0; i < 15; i++) {
			sum += Character.digit(opcNum.charAt(i), 36);
		}
		return Character.toUpperCase(Character.forDigit(sum % 36, 36));
	}
}
