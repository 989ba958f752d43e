/*
 * Walks each metric kind in the shared registry and puts one entry per metric name into a sorted
 * map, which Jackson renders as one JSON object. Meters and timers share rates(), and histograms
 * and timers share stats(). A timer's two maps are merged into one. Because all kinds go into the
 * same map, in the order gauges, counters, meters, histograms, timers, a name used by two kinds
 * keeps only the later kind's value.
 */
package cz.drabevex.sso.server.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import cz.drabevex.sso.metrics.Metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * The current values of the application metrics, by metric name: a gauge's value, a counter's
 * count, the count and rates (per second) of a meter, the count and statistics of a histogram, and
 * for a timer also its durations in milliseconds.
 */
public class MetricsResource extends ServerResource {

    /**
     * The number of nanoseconds in a millisecond, 1,000,000, held as a double so that timer
     * snapshot values divide into fractional milliseconds; e.g. 2,500,000 ns becomes 2.5.
     */
    private static final double MS = TimeUnit.MILLISECONDS.toNanos(1);

    @Get
    public Representation getMetrics() {
        MetricRegistry registry = Metrics.instance();
        Map<String, Object> result = new TreeMap<>();

        for (Map.Entry<String, Gauge> e : registry.getGauges().entrySet()) {
            result.put(e.getKey(), e.getValue().getValue());
        }
        for (Map.Entry<String, Counter> e : registry.getCounters().entrySet()) {
            result.put(e.getKey(), e.getValue().getCount());
        }
        for (Map.Entry<String, Meter> e : registry.getMeters().entrySet()) {
            result.put(e.getKey(), rates(e.getValue().getCount(), e.getValue()));
        }
        for (Map.Entry<String, Histogram> e : registry.getHistograms().entrySet()) {
            // Histogram values are reported as recorded, hence the divisor 1.
            result.put(e.getKey(), stats(e.getValue().getCount(), e.getValue().getSnapshot(), 1));
        }
        for (Map.Entry<String, Timer> e : registry.getTimers().entrySet()) {
            Timer timer = e.getValue();
            Map<String, Object> values = rates(timer.getCount(), timer);
            // The "count" key from stats overwrites the one from rates with the same value,
            // timer.getCount().
            values.putAll(stats(timer.getCount(), timer.getSnapshot(), MS));
            result.put(e.getKey(), values);
        }
        return new JacksonRepresentation<Map<String, Object>>(result);
    }

    /**
     * Rates are events per second as Metered reports them: meanRate covers the metric's whole
     * lifetime, while m1/m5/m15 are exponentially weighted averages over 1, 5 and 15 minutes.
     */
    private static Map<String, Object> rates(long count, Metered metered) {
        Map<String, Object> values = new TreeMap<>();
        values.put("count", count);
        values.put("meanRate", metered.getMeanRate());
        values.put("m1Rate", metered.getOneMinuteRate());
        values.put("m5Rate", metered.getFiveMinuteRate());
        values.put("m15Rate", metered.getFifteenMinuteRate());
        return values;
    }

    /**
     * getMin and getMax return longs; dividing them by the double unit yields doubles, so every
     * statistic comes out as a decimal number.
     */
    private static Map<String, Object> stats(long count, Snapshot snapshot, double unit) {
        Map<String, Object> values = new TreeMap<>();
        values.put("count", count);
        values.put("min", snapshot.getMin() / unit);
        values.put("max", snapshot.getMax() / unit);
        values.put("mean", snapshot.getMean() / unit);
        values.put("median", snapshot.getMedian() / unit);
        values.put("p95", snapshot.get95thPercentile() / unit);
        values.put("p99", snapshot.get99thPercentile() / unit);
        return values;
    }
}
