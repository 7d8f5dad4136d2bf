package db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO 8601 billing period ("P7D", "P1W", "P1M", "P1Y", "P1Y2M10D") as a number of days.
 */
public final class PriceFormatter {

    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final int days;

    private PriceFormatter(int days) {
        this.days = days;
    }

    /** Parses the period; a text that is no period gives 0 days. */
    public static PriceFormatter parse(String period) {
        Matcher m = PERIOD.matcher(period == null ? "" : period.trim().toUpperCase());
        if (!m.matches()) {
            return new PriceFormatter(0);
        }
        return new PriceFormatter(part(m, 1) * 365 + part(m, 2) * 30 + part(m, 3) * 7 + part(m, 4));
    }

    private static int part(Matcher m, int group) {
        return m.group(group) != null ? Integer.parseInt(m.group(group)) : 0;
    }

    /** Total days of the period (a month counts 30, a year 365). */
    public int getDays() {
        return days;
    }
}
