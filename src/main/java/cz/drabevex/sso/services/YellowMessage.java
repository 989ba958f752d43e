/*
 * Holds one message (sender, content, validity window and recipient user and group lists) and
 * turns it into a single space-separated text line with encode(). The toEveryone flag starts true
 * and is cleared by either recipient-list setter, so call setToEveryone after those setters to
 * force it back on. encode() needs content, sender, created and validTo to be non-null.
 */
package cz.drabevex.sso.services;

import cz.drabevex.libs.util.Hex;

import java.util.Date;
import java.util.List;

public class YellowMessage
{
	private static final int MSG_HEADER_LEN = 100;
	private String id;
	private String uniqueId;
	private List<String> usersFDNs;
	private List<String> groupsFDNs;
	private boolean toEveryone = true;
	private String sender;
	private String content;
	private Date validTo;
	private Date created;

	public YellowMessage()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(String id)
	{
		this.uniqueId = id;
	}

	public List<String> getGroupsFDNs()
	{
		return groupsFDNs;
	}

	public void setGroupsFDNs(List<String> groupsFDNs)
	{
		this.groupsFDNs = groupsFDNs;
		// The flag is cleared even when the list passed is null or empty.
		toEveryone = false;
	}

	public void setUsersFDNs(List<String> usersFDNs)
	{
		this.usersFDNs = usersFDNs;
		toEveryone = false;
	}

	public boolean isToEveryone()
	{
		return toEveryone;
	}

	public void setToEveryone(boolean toEveryone)
	{
		this.toEveryone = toEveryone;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public Date getValidTo()
	{
		return validTo;
	}

	public void setValidTo(Date validTo)
	{
		this.validTo = validTo;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public List<String> getUsersFDNs()
	{
		return usersFDNs;
	}

	/**
	 * Fields come in the order id, sender, created, validTo, content, where the id is uniqueId if
	 * set and otherwise '#' plus id. Times are Unix seconds with the fraction dropped, so 1500 ms
	 * becomes 1. Spaces in sender and content are escaped, so neither can add separators.
	 */
	public String encode()
	{
		StringBuilder sb = new StringBuilder(content.length() + MSG_HEADER_LEN);
		if (uniqueId != null)
			sb.append(uniqueId);
		else
			sb.append("#" + id);

		sb.append(' ');
		encodeString(sb, sender);

		sb.append(' ');
		sb.append(created.getTime() / 1000);
		sb.append(' ');
		sb.append(validTo.getTime() / 1000);
		sb.append(' ');
		encodeString(sb, content);
		return sb.toString();
	}

	private void encodeString(StringBuilder sb, String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Control characters, space, '%' and '"' become '%' followed by Hex.encode of the
			// byte. Because '%' itself is escaped, a literal '%' is never mistaken for the start
			// of an escape.
			if (c >= 0 && c <= ' ')
			{
				sb.append('%');
				Hex.encode(sb, (byte)c);
			}
			else if (c == '%')
			{
				sb.append('%');
				Hex.encode(sb, (byte)c);
			}
			else if (c == '"')
			{
				sb.append('%');
				Hex.encode(sb, (byte)c);
			}
			else
				sb.append(c);
		}
	}
}
