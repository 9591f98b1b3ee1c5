/*
 * Stand-in for Amazon In-App Purchasing's answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU
	}

	private final PurchaseRequestStatus status;

	PurchaseResponse(PurchaseRequestStatus status) {
		this.status = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "PurchaseResponse(" + status + ")";
	}
}
