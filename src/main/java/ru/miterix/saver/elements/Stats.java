package ru.miterix.saver.elements;

/**
 * Holds a named total with its percentage and count. Instances are ordered by total, so sorting a
 * list of them puts the largest totals first.
 */
public class Stats implements Comparable<Stats> {

    private String name;
    private long total;
    private double percentage;
    private int count;

    public Stats() {
        name = null;
        total = 0;
        percentage = 0.0;
        count = 0;
    }

    public Stats(String name, long total, double percentage, int count) {
        this.name = name;
        this.total = total;
        this.percentage = percentage;
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public long getTotal() {
        return total;
    }

    public double getPercentage() {
        return percentage;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(Stats another) {
        if (this.getTotal() > another.getTotal()) {
            return -1;
        } else if (this.getTotal() < another.getTotal()) {
            return 1;
        } else {
            return 0;
        }
    }
}
