/*
 * Keeps the highest in/out totals seen for the current modern day and turns each new sample into
 * the increase to report. An empty day means no baseline yet: the first sample sets it and reports
 * zero. forTimezone clears the baseline when the zone changes.
 */
package sg.elvinix.counter.collector;

import java.time.ZoneId;

record ModernWatermark(String day, long in, long out) {
    Update advance(CollectorTransport.Sample sample) {
        ModernWatermark current = new ModernWatermark(sample.day(), sample.in(), sample.out());
        if (day.isEmpty()) return new Update(current, 0, 0);
        // Eight-digit days compare correctly as strings. Older days are ignored, and a newer day
        // reports its full totals. On the same day only growth counts: a stored 10 and a sample of
        // 13 give 3, while a sample of 8 gives 0.
        int comparison = sample.day().compareTo(day);
        if (comparison < 0) return new Update(this, 0, 0);
        if (comparison > 0) return new Update(current, current.in, current.out);
        ModernWatermark next = new ModernWatermark(day, Math.max(in, current.in), Math.max(out, current.out));
        return new Update(next, next.in - in, next.out - out);
    }
    ModernWatermark forTimezone(String current, String next) {
        return ZoneId.of(current).normalized().equals(ZoneId.of(next).normalized()) ? this
                : new ModernWatermark("", 0, 0);
    }
    record Update(ModernWatermark watermark, long in, long out) {}
}
