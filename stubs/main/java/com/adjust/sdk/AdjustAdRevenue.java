// Stand-in for Adjust's ad revenue record: source, revenue and network.
package com.adjust.sdk;

public class AdjustAdRevenue {
    private final String source;
    private Double revenue;
    private String currency;
    private String network;

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueNetwork(String network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return "source " + source + ", revenue " + revenue + " " + currency + ", network " + network;
    }
}
