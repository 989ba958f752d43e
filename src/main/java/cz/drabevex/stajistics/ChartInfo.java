/*
 * Holds chart data as untyped lists: a growing list of series, each element itself a list, plus X
 * and Y tick lists that stay null until set.
 */
package cz.drabevex.stajistics;

import java.util.ArrayList;
import java.util.List;

public class ChartInfo {
	
	private List<Object> series = new ArrayList<>();
	
	private List<Object> ticksX;

	private List<Object> ticksY;

	public List<Object> getSeries() {
		return series;
	}

	public void setSeries(List<Object> series) {
		this.series = series;
	}

	public List<Object> getTicksX() {
		return ticksX;
	}
	
	public List<Object> getTicksY() {
		return ticksY;
	}

	public void setTicksX(List<Object> ticksX) {
		this.ticksX = ticksX;
	}
	
	public void setTicksY(List<Object> ticksY) {
		this.ticksY = ticksY;
	}

	/**
	 * Appends the given list as one element of series; after setSeries, later calls append to the
	 * replacement list.
	 */
	public void addSeries(List<Object> s) {
		series.add(s);
	}
}
