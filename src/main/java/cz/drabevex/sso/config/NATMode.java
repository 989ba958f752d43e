package cz.drabevex.sso.config;

/**
 * Mode of NAT processing
 */
public enum NATMode
{
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
	 */
	DENY,
	ALLOW,
	FORCE
}
