package cz.drabevex.sso.cluster;

import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapIndexConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicates;

import cz.drabevex.hazelcast.ClusterNode;
import cz.drabevex.libs.config.Config;
import cz.drabevex.sso.services.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Manages the cluster node, creates the distributed cluster map
 * 
 */
public class SSOClusterNode extends ClusterNode implements EntryListener<String, UserInfo>
{

	private static final int INITIAL_USERLIST_CAPACITY = 20;
	/**
	 * Assigned only in onStart, so every method that reads it needs the node to have been started.
	 */
	private IMap<String, UserInfo> userByIp;
	private final boolean enabled;

	public SSOClusterNode(Config config)
	{
		this.enabled = config.getBoolean("enableClustering");
		if (enabled)
		{
			String clusterAddress = config.get("clusterNodeAddress");
			int clusterPort = config.getInt("clusterNodePort");
			Set<String> clusterNodes = config.getLowercaseValueSet("clusterNodes");
			// The connection timeout is reused as the map entry time-to-live in seconds, so user
			// entries expire after that long.
			int ttl = config.getInt("connectionTimeout"); // expired connection timeout

			// Interface and peers are registered before the map and encryption settings; all of it
			// happens only when clustering is enabled.
			addInterface(clusterAddress, clusterPort);

			if (clusterNodes != null)
			{
				for (String node : clusterNodes)
				{
					addPeer(node);
				}
			}

			// register the user map configuration

			MapConfig mapCfg = new MapConfig();
			mapCfg.setName("userByIp");
			// Two backup copies of each entry are kept on other members.
			mapCfg.setBackupCount(2);
			mapCfg.getMaxSizeConfig().setSize(100000);
			mapCfg.setTimeToLiveSeconds(ttl);
			// FDN gets an unordered index and screenName an ordered one, which also serves range
			// queries.
			mapCfg.getMapIndexConfigs().add(new MapIndexConfig("FDN", false));
			mapCfg.getMapIndexConfigs().add(new MapIndexConfig("screenName", true));
			addMap(mapCfg);

			// enable security
			String sharedSecret = config.get("clusterSharedSecret");
			String algorithm = config.get("clusterSymmetricEncryptionAlgorithm");
			enableSymmetricEncryption(algorithm, sharedSecret);

		}
	}

	/**
	 * Injects the user info into the distributed map ipAddress -> UserInfo
	 * 
	 * @param userInfo
	 */
	public void addUser(UserInfo userInfo)
	{
		// Entries are keyed by IP address, so adding a user whose IP is already present replaces
		// the earlier entry.
		userByIp.put(userInfo.getIpAddress(), userInfo);
	}

	/**
	 * Returns the user info by ip address
	 * 
	 * @param ip
	 *          IP address
	 * @return the user info
	 */
	public UserInfo getUserByIp(String ip)
	{
		return userByIp.get(ip);
	}

	/**
	 * Removes the user info by ip address
	 * 
	 * @param ip
	 *          IP address
	 * @return the user info being removed
	 */
	public UserInfo remove(String ip)
	{
		return userByIp.remove(ip);
	}

	/**
	 * Returns a list of users identified by name using regex
	 * 
	 * @param nameRegExFilter
	 *          username regex filter
	 */
	public List<UserInfo> getUsersByName(String nameRegExFilter)
	{
		List<UserInfo> userList = new ArrayList<>(INITIAL_USERLIST_CAPACITY);
		// Runs cluster-wide; the regex must match the whole screenName, and entries with a null
		// screenName never match.
		Predicates.RegexPredicate predicate = new Predicates.RegexPredicate(new Predicates.GetExpressionImpl("screenName"), nameRegExFilter);
		Collection<UserInfo> users = userByIp.values(predicate);
		// Copies the query result into a new modifiable list that the caller owns.
		userList.addAll(users);
		return userList;
	}

	/**
	 * Returns the users whose IP address matches the network regex
	 * 
	 * @param netRegExFilter
	 *          the IP filter regex
	 * @return list of users with a matching IP address
	 */
	public List<UserInfo> getUsersByIPNet(String netRegExFilter)
	{
		List<UserInfo> userList = new ArrayList<UserInfo>(INITIAL_USERLIST_CAPACITY);
		// Same full-match regex rule as getUsersByName, applied to the ipAddress attribute.
		Predicates.GetExpressionImpl<String> exp = new Predicates.GetExpressionImpl("ipAddress");
		Predicates.RegexPredicate predicate = new Predicates.RegexPredicate(exp, netRegExFilter);
		Collection<UserInfo> users = userByIp.values(predicate);
		userList.addAll(users);
		return userList;
	}

	@Override
	protected void onStart(HazelcastInstance inst)
	{
		userByIp = inst.getMap("userByIp");
		// start listening to the map data
		userByIp.addEntryListener(this, true);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public void entryAdded(EntryEvent<String, UserInfo> event)
	{
	}

	@Override
	public void entryRemoved(EntryEvent<String, UserInfo> event)
	{
	}

	@Override
	public void entryUpdated(EntryEvent<String, UserInfo> event)
	{
	}

	@Override
	public void entryEvicted(EntryEvent<String, UserInfo> event)
	{
	}

	public Collection<UserInfo> getUserList()
	{
		return userByIp.values();
	}

	/**
	 * Returns the user info by session id, found by a cluster-wide query as sessions are no keys
	 * of the map
	 * 
	 * @param sessionId
	 *          session id
	 * @return the user info or null
	 */
	public UserInfo getUserBySession(String sessionId)
	{
		Collection<UserInfo> users = userByIp.values(new Predicates.EqualPredicate(new Predicates.GetExpressionImpl("sessionId"), sessionId));
		return users.isEmpty() ? null : users.iterator().next();
	}

	public int getUserCount()
	{
		// Counts the entries of the distributed map, not only those held on this node.
		return userByIp.size();
	}

}
