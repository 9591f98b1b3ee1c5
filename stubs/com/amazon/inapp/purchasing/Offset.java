/*
 * Stand-in for Amazon In-App Purchasing's position in the receipt history.
 */
package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}
