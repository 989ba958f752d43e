/*
 * Wraps a Commons Net SubnetUtils to test whether IP addresses fall inside a network. It accepts
 * CIDR text, an address with a dotted mask, or a single address as /32. When the wrapped range
 * counts zero addresses, inclusive host counting is switched on, so small networks such as a /32
 * still match their own address in isInRange.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.net.util.SubnetUtils;

public class Subnet {
	private final String subnetString;
	private final SubnetUtils su;
	
	/**
	 * Jackson builds instances through this constructor from the "su" property, which getSu writes
	 * as the CIDR signature, so a Subnet round-trips through JSON.
	 */
	public Subnet(@JsonProperty("su") String subnetTestStr) {
		su = new SubnetUtils(subnetTestStr);
		if (su.getInfo().getAddressCount() == 0) {
			su.setInclusiveHostCount(true);
		}
		subnetString = su.getInfo().getCidrSignature();
	}

	public static Subnet parse(String subnetStr) {
		int slash = subnetStr.indexOf('/');
		if (slash != -1) {
			int maskDot = subnetStr.indexOf('.', slash+1);
			if (maskDot == -1) {
				/* CIDR notation */
				return new Subnet(new SubnetUtils(subnetStr));
			} else {
				return new Subnet(new SubnetUtils(subnetStr.substring(0, slash), subnetStr.substring(slash+1)));
			}
		}
		throw new IllegalArgumentException("Invalid IP subnet string '" + subnetStr + "'!");
	}

	public static Subnet fromIp(String ipAddress) {
		return new Subnet(new SubnetUtils(ipAddress + "/32"));
	}

	/**
	 * Keeps the passed instance itself and may turn on its inclusive host count, so the caller's
	 * object changes too.
	 */
	public Subnet(SubnetUtils subnet) {
		su = subnet;
		if (subnet.getInfo().getAddressCount() == 0) {
			subnet.setInclusiveHostCount(true);
		}
		subnetString = subnet.getInfo().getCidrSignature();
	}
	
	public boolean isInRange(String ipAddress) {
		return su.getInfo().isInRange(ipAddress);
	}

	public String getSu() {
		return su.getInfo().getCidrSignature();
	}
	
	@Override
	public String toString() {
		// Returns the CIDR signature taken at construction.
		return subnetString;
	}
}
