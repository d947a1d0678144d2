/*
 * Declares an empty package-private class with no members.
 */
package com.calsatec.mute.activity;

class ActivityPlaceholder {
}
