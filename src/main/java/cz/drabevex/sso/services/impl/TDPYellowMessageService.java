/*
 * Keeps yellow messages in a memory map keyed by message id, filled from the store at
 * construction, and pushes them to clients through the transport. Both entry points, sendMessage
 * from form values and sendClientMessage from a client message, build a YellowMessage and hand it
 * to send. send splits recipients into IP subnets and names, resolves names through the group
 * resolver, stores the message unless a live one has the same id, and transports it. A
 * single-thread scheduled task drops expired entries and saves the map now and then; stop ends
 * that task and saves once more. sendMessagesToUser and sendMessagesToHost replay stored messages
 * to one connection.
 */
package cz.drabevex.sso.services.impl;

import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.json.JsonUtils;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.sso.services.ClientMessage;
import cz.drabevex.sso.services.GroupMemberResolver;
import cz.drabevex.sso.services.ServiceException;
import cz.drabevex.sso.services.Subnet;
import cz.drabevex.sso.services.UserInfo;
import cz.drabevex.sso.services.YellowMessage;
import cz.drabevex.sso.services.YellowMessageInfo;
import cz.drabevex.sso.services.YellowMessageService;
import cz.drabevex.sso.services.YellowMessageStore;
import cz.drabevex.sso.services.YellowMessageTransport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.store.chm.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link YellowMessageService} implementation.
 */
public class TDPYellowMessageService implements YellowMessageService {
	private static final Logger log = LoggerFactory.getLogger(TDPYellowMessageService.class);
	
	private final GroupMemberResolver groupResolver;
	private final YellowMessageTransport transport;
	private final YellowMessageStore store;
	
	/**
	 * Message id to message. Read and written both by callers and by the expiry thread.
	 */
	private final Map<String, YellowMessageInfo> messageMap = new ConcurrentHashMap<>();
	/**
	 * One thread, so the expiry and save runs never overlap each other.
	 */
	private final ScheduledThreadPoolExecutor expirator = new ScheduledThreadPoolExecutor(1);
	
	public TDPYellowMessageService(YellowMessageTransport transport, YellowMessageStore store, GroupMemberResolver groupResolver) {
		this.groupResolver = groupResolver;
		this.transport = transport;
		this.store = store;
		
		// Inside the anonymous task below, this means the task, so the service is reached through
		// this alias.
		TDPYellowMessageService yms = this;
		
		// A null result is treated as an empty store. A later entry with an id already seen
		// replaces the earlier one.
		YellowMessageInfo[] messages = store.load();
		if (messages != null) {
			for (YellowMessageInfo msg : messages) {
				messageMap.put(msg.getMsg().getId(), msg);
			}
		}
		
		// Removes expired messages every minute and saves the store every few runs
		Runnable expR = new Runnable() {
			// Touched only by the scheduler's single thread. Worked count: the 7th run sees 6 and
			// saves, then resets to 0 and increments to 1. The next save is 6 runs later, so saves
			// fall at minutes 7, 13, 19 and so on.
			long counter = 0;
			@Override
			public void run() {
				yms.removeExpired();
				if (counter > 5) {
					counter = 0;
					yms.save();
				}
				counter++;
			}
		};
		// The first run is one minute after construction, then one each minute.
		expirator.scheduleAtFixedRate(expR, 1, 1, TimeUnit.MINUTES);
	}
	
	protected void save() {
		store.save(messageMap.values());
	}
	
	/**
	 * Collects first and removes afterwards. The two-argument remove drops an entry only if it is
	 * still the same object, so a message that addMessage put under the same id in between is
	 * kept. The store is told about the whole list, even when it is empty.
	 */
	protected void removeExpired() {
		Date now = getCurrentTime();
		Collection<YellowMessageInfo> messages = messageMap.values();
		List<YellowMessageInfo> toRemove = new ArrayList<>();
		for (YellowMessageInfo msgInfo : messages) {
			if (!isNotExpired(msgInfo, now)) {
				if (log.isDebugEnabled()) {
					log.debug("message '" + msgInfo.getMsg().getId() + "' expired (" + now.getTime() + " , " + msgInfo.getMsg().getValidTo().getTime() + ")");
				}
				toRemove.add(msgInfo);
			}
		}
		for (YellowMessageInfo msgInfo : toRemove) {
			messageMap.remove(msgInfo.getMsg().getId(), msgInfo);
		}
		store.remove(toRemove);
	}
	
