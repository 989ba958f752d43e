/*
 * Callback that registers stajistics configurations; StatsService calls init once, from its
 * constructor.
 */
package cz.drabevex.stajistics;

public interface StatsConfiguration {
	
	public void init();
}
