// Stand-in for Google Play services' analytics Tracker (not served here): tracks nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
