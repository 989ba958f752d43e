/*
 * Wraps a YellowMessage with its recipient FDNs and target subnets for delivery, and Jackson
 * builds it through the annotated constructor. The message is encoded once at construction, so
 * later edits to the wrapped message do not change getEncodedMsg(). The encoded form and the
 * stored flag are left out of JSON.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class YellowMessageInfo
{
	private final YellowMessage msg;
	private final String encodedMsg;
	private final Set<String> recipients;
	private final List<Subnet> subnets;

	private boolean stored = false;

	public YellowMessageInfo(@JsonProperty("msg") YellowMessage msg, @JsonProperty("recipients") Set<String> recipients,
			@JsonProperty("subnets") List<Subnet> subnets)
	{
		super();
		this.msg = msg;
		// Recipients are copied into a case-insensitive set, so 'CN=Bob' matches 'cn=bob' in
		// isForUser. A null recipients argument throws here.
		this.recipients = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		this.recipients.addAll(recipients);
		this.subnets = subnets;

		encodedMsg = msg.encode();
	}


	public YellowMessage getMsg()
	{
		return msg;
	}

	@JsonIgnore
	public String getEncodedMsg()
	{
		return encodedMsg;
	}

	public Set<String> getRecipients()
	{
		return recipients;
	}

	@JsonIgnore
	public boolean isStored()
	{
		return stored;
	}

	@JsonIgnore
	public void setStored(boolean stored)
	{
		this.stored = stored;
	}

	public boolean isForHost(String ipAddress)
	{
		if (getMsg().isToEveryone())
			return true;
		if (subnets != null)
		{
			for (Subnet ss : subnets)
			{
				if (ss.isInRange(ipAddress))
					return true;
			}
		}
		return false;
	}

	public List<Subnet> getSubnets()
	{
		return subnets;
	}

	/**
	 * Messages to everyone never match a user here; they are matched only through isForHost.
	 */
	public boolean isForUser(String userFDN)
	{
		if (msg.isToEveryone())
			return false;
		else if (recipients.contains(userFDN))
			return true;
		else
			return false;
	}
}
