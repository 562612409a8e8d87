// Stand-in for Google Play services' location API, which only talks to the phone's Play services:
// the priority that a CurrentLocationRequest asks for.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