	private Date getCurrentTime() {
		return Calendar.getInstance().getTime();
	}
	
	enum IPAddressType {NO_ADDRESS, IP_ADDRESS, NET_ADDRESS};
	
	private IPAddressType netAddressType(String value)
	{
		IPAddressType ret = IPAddressType.NO_ADDRESS;
		if (value != null && !value.isEmpty()) {
			if (value.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])/.*")) 
			{
				ret = IPAddressType.NET_ADDRESS;
			} else if (value.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		             "([01]?\\d\\d?|2[0-4]\\d|25[0-5])"))
			{
				ret = IPAddressType.IP_ADDRESS;
			}
		}
		
		return ret;
	}
	
	private void send(YellowMessage msg, Messages res) throws ServiceException {

		Set<String> users = new TreeSet<>();
		List<Subnet> subnets = new ArrayList<>();
		Set<String> notFound = new TreeSet<String>();
		
		if (log.isDebugEnabled()) {
			log.debug("send message '" + msg.getId() + "'");
		}
		
		if (!msg.isToEveryone()) {
			List<String> toList = msg.getUsersFDNs();
			
			List<String> groups = msg.getGroupsFDNs();
			// If only user entries are given, a fresh groups list is made so parseRecipients has
			// somewhere to put the names. A to-everyone message skips all of this and is stored
			// with empty user and subnet sets.
			if (toList != null) {
				if (groups == null) {
					groups = new ArrayList<>(toList.size());					
				}
				parseRecipients(toList, groups, subnets, notFound); 
			}
				
			if (groups != null) {
				// The resolver adds members to users and puts names it cannot resolve into
				// notFound.
				groupResolver.resolveGroupMembers(groups, users, null, notFound, res);
				if (log.isDebugEnabled()) {
					dumpUsers(users);
				}
			}
		}

		// If even one recipient is bad, nothing is stored or sent, and the exception carries every
		// bad entry. If a live message has the same id, nothing is transported, yet the method
		// still returns normally.
		if (notFound.isEmpty()) {
			YellowMessageInfo msgInfo = new YellowMessageInfo(msg, users, subnets);
			if (addMessage(msgInfo)) {
				transport.sendMessage(msgInfo);
			}
		} else {
			throw new ServiceException(ServiceException.LDAP_NO_SUCH_OBJECT).setSubjects(notFound);
		}
	}
	
	/**
	 * Any entry that is not an IPv4 address goes to groups as a name. Address entries that Subnet
	 * rejects with IllegalArgumentException land in notFound.
	 */
	private void parseRecipients(List<String> toList, Collection<String> groups, Collection<Subnet> ipSubnets, Set<String> notFound)
	{
		for (String to : toList) {
			IPAddressType addrType = netAddressType(to);
			if (addrType == IPAddressType.NO_ADDRESS) {
				groups.add(to);
			} else {
				try {
					if (addrType == IPAddressType.IP_ADDRESS) {
						ipSubnets.add(Subnet.fromIp(to));						
					} else {
						ipSubnets.add(Subnet.parse(to));
					}
				} catch (IllegalArgumentException e) {
					notFound.add(to);
				}
			}
		}
	}
	
	private void dumpUsers(Set<String> resolvedUsers) {
		if (log.isDebugEnabled()) {
			for (String userFDN : resolvedUsers) {
				log.debug(" " + userFDN);
			}
		}
	}
		
	/**
	 * An expired entry with the same id is overwritten. A live one wins and the new message is
	 * dropped, which makes the caller skip transport.
	 */
	private boolean addMessage(YellowMessageInfo msgInfo) {
		String id = msgInfo.getMsg().getId();		
		YellowMessageInfo prevMsgInfo = messageMap.get(id);
		Date now = getCurrentTime();
		if (prevMsgInfo == null || !isNotExpired(prevMsgInfo, now)) {
			messageMap.put(id, msgInfo);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("ignoring duplicate message with id '" + id + "'");
			}
			return false;
		}
		
		return true;
	}
		
	/**
	 * Strictly after, so a validTo equal to the given time counts as expired.
	 */
	private boolean isNotExpired(YellowMessageInfo prevMsgInfo, Date date) {
		return prevMsgInfo.getMsg().getValidTo().after(date);
	}

	private void sendMessage(YellowMessageTransport conn, YellowMessageInfo msg) {
		if (log.isDebugEnabled()) {
			log.debug("sending message '" + msg.getMsg().getId() + "' to: " + conn);
		}
		
		conn.sendMessage(msg);
	}
	
	@Override
	public void sendMessagesToUser(YellowMessageTransport conn, String userFDN) {
		if (userFDN == null) {
			return;
		}
		
		Set<Entry<String, YellowMessageInfo>> ml = messageMap.entrySet();
		for (Entry<String, YellowMessageInfo> entry : ml) {
			YellowMessageInfo msgInfo = entry.getValue();
			if (msgInfo.isForUser(userFDN)) {
				sendMessage(conn, msgInfo);				
			}
		}		
	}
	
	@Override
	public void sendMessagesToHost(YellowMessageTransport conn, String ipAddress) {
		Set<Entry<String, YellowMessageInfo>> ml = messageMap.entrySet();
		for (Entry<String, YellowMessageInfo> entry : ml) {
			YellowMessageInfo msgInfo = entry.getValue();
			if (msgInfo.isForHost(ipAddress)) {
				sendMessage(conn, msgInfo);				
			}
		}		
	}	
	
	/**
	 * Static and never reset, so all instances share one sequence.
	 */
	private static AtomicLong uniqueSeq = new AtomicLong(0);
	
	/**
	 * Epoch seconds plus the sequence in hex. For example, 1000 seconds with counter 26 gives
	 * "1000:1a", and two ids made in the same second still differ in the counter.
	 */
	public static String getUniqueId() {
		long now = System.currentTimeMillis() / 1000; // seconds
		String ret = Long.toString(now) + ":" + Long.toHexString(uniqueSeq.getAndIncrement());
		return ret;
	}	
	
	@Override
	public boolean sendMessage(UserInfo sender, Map<String, Object> values, Messages msg) {
		boolean ret = false;
		YellowMessage ym = new YellowMessage();
		
		if (sender != null && sender.getScreenName() != null) {
			ym.setSender(sender.getScreenName());
		} else {
			ym.setSender("admin");
		}
		
		if (fillRecipients(ym, values, msg)) {
			String ymValidity = (String)values.get("ym_validity");
			String body = (String)values.get("ym_body");
			if (body == null) {
				body = "";
			} else {
				body = formatBody(body);
			}
			ym.setContent(body);
			
			// Calculate date fields
			Calendar validTo = Calendar.getInstance();
			// Read before validTo is changed, so created is the current time.
			ym.setCreated(validTo.getTime());
			if (ymValidity != null) {
				// An explicit validity is parsed by JsonUtils. Without one, the message lives 5
				// minutes from now.
				validTo.setTime(JsonUtils.parseDate(ymValidity));
			} else {
				int validity = 5;
				validTo.add(Calendar.MINUTE, validity);
			}
			ym.setValidTo(validTo.getTime());
			
			// Generate UID
			ym.setUniqueId("ks/" + getUniqueId());
			// The id equals the fresh unique id, so messages from this path never collide as
			// duplicates.
			ym.setId(ym.getUniqueId());
			
			try {
				send(ym, msg);
				ret = true;
			} catch (ServiceException e) {
				if (e.getErrorCode() == ServiceException.LDAP_NO_SUCH_OBJECT && e.getSubjects() != null) {
					Set<String> subjects = e.getSubjects();
					for (String subj : subjects) {
						msg.addError(Localized.msg("m:err.message.recipient.notfound", subj));
					}
				} else if (e.getErrorCode() == ServiceException.LDAP_NOT_CONFIGURED) {
					msg.addError("m:err.message.noconn");
				}
			}
		}
		
		if (!ret) {
			msg.addError("m:err.message.notsent");
		}
		
		return ret;
	}
	
	/**
	 * Order matters. "&" goes first so later entities aren't escaped twice, and "<br>" is added
	 * after "<" is escaped. Only exact lowercase pre and strong tags without attributes come back.
	 * E.g. "a<b>\n" gives "a&lt;b&gt;<br>".
	 */
	private static String formatBody(String body) {
		// Escape HTML, then allow a few formatting tags again
		body = body.replace("&", "&amp;");
		body = body.replace("\t", "&nbsp;&nbsp;"); // TAB -> two spaces
		body = body.replace("<", "&lt;");
		body = body.replace(">", "&gt;");
		body = body.replace("\n", "<br>");
		body = body.replace("&lt;pre&gt;","<pre>");
		body = body.replace("&lt;/pre&gt;","</pre>");
		body = body.replace("&lt;strong&gt;","<strong>");
		body = body.replace("&lt;/strong&gt;","</strong>");
		return body;
	}
	
	/**
	 * "*" as a string means everyone, and an empty string or empty list is an error. In a list,
	 * the first entry that trims to "*" discards the names gathered so far and means everyone. For
	 * example, ["a", " * ", "b"] gives a to-everyone message with no user list. Other entries are
	 * kept untrimmed.
	 */
	private boolean fillRecipients(YellowMessage ym, Map<String, Object> params, Messages msg) {
		boolean ret = true;
		Object toObj = params.get("ym_to");
		List<String> to = new ArrayList<String>(10);
		ym.setToEveryone(false);
		if (toObj != null) {
			if (toObj instanceof String) {
				if ("*".equals(toObj)) {
					ym.setToEveryone(true);
				} else if (((String) toObj).isEmpty()) {
					// Invalid recipient field					
					msg.addError("m:err.message.norecipient");
					ret = false;		
				} else {
					to.add((String)toObj);
				}
			} else if (toObj instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<String> toArray = (ArrayList<String>)toObj; 
				if (!toArray.isEmpty()) {
					for (String toStr : toArray) {
						if ("*".equals(toStr.trim())) {
							to.clear();
							ym.setToEveryone(true);
							break;
						} else {
							to.add(toStr);
						}
					}
				} else {
					msg.addError("m:err.message.norecipient");
					ret = false;					
				}
			}
		} else {
			msg.addError("m:err.message.norecipient");
			ret = false;
		}
		// usersFDNs stays unset when no explicit recipient was gathered.
		if (!to.isEmpty()) {
			ym.setUsersFDNs(to);
		}
		return ret;
	}
	
	@Override
	public void stop() {
		expirator.shutdownNow();
		try {
			expirator.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		save();
	}
	
	@Override
	public void sendClientMessage(ClientMessage clientMessage, Messages msg) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.debug("processing message: " + JsonUtils.toString(clientMessage));
		}
	
		YellowMessage ym = new YellowMessage();
		  
		ym.setSender(clientMessage.getFrom());
		  
		// message prepare
		List<String> to = new ArrayList<String>(1);
		to.add(clientMessage.getTo());
		ym.setUsersFDNs(to);
		String content = clientMessage.getMessage();
		// Null content stays null. Other content is escaped the same way as form messages.
		ym.setContent(content == null ? null : formatBody(content));
		  
		// Calculate date fields
		Calendar validTo = Calendar.getInstance();
		ym.setCreated(validTo.getTime());
		  
		// Generate UID
		ym.setUniqueId("ks/" + getUniqueId());
		  
		String id = clientMessage.getId();
		if (StringUtils.isBlank(id)) {
			ym.setId(ym.getUniqueId());
		} else {
			ym.setId(id);
		}
		
		int validity = 5;

		// Seconds, not minutes: client messages live 5 seconds.
		validTo.add(Calendar.SECOND, validity);
		  
		ym.setValidTo(validTo.getTime());

		send(ym, msg);
	}
}
