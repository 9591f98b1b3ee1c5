/*
 * Stand-in for Amazon In-App Purchasing's answer to a purchase updates request: the receipts.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(Set<Receipt> receipts) {
		this.receipts = receipts;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	@Override
	public String toString() {
		return "PurchaseUpdatesResponse(" + receipts.size() + " receipts)";
	}
}
